/*
 * Declares a contract of void methods with no default bodies, so any implementing class must
 * supply every one of them. The list arguments are raw ArrayList values, so their element types
 * are agreed only by convention and any casts on the elements are unchecked.
 */
package app.trading;

import java.util.ArrayList;

public interface BatchListener {
    void onBatchStart();
    void onBatchCancel(ArrayList cancelBtn);
    void onBatchList(ArrayList items, String title);
    /**
     * Arguments are read by position: two lists, each followed by its own int and boolean.
     */
    void onBatchPair(ArrayList balance, int balanceStart, boolean balance1, ArrayList second, int length, boolean length1);
    void onBatchKey(String type);
    void onBatchMark(String message);
    void onBatchNext();
    void onBatchOwner(String owner);
    void onBatchIndex(int index);
    void onBatchRate(double ratePerHour);
    void onBatchTimeout();
    void onBatchVolume();
    void onBatchValid();
    void onStart();
    void onBatchTagged(ArrayList tags, String title);
    void onStop();
    void onRefresh();
    void onBatchEnd();
    void onUpdate();
    void onBatchDone();
    void onError(String msg);
    void onRetry();
    void onBatchItems(ArrayList items);
    void onBatchPrice(String message, String baseAsset, double amount);
    void onBatchPause();
    void onBatchStatus(String message);
    void onBatchFinish();
}
