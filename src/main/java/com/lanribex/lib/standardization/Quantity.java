package com.lanribex.lib.standardization;

import android.content.Context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Represents an amount of a quantity in a specific measurement unit. The value has an amount and
 * a measurement unit it is expressed in. Quantities may be of any type (e.g. length, mass, temperature...).
 */
public class Quantity implements Comparable<Quantity>
{
    /**
     * Enum that specifies accepted Quantity types.
     */
    public enum Type
    {
        Mass,
        Distance,
        Length,
        Area,
        Speed,
        Temperature,
        Area_Density,
        Frequency
    }

    /** The math context of the quantity used when performing operations. */
    private static MathContext sMathContext = MathContext.DECIMAL64;

    /** The amount of the quantity. */
    private BigDecimal mAmount;

    /** The Unit of the amount. */
    private Unit mUnit;

    /**
     * Constructor for a Quantity.
     * @param amount The amount of the quantity expressed in the Unit.
     * @param unit the Unit of measurement the amount is expressed in.
     */
    public Quantity(double amount, Unit unit)
    {
        // Going through String.valueOf keeps the shortest decimal form, so 0.1 is stored as 0.1
        // rather than its binary expansion. NaN or infinity throws NumberFormatException.
        mAmount = new BigDecimal(String.valueOf(amount));
        mUnit = unit;
    }

    private Quantity(BigDecimal amount, Unit unit)
    {
        mAmount = amount;
        mUnit = unit;
    }

    public Quantity(Quantity quantity)
    {
        // BigDecimal is immutable and convertToUnit replaces mAmount rather than changing it, so
        // sharing the instance does not couple the two quantities.
        this.mAmount = quantity.getBigDecimalAmount();
        this.mUnit = quantity.getUnit();
    }

    /**
     * @return the amount of the quantity.
     */
    public double getAmount()
    {
        return this.mAmount.doubleValue();
    }

