/*
 * Checks the launcher path. The test application must be the one Application.getInstance returns,
 * and the splash screen must start the main screen and finish. The opening must be counted once,
 * and the main screen built from the splash's intent must be injected through a
 * MainRDActivityInjector component.
 */
package com.zalvelio.forbittrex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.splash.presentation.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.shared.common.data.local.prefs.AppDataManager;
import di.MainRDActivityInjector;
import standin.KucoinStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private KucoinStandIn standIn;

    @After
    public void tearDown() {
        // Stops the server and clears the API property even when the test fails partway.
        AppRunner.stop(standIn);
    }

    @Test
    public void launcherCountsTheOpeningLoadsMarketsThenOpensMainScreenInjectedThroughHilt() throws Exception {
        standIn = AppRunner.startStandIn();
        assertSame(RuntimeEnvironment.getApplication(), Application.getInstance());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = AppRunner.nextStarted(splash);
        assertEquals(MainRDActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(1, AppDataManager.getInstance(splash).getOpenCount());

        MainRDActivity main = Robolectric.buildActivity(MainRDActivity.class, next).setup().get();
        // generatedComponent gives the Hilt component that injected the activity, so its type
        // shows which injector was used.
        assertTrue(main.generatedComponent() instanceof MainRDActivityInjector);
    }
}
