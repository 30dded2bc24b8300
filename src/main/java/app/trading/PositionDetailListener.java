/*
 * Declares position callbacks, most carrying an OpenPositionResponse with an int, plus list, page,
 * lifecycle and BrokerTradeResult methods. isBusy is the only method that returns a value. The
 * interface includes every method signature of PositionEventListener but does not extend it.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface PositionDetailListener {
    void onBalance(String base);
    void onCancel();
    void onEnd();
    void onCancelAll();
    /**
     * onPositionGroup, onPositionOrder, onPositionPending, onPositionChanged, onPositionOverride
     * and onPositionAdded all take (OpenPositionResponse, int), so a call sent to the wrong name
     * still compiles.
     */
    void onPositionGroup(OpenPositionResponse position, int index);
    void onJoin();
    void onNoteChanged(String notes);
    /**
     * symbol and venue are both strings, so their order is kept only by position.
     */
    void onPositionRoute(String symbol, String venue, OpenPositionResponse pos, boolean isRefresh);
    void onListUpdated(ArrayList items, String highlight);
    void onPositionOrder(OpenPositionResponse position, int pnl);
    void onPageChanged(int page);
    void onPositionPending(OpenPositionResponse position, int side);
    void onQuery();
    void onRename(String name);
    void onTick();
    void onTimeout();
    /**
     * Also declared with this signature in OrderEventListener and PositionEventListener, so one
     * body serves all of them in a class implementing several.
     */
    void onPositionChanged(OpenPositionResponse position, int index);
    void onItemsChanged(ArrayList items);
    void onPositionSymbol(String symbol);
    void onStart();
    void onStop();
    void onRefresh();
    void onUpdate();
    void onSymbolChanged(String symbol);
    void onDone();
    void onError(String error);
    void onRetry();
    void onWarning(String message);
    void onMessage(String msg);
    boolean isBusy();
    void onHeader();
    void onLabel(String message);
    void onMarginCall();
    void onLiquidation();
    void onPositionOverride(OpenPositionResponse position, int index);
    void onReset();
    void onProgress(int progress);
    void onTradeResult(BrokerTradeResult result);
    void onPositionAdded(OpenPositionResponse position, int size);
    void onFinished();
    void onPositionReset();
}
