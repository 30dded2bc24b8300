/*
 * Loads the user's open spot or margin orders and maps each one into an OpenOrderResponse. It then
 * sends a signed request for active stop orders, whose subscriber, SpotStopOrdersSubscriber,
 * appends them and emits the combined list. Results go downstream as a Pair of order list and
 * GenericError. This class emits by itself only when the request fails or the response has no
 * data. The list created here is shared with the stop-order subscriber, which also reads this
 * object's repository, trade type and subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;

import java.util.ArrayList;
import java.util.Date;

import network.NetworkMonitor;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

class SpotOpenOrdersSubscriber extends Subscriber {

    /**
     * Only its repository is used, here and in the stop-order subscriber.
     */
    final OpenOrdersLoader fetcher;
    final Subscriber subscriber;
    /**
     * EXCHANGE selects the TRADE stop-order query and any other value selects MARGIN_TRADE; the
     * value is also stored on every mapped order.
     */
    final String tradeType;
    /**
     * Optional; when null or empty, the stop-order query is not filtered by symbol.
     */
    final String symbol;
    final String secret;
    final String apiKey;
    final String passphrase;

    SpotOpenOrdersSubscriber(OpenOrdersLoader fetcher, Subscriber subscriber, String tradeType, String symbol, String secret, String apiKey, String passphrase) {
        this.fetcher = fetcher;
        this.subscriber = subscriber;
        this.tradeType = tradeType;
        this.symbol = symbol;
        this.secret = secret;
        this.apiKey = apiKey;
        this.passphrase = passphrase;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {

        // The error keeps no message for non-HTTP failures or an unreadable error body, because
        // the catch below ignores them.
        GenericError error = new GenericError();
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(fetcher.repository)).isOnline()) {

            if (e instanceof HttpException) {
                try {
                    HttpException exception = (HttpException) e;
                    String errorMessage = (new JSONObject(exception.response().errorBody().string())).getString("msg");
                    if (errorMessage != null) {
                        // A timestamp error completes the downstream subscriber first and then
                        // asks the repository to reset its time sync.
                        if (errorMessage.contains("KC-API-TIMESTAMP")) {
                            error = new GenericError();
                            error.setMessage(OrdersRepository.getAppContext(fetcher.repository).getString(R.string.generic_data_error) + " (nonce)");
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                            fetcher.repository.resetTimeSync();
                            return;
                        } else if (errorMessage.contains("KC-API-KEY") || errorMessage.contains("KC-API-SIGN") || errorMessage.contains("KC-API-PASSPHRASE")) {
                            error = new GenericError();
                            error.setMessage(OrdersRepository.getAppContext(fetcher.repository).getString(R.string.settings_invalid_api_keys_error));
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                            return;
                        }
                    }
                    error.setMessage(errorMessage);
                } catch (Exception exception) {
                    // ignored
                }
            }

        } else
            error.setMessage(OrdersRepository.getAppContext(fetcher.repository).getString(R.string.connection_error));

        // The list slot is null on every error exit, telling consumers the load failed.
        subscriber.onNext(new Pair<>(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {

        // The cast assumes a KUCOpenOrdersResponse from upstream.
        handleOpenOrdersResponse((KUCOpenOrdersResponse) o);
    }

    public void handleOpenOrdersResponse(KUCOpenOrdersResponse response) {

        // No data yields an error Pair; a null item list still continues with an empty list to the
        // stop-order request.
        if (response != null && response.getData() != null) {
            ArrayList orders = new ArrayList();
            if (response.getData().getItems() != null) {
                for (KUCOrderDetailResponse.OrderDetailResponseObject currentItem : (ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject>) response.getData().getItems()) {
                    OpenOrderResponse order = new OpenOrderResponse();
                    order.setOrderId(currentItem.getId());
                    order.setClientOrderId(currentItem.getClientOid());

                    // Sizes are strings; for example, size 5 with deal size 2 gives amount 5 and
                    // remaining 3.
                    double total = Double.valueOf(currentItem.getSize());
                    double dealSize = Double.valueOf(currentItem.getDealSize());
                    double remaining = total - dealSize;
                    order.setAmount(total);
                    order.setRemaining(remaining);

                    double price = Double.valueOf(currentItem.getPrice());
                    order.setPrice(price);

                    String baseCurrency = "";
                    String quoteCurrency = "";
                    if (currentItem.getSymbol() != null) {
                        // Symbols are split on the dash, so BTC-USDT gives base BTC and quote
                        // USDT; a symbol without exactly one dash leaves both empty.
                        String[] currencies = currentItem.getSymbol().split("-");
                        if (currencies.length == 2) {
                            baseCurrency = currencies[0];
                            quoteCurrency = currencies[1];
                        }
                    }
                    order.setExchangeInfo(fetcher.repository.getExchangeItem(currentItem.getSymbol(), tradeType));
                    order.setBaseCurrency(baseCurrency.toUpperCase());
                    order.setQuoteCurrency(quoteCurrency.toUpperCase());
                    order.setSymbol(currentItem.getSymbol());
                    order.setOrderType(currentItem.getType());
                    order.setSide(currentItem.getSide());
                    order.setCancelExist(currentItem.isCancelExist());
                    if (currentItem.getStopPrice() != null)
                        order.setStopPrice(Double.valueOf(currentItem.getStopPrice()));
                    // Regular orders carry no trigger direction.
                    order.setStopDirection("");
                    try {
                        // createdAt is truncated to epoch milliseconds; a parse failure leaves
                        // those fields unset.
                        Double timestamp = Double.valueOf(currentItem.getCreatedAt());
                        Date date = new Date((long) timestamp.doubleValue());
                        order.setCreatedAtText(OrdersRepository.getTimestampFormat(fetcher.repository).format(date));
                        order.setCreatedAtMillis((long) timestamp.doubleValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    order.setAccountType(tradeType);
                    orders.add(order);
                }
            }

            // Fetch the active stop orders and append them to the open orders
            String timestamp = fetcher.repository.getAdjustedTimestamp();
            // Stop orders are selected by active status rather than by a time window, unlike the
            // futures flow.
            String apiPath = "/api/v1/stop-order";
            String stopTradeType = tradeType.equalsIgnoreCase("EXCHANGE") ? "TRADE" : "MARGIN_TRADE";
            String params = "?status=active&tradeType=" + stopTradeType;
            if (symbol != null && !symbol.isEmpty())
                params = params + "&symbol=" + symbol;
            String endpoint = apiPath + params;
            // The signed text is the timestamp, GET and the full path with query, so the query
            // must be final before signing.
            String signature = OrdersRepository.hmacSha256Base64(timestamp + "GET" + endpoint, secret);
            String url = "https://api.kucoin.com" + endpoint;
            Observable observable = fetcher.repository.getKucoinApi(true).fetchOrders(apiKey, signature, timestamp, passphrase, url);
            // No observable means nothing is emitted downstream for this load.
            if (observable != null)
                observable.subscribe(new SpotStopOrdersSubscriber(this, orders));

        } else {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }
}
