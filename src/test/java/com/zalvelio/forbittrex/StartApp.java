package com.zalvelio.forbittrex;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KucoinStandIn;

/**
 * README's start command: runs the app in Robolectric against the KuCoin stand-in and prints what
 * the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        KucoinStandIn standIn = AppRunner.startStandIn();
        System.out.println("KuCoin stand-in at " + standIn.getBaseUrl() + " with " + AppRunner.DATA);
        try {
            MainRDActivity activity = AppRunner.launch();
            System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                    + " (" + activity.getLifecycle().getCurrentState() + ")");
        } finally {
            AppRunner.stop(standIn);
        }
    }
}
