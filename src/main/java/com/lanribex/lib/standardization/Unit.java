/*
 * Defines the measurement units the library can express, each with string resource IDs for its
 * abbreviation and its singular and plural names, a quantity type, a system of measurement and a
 * conversion ratio to an anchor unit. A unit either is an anchor, with no stored anchor and a
 * ratio of 1, or points to an anchor of the same quantity type, so that 1 unit equals ratio times
 * one anchor unit. The public constructors chain into one private constructor, which copies the
 * quantity type from the anchor and, unless a system is given, the anchor's system of measurement
 * too. fromName turns a stored name, including several alternate spellings, back into a constant,
 * and the Context getters look up localized text.
 */
package com.lanribex.lib.standardization;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * Every derived constant here names an anchor that has no anchor of its own, so each chain is one
 * step deep and getAnchorRatio() converts straight to getAnchor(). An anchor must be declared
 * above the units that use it: the constructors read its quantity type and system, and Java
 * rejects a reference to a constant declared later.
 */
public enum Unit {

    /**
     * Metric mass anchor. Milligram through Ton are given as multiples of a gram, e.g. Kilogram's
     * ratio 1000.0 means 1 kg = 1000 g.
     */
    Gram(
            R.string.unit_abbreviation_gram,
            R.string.unit_name_gram_singular,
            R.string.unit_name_gram_plural,
            Quantity.Type.Mass,
            SystemOfMeasurement.METRIC
    ),

    Milligram(
            R.string.unit_abbreviation_milligram,
            R.string.unit_name_milligram_singular,
            R.string.unit_name_milligram_plural,
            Gram,
            0.001
    ),

    Centigram(
            R.string.unit_abbreviation_centigram,
            R.string.unit_name_centigram_singular,
            R.string.unit_name_centigram_plural,
            Gram,
            0.01
    ),

    Decigram(
            R.string.unit_abbreviation_decigram,
            R.string.unit_name_decigram_singular,
            R.string.unit_name_decigram_plural,
            Gram,
            0.1
    ),

    Decagram(
            R.string.unit_abbreviation_decagram,
            R.string.unit_name_decagram_singular,
            R.string.unit_name_decagram_plural,
            Gram,
            10.0
    ),

    Hectogram(
            R.string.unit_abbreviation_hectogram,
            R.string.unit_name_hectogram_singular,
            R.string.unit_name_hectogram_plural,
            Gram,
            100.0
    ),

    Kilogram(
            R.string.unit_abbreviation_kilogram,
            R.string.unit_name_kilogram_singular,
            R.string.unit_name_kilogram_plural,
            Gram,
            1000.0
    ),

    /**
     * 1000000.0 grams is 1000 Kilogram units.
     */
    Ton(
            R.string.unit_abbreviation_ton,
            R.string.unit_name_ton_singular,
            R.string.unit_name_ton_plural,
            Gram,
            1000000.0
    ),

    /**
     * A second mass anchor for the imperial units. No entry here relates Pound to Gram, so the two
     * mass families share a quantity type but not an anchor.
     */
    Pound(
            R.string.unit_abbreviation_pound,
            R.string.unit_name_pound_singular,
            R.string.unit_name_pound_plural,
            Quantity.Type.Mass,
            SystemOfMeasurement.IMPERIAL
    ),

    /**
     * ShortTon and LongTon are 2000 and 2240 pounds, and both inherit IMPERIAL from Pound through
     * the five-argument constructor.
     */
    ShortTon(
            R.string.unit_abbreviation_short_ton,
            R.string.unit_name_short_ton_singular,
            R.string.unit_name_short_ton_plural,
            Pound,
            2000.0
    ),

    LongTon(
            R.string.unit_abbreviation_long_ton,
            R.string.unit_name_long_ton_singular,
            R.string.unit_name_long_ton_plural,
            Pound,
            2240.0
    ),

    /**
     * 0.0625 is 1/16, so 16 ounces make one pound.
     */
    Ounce(
            R.string.unit_abbreviation_ounce,
            R.string.unit_name_ounce_singular,
            R.string.unit_name_ounce_plural,
            Pound,
            0.0625
    ),

