/*
 * Several methods pair a raw ArrayList with one or two ints or a boolean, and the rest report
 * status. isBusy is the only method that returns a value.
 */
package app.trading;

import java.util.ArrayList;

public interface ListPageListener {
    void onHistoryLoaded(ArrayList items, boolean isClear);
    void onKeyPage(ArrayList items, int length);
    void onStart();
    void onStop();
    void onUpdate();
    void onError(String message);
    void onRetry();
    void onMessage(String msg);
    boolean isBusy();
    void onRangePage(ArrayList items, int length, int i);
    void onSubPage(ArrayList items, int length);
}
