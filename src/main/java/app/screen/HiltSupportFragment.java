/*
 * Gives BaseSupportFragment its Hilt component. The FragmentComponentManager is created on first
 * request with double-checked locking, getContext returns a Hilt wrapper made once at attach, and
 * SupportScreenFragment injection happens a single time from either onAttach overload. Inflater
 * cloning and the ViewModel factory hook let inflated views and ViewModels resolve against the
 * same component.
 */
package app.screen;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.base.BaseSupportFragment;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltSupportFragment extends BaseSupportFragment implements GeneratedComponentManagerHolder {
    private final Object componentLock = new Object();
    private ContextWrapper contextWrapper;
    private boolean contextFixDisabled;
    /**
     * volatile pairs with the lock in componentManager so the unlocked read never sees a partly
     * constructed manager.
     */
    private volatile FragmentComponentManager componentManager;
    private boolean injected = false;

    private void ensureContextWrapper() {
        if (this.contextWrapper == null) {
            // Skipped once a wrapper exists, so a second attach reuses the first wrapper and flag;
            // onAttach(Activity) checks that this reuse is still valid.
            this.contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final FragmentComponentManager componentManager() {
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public Context getContext() {
        // Returns null while unattached unless the stored flag is true, in which case the earlier
        // wrapper keeps being returned.
        if (super.getContext() == null && !this.contextFixDisabled) {
            return null;
        }
        ensureContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public void onAttach(Context context) {
        // super.onAttach(Context) calls onAttach(Activity) when an activity hosts the fragment, so
        // the wrapper and injection are normally done there first.
        super.onAttach(context);
        ensureContextWrapper();
        injectOnce();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
        return result.cloneInContext(FragmentComponentManager.createContextWrapper(result, this));
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper attachedWrapper = this.contextWrapper;
        boolean sameActivity = true;
        // An existing wrapper tied to another activity makes checkState throw
        // IllegalStateException.
        if (attachedWrapper != null && FragmentComponentManager.findActivity(attachedWrapper) != activity) {
            sameActivity = false;
        }
        Preconditions.checkState(sameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        injectOnce();
    }

    protected void injectOnce() {
        // Marked done before injecting, so an inject that throws will not run again. The casts
        // fail unless the component is a SupportScreenFragmentInjector and this is a
        // SupportScreenFragment.
        if (!this.injected) {
            this.injected = true;
            ((SupportScreenFragmentInjector) generatedComponent()).injectSupportScreenFragment((SupportScreenFragment) UnsafeCasts.unsafeCast(this));
        }
    }
}
