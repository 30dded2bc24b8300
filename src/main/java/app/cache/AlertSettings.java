/*
 * Reads whether price alerts are on from the "alert_settings" preferences file. Each getInstance
 * call builds a new wrapper around the given context and keeps no cached state.
 */
package app.cache;

import android.content.Context;

/**
 * The user's price-alert settings, kept in SharedPreferences.
 */
public class AlertSettings {

    private final Context context;

    private AlertSettings(Context context) {
        this.context = context;
    }

    public static AlertSettings getInstance(Context context) {
        return new AlertSettings(context);
    }

    public boolean isEnabled() {
        return context.getSharedPreferences("alert_settings", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }
}
