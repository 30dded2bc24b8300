/*
 * Declares list-load, lifecycle and message methods; isBusy is the only one returning a value.
 */
package app.trading;

import java.util.ArrayList;

public interface SimpleListener {
    void onItemsLoaded(ArrayList list);
    void onStart();
    void onStop();
    void onUpdate();
    void onError(String error);
    void onRetry();
    void onMessage(String msg);
    boolean isBusy();
}