    Stone(
            R.string.unit_abbreviation_stone,
            R.string.unit_name_stone_singular,
            R.string.unit_name_stone_plural,
            Pound,
            14.0
    ),

    Meter(
            R.string.unit_abbreviation_meter,
            R.string.unit_name_meter_singular,
            R.string.unit_name_meter_plural,
            Quantity.Type.Distance,
            SystemOfMeasurement.METRIC
    ),

    Decimeter(
            R.string.unit_abbreviation_decimeter,
            R.string.unit_name_decimeter_singular,
            R.string.unit_name_decimeter_plural,
            Meter,
            0.1
    ),

    Centimeter(
            R.string.unit_abbreviation_centimeter,
            R.string.unit_name_centimeter_singular,
            R.string.unit_name_centimeter_plural,
            Meter,
            0.01
    ),

    Millimeter(
            R.string.unit_abbreviation_millimeter,
            R.string.unit_name_millimeter_singular,
            R.string.unit_name_millimeter_plural,
            Meter,
            0.001
    ),

    Kilometer(
            R.string.unit_abbreviation_kilometer,
            R.string.unit_name_kilometer_singular,
            R.string.unit_name_kilometer_plural,
            Meter,
            1000.0
    ),

    Hectometer(
            R.string.unit_abbreviation_hectometer,
            R.string.unit_name_hectometer_singular,
            R.string.unit_name_hectometer_plural,
            Meter,
            100.0
    ),

    Decameter(
            R.string.unit_abbreviation_decameter,
            R.string.unit_name_decameter_singular,
            R.string.unit_name_decameter_plural,
            Meter,
            10.0
    ),

    /**
     * Imperial distance anchor. Mile's 63360.0 is 5280 feet of 12 inches each.
     */
    Inch(
            R.string.unit_abbreviation_inch,
            R.string.unit_name_inch_singular,
            R.string.unit_name_inch_plural,
            Quantity.Type.Distance,
            SystemOfMeasurement.IMPERIAL
    ),

    Foot(
            R.string.unit_abbreviation_foot,
            R.string.unit_name_foot_singular,
            R.string.unit_name_foot_plural,
            Inch,
            12.0
    ),

    /**
     * Passes its own system, so it reports IMPERIAL_US_SURVEY even though its anchor Inch is
     * IMPERIAL. The ratio makes 1 US survey foot 12.000024000048 inches, slightly more than Foot's
     * 12.0.
     */
    USSurveyFoot(
            R.string.unit_abbreviation_foot_us_survey,
            R.string.unit_name_foot_us_survey_singular,
            R.string.unit_name_foot_us_survey_plural,
            Inch,
            12.000024000048,
            SystemOfMeasurement.IMPERIAL_US_SURVEY
    ),

    Yard(
            R.string.unit_abbreviation_yard,
            R.string.unit_name_yard_singular,
            R.string.unit_name_yard_plural,
            Inch,
            36.0
    ),

    Mile(
            R.string.unit_abbreviation_mile,
            R.string.unit_name_mile_singular,
            R.string.unit_name_mile_plural,
            Inch,
            63360.0
    ),

    /**
     * SquareCentimeter's 0.0001 is Centimeter's 0.01 squared.
     */
    SquareMeter(
            R.string.unit_abbreviation_square_meter,
            R.string.unit_name_square_meter_singular,
            R.string.unit_name_square_meter_plural,
            Quantity.Type.Area,
            SystemOfMeasurement.METRIC
    ),

    SquareCentimeter(
            R.string.unit_abbreviation_square_centimeter,
            R.string.unit_name_square_centimeter_singular,
            R.string.unit_name_square_centimeter_plural,
            SquareMeter,
            0.0001
    ),

    SquareFoot(
            R.string.unit_abbreviation_square_foot,
            R.string.unit_name_square_foot_singular,
            R.string.unit_name_square_foot_plural,
            Quantity.Type.Area,
            SystemOfMeasurement.IMPERIAL
    ),

