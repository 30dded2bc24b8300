/*
 * Collects stateless static helpers: decimal and locale-aware price formatting, lenient parsing
 * that falls back to 0 or 1, null-tolerant text checks, coin and symbol normalisation, asset
 * reading, and theme colour and drawable lookups. formatFiat and formatPrice take their separators
 * from RequestContext's shared locale. The parse helpers all go through isValidNumber, so bad text
 * never throws.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Number and text helpers shared by the models, the repository and the screens.
 */
public class LongFormat {

    /**
     * The number's plain digits, without exponent or trailing zeros: 0.001 gives "0.001", 10.0
     * gives "10".
     */
    public static String formatDecimal(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 rather than its binary
        // expansion, and 1.0E-7 comes out as 0.0000001. NaN or an infinity makes it throw
        // NumberFormatException.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * The number rounded half up to the given decimals; with keepZeros the decimals are always
     * shown.
     */
    public static String formatDecimal(double value, int decimals, boolean keepZeros) {
        // Rounding starts from the double's shortest decimal text, so 2.345 at 2 decimals gives
        // 2.35. Without keepZeros, 2.0 at 2 decimals gives 2 rather than 2.00.
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP);
        return keepZeros ? rounded.toPlainString() : rounded.stripTrailingZeros().toPlainString();
    }

