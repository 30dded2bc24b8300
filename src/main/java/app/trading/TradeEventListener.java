/*
 * Declares close-request, position, connection and lifecycle callbacks, all returning void.
 * onCloseRequested, onCloseAccepted and onCloseRejected each take only a ClosePositionRequest,
 * while onPositionClosed pairs the position with its request.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

public interface TradeEventListener {
    void onPositionSynced();
    void onCloseRequested(ClosePositionRequest request);
    void onCloseAccepted(ClosePositionRequest request);
    void onCloseRejected(ClosePositionRequest request);
    /**
     * Same signature as onPairUpdated in OrderEventListener, so a class implementing both shares
     * one body.
     */
    void onPairUpdated(String base, String quote);
    void onStart();
    void onStop();
    void onRefresh();
    void onSymbolChanged(String symbol);
    void onError(String message);
    void onWarning(String message);
    void onPositionClosed(OpenPositionResponse position, ClosePositionRequest request);
    void onConnected();
    void onReset();
    void onProgress(int progress);
    /**
     * Matches onTradeResult in the order and position listener interfaces.
     */
    void onTradeResult(BrokerTradeResult result);
    void onFinished();
    void onDisconnected();
}
