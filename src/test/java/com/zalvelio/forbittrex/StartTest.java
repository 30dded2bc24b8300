package com.zalvelio.forbittrex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import di.MainRDActivityInjector;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndLauncherIsInjectedThroughItsHiltComponent() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertSame(RuntimeEnvironment.getApplication(), Application.getInstance());

        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();

        assertTrue(activity.generatedComponent() instanceof MainRDActivityInjector);
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
    }
}
