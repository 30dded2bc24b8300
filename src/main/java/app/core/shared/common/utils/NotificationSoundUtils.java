/*
 * Static helpers that open the "notification_sound" preferences file from whatever context is
 * passed and read two switches. No state is kept between calls.
 */
package app.core.shared.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The notification sound settings, kept in SharedPreferences: sound on, with the system's default
 * notification sound, until something stores another choice.
 */
public class NotificationSoundUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notification_sound", Context.MODE_PRIVATE);
    }

    public static boolean isSoundEnabled(Context context) {
        // Defaults to true, so sound stays on until false is stored.
        return prefs(context).getBoolean("sound_enabled", true);
    }

    /**
     * Whether the app's own alarm sound (raw/gentle_alarm) replaces the default notification sound.
     */
    public static boolean isAlarmSoundSelected(Context context) {
        return prefs(context).getBoolean("alarm_sound_selected", false);
    }
}
