/*
 * Shared test steps for running the whole app under Robolectric against a KucoinStandIn server:
 * reset the app's singletons, point the API setting at the server, store keys, launch through the
 * splash screen, wait by pumping the main looper, and read the positions list as text. The API URL
 * is a JVM system property, so every startStandIn must be paired with stop, which the tests do in
 * @After or finally.
 */
package com.zalvelio.forbittrex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.splash.presentation.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.cache.ApiKeyProvider;
import app.cache.UserSession;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import network.OkHttpClientFactory;
import standin.KucoinStandIn;

/**
 * Runs the app under Robolectric against the KuCoin stand-in, as the tests and README's start
 * command use it.
 */
public class AppRunner {

    /**
     * The default data for the server. Tests that need other data write a changed copy and pass it
     * to startStandIn(File).
     */
    public static final File DATA = new File("src/test/resources/standin/kucoin.json");

    /**
     * Starts the stand-in with the data file and points the app's setting at it, as a fresh app
     * process finds it: the app's singletons are dropped, since Robolectric keeps statics between
     * tests.
     */
    public static KucoinStandIn startStandIn() throws IOException {
        return startStandIn(DATA);
    }

    public static KucoinStandIn startStandIn(File data) throws IOException {
        for (Class<?> type : new Class<?>[]{OrdersRepository.class, ApiKeyProvider.class, UserSession.class}) {
            try {
                // Each listed class must have a static field named instance. A missing field or
                // failed access stops the test with IllegalStateException instead of letting it
                // run against old state.
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        KucoinStandIn standIn = KucoinStandIn.start(data);
        // The property stays set until stop clears it, so without stop a later test in the same
        // JVM would still reach this server's address.
        System.setProperty(OkHttpClientFactory.API_URL_SETTING, standIn.getBaseUrl());
        return standIn;
    }

    /**
     * Stores the stand-in's API key, secret and passphrase as the app stores an account's keys.
     */
    public static void storeKeys(String apiKey, String secret, String passphrase) {
        ApiKeyProvider keys = ApiKeyProvider.getInstance(RuntimeEnvironment.getApplication());
        keys.setApiKey(apiKey, 0);
        keys.setSecretKey(secret, 0);
        keys.setPassphrase(passphrase, 0);
    }

    public static void stop(KucoinStandIn standIn) {
        // Accepts null, so an @After still works when a test failed before the server started. The
        // property is cleared either way.
        if (standIn != null) standIn.stop();
        System.clearProperty(OkHttpClientFactory.API_URL_SETTING);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 500);
    }

    /**
     * Runs the main looper until the condition holds, for at most the given number of 20 ms
     * steps.
     */
    public static void await(BooleanSupplier condition, int steps) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once.
        // On timeout the method simply returns and the caller's assertions report the failure. 500
        // steps of 20 ms make up the ten seconds.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The screen the activity opened next, once it has opened one.
     */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands out each started intent once, so the one-element array
        // keeps it for the return. Null after the wait means nothing was started.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Launches the app as its launcher icon does: the splash screen, then the screen it opens.
     */
    public static MainRDActivity launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        // The main screen is built from the very intent the splash started, so its extras and
        // flags arrive as they would on a device.
        return Robolectric.buildActivity(MainRDActivity.class, next).setup().get();
    }

    /**
     * The rows as the list shows them: side, size and unrealised PnL.
     */
    public static List<String> rows(MainRDActivity activity) {
        RecyclerView list = activity.findViewById(R.id.positionsList);
        // A RecyclerView creates views only for rows that fit, so an exact 20000-pixel-high layout
        // makes every row a child. Rows are read in child order, e.g. "LONG +2 2.00 USDT".
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.typeLabel) + " " + text(row, R.id.sizeValue) + " " + text(row, R.id.upnlValue));
        }
        return rows;
    }

    private static String text(View row, int id) {
        // Throws if the row lacks the view or the view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
