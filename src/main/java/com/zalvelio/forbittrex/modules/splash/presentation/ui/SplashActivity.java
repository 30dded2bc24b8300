/*
 * Runs at launch. It bumps the open count, asks OrdersRepository to load exchange info on an io
 * thread, and then opens MainRDActivity on the main thread whether the load succeeded or failed.
 */
package com.zalvelio.forbittrex.modules.splash.presentation.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import app.core.shared.common.data.local.prefs.AppDataManager;
import base.BaseActivity;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import util.Logger;

/**
 * The launcher: counts the app's opening, creates the repository with itself, loads the markets,
 * then opens the main screen, which shows any error of its own calls.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDataManager.getInstance(this).increaseOpenCount();
        OrdersRepository.getInstanceWithContext(this).loadExchangeInfo(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> openMainScreen(), error -> {
                    // A failed load is only logged before moving on, so a network error doesn't
                    // keep the user on the splash screen.
                    Logger.logError("SPLASH", "Markets not loaded: " + error);
                    openMainScreen();
                });
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainRDActivity.class));
        // Finishing removes the splash screen from the back stack, so Back from the main screen
        // doesn't return to it.
        finish();
    }
}
