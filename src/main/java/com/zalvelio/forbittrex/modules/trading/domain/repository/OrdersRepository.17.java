/*
 * Holds the per-instance state for trading against an exchange REST API: date and number
 * formatters, maps and lists for market data, balances, order book levels and listeners, and three
 * client references. The nested KucoinApi interface declares Retrofit endpoints that return RxJava
 * Observables; each takes its target through @Url, and the authenticated ones also take key,
 * signature, timestamp and passphrase headers. The callback interfaces carry order book results, a
 * boolean readiness flag and order lifecycle events back to callers. The comparator inner classes
 * sort book items, order history, open orders, markets and strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIKeyInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCCancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCCancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoFuturesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderFillsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCHistoryTicksResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCLastTradesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginModeTypeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarketFuturesSummaryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarketSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarketSummaryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCServerTimeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSocketInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCTickerResponse;
import java.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

import util.RequestContext;

/**
 * Creating an instance runs the field initializers top to bottom, so RequestContext.instance must
 * already be set; otherwise reading its locale for decimalFormat throws a NullPointerException.
 * The comparator classes below are non-static inner classes, so they can only be built through an
 * existing repository, as in repo.new StringComparator().
 */
public class OrdersRepository {

    /**
     * Month names come from the JVM default locale, not from RequestContext.instance.locale as in
     * decimalFormat; in an English locale 5 March prints as "Mar 05". SimpleDateFormat keeps
     * mutable state while formatting, so one instance must not be used by two threads at once.
     */
    private SimpleDateFormat shortDateFormat =
            new SimpleDateFormat("MMM dd");
    /**
     * The locale is read once, when the repository is built, and later changes to
     * RequestContext.instance do not reach this formatter. With grouping on, 1234.5 formats as
     * "1,234.5" in an English locale and "1.234,5" in a German one.
     */
    DecimalFormat decimalFormat =
            (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    /**
     * The quotes make Z a printed letter, not a zone field; no time zone is set here, so the
     * default zone is used even though the text ends in Z.
     */
    private SimpleDateFormat utcDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * In SimpleDateFormat S counts milliseconds and the pattern length is only a minimum width, so
     * 123 ms formats as "123" and 5 ms as "05"; parsing ".12" yields 12 ms, not 120.
     */
    private SimpleDateFormat isoDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    /**
     * Same pattern as utcDateFormat but a separate object, so work done through one does not
     * disturb the internal calendar of the other.
     */
    private SimpleDateFormat utcDateFormat2 = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Starts as null, so any reader has to handle the case where no value has been stored yet.
     */
    private String accountId = null;
    private long lastRequestTime = 0L;
    /**
     * Raw Map types: entries come back as Object and need casts, and nothing checks key or value
     * types on put, so a wrong type only fails where it is later cast.
     */
    private Map bidLevels;
    private Map askLevels;
    private ArrayList openOrders2;
    /**
     * The only list created up front; openOrders2, bufferedUpdates and listeners stay null until
     * assigned, so adding to them first needs an assignment.
     */
    private ArrayList balanceListeners = new ArrayList();
    private FuturesBalanceResponse futuresBalance;
    private boolean connecting = false;
    private boolean exchangeInfoLoaded = false;
    private Map askMap;
    private Map balanceMap3;
    private HashMap bookIndex;
    /**
     * A java.util.Timer runs its tasks one after another on a single background thread; if a task
     * throws an unchecked exception that thread ends and the timer accepts no further tasks.
     */
    private Timer refreshTimer;
    private ArrayList bufferedUpdates;
    private KucoinApi publicApi;
    private KucoinApi kucoinApi;
    private KucoinApi auxiliaryApi;
    /**
     * ConcurrentHashMap throws NullPointerException for null keys or values, so an absent entry
     * cannot be stored as null in this or the other concurrent maps. Single get or put calls are
     * atomic, but a get followed by a put is not.
     */
    private ConcurrentHashMap exchangeInfoMap;
    private ConcurrentHashMap futuresInfoMap;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresSymbolsByBase;
    private ArrayList listeners;
    private long lastOrderTime;
    private long serverTimeOffset;
    private ConcurrentHashMap balanceCache;
    private ConcurrentHashMap spotSymbolsByBase;

    public interface KucoinApi {

        /**
         * Retrofit omits a header whose argument is null, so passing null for the key, signature,
         * timestamp or passphrase sends the request without that header.
         */
        @GET
        Observable<KUCOrderDetailResponse> getOrderDetail(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCOpenOrdersResponse> getOpenOrders(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        /**
         * Besides the four authentication headers this call sends two partner headers, and the
         * RequestBody is written as given as the POST body.
         */
        @Headers({"Content-Type: application/json"})
        @POST
        Observable<KUCSellOrderResponse> placeSellOrder(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Header("KC-API-PARTNER") String partnerId, @Header("KC-API-PARTNER-SIGN") String partnerSign, @Url String url, @Body RequestBody payload);

        @DELETE
        @Headers({"Content-Type: application/json"})
        Observable<KUCCancelOrderResponse> cancelOrder(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        /**
         * Takes no header parameters, so it can be called without any credentials.
         */
        @GET
        Observable<KUCMarketSummariesResponse> getMarketSummaries(@Url String url);

        @GET
        @Headers({"Accept: application/json"})
        Observable<KUCMarketSummaryResponse> getMarketSummary(@Url String url);

        @GET
        @Headers({"Accept: application/json"})
        Observable<KUCLastTradesResponse> getLastTrades(@Url String url);

        @POST
        @Headers({"Accept: application/json"})
        Observable<KUCSocketInfoResponse> getSocketInfo(@Url String url);

        @POST
        @Headers({"Accept: application/json"})
        Observable<KUCSocketInfoResponse> getPrivateSocketInfo(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCOrderBookResponse> getPrivateOrderBook(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        @Headers({"Accept: application/json"})
        Observable<KUCOrderBookResponse> getOrderBook(@Url String url);

        @GET
        @Headers({"Accept: application/json"})
        Observable<KUCHistoryTicksResponse> getHistoryTicks(@Url String url);

        @GET
        Observable<KUCOrderHistoryResponse> getOrderHistory(@Header("KC-API-KEY") String apiKey,
                                                            @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp,
                                                            @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCMarginBalanceResponse> getMarginBalance(@Header("KC-API-KEY") String apiKey,
                                                              @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp,
                                                              @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        /**
         * postSignedRequest declares the same headers, URL and body and returns the same type;
         * annotation order has no effect, so the two send identical requests.
         */
        @POST
        @Headers({"Content-Type: application/json"})
        Observable<KUCAPIResponseBaseObject> postAuthorizedBody(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url, @Body RequestBody payload);

        @GET
        @Headers({"Accept: application/json"})
        Observable<KUCTickerResponse> getTicker(@Url String url);

        @GET
        Observable<KUCBalanceResponse> getBalance(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCAPIKeyInfoResponse> getApiKeyInfo(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCMarginModeTypeResponse> getMarginModeType(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @Headers({"Content-Type: application/json"})
        @POST
        Observable<KUCAPIResponseBaseObject> postSignedRequest(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url, @Body RequestBody payload);

        @GET
        Observable<KUCFuturesBalanceResponse> getFuturesBalance(@Header("KC-API-KEY") String apiKey,
                                                                @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp,
                                                                @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCFuturesOpenOrdersResponse> getFuturesOpenOrders(@Header("KC-API-KEY") String apiKey,
                                                                      @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp,
                                                                      @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCFuturesOrderDetailResponse> getFuturesOrderDetail(@Header("KC-API-KEY") String apiKey,
                                                                        @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp,
                                                                        @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCFuturesOrderFillsResponse> getFuturesOrderFills(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @GET
        Observable<KUCExchangeInfoFuturesResponse> getFuturesMarketInfo(@Url String url);

        @GET
        @Headers({"Accept: application/json"})
        Observable<KUCMarketFuturesSummaryResponse> getFuturesMarketSummary(@Url String url);

        @GET
        Observable<KUCFuturesOrderHistoryResponse> getFuturesOrderHistory(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        @DELETE
        @Headers({"Content-Type: application/json"})
        Observable<KUCCancelAllOrdersResponse> cancelAllOrders(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);
    }

    /**
     * Declares no methods, so any class can implement it without adding code.
     */
    public static interface OrderListener {
    }

    public static interface OrderBookCallback {
        public abstract void onOrderBook(OrderBookResponse orderBook, GenericError error);
    }

    public static interface BooleanCallback {
        /**
         * Receives a single boolean; the interface gives no error detail beyond that value.
         */
        public abstract void onReady(boolean result);
    }

    /**
     * Three separate lifecycle events for one order; with no default methods, an implementation
     * must define all three even when it only cares about one.
     */
    public static interface OrderDetailCallback {
        public abstract void onOrderCancelled(OrderDetailResponse detail);

        public abstract void onOrderFilled(OrderDetailResponse detail);

        public abstract void onOrderOpened(OrderDetailResponse detail);
    }

    public class DescendingPriceComparator implements Comparator {

        public int compareDescending(final OrderBookItem o1, final OrderBookItem o2) {
            // Puts larger a() values first: values 3.0, 1.5 and 2.0 sort to 3.0, 2.0, 1.5. Equal
            // values return 0, so a stable sort such as Collections.sort keeps their input order.
            return (o1.a() > o2.a()) ? -1 : ((o1.a() < o2.a()) ? 1 : 0);
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            // The raw Comparator accepts any Object, so sorting a list holding anything other than
            // OrderBookItem throws ClassCastException here.
            return this.compareDescending((OrderBookItem) o1, (OrderBookItem) o2);
        }
    }

    public class AscendingPriceComparator implements Comparator {

        public int compareAscending(final OrderBookItem o1, final OrderBookItem o2) {
            // Mirror of the descending rule: values 3.0, 1.5 and 2.0 sort to 1.5, 2.0, 3.0, and
            // ties return 0.
            return (o1.a() < o2.a()) ? -1 : ((o1.a() > o2.a()) ? 1 : 0);
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.compareAscending((OrderBookItem) o1, (OrderBookItem) o2);
        }
    }

    public class OrderHistoryComparator implements Comparator {

        public int compareByDate(final OrderHistoryResponse o1, final OrderHistoryResponse o2) {
            // Larger c() values come first, so entries with c() of 300, 100 and 200 sort to 300,
            // 200, 100.
            return (o1.c() > o2.c()) ? -1 : ((o1.c() < o2.c()) ? 1 : 0);
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.compareByDate((OrderHistoryResponse) o1, (OrderHistoryResponse) o2);
        }
    }

    public class OpenOrderComparator implements Comparator {

        public int compareOpenOrders(final OpenOrderResponse o1, final OpenOrderResponse o2) {
            // Larger b() values come first; equal b() values compare as 0 and keep their order
            // under a stable sort.
            return (o1.b() > o2.b()) ? -1 : ((o1.b() < o2.b()) ? 1 : 0);
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.compareOpenOrders((OpenOrderResponse) o1, (OpenOrderResponse) o2);
        }
    }

    public class MarketItemComparator implements Comparator {

        // Items with a missing key always sort first
        public int compareBySymbol(final MarketItem o1, final MarketItem o2) {
            // When both keys are present the result is their own compareTo, so for keys x, null
            // and y the order becomes null, x, y.
            return o1.c() == null ? (o2.c() == null ? 0 : -1) : o2.c() == null ? 1 : o1.c().compareTo(o2.c());
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.compareBySymbol((MarketItem) o1, (MarketItem) o2);
        }
    }

    public class StringComparator implements Comparator {

        public int compareByText(final String o1, final String o2) {
            // String.compareTo compares UTF-16 code units and is case-sensitive, so "Zeta" sorts
            // before "alpha" because 'Z' is 90 and 'a' is 97. Null strings come before every
            // non-null one.
            return o1 == null ? (o2 == null ? 0 : -1) : o2 == null ? 1 : o1.compareTo(o2);
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.compareByText((String) o1, (String) o2);
        }
    }

    /**
     * Declares no methods, so it adds no behaviour to classes that implement it.
     */
    public static interface OrderCallback {   }
}
