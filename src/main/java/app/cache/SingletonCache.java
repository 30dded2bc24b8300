/*
 * Holds one lazily created instance with a stored Context and a pending flag. Creating it
 * registers a lifecycle callback, and on the next foreground event after markPending the flag is
 * cleared and ApiKeyProvider's pending work runs once.
 */
package app.cache;

import android.content.Context;
import lifecycle.AppLifecycle;
import lifecycle.AppLifecycle.AppLifecycleCallback;

public class SingletonCache {
    private static SingletonCache instance = null;
    private Context context = null;
    private boolean pending = false;

    private SingletonCache() {
    }

    public static SingletonCache getInstance() {
        return getInstance(null);
    }

    public static SingletonCache getInstance(final Context context) {
        if (instance == null) {
            instance = new SingletonCache();

            instance.context = context;

            instance.init();
        }

        // Only fills an empty context, so a later caller's context never replaces one stored
        // earlier.
        if (instance.context == null) {
            instance.context = context;
        }

        return instance;
    }

    private void init() {
        registerListener();
    }

    private void registerListener() {
        AppLifecycleCallback lifecycleCallback = new AppLifecycleCallback() {
            @Override
            public void onForeground() {
                // Run the work that was marked as pending, only once
                if (pending) {
                    // Cleared before the call, so repeated foreground events do nothing until
                    // markPending runs again.
                    pending = false;
                    ApiKeyProvider.getInstance().handlePending();
                }
            }

            @Override
            public void onBackground() {
            }
        };
        AppLifecycle.lifecycle.addCallback(lifecycleCallback);
    }

    public void markPending() {
        this.pending = true;
    }
}
