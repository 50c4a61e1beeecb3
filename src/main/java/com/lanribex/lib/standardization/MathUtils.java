package com.lanribex.lib.standardization;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Static helper methods for mathematical operations
 */
public class MathUtils
{
    /**
     * Rounds a double value with the specified number of decimal places.
     * @param value the value to round.
     * @param decimalPlaces the number of decimal places.
     * @return the rounded value.
     */
    public static double roundWithDecimalPrecision(double value, int decimalPlaces)
    {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 2.675 rounds to
        // 2.68 with HALF_UP. NaN or infinity throws NumberFormatException.
        return BigDecimal.valueOf(value).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }
}
