/*
 * Hilt entry point installed in the activity component, through which a MainRDActivity gets its
 * injected fields.
 */
package di;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

/**
 * Hilt entry point through which InjectableActivity injects MainRDActivity.
 */
@EntryPoint
@InstallIn(ActivityComponent.class)
public interface MainRDActivityInjector {
    /**
     * Fills the given activity's injected fields from the activity component.
     */
    void injectMainRDActivity(MainRDActivity activity);
}
