/*
 * Declares position list, page and lifecycle callbacks, with isBusy the only method returning a
 * value. Every signature here also appears in PositionDetailListener, so a class implementing that
 * interface already has each body but becomes a PositionEventListener only by declaring it.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface PositionEventListener {
    void onBalance(String base);
    void onCancel();
    void onEnd();
    void onCancelAll();
    void onJoin();
    void onNoteChanged(String notes);
    void onListUpdated(ArrayList items, String highlight);
    void onPageChanged(int page);
    void onQuery();
    void onRename(String name);
    void onTick();
    void onTimeout();
    void onPositionChanged(OpenPositionResponse position, int side);
    void onItemsChanged(ArrayList items);
    void onStart();
    void onStop();
    void onRefresh();
    void onUpdate();
    void onDone();
    void onError(String msg);
    void onRetry();
    void onMessage(String msg);
    boolean isBusy();
    void onHeader();
    void onLabel(String leverage);
    void onPositionAdded(OpenPositionResponse position, int side);
}