    /**
     * The ratio is the square of the per-foot factor 1.000002000004, because area scales with the
     * square of length. Math.pow runs once, when the enum is initialized.
     */
    SquareUSSurveyFoot(
            R.string.unit_abbreviation_square_us_survey_foot,
            R.string.unit_name_square_us_survey_foot_singular,
            R.string.unit_name_square_us_survey_foot_plural,
            SquareFoot,
            Math.pow(1.000002000004, 2.0),
            SystemOfMeasurement.IMPERIAL_US_SURVEY
    ),

    KilometerPerHour(
            R.string.unit_abbreviation_kilometer_per_hour,
            R.string.unit_name_kilometer_per_hour_singular,
            R.string.unit_name_kilometer_per_hour_plural,
            Quantity.Type.Speed,
            SystemOfMeasurement.METRIC
    ),

    /**
     * 1 m/s is 3600 m per hour, and 3600 / 1000 gives the 3.6 km/h ratio. MeterPerMinute below is
     * 60 / 1000 = 0.06 by the same steps.
     */
    MeterPerSecond(
            R.string.unit_abbreviation_meter_per_second,
            R.string.unit_name_meter_per_second_singular,
            R.string.unit_name_meter_per_second_plural,
            KilometerPerHour,
            3.6
    ),

    MeterPerMinute(
            R.string.unit_abbreviation_meter_per_minute,
            R.string.unit_name_meter_per_minute_singular,
            R.string.unit_name_meter_per_minute_plural,
            KilometerPerHour,
            0.06
    ),

    MilePerHour(
            R.string.unit_abbreviation_mile_per_hour,
            R.string.unit_name_mile_per_hour_singular,
            R.string.unit_name_mile_per_hour_plural,
            Quantity.Type.Speed,
            SystemOfMeasurement.IMPERIAL
    ),

    /**
     * With Mile at 63360 inches, a mile is 5280 feet, so 1 ft/s = 3600 ft/h = 3600 / 5280 ≈ 0.6818
     * mph. FootPerMinute divides that by 60, giving about 0.01136.
     */
    FootPerSecond(
            R.string.unit_abbreviation_foot_per_second,
            R.string.unit_name_foot_per_second_singular,
            R.string.unit_name_foot_per_second_plural,
            MilePerHour,
            0.6818181818181818
    ),

    FootPerMinute(
            R.string.unit_abbreviation_foot_per_minute,
            R.string.unit_name_foot_per_minute_singular,
            R.string.unit_name_foot_per_minute_plural,
            MilePerHour,
            0.011363636363636364
    ),

    /**
     * The survey-foot speed ratios are slightly larger than the FootPerSecond and FootPerMinute
     * values, and they pass IMPERIAL_US_SURVEY explicitly, as USSurveyFoot does.
     */
    USSurveyFootPerSecond(
            R.string.unit_abbreviation_foot_us_survey_per_second,
            R.string.unit_name_foot_us_survey_per_second_singular,
            R.string.unit_name_foot_us_survey_per_second_plural,
            MilePerHour,
            0.6818195454572727,
            SystemOfMeasurement.IMPERIAL_US_SURVEY
    ),

    USSurveyFootPerMinute(
            R.string.unit_abbreviation_foot_us_survey_per_minute,
            R.string.unit_name_foot_us_survey_per_minute_singular,
            R.string.unit_name_foot_us_survey_per_minute_plural,
            MilePerHour,
            0.011363659090954544,
            SystemOfMeasurement.IMPERIAL_US_SURVEY
    ),

    /**
     * Each temperature unit is its own anchor with a null system of measurement, and no ratio here
     * links Celsius, Fahrenheit and Kelvin. A single multiplier cannot express their offset
     * scales.
     */
    DegreeCelsius(
            R.string.unit_abbreviation_celsius,
            R.string.unit_name_celsius_singular,
            R.string.unit_name_celsius_plural,
            Quantity.Type.Temperature,
            null
    ),

    DegreeFahrenheit(
            R.string.unit_abbreviation_fahrenheit,
            R.string.unit_name_fahrenheit_singular,
            R.string.unit_name_fahrenheit_plural,
            Quantity.Type.Temperature,
            null
    ),

    Kelvin(
            R.string.unit_abbreviation_kelvin,
            R.string.unit_name_kelvin_singular,
            R.string.unit_name_kelvin_plural,
            Quantity.Type.Temperature,
            null
    ),

