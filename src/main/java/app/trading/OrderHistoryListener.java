/*
 * Declares order-history loading, paging and lifecycle methods, with isBusy the only one returning
 * a value. onPageLoaded's page and pageCount are both ints, so their order is kept only by
 * position.
 */
package app.trading;

import java.util.ArrayList;

public interface OrderHistoryListener {
    void onHistoryLoaded(ArrayList orders, boolean isSymbolChanged);
    void onHistoryCleared();
    void onLoadStarted();
    void onLoadFinished();
    void onPageLoaded(ArrayList orders, int page, int pageCount);
    void onEmpty();
    void onStart();
    void onStop();
    void onUpdate();
    void onError(String message);
    void onRetry();
    void onMessage(String message);
    boolean isBusy();
    void onInit();
    void onStatusChanged(int status, String title);
    void onToggle(boolean enable);
}
