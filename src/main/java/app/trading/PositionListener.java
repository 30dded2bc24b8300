/*
 * Declares position callbacks that carry OpenPositionResponse values, doubles for pnl, size,
 * margin, risk and funding, and BrokerTradeResult. Every method returns void and none has a
 * default body, so an implementer must supply all of them.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface PositionListener {
    void onPositionsCleared();
    /**
     * Same (OpenPositionResponse, double) shape as onSizeChanged; only the name tells the two
     * apart.
     */
    void onPnlChanged(OpenPositionResponse position, double pnl);
    void onPositionFlat();
    void onPositionsLoaded(ArrayList positions);
    void onPositionSymbol(String symbol);
    void onStart();
    void onStop();
    void onSizeChanged(OpenPositionResponse position, double size);
    void onEntryChanged(double price, String type);
    void onUpdate();
    void onSymbolChanged(String symbol);
    void onLeverageChanged();
    void onError(String status);
    void onRetry();
    void onWarning(String msg);
    void onMessage(String msg);
    /**
     * Three strings surround the position, followed by a flag; swapping the strings compiles
     * silently.
     */
    void onPositionDetails(String market, String symbol, OpenPositionResponse position, String close, boolean isRefresh);
    /**
     * onMarginChanged, onRiskChanged and onFundingChanged each take a double and a boolean, in
     * that order.
     */
    void onMarginChanged(double margin, boolean b);
    void onPositionNote(String note, OpenPositionResponse position);
    void onMarginCall();
    void onLiquidation();
    void onPositionSide(String side);
    void onReset();
    void onProgress(int progress);
    void onTradeResult(BrokerTradeResult result);
    void onFinished();
    void onPositionRefresh();
    void onRiskChanged(double risk, boolean b);
    void onPositionReset();
    void onFundingChanged(double funding, boolean b);
    void onPositionEmpty();
}
