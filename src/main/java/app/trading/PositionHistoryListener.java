/*
 * Declares history-loading, sorting and lifecycle methods plus three that pair a
 * PositionHistoryResponse with an int. It contains every signature of SimpleListener, so a class
 * implementing both shares those bodies. isBusy is the only method returning a value.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionHistoryResponse;

import java.util.ArrayList;

public interface PositionHistoryListener {
    void onItemsLoaded(ArrayList list);
    void onSortChanged();
    void onPositionDetail(PositionHistoryResponse position, int index);
    void onStart();
    void onStop();
    void onRefresh();
    void onUpdate();
    void onError(String msg);
    void onRetry();
    void onMessage(String msg);
    boolean isBusy();
    void onPositionOpened(PositionHistoryResponse position, int pnl);
    void onPositionUpdated(PositionHistoryResponse position, int size);
}
