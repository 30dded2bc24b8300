/*
 * Declares position and close-request callbacks carrying OpenPositionResponse,
 * ClosePositionRequest and BrokerTradeResult. It imports OrderEventPresenter from app.presenter
 * for its nested CloseMode type, so this interface compiles only alongside that class. All methods
 * return void except isClosable and isBusy, which return booleans.
 */
package app.trading;

import app.presenter.OrderEventPresenter;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface OrderEventListener {
    void onAccount(String account);
    void onAccountReset();
    void onBalance(String base);
    void onCancel();
    void onEnd();
    void onCancelAll();
    void onEndAll();
    /**
     * onCloseQueued, onCloseStarted, onCloseBlocked and onCloseFailed all take only a
     * ClosePositionRequest; the method name alone tells which stage is reported.
     */
    void onCloseQueued(ClosePositionRequest request);
    void onFlush();
    /**
     * Depends on OrderEventPresenter.CloseMode, so renaming or moving that nested type breaks this
     * signature and every implementer.
     */
    void onCloseDetails(OpenPositionResponse position, ClosePositionRequest request, OrderEventPresenter.CloseMode mode, boolean isRefresh);
    void onGroupBegin();
    void onGroupEnd();
    void onPositionIndex(OpenPositionResponse pos, int index);
    void onJoin();
    void onKeyChanged();
    void onNoteChanged(String notes);
    void onOpen();
    void onPositionsCleared();
    void onQuery();
    void onRangeChanged();
    void onCloseStarted(ClosePositionRequest closeRequest);
    void onTimeout();
    /**
     * Has the same erased signature as onPositionChanged in PositionDetailListener and
     * PositionEventListener. Parameter names such as pnl, index and side do not matter for
     * overriding, so a class implementing more than one of these interfaces runs one body for all
     * of them.
     */
    void onPositionChanged(OpenPositionResponse position, int pnl);
    void onItemsChanged(ArrayList list);
    void onPositionSymbol(String symbol);
    void onPairUpdated(String base, String quote);
    void onStart();
    void onStop();
    void onCloseBlocked(ClosePositionRequest request);
    void onRefresh();
    void onEntryChanged(double fee, String label);
    boolean isClosable();
    void onUpdate();
    void onSymbolChanged(String symbol);
    void onDone();
    void onError(String msg);
    void onRetry();
    void onWarning(String message);
    void onCloseFailed(ClosePositionRequest request);
    void onMessage(String msg);
    void onGroupChanged();
    boolean isBusy();
    void onHeader();
    void onJoined();
    void onLockChanged(boolean enable);
    void onLabel(String message);
    void onLocked(String msg);
    void onMarginCall();
    void onLiquidation();
    void onMerged();
    void onPhase(String title);
    /**
     * Two strings and a flag; venue and market are kept apart only by position.
     */
    void onRouteChanged(String venue, String market, boolean isRefresh);
    void onReset();
    void onRetryAll();
    void onProgress(int progress);
    void onTradeResult(BrokerTradeResult result);
    /**
     * Same signature as onPositionAdded in PositionDetailListener and PositionEventListener,
     * despite the differing parameter names.
     */
    void onPositionAdded(OpenPositionResponse position, int side);
    void onUnlock();
    void onPositionUpdated(OpenPositionResponse position);
    /**
     * Five positional arguments ending in an int, a boolean and a String; their order must match
     * exactly at every call.
     */
    void onCloseComplete(OpenPositionResponse position, ClosePositionRequest request, int status, boolean message, String market);
    void onFinished();
    void onVerified();
    void onPositionRefresh();
    void onVenue(String venue);
    void onWait();
    void onPositionReset();
    void onBatch(ArrayList positions);
    void onZoneChanged();
}
