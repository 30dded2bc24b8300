/*
 * Copies its launch intent's extras unchanged into a new intent for MainRDActivity, then finishes
 * so that it doesn't stay in the back stack.
 */
package com.zalvelio.forbittrex.modules.common.presentation.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

/**
 * Opened from a notification: hands its extras (LAUNCH_OPTIONS, url) on to the main screen and
 * closes.
 */
public class DeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainRDActivity.class);
        Bundle extras = getIntent().getExtras();
        // When there are no extras, the main screen starts from a bare intent.
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
