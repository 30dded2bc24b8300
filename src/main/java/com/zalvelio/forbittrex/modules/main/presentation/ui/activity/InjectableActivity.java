/*
 * Performs one-time dependency injection for an activity through a Dagger Hilt activity component
 * and supplies Hilt's view-model factory. The constructor registers a context-available listener
 * that calls inject. inject gets the component from the lazily built component manager, casts it
 * to MainRDActivityInjector and injects this activity.
 */
package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import di.MainRDActivityInjector;

import base.BaseActivity;

abstract class InjectableActivity extends BaseActivity implements GeneratedComponentManagerHolder {

    /**
     * Volatile, so the double-checked locking in componentManager makes a fully built manager
     * visible to other threads.
     */
    private volatile ActivityComponentManager activityComponentManager;
    private final Object lock = new Object();
    private boolean injected = false;

    /**
     * Register a listener to provide the onContextAvailable callback
     */
    InjectableActivity() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                // Injection waits until the activity's context becomes available.
                inject();
            }
        });
    }

    @Override
    public final ActivityComponentManager componentManager() {
        if (activityComponentManager == null) {
            synchronized (lock) {
                // Checked a second time under the lock, so threads that raced past the first check
                // still create only one manager.
                if (activityComponentManager == null) {
                    activityComponentManager = createComponentManager();
                }
            }
        }
        return activityComponentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    /**
     * Injects the activity's dependencies, only once.
     */
    protected void inject() {
        // The flag is set before injecting, so further calls do nothing.
        if (!injected) {
            injected = true;
            ((MainRDActivityInjector) generatedComponent()).injectMainRDActivity(UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // The default factory is passed in for Hilt's activity factory to build on.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
