package com.zalvelio.forbittrex;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: runs the app in Robolectric and prints what the launcher shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + " (" + activity.getLifecycle().getCurrentState() + ")");
    }
}