    KilogramPerSquareMeter(
            R.string.unit_abbreviation_kilogram_per_square_meter,
            R.string.unit_name_kilogram_per_square_meter_singular,
            R.string.unit_name_kilogram_per_square_meter_plural,
            Quantity.Type.Area_Density,
            SystemOfMeasurement.METRIC
    ),

    /**
     * 1 g/cm² is 0.001 kg over 0.0001 m², which is 10 kg/m².
     */
    GramPerSquareCentimeter(
            R.string.unit_abbreviation_gram_per_square_centimeter,
            R.string.unit_name_gram_per_square_centimeter_singular,
            R.string.unit_name_gram_per_square_centimeter_plural,
            KilogramPerSquareMeter,
            10.0
    ),

    PoundPerSquareYard(
            R.string.unit_abbreviation_pound_per_square_yard,
            R.string.unit_name_pound_per_square_yard_singular,
            R.string.unit_name_pound_per_square_yard_plural,
            Quantity.Type.Area_Density,
            SystemOfMeasurement.IMPERIAL
    ),

    ShortTonPerSquareYard(
            R.string.unit_abbreviation_short_ton_per_square_yard,
            R.string.unit_name_short_ton_per_square_yard_singular,
            R.string.unit_name_short_ton_per_square_yard_plural,
            PoundPerSquareYard,
            2000.0
    ),

    Hertz(
            R.string.unit_abbreviation_hertz,
            R.string.unit_name_hertz_singular,
            R.string.unit_name_hertz_plural,
            Quantity.Type.Frequency,
            SystemOfMeasurement.METRIC
    ),

    KiloHertz(
            R.string.unit_abbreviation_kilo_hertz,
            R.string.unit_name_kilo_hertz_singular,
            R.string.unit_name_kilo_hertz_plural,
            Hertz,
            1000.0
    ),

    MegaHertz(
            R.string.unit_abbreviation_mega_hertz,
            R.string.unit_name_mega_hertz_singular,
            R.string.unit_name_mega_hertz_plural,
            Hertz,
            1000000.0
    );

    /**
     * The three string resource IDs are read through a Context by the getters below.
     */
    private int mAbbreviationResourceId;
    private int mSingularNameResourceId;
    private int mPluralNameResourceId;
    private Quantity.Type mQuantityType;
    /**
     * Null for anchor units. getAnchor() substitutes this, so callers never get null from it.
     */
    private Unit mAnchor;
    /**
     * Held as a BigDecimal so that ratios such as 0.001 keep the decimal digits written above.
     * Anchors hold 1.0.
     */
    private BigDecimal mAnchorRatio;
    private SystemOfMeasurement mSystemOfMeasurement;

    /**
     * Constructor for anchor units.
     *
     * @param quantityType The unit's quantity type.
     * @param abbreviationResourceId The resource ID of the unit's abbreviation (e.g. 'lb.', 'cm', etc.)
     */
    Unit(int abbreviationResourceId, int singularNameResourceId, int pluralNameResourceId, Quantity.Type quantityType, SystemOfMeasurement systemOfMeasurement) {
        // Anchors pass a null anchor and a ratio of 1.0, so the stored ratio is the BigDecimal
        // 1.0, with scale 1.
        this(abbreviationResourceId, singularNameResourceId, pluralNameResourceId, quantityType, null, 1.0, systemOfMeasurement);
    }

    /**
     * Constructor unit conversions that use the same SystemOfMeasurement as their anchor units.
     *
     * @param anchor The unit's conversion anchor.
     * @param ratio The conversion ratio relative to the anchor (i.e. 1 unit = ratio * anchor)
     */
    Unit(int abbreviationResourceId, int singularNameResourceId, int pluralNameResourceId, Unit anchor, double ratio) {
        // Inherits the anchor's system, e.g. Kilogram takes METRIC from Gram. The anchor must
        // already be constructed, or its field would still be unset.
        this(abbreviationResourceId, singularNameResourceId, pluralNameResourceId, anchor, ratio, anchor.mSystemOfMeasurement);
    }

