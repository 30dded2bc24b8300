/*
 * Declares six void methods, one of which carries a base asset string, a quote asset string and an
 * ExchangeInfoItem.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

public interface ExchangeInfoListener {
    void onAdded();
    void onChanged();
    void onMerged();
    void onExchangeInfo(String baseAsset, String quoteAsset, ExchangeInfoItem item);
    void onTerminated();
    void onWaiting();
}