    /**
     * Get the amount of the quantity rounded to the specified decimal places.
     * @param decimalPlaces the number of decimal places to round to.
     */
    public double getAmount(int decimalPlaces)
    {
        // HALF_UP rounding: 2.345 to 2 places gives 2.35. A negative place count rounds to tens,
        // hundreds and so on.
        return this.mAmount.setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Get a high-precision representation of the quantity's amount using a {@link BigDecimal}
     * object.
     * @return the amount of the quantity.
     */
    public BigDecimal getBigDecimalAmount()
    {
        return this.mAmount;
    }

    /**
     * @return the measurement Unit that the amount is expressed in.
     */
    public Unit getUnit()
    {
        return this.mUnit;
    }

    /**
     * @return the type of this quantity. For example if this quantity is expressed in units of
     * length, the type will be Quantity.Type.Length.
     */
    public Type getType()
    {
        return this.mUnit.getQuantityType();
    }

    /**
     * Check if the quantity's amount is an empty value or an invalid quantity (e.g. a negative number).
     * @return true if amount is an empty or invalid number.
     */
    public boolean isEmpty()
    {
        // Zero and every negative amount count as empty, including below-zero temperatures such as
        // -5 in Celsius.
        return this.getBigDecimalAmount().compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * Convert the quantity to another measurement unit. Invalid conversions (when the type changes) will fail.
     * @param newUnit the measurement Unit to convert to.
     * @return true if conversion is successful, false if the conversion could not be completed.
     */
    public boolean convertToUnit(Unit newUnit)
    {
        // Units must be of the same type
        if(newUnit.getQuantityType() != this.mUnit.getQuantityType())
        {
            // Every false return comes before mAmount and mUnit are assigned, so a failed
            // conversion leaves the quantity unchanged.
            return false;
        }
        // Units share the same anchor (no anchor conversion necessary)
        if(newUnit.getAnchor() == this.mUnit.getAnchor())
        {
            // amount * oldRatio / newRatio, e.g. 2 at ratio 1000 into ratio 1 gives 2000.
            // DECIMAL64 (16 digits) lets quotients like 1/3 round instead of throwing
            // ArithmeticException.
            BigDecimal scaledAmount = this.mAmount
                    .multiply(this.mUnit.getAnchorRatio())
                    .divide(newUnit.getAnchorRatio(), sMathContext);
            this.mAmount = scaledAmount;
            this.mUnit = newUnit;
            return true;
        }
        // Units do not share the same anchor
        else
        {
            // Convert to base unit of this Unit's anchor
            BigDecimal scaledAmount = this.mAmount.multiply(this.mUnit.getAnchorRatio());
            // Convert between the base units of the two differing anchors
            switch(this.mUnit.getAnchor())
            {
                // After the scaling above, the amount is in this anchor's base. Only the pairs
                // listed here have a cross-anchor factor, and any other pairing returns false.
                case Gram:
                    if(newUnit.getAnchor() == Unit.Pound)
                    {
                        // 1 lb = 453.59237 g.
                        scaledAmount = scaledAmount.divide(BigDecimal.valueOf(453.59237), sMathContext);
                        break;
                    }
                    return false;
                case Pound:
                    if(newUnit.getAnchor() == Unit.Gram)
                    {
                        scaledAmount = scaledAmount.multiply(BigDecimal.valueOf(453.59237), sMathContext);
                        break;
                    }
                    return false;
                case Meter:
                    if(newUnit.getAnchor() == Unit.Inch)
                    {
                        // 1 in = 0.0254 m.
                        scaledAmount = scaledAmount.divide(BigDecimal.valueOf(0.0254), sMathContext);
                        break;
                    }
                    return false;
                case Inch:
                    if(newUnit.getAnchor() == Unit.Meter)
                    {
                        scaledAmount = scaledAmount.multiply(BigDecimal.valueOf(0.0254), sMathContext);
                        break;
                    }
                    return false;
                case SquareMeter:
                    if(newUnit.getAnchor() == Unit.SquareFoot)
                    {
                        // The factor (0.3048 m per foot, squared) is computed in double, so it can
                        // differ from 0.09290304 in the last binary digit.
                        scaledAmount = scaledAmount.divide(BigDecimal.valueOf(Math.pow(0.3048, 2)), sMathContext);
                        break;
                    }
                    return false;
                case SquareFoot:
                    if(newUnit.getAnchor() == Unit.SquareMeter)
                    {
                        scaledAmount = scaledAmount.multiply(BigDecimal.valueOf(Math.pow(0.3048, 2)), sMathContext);
                        break;
                    }
                    return false;
                case KilometerPerHour:
                    if(newUnit.getAnchor() == Unit.MilePerHour)
                    {
                        // 1 mi = 1.609344 km.
                        scaledAmount = scaledAmount.divide(BigDecimal.valueOf(1.609344), sMathContext);
                        break;
                    }
                    return false;
                case MilePerHour:
                    if(newUnit.getAnchor() == Unit.KilometerPerHour)
                    {
                        scaledAmount = scaledAmount.multiply(BigDecimal.valueOf(1.609344), sMathContext);
                        break;
                    }
                    return false;
                // Temperatures need offsets, not just ratios, so these run on the anchor base
                // between the two ratio steps. Example: 100 C gives 900, then 180, then 212 F.
                case DegreeCelsius:
                    // Using exact formulas (as opposed to approximations) for temperature conversions
                    if(newUnit.getAnchor() == Unit.DegreeFahrenheit)
                    {
                        // F = C * 9 / 5 + 32
                        scaledAmount = scaledAmount.multiply(new BigDecimal(9));
                        scaledAmount = scaledAmount.divide(new BigDecimal(5), sMathContext);
                        scaledAmount = scaledAmount.add(new BigDecimal(32));
                        break;
                    }
                    else if(newUnit.getAnchor() == Unit.Kelvin)
                    {
                        // K = C + 273.15
                        scaledAmount = scaledAmount.add(new BigDecimal("273.15"));
                        break;
                    }
                    return false;
                case DegreeFahrenheit:
                    // Using exact formulas (as opposed to approximations) for temperature conversions
                    if(newUnit.getAnchor() == Unit.DegreeCelsius)
                    {
                        // C = (F - 32) * 5 / 9
                        scaledAmount = scaledAmount.subtract(new BigDecimal(32));
                        scaledAmount = scaledAmount.multiply(new BigDecimal(5));
                        // Dividing by 9 rarely terminates, so the MathContext is needed here.
                        // Example: 50 F gives 18, then 90, then 10 C.
                        scaledAmount = scaledAmount.divide(new BigDecimal(9), sMathContext);
                        break;
                    }
                    else if(newUnit.getAnchor() == Unit.Kelvin)
                    {
                        // K = (F - 32) * 5/9 + 273.15
                        scaledAmount = scaledAmount.subtract(new BigDecimal(32));
                        scaledAmount = scaledAmount.multiply(new BigDecimal(5));
                        scaledAmount = scaledAmount.divide(new BigDecimal(9), sMathContext);
                        // Example: 212 F gives 180, then 100, then 373.15 K.
                        scaledAmount = scaledAmount.add(new BigDecimal("273.15"));
                        break;
                    }
                    return false;
                case Kelvin:
                    // Using exact formulas (as opposed to approximations) for temperature conversions
                    if(newUnit.getAnchor() == Unit.DegreeFahrenheit)
                    {
                        // F = ( K - 273.15 ) * 9/5 + 32
                        scaledAmount = scaledAmount.subtract(new BigDecimal("273.15"));
                        // Example: 0 K gives -273.15, then -491.67, then -459.67 F.
                        scaledAmount = scaledAmount.multiply(new BigDecimal(9));
                        scaledAmount = scaledAmount.divide(new BigDecimal(5), sMathContext);
                        scaledAmount = scaledAmount.add(new BigDecimal(32));
                        break;
                    }
                    else if(newUnit.getAnchor() == Unit.DegreeCelsius)
                    {
                        // C = K - 273.15
                        scaledAmount = scaledAmount.subtract(new BigDecimal("273.15"));
                        break;
                    }
                    return false;
                case KilogramPerSquareMeter:
                    if(newUnit.getAnchor() == Unit.PoundPerSquareYard)
                    {
                        // The factor is pound-in-kg over square-yard-in-square-meters, about
                        // 0.5425, computed in double before reaching BigDecimal.
                        scaledAmount = scaledAmount.divide(BigDecimal.valueOf(0.45359237 / Math.pow(0.9144000000000001, 2)), sMathContext);
                        break;
                    }
                    return false;
                case PoundPerSquareYard:
                    if(newUnit.getAnchor() == Unit.KilogramPerSquareMeter)
                    {
                        scaledAmount = scaledAmount.multiply(BigDecimal.valueOf(0.45359237 / Math.pow(0.9144000000000001, 2)), sMathContext);
                        break;
                    }
                    return false;
                default:
                    break;
            }
            // The amount is now in the target anchor's base unit. Dividing by the target ratio
            // expresses it in the requested unit.
            scaledAmount = scaledAmount.divide(newUnit.getAnchorRatio(), sMathContext);

            this.mAmount = scaledAmount;
            this.mUnit = newUnit;
            return true;
        }
    }

    /**
     * Get a Quantity with the same content as this one converted to the specified unit. Returns
     * null if the conversion fails.
     * @param unit the measurement unit to convert to.
     * @return the Quantity converted to the new unit, or null if conversion failed.
     */
    public Quantity quantityWithUnit(Unit unit)
    {
        // Converting a copy keeps this quantity untouched when the conversion fails.
        Quantity converted = new Quantity(this);
        if(converted.convertToUnit(unit))
        {
            return converted;
        }
        return null;
    }

    /**
     * Checks whether the quantity amount can be expressed in the singular form of the unit.
     * Any non-zero amount between -1 and 1 (inclusive) is singular, e.g. "1 meter" and "0.5 meter",
     * whereas "0 meters" and "2 meters" are plural.
     * @return true if the amount is singular
     */
    public boolean isSingularAmount()
    {
        // Bounds are inclusive: -1 and 1 are singular, while 0 and 1.01 are plural.
        return this.mAmount.compareTo(BigDecimal.ZERO) != 0
                && this.mAmount.compareTo(BigDecimal.ONE.negate()) >= 0
                && this.mAmount.compareTo(BigDecimal.ONE) <= 0;
    }

    /**
     * Returns a human-readable string representation of the Quantity, using the
     * default Locale to format the amount into a localized number string.<br><br>
     * e.g. "1.500000 meters"
     * @return the human-readable string.
     */
    public String getLocalizedReadableString(Context context)
    {
        if(isSingularAmount())
        {
            // %f prints the BigDecimal to 6 places in the default locale, which may use a comma
            // separator. The result is not meant for parsing back.
            return String.format(Locale.getDefault(), "%f %s", this
                    .mAmount, this.mUnit.getSingularName(context));
        }
        return String.format(Locale.getDefault(), "%f %s", this.mAmount, this.mUnit.getPluralName(context));
    }

    /**
     * Returns a human-readable string representation of the Quantity formatted to the specified
     * decimal places.
     * e.g. "1.5 meters"
     * @return the human-readable string.
     */
    public String getLocalizedReadableString(Context context, int decimalPlaces)
    {
        // The singular check sees the unrounded amount: 1.4 at 0 places prints "1" with the plural
        // name.
        if(isSingularAmount())
        {
            return String.format(Locale.getDefault(), "%." + decimalPlaces + "f %s",
                    this.mAmount, this.mUnit.getSingularName(context));
        }
        return String.format(Locale.getDefault(), "%." + decimalPlaces + "f %s",
                this.mAmount, this.mUnit.getPluralName(context));
    }

    /**
     * Returns a human-readable string representation of the Quantity formatted to the specified
     * decimal places using the given rounding mode.
     * e.g. "2.5 meters"
     * @return the human-readable string.
     */
    public String getLocalizedReadableString(Context context, int decimalPlaces,
                                             RoundingMode roundingMode)
    {
        // Rounding first lets the singular check see the printed value, so 1.4 at 0 places becomes
        // 1 and takes the singular name. The private constructor keeps the BigDecimal without a
        // double round trip.
        Quantity roundedQuantity = new Quantity(this.mAmount.setScale(decimalPlaces, roundingMode),
                this.mUnit);
        return roundedQuantity.getLocalizedReadableString(context, decimalPlaces);
    }

    /**
     * Returns an abbreviated string representation of the Quantity, using the default
     * Locale to format the amount into a localized number string.<br><br>
     * e.g. "1.500000 m"
     * @return the abbreviated string.
     */
    public String getLocalizedAbbreviatedString(Context context)
    {
        return String.format(Locale.getDefault(), "%f %s", this.mAmount, this.mUnit.getAbbreviation(context));
    }

    /**
     * Returns an abbreviated string representation of the Quantity formatted to the specified
     * decimal places.
     * e.g. "1.5 m"
     * @return the abbreviated string.
     */
    public String getLocalizedAbbreviatedString(Context context, int decimalPlaces)
    {
        return String.format(Locale.getDefault(), "%." + decimalPlaces + "f %s",
                this.mAmount, this.mUnit.getAbbreviation(context));
    }

    /**
     * Returns an abbreviated string representation of the Quantity formatted to the specified
     * decimal places using the given rounding mode.
     * e.g. "1.5 m"
     * @return the abbreviated string.
     */
    public String getLocalizedAbbreviatedString(Context context, int decimalPlaces,
                                                RoundingMode roundingMode)
    {
        Quantity roundedQuantity = new Quantity(this.mAmount.setScale(decimalPlaces, roundingMode),
                this.mUnit);
        return roundedQuantity.getLocalizedAbbreviatedString(context, decimalPlaces);
    }

    @Override
    public String toString()
    {
        return "Quantity{" +
                "amount=" + this.mAmount +
                ", unit=" + this.mUnit.name() +
                '}';
    }

    /**
     * @return a compact String representation of this Quantity, which can be restored to a Quantity
     * object using {@link #fromCompactString(String)}.
     */
    public String toCompactString()
    {
        // BigDecimal.toString may use exponent form such as 1E+3, which new BigDecimal(String) in
        // fromCompactString reads back.
        return this.mAmount + ":" + this.mUnit.name();
    }

    /**
     * Restores a Quantity object from its compact String representation produced by {@link #toCompactString()}.
     * Returns null if the string is null or does not consist of exactly two components.
     * @param compactString the compact string representation of a Quantity object.
     * @return the Quantity object represented by the compact string, or null.
     */
    public static Quantity fromCompactString(String compactString)
    {
        if(compactString == null)
        {
            return null;
        }
        // split drops trailing empty strings, so "5:" yields one component and returns null. An
        // extra ':' yields three components and also returns null.
        String[] components = compactString.split(":");
        if(components.length != 2)
        {
            return null;
        }
        // A malformed amount throws NumberFormatException here instead of returning null.
        BigDecimal amount = new BigDecimal(components[0]);
        Unit unit = Unit.fromName(components[1]);
        return new Quantity(amount, unit);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Not null
        if(obj == null)
        {
            return false;
        }
        // Same type
        if(!Quantity.class.isAssignableFrom(obj.getClass()))
        {
            // isAssignableFrom also accepts subclasses of Quantity.
            return false;
        }
        // Same value
        Quantity other = (Quantity)obj;
        // Equality means the same value after conversion, ignoring scale, so 1.0 m equals 1.00 m.
        // Incompatible types compare as non-zero and are never equal.
        return this.compareTo(other) == 0;
    }

    @Override
    public int hashCode()
    {
        // Equal quantities always share a type, while their amounts and units may differ.
        return this.getType().ordinal();
    }

    @Override
    public int compareTo(Quantity other)
    {
        // Check if null
        if(other == null)
        {
            return 1;
        }
        // Check if incompatible units (can't compare them)
        Quantity otherConverted = other.quantityWithUnit(this.getUnit());
        if(otherConverted == null)
        {
            // Incompatible quantities are ordered by type, then by anchor unit.
            int typeOrder = this.getType().compareTo(other.getType());
            if(typeOrder != 0)
            {
                return typeOrder;
            }
            return this.getUnit().getAnchor().compareTo(other.getUnit().getAnchor());
        }
        // Defer to compareTo of the two amounts
        return this.getBigDecimalAmount().compareTo(otherConverted.getBigDecimalAmount());
    }
}