    /**
     * Constructor for conversions.
     *
     * @param anchor The unit's conversion anchor.
     * @param ratio The conversion ratio relative to the anchor (i.e. 1 unit = ratio * anchor)
     * @param systemOfMeasurement The system of measurement (imperial, international, etc.)
     */
    Unit(int abbreviationResourceId, int singularNameResourceId, int pluralNameResourceId, Unit anchor, double ratio, SystemOfMeasurement systemOfMeasurement) {
        // Takes the quantity type from the anchor, so a derived unit cannot differ in type from
        // its anchor. A null anchor here throws NullPointerException.
        this(abbreviationResourceId, singularNameResourceId, pluralNameResourceId, anchor.mQuantityType, anchor, ratio, systemOfMeasurement);
    }

    private Unit(int abbreviationResourceId, int singularNameResourceId, int pluralNameResourceId, Quantity.Type quantityType, Unit anchor, double ratio, SystemOfMeasurement systemOfMeasurement) {
        this.mAbbreviationResourceId = abbreviationResourceId;
        this.mSingularNameResourceId = singularNameResourceId;
        this.mPluralNameResourceId = pluralNameResourceId;
        this.mQuantityType = quantityType;
        this.mAnchor = anchor;
        // String.valueOf gives the shortest decimal that reproduces the double. So 0.001 becomes
        // the BigDecimal 0.001, not the long binary expansion that new BigDecimal(0.001) would
        // hold. A computed ratio, like SquareUSSurveyFoot's, keeps every digit the double prints.
        this.mAnchorRatio = new BigDecimal(String.valueOf(ratio));
        this.mSystemOfMeasurement = systemOfMeasurement;
    }

    /**
     * Resolves the resource against the given Context, so the text follows that Context's locale
     * and configuration.
     */
    public String getAbbreviation(Context context) {
        return context.getString(mAbbreviationResourceId);
    }

    public String getSingularName(Context context) {
        return context.getString(mSingularNameResourceId);
    }

    public String getPluralName(Context context) {
        return context.getString(mPluralNameResourceId);
    }

    public Quantity.Type getQuantityType() {
        return mQuantityType;
    }

    /**
     * For an anchor this returns the unit itself, which pairs with its ratio of 1. Callers can
     * therefore convert any unit by multiplying by getAnchorRatio() without a null check.
     */
    public Unit getAnchor() {
        if (mAnchor == null) return this;
        else return mAnchor;
    }

    /**
     * Multiply a value in this unit by this ratio to get it in getAnchor() units, e.g. 3 Foot × 12
     * = 36 Inch; divide to go back.
     */
    public BigDecimal getAnchorRatio() {
        return mAnchorRatio;
    }

    /**
     * Null for the temperature units, so code that groups by system must allow for it.
     */
    public SystemOfMeasurement getSystemOfMeasurement() {
        return mSystemOfMeasurement;
    }

