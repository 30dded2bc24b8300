/*
 * Starts KucoinStandIn, stores its keys, launches the app and waits for either the positions
 * message or rows. It prints the title, message and rows, then lays out the whole window at 1080
 * by 1920 pixels and writes its drawing as a PNG. The finally block stops the server and clears
 * the API property even when launch or drawing fails.
 */
package com.zalvelio.forbittrex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.KucoinStandIn;

/**
 * README's start command: runs the app in Robolectric against the KuCoin stand-in, with the
 * stand-in's keys stored as the app stores them, prints what the main screen shows and saves a
 * picture of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        KucoinStandIn standIn = AppRunner.startStandIn();
        System.out.println("KuCoin stand-in at " + standIn.getBaseUrl() + " with " + AppRunner.DATA);
        try {
            AppRunner.storeKeys(standIn.getApiKey(), standIn.getApiSecret(), standIn.getPassphrase());
            MainRDActivity activity = AppRunner.launch();
            TextView message = activity.findViewById(R.id.positionsMessage);
            // Gives up after ten seconds even if neither appears. The prints below then show an
            // empty screen instead of failing.
            AppRunner.await(() -> message.getVisibility() == View.VISIBLE || !AppRunner.rows(activity).isEmpty());
            System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            if (message.getVisibility() == View.VISIBLE) System.out.println("Message: " + message.getText());
            for (String row : AppRunner.rows(activity)) System.out.println("Position: " + row);

            View screen = activity.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // The drawing has real pixels because the class runs in Robolectric's NATIVE graphics
            // mode.
            screen.draw(new Canvas(picture));
            // The target directory must already exist, or opening the stream throws.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/main-screen.png");
        } finally {
            AppRunner.stop(standIn);
        }
    }
}