    /**
     * True for text that parses as a finite number.
     */
    public static boolean isValidNumber(String text) {
        if (text == null) return false;
        try {
            // Trimming first lets " 12.5 " pass, and forms such as "1e3" also parse. "NaN" and
            // "Infinity" parse too but are refused on the next line.
            double value = Double.parseDouble(text.trim());
            return !Double.isNaN(value) && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Currencies whose markets already give a fiat price.
     */
    private static final List<String> FIAT_CURRENCIES = Arrays.asList("USD", "USDT", "USDC", "EUR");

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean hasValue(String text) {
        // Unlike isNotEmpty, text made only of spaces counts as having no value.
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isFiatCurrency(String currency) {
        return currency != null && FIAT_CURRENCIES.contains(currency.toUpperCase());
    }

    /**
     * A coin's common code: XBT is BTC.
     */
    public static String normalizeCoin(String coin) {
        // The replacement applies anywhere in the text, so a whole pair such as xbtusdt becomes
        // BTCUSDT.
        return coin == null ? null : coin.toUpperCase().replace("XBT", "BTC");
    }

    /**
     * A market symbol as base and quote coins joined, the key of the symbol maps: "ETH-USDT" and
     * the perpetual contract "ETHUSDTM" both give "ETHUSDT", "XBTUSDTM" gives "BTCUSDT".
     */
    public static String extractBaseCurrency(String symbol) {
        if (symbol == null) return null;
        String pair = symbol.replace("-", "");
        // Only a dashless symbol loses a final M, so pairs written with a dash keep every letter.
        // Any dashless symbol ending in M is cut, whatever its coins.
        if (!symbol.contains("-") && pair.endsWith("M")) pair = pair.substring(0, pair.length() - 1);
        return normalizeCoin(pair);
    }

    /**
     * The text of a file in the app's assets, or null when there is none.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The
            // try-with-resources closes the stream, and any failure, a missing asset included,
            // gives null.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device clock's offset from UTC, in seconds.
     */
    public static long getTimeOffset() {
        // The offset for the current instant includes daylight saving, and integer division drops
        // the milliseconds: UTC+05:30 is 19800000 ms, so 19800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * A quantity of contracts in the contract's underlying units.
     */
    public static double applyContractSize(double contracts, double contractSize) {
        return contracts * contractSize;
    }

    /**
     * A contract's value in its underlying units; 1 when the text is no number.
     */
    public static double toContractMultiplier(String contractVal) {
        // Null, blank or non-numeric text gives 1, which leaves a quantity unchanged when
        // multiplied by it.
        return isValidNumber(contractVal) ? Double.parseDouble(contractVal) : 1;
    }

    /**
     * The value as a number, 0 when it is none.
     */
    public static double parseDouble(Object value) {
        // String.valueOf turns null into the text "null", which fails isValidNumber, so null gives
        // 0 like any other non-number.
        String text = String.valueOf(value);
        return isValidNumber(text) ? Double.parseDouble(text) : 0;
    }

    public static long toLong(String text) {
        try {
            // Null text throws on trim, and decimals or out-of-range values fail to parse. All of
            // these are caught and give 0.
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A time in milliseconds as the API's timestamp text.
     */
    public static String formatTimestamp(long millis) {
        return String.valueOf(millis);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The number the text gives, 0 when it is none.
     */
    public static double parse(String text) {
        return parseDouble(text);
    }

    /**
     * A symbol without its separator: "BTCUP-USDT" gives "BTCUPUSDT".
     */
    public static String normalizeSymbol(String symbol) {
        // The symbol must not be null. Unlike extractBaseCurrency, this keeps a trailing M and the
        // original case.
        return symbol.replace("-", "");
    }

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomAlphanumeric(int length) {
        StringBuilder text = new StringBuilder(length);
        // Each character is drawn independently and uniformly from the 62 letters and digits; a
        // length of 0 gives empty text.
        for (int i = 0; i < length; i++) text.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        return text.toString();
    }

    /**
     * The colour that a theme attribute (e.g. R.attr.positiveGreen) has in the context's theme, or
     * 0 (transparent) when the theme does not set it.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, chains of references are followed. false means the theme holds no
        // value for the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A value that comes from a colour resource is loaded through ContextCompat. A colour
        // written directly in the theme is already in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The address of an asset's icon: the app's drawable of that name (e.g. "btc", "usd_w") as an
     * android.resource URI, or coin_placeholder's when the app has no such icon; "" when the name
     * is empty.
     */
    public static String getAssetIconUrl(String iconName, Context context) {
        if (iconName == null || iconName.isEmpty()) return "";
        String packageName = context.getPackageName();
        int id = context.getResources().getIdentifier(iconName.toLowerCase(), "drawable", packageName);
        // If coin_placeholder is missing too, the id stays 0 and the URI ends in /0.
        if (id == 0) id = context.getResources().getIdentifier("coin_placeholder", "drawable", packageName);
        return "android.resource://" + packageName + "/" + id;
    }

    /**
     * An asset's code as shown: upper case, XBT as BTC; "" for none.
     */
    public static String getAssetDisplayName(String asset) {
        return asset == null ? "" : normalizeCoin(asset);
    }

    /**
     * A fiat amount with the given decimals, as formatPrice: -1234.567 with (true, false, 2)
     * gives "-1,234.57".
     */
    public static String formatFiat(double value, boolean grouping, boolean signed, int decimals) {
        // The minimum and maximum decimals are the same, so the fraction always shows exactly that
        // many digits.
        return formatPrice(value, grouping, signed, decimals, decimals);
    }

    /**
     * A price with minDecimals to maxDecimals fraction digits, rounded half up, in the request
     * locale. grouping adds thousands separators; signed puts "+" before values above 0.
     * 43250.5 with (true, false, 2, 2) gives "43,250.50".
     */
    public static String formatPrice(double value, boolean grouping, boolean signed, int minDecimals, int maxDecimals) {
        // RequestContext's Locale.US gives a dot before the decimals and commas between thousands,
        // whatever the device language.
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
        format.setGroupingUsed(grouping);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMaximumFractionDigits(maxDecimals);
        // Setting the minimum last means a minimum above the maximum raises the maximum to match:
        // minDecimals 4 with maxDecimals 2 shows 4 digits.
        format.setMinimumFractionDigits(minDecimals);
        // Only values above 0 gain "+". Negatives already carry "-" from the formatter, and 0 gets
        // no sign.
        return (signed && value > 0 ? "+" : "") + format.format(value);
    }
}
