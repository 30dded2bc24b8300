/*
 * Turns queued push-message intents into system notifications that open DeepLinkActivity.
 * processIntent checks that the message is a non-empty GCM data message. showNotification reads
 * title, body, type and minOpens from the extras and runs a chain of early exits: version messages
 * only pass when newer than the installed build, minOpens is checked against the app open count,
 * bot_update only broadcasts, and price_alert broadcasts once per key. Whatever gets through is
 * built with sound, vibration and priority taken from preferences, and on Android O and later is
 * posted on one of two channels.
 */
package com.zalvelio.forbittrex.modules.notifications.domain.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.core.shared.common.data.local.prefs.AppDataManager;
import app.core.shared.common.utils.NotificationSoundUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalvelio.forbittrex.modules.common.presentation.ui.activity.DeepLinkActivity;
import com.profittrading.forkucoin.R;

import java.util.Random;

public class GcmIntentService extends JobIntentService {

    /**
     * All work for this service is queued under the one fixed job id 268439, since
     * JobIntentService expects a single stable id per service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmIntentService.class, 268439, work);
    }

    private void showNotification(final Bundle data) {
        if (data != null) {
            for (String key : data.keySet()) {
            }
        }

        final Context context = getApplicationContext();
        String title = "";
        String content = "";
        String type = "";
        String minOpens = "";
        // With no bundle the fields stay empty strings, but getString returns null for absent
        // keys, which is why the later checks test for null as well.
        if(data != null) {
            title = data.getString("gcm.notification.title");
            content = data.getString("gcm.notification.body");
            type = data.getString("type");
            minOpens = data.getString("minOpens");
        }

        // A version message is dropped unless isNewerVersion says the payload version beats the
        // installed versionName. A missing or empty version, or a failed package lookup, leaves
        // updateAvailable false, so nothing is shown.
        if(type != null && type.equalsIgnoreCase("version")) {
            String newVersion = data.getString("version");
            boolean updateAvailable = false;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String currentVersion = packageInfo.versionName;
                if(newVersion != null && !newVersion.isEmpty())
                    updateAvailable = AppDataManager.getInstance(context).isNewerVersion(newVersion, currentVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if(!updateAvailable)
                return;
        }

        Intent notificationIntent = new Intent(this, DeepLinkActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Because the action is unique per call, each PendingIntent made below counts as distinct.
        // FLAG_UPDATE_CURRENT therefore does not overwrite the extras of an earlier notification.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        // DeepLinkActivity receives the raw type as LAUNCH_OPTIONS, and the url extra is attached
        // only for the url type.
        if(type != null && !type.isEmpty())
            notificationIntent.putExtra("LAUNCH_OPTIONS", type);
        if(type != null && type.equalsIgnoreCase("url")) {
            String url = data.getString("url");
            if(url != null && !url.isEmpty())
                notificationIntent.putExtra("url", url);
        }

        // For example, minOpens "3" with an open count of 2 returns here. This check runs before
        // the bot_update and price_alert branches, so it suppresses their broadcasts too. Values
        // that are zero, negative or not numbers are ignored.
        if(minOpens != null) {
            try {
                int minOpensInt = Integer.valueOf(minOpens);
                if(minOpensInt > 0) {
                    if (AppDataManager.getInstance(context).getOpenCount() < minOpensInt) {
                        return;
                    }
                }
            } catch (Exception e) {

            }
        }


        // Check the type of notification is bot_update and the bot to update
        if(type != null && type.equalsIgnoreCase("bot_update")) {
            // bot_update never shows a notification. It only broadcasts update_trading_bot, with
            // the key when one is present.
            String botKey = data.getString("bot_key");
            Intent intent = new Intent();
            intent.setAction("update_trading_bot");
            if(botKey!= null && !botKey.isEmpty())
                intent.putExtra("bot_key", botKey);
            sendBroadcast(intent);
            return;
        }

        // Check the type of notification is PRICE_ALERT and the alert key
        if(type != null && type.equalsIgnoreCase("price_alert")) {
            String alertKey = data.getString("alert_key");

            // An alert key already marked dispatched stops here. Otherwise the broadcast goes out
            // first and the key is then marked, so a repeat delivery of the same key does nothing.
            if(AppDataManager.getInstance(context).isPriceAlertDispatched(alertKey)) {
                // Already dispatch
                return;
            }

            Intent intent = new Intent();
            intent.setAction("update_price_alert");
            if(alertKey!= null && !alertKey.isEmpty())
                intent.putExtra("alert_key", alertKey);
            sendBroadcast(intent);
            AppDataManager.getInstance(context).setPriceAlertDispatched(alertKey);

            // After the broadcast, a price alert becomes a visible notification only if the user
            // has price alert notifications enabled.
            if(!AppDataManager.getInstance(context).isPriceAlertNotificationEnabled())
                return;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int smallIcon;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallIcon = R.mipmap.ic_launcher_notif;
        } else {
            smallIcon = R.mipmap.ic_launcher;
        }

        boolean generalSound = NotificationSoundUtils.isSoundEnabled(context);
        boolean alarmSound = NotificationSoundUtils.isAlarmSoundSelected(context);
        boolean playSound = true;
        boolean vibrate = true;
        boolean highPriority = false;
        // The types are matched by prefix. order_filled is also dropped when global or order-filled
        // notifications are off, and is otherwise high priority.
        if(type != null && type.startsWith("trading_bot")) {
            // trading_bot types take the trading sound and vibration preferences but are not
            // checked against the global notification switch.
            playSound = AppDataManager.getInstance(context).isTradingSoundEnabled();
            vibrate = AppDataManager.getInstance(context).isTradingVibrationEnabled();
        } else if(type != null && type.startsWith("order_filled")) {
            playSound = AppDataManager.getInstance(context).isTradingSoundEnabled();
            vibrate = AppDataManager.getInstance(context).isTradingVibrationEnabled();
            boolean globalEnable = AppDataManager.getInstance(this).isNotificationsEnabled();
            boolean notifEnable = AppDataManager.getInstance(this).isOrderFilledNotificationEnabled();
            if(!globalEnable || !notifEnable) {
                return;
            }
            highPriority = true;
        }

        Uri soundUri = null;
        // Sound plays only when the general sound setting and the per-type setting are both on.
        // Alarm mode uses the bundled gentle_alarm raw resource, and any other case uses the
        // system default notification sound. A null uri leaves the notification silent.
        if(generalSound && playSound) {
            if (alarmSound) {
                soundUri = Uri.parse(
                        "android.resource://" + context.getPackageName() + "/raw/gentle_alarm");
            } else {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }

        long[] vibPattern = null;
        if(vibrate) {
            // Android reads this pattern as wait 1000 ms, vibrate 1000 ms, then pause 1000 ms. A
            // null pattern sets no vibration.
            vibPattern = new long[]{1000L, 1000L, 1000L};
        }

        NotificationCompat.Builder builder;
        // A payload title is shown with the primary brand color. Without one, the app name becomes
        // the title and no color is set.
        if(title != null && !title.isEmpty()) {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(smallIcon)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setVibrate(vibPattern)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

            if(highPriority) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // Only order_filled messages reach this branch. They also request the platform
                // default sound and vibration flags.
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(context.getText(R.string.app_name))
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setVibrate(vibPattern)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

            if(highPriority) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            }
        }

        // Create unique notification id
        Random rand = new Random();
        // nextInt(999999) yields 0 to 999998, so ids fall between 10000 and 1009998. This keeps
        // successive notifications from replacing each other in most cases.
        int notificationId = rand.nextInt(999999) + 10000;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Android O and later need a channel. High-priority notifications use their own channel id
        // with IMPORTANCE_HIGH. Creating a channel id that already exists does not change the
        // importance it was first created with. The large logo icon is set only on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            if(highPriority) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                final String name = context.getString(R.string.app_name);
                channelId = context.getString(R.string.default_notification_channel_high_pr_id);
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

                notificationManager.createNotificationChannel(mChannel);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
                builder.setChannelId(mChannel.getId());
            } else {
                final String name = context.getString(R.string.app_name);
                channelId = context.getString(R.string.default_notification_channel_id);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

                notificationManager.createNotificationChannel(mChannel);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
                builder.setChannelId(channelId);
            }
        }
        notificationManager.notify(notificationId, builder.build());
    }


    /**
     * Handle data message in Intent.
     * @param intent intent object containing message data
     */
    private void handleIntent(Intent intent) {
        // The whole extras bundle is passed through, and showNotification also handles a null
        // bundle.
        showNotification(intent.getExtras());
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // JobIntentService calls onHandleWork on a background worker thread, so the bitmap
        // decoding and preference reads below stay off the main thread.
        processIntent(intent);

    }

    private void processIntent(Intent intent) {
        Bundle rawData = intent.getExtras();
        // Only messages whose GCM message type is "gcm" and whose extras are non-empty are shown.
        // Other message types are ignored.
        final String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        if (!rawData.isEmpty() && "gcm".equals(messageType)) {
            handleIntent(intent);
        }
        stopService(intent);
    }
}
