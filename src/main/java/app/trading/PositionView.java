/*
 * Position screen contract: lifecycle-named calls, list, empty, error and message states, and
 * results for opening, closing and broker trades.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

public interface PositionView {
    void onCancel();

    void onRefresh();

    void onResume();

    void onStart();

    void onStop();

    void refreshPositions();

    void setPositionIndex(int value);

    /**
     * showClosing, showCloseSuccess and showCloseError all take a ClosePositionRequest, so an
     * outcome can be matched to the request that was shown.
     */
    void showCloseError(ClosePositionRequest positionRequest);

    void showCloseSuccess(ClosePositionRequest positionRequest);

    void showClosing(ClosePositionRequest positionRequest);

    /**
     * The open response and a close request arrive together in one call.
     */
    void showOpenResult(OpenPositionResponse response, ClosePositionRequest positionRequest);

    void showPositionEmpty();

    void showPositionError(String message);

    void showPositionInfo(String speed, String volume);

    void showPositionList();

    void showPositionMessage(String message);

    void showPositionTitle(String title);

    void showTradeResult(BrokerTradeResult result);
}
