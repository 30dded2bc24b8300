/*
 * Looks up string resources through the static application context, using the shared Companion
 * instance.
 */
package util;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

/**
 * Reads app resources where no context is at hand.
 */
public class ResourceHelper {

    public static final ResourceHelper Companion = new ResourceHelper();

    public String getString(int resId) {
        return Application.getContext().getString(resId);
    }
}