    /**
     * Maps a stored name back to a constant. Unlike valueOf, it returns null for any name it does
     * not know instead of throwing.
     */
    public static Unit fromName(String unitName) {
        // Catches null before the switch, where a null String would throw NullPointerException. An
        // empty string also yields null.
        if (TextUtils.isEmpty(unitName)) return null;

        // Matching is exact and case-sensitive, so "gram" or " Gram" falls through to the null at
        // the end. The first block repeats each constant's own name, so name() output reads back
        // to the same constant.
        switch (unitName) {
            case "Gram":
                return Gram;
            case "Milligram":
                return Milligram;
            case "Centigram":
                return Centigram;
            case "Decigram":
                return Decigram;
            case "Decagram":
                return Decagram;
            case "Hectogram":
                return Hectogram;
            case "Kilogram":
                return Kilogram;
            case "Ton":
                return Ton;
            case "Pound":
                return Pound;
            case "ShortTon":
                return ShortTon;
            case "LongTon":
                return LongTon;
            case "Ounce":
                return Ounce;
            case "Stone":
                return Stone;
            case "Meter":
                return Meter;
            case "Decimeter":
                return Decimeter;
            case "Centimeter":
                return Centimeter;
            case "Millimeter":
                return Millimeter;
            case "Kilometer":
                return Kilometer;
            case "Hectometer":
                return Hectometer;
            case "Decameter":
                return Decameter;
            case "Inch":
                return Inch;
            case "Foot":
                return Foot;
            case "USSurveyFoot":
                return USSurveyFoot;
            case "Yard":
                return Yard;
            case "Mile":
                return Mile;
            case "SquareMeter":
                return SquareMeter;
            case "SquareCentimeter":
                return SquareCentimeter;
            case "SquareFoot":
                return SquareFoot;
            case "SquareUSSurveyFoot":
                return SquareUSSurveyFoot;
            case "KilometerPerHour":
                return KilometerPerHour;
            case "MeterPerSecond":
                return MeterPerSecond;
            case "MeterPerMinute":
                return MeterPerMinute;
            case "MilePerHour":
                return MilePerHour;
            case "FootPerSecond":
                return FootPerSecond;
            case "FootPerMinute":
                return FootPerMinute;
            case "USSurveyFootPerSecond":
                return USSurveyFootPerSecond;
            case "USSurveyFootPerMinute":
                return USSurveyFootPerMinute;
            case "DegreeCelsius":
                return DegreeCelsius;
            case "DegreeFahrenheit":
                return DegreeFahrenheit;
            case "Kelvin":
                return Kelvin;
            case "KilogramPerSquareMeter":
                return KilogramPerSquareMeter;
            case "GramPerSquareCentimeter":
                return GramPerSquareCentimeter;
            case "PoundPerSquareYard":
                return PoundPerSquareYard;
            case "ShortTonPerSquareYard":
                return ShortTonPerSquareYard;
            case "Hertz":
                return Hertz;
            case "KiloHertz":
                return KiloHertz;
            case "MegaHertz":
                return MegaHertz;
            // Alternate spellings.
            case "Square_Centimeter":
                return SquareCentimeter;
            case "Square_Meter":
                return SquareMeter;
            case "Kilometer_per_Hour":
                return KilometerPerHour;
            case "Meter_per_Minute":
                return MeterPerMinute;
            case "Meter_per_Second":
                return MeterPerSecond;
            case "Foot_per_Minute":
                return FootPerMinute;
            case "Foot_per_Second":
                return FootPerSecond;
            case "Degree_Celsius":
                return DegreeCelsius;
            case "Degree_Fahrenheit":
                return DegreeFahrenheit;
            case "Degree_Kelvin":
                return Kelvin;
            // Several spellings map to the constant its standard name gives, so "Degree_Celcius",
            // "DegreeCelcius" and "Degree_Celsius" all read back as DegreeCelsius.
            case "Degree_Celcius":
                return DegreeCelsius;
            case "SquareFootUSSurvey":
                return SquareUSSurveyFoot;
            case "DegreeKelvin":
                return Kelvin;
            case "FootUSSurveyPerMinute":
                return USSurveyFootPerMinute;
            case "US_Survey_Foot_per_Minute":
                return USSurveyFootPerMinute;
            case "DegreeCelcius":
                return DegreeCelsius;
            case "FootUSSurveyPerSecond":
                return USSurveyFootPerSecond;
            case "US_Survey_Foot_per_Second":
                return USSurveyFootPerSecond;
            case "Short_Ton":
                return ShortTon;
            case "Gram_per_square_centimeter":
                return GramPerSquareCentimeter;
            case "Short_Ton_per_square_yard":
                return ShortTonPerSquareYard;
            case "Mile_per_Hour":
                return MilePerHour;
            case "Square_Foot":
                return SquareFoot;
            case "Kilogram_per_square_meter":
                return KilogramPerSquareMeter;
            case "FootUSSurvey":
                return USSurveyFoot;
            case "Pound_per_square_yard":
                return PoundPerSquareYard;
            case "Long_Ton":
                return LongTon;
            case "Kilo_Hertz":
                return KiloHertz;
            case "Mega_Hertz":
                return MegaHertz;
            case "Square_US_Survey_Foot":
                return SquareUSSurveyFoot;
        }

        // Reached for any name not listed above, so callers must handle null.
        return null;
    }
}
