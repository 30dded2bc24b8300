/*
 * Stores the running Application in a static field during onCreate, so that code without a context
 * can reach it.
 */
package com.zalvelio.forbittrex.modules.main.presentation;

import android.content.Context;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The app's Application and the root of its Hilt components. Code without a context of its own
 * reaches the app through the static accessors.
 */
@HiltAndroidApp(android.app.Application.class)
public class Application extends Hilt_Application {

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Dereferences the static field, so it needs onCreate to have run before it is called.
        return instance.getApplicationContext();
    }
}
