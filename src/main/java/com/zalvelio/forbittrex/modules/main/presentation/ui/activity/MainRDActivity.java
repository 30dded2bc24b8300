package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import android.os.Bundle;

import com.zalvelio.forbittrex.R;

/**
 * The main screen.
 */
public class MainRDActivity extends InjectableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
    }
}
