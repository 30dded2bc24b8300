/*
 * Wraps the "app_data" preferences file: a launch counter, a per-alert dispatch mark, notification
 * switches, and a version comparison that reads no storage. getInstance builds a fresh wrapper on
 * each call, but every wrapper opens the same file, so a value written through one is read through
 * any other.
 */
package app.core.shared.common.data.local.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and counters, kept in SharedPreferences. Switches are on and counters are 0
 * until something stores another value.
 */
public class AppDataManager {

    private static final String PREFS_NAME = "app_data";

    private final SharedPreferences prefs;

    private AppDataManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every caller reads the same preferences, whichever of its contexts it passes.
     */
    public static AppDataManager getInstance(Context context) {
        return new AppDataManager(context.getApplicationContext());
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0.
     * @return true only when version is strictly newer than current
     */
    public boolean isNewerVersion(String version, String current) {
        String[] newParts = version.split("\\.");
        // A null current version counts as all zeros, so any version with a nonzero part is newer.
        String[] currentParts = current == null ? new String[0] : current.split("\\.");
        // Loops to the longer of the two lengths, treating the shorter's missing parts as 0. "1.2"
        // against "1.2.0" is equal and gives false. "1.10" against "1.9" gives true, because 10 >
        // 9 when compared as numbers.
        for (int i = 0; i < Math.max(newParts.length, currentParts.length); i++) {
            int newPart = i < newParts.length ? versionPart(newParts[i]) : 0;
            int currentPart = i < currentParts.length ? versionPart(currentParts[i]) : 0;
            if (newPart != currentPart)
                return newPart > currentPart;
        }
        return false;
    }

    /**
     * The leading digits of a version part ("3-beta" is 3), 0 when there are none.
     */
    private static int versionPart(String part) {
        // Trims, then drops everything from the first non-digit on. " 3-beta" becomes "3", while
        // "beta" becomes empty and so counts as 0.
        String digits = part.trim().replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * How many times the app has been opened.
     */
    public int getOpenCount() {
        return prefs.getInt("open_count", 0);
    }

    /**
     * Counts one more opening of the app.
     */
    public void increaseOpenCount() {
        // Stores the current value plus one, so the first opening stores 1.
        prefs.edit().putInt("open_count", getOpenCount() + 1).apply();
    }

    /**
     * Whether the price alert with this key was already broadcast. A missing key is never remembered.
     */
    public boolean isPriceAlertDispatched(String alertKey) {
        // Each alert key has its own boolean entry, named "price_alert_dispatched_" plus the key.
        // Nothing in this class clears it.
        return alertKey != null && prefs.getBoolean("price_alert_dispatched_" + alertKey, false);
    }

    public void setPriceAlertDispatched(String alertKey) {
        if (alertKey != null)
            prefs.edit().putBoolean("price_alert_dispatched_" + alertKey, true).apply();
    }

    public boolean isPriceAlertNotificationEnabled() {
        return prefs.getBoolean("price_alert_notification_enabled", true);
    }

    public boolean isTradingSoundEnabled() {
        return prefs.getBoolean("trading_sound_enabled", true);
    }

    public boolean isTradingVibrationEnabled() {
        return prefs.getBoolean("trading_vibration_enabled", true);
    }

    /**
     * The switch for all notifications.
     */
    public boolean isNotificationsEnabled() {
        return prefs.getBoolean("notifications_enabled", true);
    }

    public boolean isOrderFilledNotificationEnabled() {
        return prefs.getBoolean("order_filled_notification_enabled", true);
    }
}
