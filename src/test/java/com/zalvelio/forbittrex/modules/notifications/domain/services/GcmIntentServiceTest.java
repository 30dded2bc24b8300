/*
 * Robolectric tests that run GcmIntentService the way a real push would. The push helper
 * broadcasts a GCM RECEIVE intent, checks that a job was scheduled, cancels that job and calls
 * onHandleWork directly with the same intent. The tests then read what the service left behind:
 * notifications in the shadow NotificationManager and broadcasts recorded by the shadow
 * application. Settings go into the app_data SharedPreferences before a push, which lets a test
 * switch the service onto another path. The last test follows a posted notification into
 * DeepLinkActivity and on to MainRDActivity.
 */
package com.zalvelio.forbittrex.modules.notifications.domain.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.zalvelio.forbittrex.modules.common.presentation.ui.activity.DeepLinkActivity;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new instance is built for every test by createService. It is never started with an intent,
     * because push feeds it work directly.
     */
    private GcmIntentService service;

    @Before
    public void createService() throws Exception {
        // JobIntentService keeps each service's enqueuer, with the JobScheduler of the first test's
        // application, for the whole run.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is not public, so it must be made accessible before it can be read. get(null)
        // works because the field is static.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        service = Robolectric.buildService(GcmIntentService.class).create().get();
    }

    /**
     * Sends a GCM message with these String extras as GCM does (the RECEIVE broadcast), sees
     * GcmBroadcastReceiver enqueue GcmIntentService's job, then runs it with that message as
     * JobScheduler would (Robolectric keeps the job without running it and drops its work item).
     */
    private void push(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras are read as key/value pairs. push("type", "bot_update", "bot_key", "bot7") sets
        // two extras, and an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2)
            message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        // Runs the queued broadcast so the receiver has enqueued its job before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A null here means the receiver did not schedule the job, so the push fails before any
        // work runs.
        assertNotNull(jobs.getPendingJob(268439));
        // Cancelling leaves no pending job behind. Without this, a later push that enqueued
        // nothing would still pass the check above.
        jobs.cancel(268439);
        // Runs the work synchronously on the test thread, so the assertions that follow see its
        // results.
        service.onHandleWork(message);
    }

    private List<Notification> notifications() {
        // Holds every notification posted so far in the test. Tests that post two compare them as
        // a set rather than relying on their order.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String title(Notification notification) {
        // Throws NullPointerException if the notification has no title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        // The recorded list also holds the RECEIVE broadcasts sent by push, so filtering by action
        // keeps only the service's own broadcasts.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                values.add(intent.getStringExtra(extra));
        return values;
    }

    /** AppDataManager's settings, written as a settings screen would. */
    private SharedPreferences.Editor appData() {
        // Callers must commit this editor before pushing so that the service reads the new values.
        return app.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit();
    }

    @Test
    public void plainMessagePostsTitleAndTextOnDefaultChannel() {
        push("gcm.notification.title", "BTC", "gcm.notification.body", "Up 5%");
        Notification posted = notifications().get(0);
        assertEquals("BTC", title(posted));
        assertEquals("Up 5%", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("forkucoin_default", posted.getChannelId());

        // An empty title falls back to "ForKucoin", as the set comparison on the next line shows.
        push("gcm.notification.title", "", "gcm.notification.body", "No title");
        assertEquals(Set.of("BTC", "ForKucoin"), Set.of(title(notifications().get(0)), title(notifications().get(1))));
    }

    @Test
    public void orderFilledPostsOnHighPriorityChannelUnlessSwitchedOff() {
        push("type", "order_filled", "gcm.notification.title", "Filled");
        // The switch is turned off between the two pushes, so only the first message posts.
        appData().putBoolean("order_filled_notification_enabled", false).commit();
        push("type", "order_filled", "gcm.notification.title", "Filled again");

        assertEquals(1, notifications().size());
        assertEquals("forkucoin_high_priority", notifications().get(0).getChannelId());
    }

    @Test
    public void priceAlertBroadcastsOncePerAlertKey() {
        // The second k1 message produces neither a broadcast nor a notification. That is why the
        // test expects two of each, not three.
        push("type", "price_alert", "alert_key", "k1");
        push("type", "price_alert", "alert_key", "k1");
        push("type", "price_alert", "alert_key", "k2");

        assertEquals(List.of("k1", "k2"), broadcasts("update_price_alert", "alert_key"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void botUpdateBroadcastsAndPostsNothing() {
        // The message has a title, but a bot update still posts nothing.
        push("type", "bot_update", "bot_key", "bot7", "gcm.notification.title", "Bot");

        assertEquals(List.of("bot7"), broadcasts("update_trading_bot", "bot_key"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void versionMessageIsDroppedUnlessNewer() {
        // Only 1.0.1 ranks as newer here; the equal 1.0 and the older 0.9.9 are both dropped.
        push("type", "version", "version", "1.0", "gcm.notification.title", "Same");
        push("type", "version", "version", "0.9.9", "gcm.notification.title", "Older");
        push("type", "version", "version", "1.0.1", "gcm.notification.title", "Newer");

        assertEquals(1, notifications().size());
        assertEquals("Newer", title(notifications().get(0)));
    }

    @Test
    public void minOpensAboveOpenCountDropsTheMessage() {
        // With an open count of 2, minOpens 3 drops the message while minOpens 2 posts it, so an
        // equal value is enough.
        appData().putInt("open_count", 2).commit();
        push("minOpens", "3", "gcm.notification.title", "Later");
        push("minOpens", "2", "gcm.notification.title", "Now");

        assertEquals(1, notifications().size());
        assertEquals("Now", title(notifications().get(0)));
    }

    @Test
    public void notificationOpensDeepLinkActivityWithTypeInLaunchOptions() {
        push("type", "url", "url", "https://example.com", "gcm.notification.title", "News");

        // getSavedIntent returns the intent wrapped by the notification's PendingIntent.
        Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("url", opened.getStringExtra("LAUNCH_OPTIONS"));

        // create() alone runs onCreate, where the assertions below expect the activity to start
        // MainRDActivity with the url and then finish.
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, opened).create().get();
        Intent main = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(MainRDActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://example.com", main.getStringExtra("url"));
        assertTrue(deepLink.isFinishing());
    }
}
