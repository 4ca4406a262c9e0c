/*
 * Static rounding helpers for lease and balance amounts, defaulting to 2 decimal places.
 */
package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of the amounts that leases and balances hold.
 */
public class DisplayFormat {
    public static final int DEFAULT_DECIMAL_POINT = 2;

    /**
     * Rounds half-up to the given number of decimals, e.g. 2.345 to 2 decimals gives 2.35.
     */
    public static double getRoundedDecimal(double value, int decimalPoint) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.345 rounds to
        // 2.35 instead of by its binary value. HALF_UP rounds away from zero, so -2.345 gives
        // -2.35. NaN or an infinite value makes valueOf throw NumberFormatException.
        return BigDecimal.valueOf(value).setScale(decimalPoint, RoundingMode.HALF_UP).doubleValue();
    }

    public static int getDefaultDecimalPoint() {
        return DEFAULT_DECIMAL_POINT;
    }
}
