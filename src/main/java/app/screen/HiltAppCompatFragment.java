/*
 * Connects BaseAppCompatFragment to Hilt. A FragmentComponentManager is built lazily under a lock,
 * getContext returns a Hilt wrapper built from the first attach context, and injection into
 * AppCompatScreenFragment runs once from whichever onAttach overload comes first. The inflater and
 * the default ViewModel factory also go through Hilt helpers, so views and ViewModels see this
 * fragment's component.
 */
package app.screen;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.base.BaseAppCompatFragment;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltAppCompatFragment extends BaseAppCompatFragment implements GeneratedComponentManagerHolder {
    private final Object componentLock = new Object();
    private ContextWrapper contextWrapper;
    private boolean contextFixDisabled;
    /**
     * volatile so a thread that passes the unlocked null check in componentManager sees a fully
     * built manager.
     */
    private volatile FragmentComponentManager componentManager;
    private boolean injected = false;

    private void ensureContextWrapper() {
        if (this.contextWrapper == null) {
            // Only the first call stores a wrapper and the flag; later attaches keep them, which
            // is why onAttach(Activity) checks that the activity still matches.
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
        // Returns null before the first attach; once the flag has been stored as true, the cached
        // wrapper is returned even when the fragment has no context.
        if (super.getContext() == null && !this.contextFixDisabled) {
            return null;
        }
        ensureContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    protected void injectOnce() {
        // The flag is set before injecting, so an injection that throws is not retried.
        if (!this.injected) {
            this.injected = true;
            ((AppCompatScreenFragmentInjector) generatedComponent()).injectAppCompatScreenFragment((AppCompatScreenFragment) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Context context) {
        // Fragment.onAttach(Context) itself calls onAttach(Activity) when an activity hosts the
        // fragment, so injection usually happens there and both calls below become no-ops.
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper attachedWrapper = this.contextWrapper;
        boolean sameActivity = true;
        // A wrapper from an earlier attach that belongs to another activity fails checkState with
        // IllegalStateException, which blocks reuse of a retained instance.
        if (attachedWrapper != null && FragmentComponentManager.findActivity(attachedWrapper) != activity) {
            sameActivity = false;
        }
        Preconditions.checkState(sameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        injectOnce();
    }
}
