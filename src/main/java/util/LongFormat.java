package util;

import java.math.BigDecimal;

/**
 * Number and text helpers shared by the models, the repository and the screens.
 */
public class LongFormat {

    /**
     * The number's plain digits, without exponent or trailing zeros: 0.001 gives "0.001", 10.0
     * gives "10".
     */
    public static String formatDecimal(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * The number rounded half up to the given decimals; with keepZeros the decimals are always
     * shown.
     */
    public static String formatDecimal(double value, int decimals, boolean keepZeros) {
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP);
        return keepZeros ? rounded.toPlainString() : rounded.stripTrailingZeros().toPlainString();
    }

    /**
     * True for text that parses as a finite number.
     */
    public static boolean isValidNumber(String text) {
        if (text == null) return false;
        try {
            double value = Double.parseDouble(text.trim());
            return !Double.isNaN(value) && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
