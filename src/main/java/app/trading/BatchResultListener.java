/*
 * Declares only void methods, none with a default body, so an implementer must provide all of
 * them. Several signatures, such as onBatchStart, onBatchKey(String) and onError(String), match
 * those in BatchListener, so a class implementing both interfaces supplies a single shared body
 * for each.
 */
package app.trading;

import java.util.ArrayList;

public interface BatchResultListener {
    void onBatchStart();
    void onBatchCancel(ArrayList status);
    void onBatchKey(String type);
    void onBatchPairs(ArrayList symbol, String message, String message1);
    void onBatchOwner(String owner);
    void onBatchOrders(ArrayList orders, int widthPx);
    void onBatchIndex(int index);
    void onBatchRate(double ratePerHour);
    void onBatchTimeout();
    void onBatchVolume();
    void onBatchValid();
    void onStart();
    void onStop();
    void onRefresh();
    void onBatchEnd();
    void onUpdate();
    void onError(String message);
    void onRetry();
    void onMessage(String name);
    void onBatchItems(ArrayList items);
    void onBatchPrice(String message, String baseAsset, double entry);
    void onBatchPause();
    void onBatchRetry(ArrayList symbols, int page);
    void onBatchStatus(String message);
    void onBatchSync();
}
