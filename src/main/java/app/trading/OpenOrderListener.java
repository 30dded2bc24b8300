/*
 * Declares order-related callbacks carrying OpenOrderResponse, BrokerTradeResult, raw lists of
 * orders and numeric field values. Every method returns void except isCancelable, isBusy and
 * isValid, which return booleans. None has a default body, so each must be implemented.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;

public interface OpenOrderListener {
    void onAmountChanged(double qty);
    void onPriceChanged(double price);
    void onOrderDetail(OpenOrderResponse order, String action);
    void onCancelAll();
    void onFilled();
    /**
     * Pairs a raw list of orders with a first-page flag; onOrderPage adds the page number and page
     * count.
     */
    void onOrdersLoaded(ArrayList orders, boolean isFirstPage);
    void onOrderPair(String status, String marketType);
    boolean isCancelable();
    void onOrderPlaced();
    void onOrderId(String orderId);
    void onOrderExpired();
    void onOrdersCleared();
    /**
     * Has the same (int, String) shape as onOrderMessage, so a call routed to the wrong one still
     * compiles.
     */
    void onOrderStatus(int statusCode, String statusText);
    void onQuantityChanged(double qty);
    void onQuery();
    void onSideChanged(String message);
    void onRetry();
    void onLoadStarted();
    void onTimeout();
    void onLoadFinished();
    void onUpdateStatus();
    /**
     * Carries the order, an int status and a refresh flag, in that positional order.
     */
    void onOrderUpdated(OpenOrderResponse order, int status, boolean isRefresh);
    void onLimitChanged(double size);
    void onEmpty();
    void onStart();
    void onApply();
    void onStop();
    void onBegin();
    void onUpdate();
    void onError(String message);
    void onStopChanged(double stopPrice);
    /**
     * Separate from onRetry; an implementer must give each its own body.
     */
    void onRetry2();
    void onFinish();
    void onMessage(String msg);
    void onFeeChanged(double fee);
    boolean isBusy();
    void onHeader();
    void onTotalChanged(double amount);
    boolean isValid();
    void onHook();
    void onInit();
    /**
     * page and pageCount are both ints, so swapping them compiles without error.
     */
    void onOrderPage(ArrayList orders, int page, int pageCount, boolean isFirstPage);
    void onMerge();
    void onOrderCount(int count);
    void onOrderAdded(OpenOrderResponse order);
    void onReset();
    void onRemove(String title);
    void onProgress(int progress);
    void onSelect();
    void onTick();
    void onToggle(boolean enable);
    void onTradeResult(BrokerTradeResult result);
    /**
     * Distinct from onFinish, and both need bodies.
     */
    void onFinished();
    void onVisible(String msg);
    void onEnabled(boolean enable);
    void onExpand();
    void onOrderMessage(int statusCode, String statusText);
    void onCollapse();
}
