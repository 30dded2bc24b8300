/*
 * Declares ticker callbacks for symbol lists, prices, labels and candles, along with lifecycle
 * methods. Every method returns void. onTickerList and onTickerBatch share the same (ArrayList,
 * String) parameter list.
 */
package app.trading;

import java.util.ArrayList;

public interface TickerListener {
    void onTickerStart();
    void onTickerList(ArrayList symbol, String listenKey);
    /**
     * The four prices arrive in the order open, close, high, low; since all are doubles, a caller
     * using any other order still compiles.
     */
    void onCandle(String interval, String symbol, double open, double close, double high, double low);
    void onTickerSymbol(String symbol);
    void onTickerPrice(double price);
    void onTickerVolume();
    void onTickerLabel(String message);
    void onStart();
    void onTickerBatch(ArrayList symbol, String listenKey);
    void onStop();
    void onRefresh();
    void onTickerEnd();
    void onUpdate();
    void onError(String msg);
    void onRetry();
    void onTickerMessage(String message);
}
