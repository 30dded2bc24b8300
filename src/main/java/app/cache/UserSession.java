/*
 * Reads display and network switches from the "user_session" preferences file through one lazily
 * created instance. The instance is built on the caller's application context, or on
 * Application.getContext when null is passed.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import java.util.Locale;

/**
 * The user's session settings, kept in SharedPreferences.
 */
public class UserSession {

    private static UserSession instance;
    private final SharedPreferences preferences;

    private UserSession(Context context) {
        preferences = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    public static synchronized UserSession getInstance(Context context) {
        if (instance == null) {
            instance = new UserSession(context != null ? context.getApplicationContext() : Application.getContext());
        }
        return instance;
    }

    /**
     * Whether the network clients are rebuilt on a new OkHttp client instead of the shared one.
     */
    public boolean isAlternateClientEnabled() {
        return preferences.getBoolean("alternate_client", false);
    }

    /**
     * The language the app shows, by default the device's.
     */
    public String getLanguage() {
        // The fallback is looked up on every call. With nothing stored, a change of device
        // language shows up the next time this is called.
        return preferences.getString("language", Locale.getDefault().getLanguage());
    }

    /**
     * Whether the fiat icons (EUR, USD) are shown in their white variants, for dark themes.
     */
    public boolean useWhiteIcons() {
        return preferences.getBoolean("white_icons", false);
    }
}
