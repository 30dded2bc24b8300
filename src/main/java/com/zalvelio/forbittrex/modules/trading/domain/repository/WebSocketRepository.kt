/*
 * Keeps one market-data WebSocket open for the current instrument, plus one private user-data
 * socket for each scalping trading mode. Incoming JSON frames are matched on their topic prefix
 * and subject, parsed into response types with Gson, converted to KT items and passed to the
 * registered listeners. Order changes do not go to listeners straight away: they are put on a
 * queue, and a 200 ms timer takes them off one at a time. The init block registers lifecycle and
 * network callbacks, which close or reopen both kinds of socket. All of these paths share
 * `currentInfoItem`, `marketSubscription` and the socket maps.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.appunite.websocket.rx.RxWebSockets
import com.appunite.websocket.rx.messages.RxEvent
import com.appunite.websocket.rx.messages.RxEventConnected
import com.appunite.websocket.rx.messages.RxEventDisconnected
import com.appunite.websocket.rx.messages.RxEventStringMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeValueItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetWSUrlRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesPositionDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCKLineSocketFuturesUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCKLineSocketUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCLastTradeSocketUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamAccountUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamFuturesAccountUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamOrderChangeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamStopOrderChangeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCWSMarkPriceUpdateResponse
import network.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lifecycle.AppLifecycle
import listeners.MarketDataListener
import listeners.UserDataListener
import network.OkHttpClientFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import rx.Subscription
import state.AppState
import utils.FeatureFlags
import util.LastTradeRegistry
import util.RequestContext
import utils.TradingModes
import utils.Utils
import java.util.Locale
import java.util.Queue
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs

/**
 * `apiRepository` is used only for async REST calls: fetching socket URLs, order details and open
 * order ids. Building an instance runs init, which starts a background Timer and registers
 * app-wide callbacks that hold a reference to this object.
 */
class WebSocketRepository(private val apiRepository: TradingRepository) {
    /**
     * The instrument whose market topics are subscribed. `toOrderBook`, `parseLeverage`, position
     * updates, the futures position topic and `notifyTradingModeStatus` all read this field, not
     * the item passed to `connect`.
     */
    private var currentInfoItem: ExchangeInfoItem? = null
    /**
     * Rx subscription of the market socket. A non-null value also acts as the "reconnect allowed"
     * signal for the disconnect, error and network-restore paths. Only `unsubscribeAndClose` sets
     * it back to null.
     */
    private var marketSubscription: Subscription? = null
    /**
     * Sender of the open market socket, set on `RxEventConnected`. Every topic message and ping
     * reads this field at send time, and `hasSocket` tests it for null.
     */
    private var socket: WebSocket? = null
    private var connected = false
    private var pingTimer: Timer? = null
    private var scalpingPingTimer: Timer? = null
    /**
     * Set by `enableMarketUpdates` and `disableMarketUpdates`, and reset by `disconnectAll`.
     */
    private var marketUpdatesEnabled = false

    /**
     * The add methods refuse duplicates, so each listener gets one callback per event.
     */
    private val marketListeners = ArrayList<MarketDataListener>()
    private val userListeners = ArrayList<UserDataListener>()
    /**
     * Presence of a key means the mode is connected, and a stored value is always true.
     * `setTradingModeStatus` removes the key on disconnect instead of storing false.
     */
    private val tradingModeStatuses = HashMap<String, Boolean>()
    /**
     * Filled when a trading-mode socket reports connected. The scalping ping timer and
     * `disconnectAllTradingModes` read it to find live sockets.
     */
    private val tradingModeSockets = HashMap<String, WebSocket>()
    private val tradingModeSubscriptions = HashMap<String, Subscription>()
    /**
     * Concurrent queue, because socket callbacks and REST coroutines add to it while the
     * health-check timer thread removes from it.
     */
    private val orderDetailQueue: Queue<KTOrderDetailItem> = ConcurrentLinkedQueue()
    /**
     * Client order ids registered through `addClientOrderId`. An OPEN spot order whose id is
     * listed here is forwarded once, and its id is then removed.
     */
    private val clientOrderIds = ArrayList<String>()
    private val infoItemListeners = ArrayList<ExchangeInfoListener>()
    /**
     * Exchange order ids of spot stop orders that have already been sent for an open-order lookup.
     * A repeated stop event for the same id therefore does not trigger a second request.
     */
    private val pendingStopOrderIds = ArrayList<String>()

    private var lastQueueProcessTime = 0L
    /**
     * While true, the health-check timer leaves the queue untouched, and FILLED notifications wait
     * an extra `orderPollDelayMillis`.
     */
    private var orderQueuePaused = false

    private var okHttpClient: OkHttpClient? = null

    /**
     * Times of the last delivered order book and ticker. Each is compared with its 1000 ms window,
     * so at most one update per second passes each gate.
     */
    private var lastOrderBookTime: Long = 0
    private var lastTickerTime: Long = 0
    private var tickerThrottleMillis = 1000
    private var orderBookThrottleMillis = 1000

    /**
     * Market topics are a prefix followed by a symbol. `parseSymbolFromTopic` splits on ':' to get
     * the symbol back when a frame arrives.
     */
    private val tickerTopicPrefix = "/market/ticker:"
    private val futuresTickerTopicPrefix = "/contractMarket/ticker:"
    private val matchTopicPrefix = "/market/match:"
    private val futuresExecutionTopicPrefix = "/contractMarket/execution:"
    private val spotDepthTopicPrefix = "/spotMarket/level2Depth50:"
    private val futuresDepthTopicPrefix = "/contractMarket/level2Depth50:"
    /**
     * Used only by the `SUBSCRIBE`/`UNSUBSCRIBE` messages, together with the lowercase symbol.
     */
    private val depthSuffix = "@depth"
    /**
     * Appended to candle topics. `parseSymbolFromTopic` cuts it off again at the first '_'.
     */
    private val candleSuffix = "_1min"
    private val spotCandleTopicPrefix = "/market/candles:"
    private val futuresCandleTopicPrefix = "/contractMarket/limitCandle:"
    private val instrumentTopicPrefix = "/contract/instrument:"
    private val bookTickerSuffix = "@bookTicker"

    /**
     * Private topics. `subscribePrivateTopics` sends them with `privateChannel` set, and the
     * user-message handlers match them by prefix.
     */
    private val spotOrdersTopic = "/spotMarket/tradeOrdersV2"
    private val futuresOrdersTopic = "/contractMarket/tradeOrders"
    private val spotStopOrdersTopic = "/spotMarket/advancedOrders"
    private val futuresStopOrdersTopic = "/contractMarket/advancedOrders"
    private val spotBalanceTopic = "/account/balance"
    private val futuresWalletTopic = "/contractAccount/wallet"
    private val leverageTopic = "/contract/crossLeverage"
    private val positionTopicPrefix = "/contract/position:"

    private val sessionTimeoutMillis = 900000L
    /**
     * `queueDelayMillis` and `orderPollDelayMillis` hold back FILLED notifications.
     * `healthCheckPeriodMillis` is the interval at which the queue is drained.
     */
    private val queueDelayMillis = 250L
    private val reconnectDelayMillis = 500L
    private val orderPollDelayMillis = 1000L
    private val healthCheckPeriodMillis = 200L
    private val retryDelayMillis = 2000L

    /**
     * The health-check timer starts before any socket exists, so items enqueued later are picked
     * up within one 200 ms period.
     */
    init {
        startHealthCheck()
        registerTradingModeCallbacks()
        registerNetworkCallbacks()
    }

    /**
     * With a null socket the message is silently not sent. Callers can therefore run before a
     * connection exists without failing.
     */
    private fun sendMessage(socket: WebSocket?, message: String) {
        socket?.send(message)
    }

    /**
     * This uses a different message shape from the topic subscriptions. For symbol "ABC-XYZ" it
     * sends {"method":"SUBSCRIBE","params":["abc-xyz@depth"],"id":1} over the market socket.
     */
    fun subscribeSymbol(infoItem: ExchangeInfoItem) {
        val symbol = infoItem.symbol.lowercase(Locale.ROOT)
        val json = JSONObject()
        val params = JSONArray()
        params.put("$symbol$depthSuffix")

        json.put("method", "SUBSCRIBE")
        json.put("params", params)
        json.put("id", 1)

        sendMessage(socket, json.toString())
    }

    fun unsubscribeSymbol(infoItem: ExchangeInfoItem) {
        val symbol = infoItem.symbol.lowercase(Locale.ROOT)
        val json = JSONObject()
        val params = JSONArray()
        params.put("$symbol$depthSuffix")

        json.put("method", "UNSUBSCRIBE")
        json.put("params", params)
        json.put("id", 1)

        sendMessage(socket, json.toString())
    }

    /**
     * One JSONObject is reused for every message. Each `put` overwrites the same three keys and is
     * serialized immediately, so every frame carries only its own topic. Quote and exchange
     * tickers are added only when those symbols are non-empty and differ from the main symbol, so
     * one ticker is never subscribed twice.
     */
    fun subscribeAllTopics(infoItem: ExchangeInfoItem) {
        val symbol = infoItem.symbol.uppercase(Locale.ROOT)
        val quoteSymbol = infoItem.fiatQuoteSymbol.uppercase(Locale.ROOT)
        val exchangeSymbol = infoItem.fiatExchangeSymbol.uppercase(Locale.ROOT)
        val mainMarketSymbol = infoItem.mainMarketSymbol.uppercase(Locale.ROOT)

        val json = JSONObject()

        // Futures get execution, ticker, depth, candle and instrument topics. Spot gets match,
        // ticker, depth and candle, so mark-price frames only arrive for futures.
        if (infoItem.isFuturesMode) {
            // Futures topics
            json.put("type", "subscribe")
            // Trades use `mainMarketSymbol`, not `symbol`. `onMarketMessage` filters them against
            // the lowercase `mainMarketSymbol` that `connect` captured.
            json.put("topic", futuresExecutionTopicPrefix + mainMarketSymbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", futuresTickerTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            if (quoteSymbol.isNotEmpty() && symbol != quoteSymbol) {
                json.put("type", "subscribe")
                json.put("topic", futuresTickerTopicPrefix + quoteSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            if (exchangeSymbol.isNotEmpty() && symbol != exchangeSymbol) {
                json.put("type", "subscribe")
                json.put("topic", futuresTickerTopicPrefix + exchangeSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            json.put("type", "subscribe")
            json.put("topic", futuresDepthTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            // For symbol "ABC" the topic becomes "/contractMarket/limitCandle:ABC_1min". On
            // receipt, `parseSymbolFromTopic` reduces it back to "ABC".
            json.put("topic", futuresCandleTopicPrefix + symbol + candleSuffix)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", instrumentTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())
        } else {
            // Spot topics
            json.put("type", "subscribe")
            json.put("topic", matchTopicPrefix + mainMarketSymbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", tickerTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            if (quoteSymbol.isNotEmpty() && symbol != quoteSymbol) {
                json.put("type", "subscribe")
                json.put("topic", tickerTopicPrefix + quoteSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            if (exchangeSymbol.isNotEmpty() && symbol != exchangeSymbol) {
                json.put("type", "subscribe")
                json.put("topic", tickerTopicPrefix + exchangeSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            json.put("type", "subscribe")
            json.put("topic", spotDepthTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", spotCandleTopicPrefix + symbol + candleSuffix)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())
        }
    }

    /**
     * Sends the same topic set as `subscribeAllTopics`, in the same order and with type
     * "unsubscribe". Here the symbols are lowercased, and the optional fields are read
     * null-safely.
     */
    fun unsubscribeAllTopics(infoItem: ExchangeInfoItem) {
        val symbol = infoItem.symbol.lowercase(Locale.ROOT)
        val quoteSymbol = infoItem.fiatQuoteSymbol?.lowercase(Locale.ROOT)
        val exchangeSymbol = infoItem.fiatExchangeSymbol?.lowercase(Locale.ROOT)
        val mainMarketSymbol = infoItem.mainMarketSymbol?.lowercase(Locale.ROOT)

        val json = JSONObject()

        if (infoItem.isFuturesMode) {
            json.put("type", "unsubscribe")
            json.put("topic", futuresExecutionTopicPrefix + mainMarketSymbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "unsubscribe")
            json.put("topic", futuresTickerTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            // The extra ticker is sent only when `quoteSymbol` is non-null, non-empty and
            // different from the main symbol, the same condition as on subscribe.
            if (!quoteSymbol.isNullOrEmpty() && symbol != quoteSymbol) {
                json.put("type", "unsubscribe")
                json.put("topic", futuresTickerTopicPrefix + quoteSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            if (!exchangeSymbol.isNullOrEmpty() && symbol != exchangeSymbol) {
                json.put("type", "unsubscribe")
                json.put("topic", futuresTickerTopicPrefix + exchangeSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            json.put("type", "unsubscribe")
            json.put("topic", futuresDepthTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "unsubscribe")
            json.put("topic", futuresCandleTopicPrefix + symbol + candleSuffix)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "unsubscribe")
            json.put("topic", instrumentTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())
        } else {
            json.put("type", "unsubscribe")
            json.put("topic", matchTopicPrefix + mainMarketSymbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "unsubscribe")
            json.put("topic", tickerTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            if (!quoteSymbol.isNullOrEmpty() && symbol != quoteSymbol) {
                json.put("type", "unsubscribe")
                json.put("topic", tickerTopicPrefix + quoteSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            if (!exchangeSymbol.isNullOrEmpty() && symbol != exchangeSymbol) {
                json.put("type", "unsubscribe")
                json.put("topic", tickerTopicPrefix + exchangeSymbol)
                json.put("id", System.currentTimeMillis())
                sendMessage(socket, json.toString())
            }

            json.put("type", "unsubscribe")
            json.put("topic", spotDepthTopicPrefix + symbol)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())

            json.put("type", "unsubscribe")
            json.put("topic", spotCandleTopicPrefix + symbol + candleSuffix)
            json.put("id", System.currentTimeMillis())
            sendMessage(socket, json.toString())
        }
    }

    /**
     * Returns early on a null socket. Only "FUTURES" selects the futures topic set; any other mode
     * string gets the spot set. The `privateChannel` flag is sent as the text "true".
     */
    fun subscribePrivateTopics(tradingMode: String, socket: WebSocket?) {
        if (socket == null) return

        val json = JSONObject()

        if (tradingMode == "FUTURES") {
            // With no current instrument the symbol is empty, and the position topic is sent as
            // the bare prefix.
            val currentSymbol = currentInfoItem?.symbol ?: ""

            json.put("type", "subscribe")
            json.put("topic", futuresOrdersTopic)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", futuresStopOrdersTopic)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", futuresWalletTopic)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", leverageTopic)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", positionTopicPrefix + currentSymbol)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())
        } else {
            json.put("type", "subscribe")
            json.put("topic", spotOrdersTopic)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", spotStopOrdersTopic)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())

            json.put("type", "subscribe")
            json.put("topic", spotBalanceTopic)
            json.put("id", System.currentTimeMillis())
            json.put("privateChannel", "true")
            sendMessage(socket, json.toString())
        }
    }

    /**
     * Sends {"id":<current millis>,"type":"ping"}. The timers call this every 5000 ms to keep the
     * sockets active.
     */
    private fun sendPingMessage(socket: WebSocket?) {
        val json = JSONObject()
        json.put("id", System.currentTimeMillis())
        json.put("type", "ping")
        sendMessage(socket, json.toString())
    }

    /**
     * Tears down the previous market subscription and HTTP client, then opens a new socket on a
     * freshly built client. The client is stored so that a later `closeHttpClient` can shut it
     * down. `mainMarketSymbol` is lowercased once here, and the event closure captures it for
     * filtering trades.
     */
    fun connect(infoItem: ExchangeInfoItem, url: String) {
        disconnectMarket()

        val mainMarketSymbol = infoItem.mainMarketSymbol?.lowercase(Locale.ROOT)

        // Must run before the field is overwritten, otherwise the previous client's executor and
        // connection pool would lose their only reference here.
        closeHttpClient()

        val request: Request = Request.Builder().get().url(url).build()

        val okHttpClient = OkHttpClientFactory.newBuilder().build()
        this.okHttpClient = okHttpClient

        val rxws = RxWebSockets(okHttpClient, request)
        // Connected, disconnected and string events go to separate handlers. Other event types are
        // ignored, and a stream error goes to `onMarketError`.
        marketSubscription = rxws.webSocketObservable().subscribe(
            { event: RxEvent? ->
                if (event is RxEventDisconnected) {
                    onMarketDisconnected(infoItem)
                } else if (event is RxEventConnected) {
                    onMarketConnected(infoItem, event)
                } else if (event is RxEventStringMessage) {
                    onMarketMessage(event.message(), infoItem, mainMarketSymbol)
                }
            },
            { _: Throwable? ->
                onMarketError(infoItem)
            }
        )
    }

    /**
     * `marketSubscription` is unsubscribed but not cleared. The check below therefore passes
     * unless `unsubscribeAndClose` already nulled it, so automatic reconnect happens only when the
     * feature flag is on and the socket was not closed on purpose.
     */
    private fun onMarketDisconnected(infoItem: ExchangeInfoItem) {
        connected = false
        notifyTradingModeStatus(infoItem.tradingMode, false)
        marketSubscription?.unsubscribe()
        closeHttpClient()
        if (FeatureFlags.instance.isEnabled() && marketSubscription != null) {
            reconnect(infoItem)
        }
    }

    /**
     * The sender is stored before subscribing, because `subscribeAllTopics` and the ping timer
     * both send through the `socket` field.
     */
    private fun onMarketConnected(infoItem: ExchangeInfoItem, event: RxEventConnected) {
        socket = event.sender()
        connected = true
        notifyTradingModeStatus(infoItem.tradingMode, true)
        subscribeAllTopics(infoItem)
        startPingTimer()
    }

    /**
     * Cancels any earlier timer, so only one market ping timer runs. The first ping goes out
     * immediately (delay 0), then one every 5000 ms. Each tick reads the `socket` field, so pings
     * follow whichever socket is current.
     */
    private fun startPingTimer() {
        pingTimer?.cancel()
        pingTimer = Timer()
        pingTimer?.schedule(object : TimerTask() {
            override fun run() {
                sendPingMessage(socket)
            }
        }, 0, 5000L)
    }

    /**
     * One timer serves every scalping mode: each tick pings each mode that has a socket in
     * `tradingModeSockets`. It is restarted whenever any trading-mode socket connects, which also
     * cancels the previous timer.
     */
    private fun startScalpingPingTimer() {
        scalpingPingTimer?.cancel()
        scalpingPingTimer = Timer()
        scalpingPingTimer?.schedule(object : TimerTask() {
            override fun run() {
                for (tm in TradingModes.AVAILABLE_SCALPING_TRADING_MODES) {
                    val socket = tradingModeSockets[tm]
                    socket?.let { sendPingMessage(socket) }
                }
            }
        }, 0, 5000L)
    }

    /**
     * Clearing the field lets the next `startScalpingPingTimer` create a new timer.
     */
    private fun cancelScalpingPingTimer() {
        scalpingPingTimer?.let { timer ->
            timer.cancel()
            scalpingPingTimer = null
        }
    }

    /**
     * Missing topic or subject become empty strings, so such frames match no branch. Only frames
     * with a "data" object are handled, and the symbol in the topic decides whether a frame
     * belongs to the current instrument. Every failure inside is swallowed, including a malformed
     * frame, a non-string topic, a Gson error or an exception thrown by a listener. One bad frame
     * therefore never ends the subscription.
     */
    private fun onMarketMessage(message: String, infoItem: ExchangeInfoItem, marketSymbol: String?) {
        try {
            val json = JSONObject(message)
            val topic: String = if (json.has("topic")) json.get("topic") as String else ""
            val subject: String = if (json.has("subject")) json.get("subject") as String else ""
            val symbol = parseSymbolFromTopic(topic)

            if (json.has("data")) {
                val data = JSONObject(message).getJSONObject("data")

                if ((topic.startsWith(matchTopicPrefix) && subject == "trade.l3match") ||
                    (topic.startsWith(futuresExecutionTopicPrefix) && subject == "match")
                ) {
                    // `marketSymbol` is the lowercase `mainMarketSymbol`. If it is null, equals
                    // returns false and no trades are delivered.
                    if (symbol.equals(marketSymbol, ignoreCase = true)) {
                        handleTrade(data, infoItem)
                    }
                } else if ((topic.startsWith(tickerTopicPrefix) && subject == "trade.ticker") ||
                    (topic.startsWith(futuresTickerTopicPrefix) && subject == "ticker")
                ) {
                    // Tickers are not filtered here. `handleTicker` decides which listener
                    // callbacks the symbol matches.
                    handleTicker(data, symbol, infoItem)
                } else if (topic.startsWith(spotCandleTopicPrefix) && subject == "trade.candles.update") {
                    // The topic symbol has had "_1min" removed, so it compares directly with
                    // `infoItem.symbol`.
                    if (symbol.equals(infoItem.symbol, ignoreCase = true)) {
                        handleSpotKline(data)
                    }
                } else if (topic.startsWith(futuresCandleTopicPrefix) && subject == "candle.stick") {
                    if (symbol.equals(infoItem.symbol, ignoreCase = true)) {
                        handleFuturesKline(data)
                    }
                } else if ((topic.startsWith(spotDepthTopicPrefix) && subject == "level2") ||
                    (topic.startsWith(futuresDepthTopicPrefix) && subject == "level2")
                ) {
                    if (symbol.equals(infoItem.symbol, ignoreCase = true)) {
                        handleDepth(data)
                    }
                } else if (topic.startsWith(instrumentTopicPrefix) && subject == "mark.index.price") {
                    if (symbol.equals(infoItem.symbol, ignoreCase = true)) {
                        handleMarkPrice(data, symbol)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Each frame is converted and passed to every market listener through `onLastTrade`.
     */
    private fun handleTrade(data: JSONObject, infoItem: ExchangeInfoItem) {
        val responseType = object : TypeToken<KUCLastTradeSocketUpdateResponse>() {}.type
        val response: KUCLastTradeSocketUpdateResponse = Gson().fromJson(data.toString(), responseType)
        val item = toLastTradeValue(response, infoItem.tradingMode)
        for (listener in marketListeners) listener.onLastTrade(item)
    }

    /**
     * Conversion happens before the throttle check. One timestamp is shared by every ticker
     * symbol, so a main-symbol ticker at t=0 is delivered and a quote ticker at t=300 ms is
     * dropped. A symbol equal to several of the three fields triggers each matching callback.
     */
    private fun handleTicker(data: JSONObject, symbol: String, infoItem: ExchangeInfoItem) {
        val responseType = object : TypeToken<KUCTickerResponse.TickerResponseObject>() {}.type
        val response: KUCTickerResponse.TickerResponseObject =
            Gson().fromJson(data.toString(), responseType)
        val item = toTicker24h(response, symbol)
        // Ticker updates are throttled
        val now = System.currentTimeMillis()
        if (now - lastTickerTime < tickerThrottleMillis) return
        lastTickerTime = now
        if (symbol.equals(infoItem.symbol, ignoreCase = true)) {
            for (listener in marketListeners) listener.onTickerForSymbol(item)
        }
        if (symbol.equals(infoItem.fiatQuoteSymbol, ignoreCase = true)) {
            for (listener in marketListeners) listener.onTickerForQuote(item)
        }
        if (symbol.equals(infoItem.fiatExchangeSymbol, ignoreCase = true)) {
            for (listener in marketListeners) listener.onTickerForExchange(item)
        }
    }

    private fun handleSpotKline(data: JSONObject) {
        val responseType = object : TypeToken<KUCKLineSocketUpdateResponse>() {}.type
        val response: KUCKLineSocketUpdateResponse = Gson().fromJson(data.toString(), responseType)
        val item = toSpotKline(response)
        for (listener in marketListeners) listener.onKlineUpdate(item)
    }

    private fun handleFuturesKline(data: JSONObject) {
        val responseType = object : TypeToken<KUCKLineSocketFuturesUpdateResponse>() {}.type
        val response: KUCKLineSocketFuturesUpdateResponse = Gson().fromJson(data.toString(), responseType)
        val item = toFuturesKline(response)
        for (listener in marketListeners) listener.onKlineUpdate(item)
    }

    /**
     * The throttle runs before parsing, so dropped frames cost no Gson work. Example: last
     * delivery at 10000 ms and a frame at 10600 ms gives 600 < 1000, so the frame is ignored and
     * `lastOrderBookTime` stays 10000.
     */
    private fun handleDepth(data: JSONObject) {
        // Order book updates are throttled
        val now = System.currentTimeMillis()
        if (now - lastOrderBookTime < orderBookThrottleMillis) return
        lastOrderBookTime = now
        val responseType = object : TypeToken<KUCOrderBookResponse.DataResponseObject>() {}.type
        val response: KUCOrderBookResponse.DataResponseObject = Gson().fromJson(data.toString(), responseType)
        // Uses `currentInfoItem` for `contractSize` and mode. When it is null, `toOrderBook`
        // returns an empty book.
        val item = toOrderBook(response, currentInfoItem)
        for (listener in marketListeners) listener.onOrderBookUpdate(item)
    }

    private fun handleMarkPrice(data: JSONObject, symbol: String) {
        val responseType = object : TypeToken<KUCWSMarkPriceUpdateResponse>() {}.type
        val response: KUCWSMarkPriceUpdateResponse = Gson().fromJson(data.toString(), responseType)
        val item = toMarkInfo(response, symbol)
        for (listener in marketListeners) listener.onMarkPriceUpdate(item)
    }

    /**
     * Same reset as a disconnect, minus the unsubscribe call. Reconnect again requires the feature
     * flag and a non-null `marketSubscription`.
     */
    private fun onMarketError(infoItem: ExchangeInfoItem) {
        connected = false
        notifyTradingModeStatus(infoItem.tradingMode, false)
        closeHttpClient()
        if (FeatureFlags.instance.isEnabled() && marketSubscription != null) {
            reconnect(infoItem)
        }
    }

    // Symbol is the part after ':', cut at the first '_'
    private fun parseSymbolFromTopic(topic: String): String {
        val parts = topic.split(":")
        // Example: "/market/candles:ABC-XYZ_1min" gives "ABC-XYZ". A topic without ':' gives an
        // empty symbol, which matches no instrument.
        var symbol = if (parts.size > 1) parts[1] else ""
        if (symbol.contains("_")) {
            val symbolParts = symbol.split("_")
            if (symbolParts.isNotEmpty()) symbol = symbolParts.first()
        }
        return symbol
    }

    /**
     * Only prices above zero are recorded in `LastTradeRegistry`, keyed by symbol and trading
     * mode. A zero or unparseable price is still returned to listeners, but as 0.0.
     */
    private fun toLastTradeValue(
        response: KUCLastTradeSocketUpdateResponse,
        tradingMode: String
    ): KTLastTradeValueItem {
        val price = Utils.toDoubleValue(response.price)
        if (price > 0.0) {
            LastTradeRegistry.instance.record(response.symbol, price, tradingMode)
        }
        return KTLastTradeValueItem(price)
    }

    /**
     * The ticker item is built from the preferred best bid and ask and the ticker timestamp. Its
     * last price is then filled from the trade price field.
     */
    private fun toTicker24h(
        ticker: KUCTickerResponse.TickerResponseObject,
        symbol: String
    ): KTTicker24hItem {
        val bid = Utils.toDoubleValue(ticker.preferredBestBid)
        val ask = Utils.toDoubleValue(ticker.preferredBestAsk)
        val timestamp = ticker.getTimestampMillis()

        val item = KTTicker24hItem().setTicker(symbol, bid, ask, timestamp)
        item.lastPrice = Utils.toDoubleValue(ticker.price)

        return item
    }

    /**
     * Spot candles pass `volume` as the volume. The futures variant below passes `baseVolume` in
     * the same slot. Both put 0 in the first argument.
     */
    private fun toSpotKline(response: KUCKLineSocketUpdateResponse): KTKlineItem {
        return KTKlineItem(
            0,
            response.high,
            response.low,
            response.open,
            response.close,
            response.volume,
            response.turnover,
            response.timestamp
        )
    }

    private fun toFuturesKline(response: KUCKLineSocketFuturesUpdateResponse): KTKlineItem {
        return KTKlineItem(
            0,
            response.high,
            response.low,
            response.open,
            response.close,
            response.baseVolume,
            response.turnover,
            response.timestamp
        )
    }

    /**
     * Futures sizes are scaled by `contractSize` through `Utils.multiplyValues`, and spot sizes
     * pass through unchanged. Map keys are the price text exactly as received, so entries are
     * ordered by string comparison and a repeated price text replaces the earlier entry. `reverse`
     * mutates the parsed response lists in place.
     */
    private fun toOrderBook(
        orderBook: KUCOrderBookResponse.DataResponseObject,
        itemInfo: ExchangeInfoItem?
    ): KTOrderBookItem {
        val asks = TreeMap<String, KTOrderBookEntryItem>()
        val bids = TreeMap<String, KTOrderBookEntryItem>()

        if (itemInfo != null) {
            // A response without asks or bids throws here. `onMarketMessage` catches it, so that
            // update is dropped.
            orderBook.asks!!.reverse()
            for (ask in orderBook.asks!!) {
                val price = ask[0] as String
                val priceValue = Utils.toDoubleValue(ask[0] as String)
                val size = if (itemInfo.isFuturesMode)
                    Utils.multiplyValues(Utils.toDoubleValue(ask[1] as String), itemInfo.contractSize)
                else
                    Utils.toDoubleValue(ask[1] as String)
                asks[price] = KTOrderBookEntryItem(priceValue, size)
            }

            orderBook.bids!!.reverse()
            for (bid in orderBook.bids!!) {
                val price = bid[0] as String
                val priceValue = Utils.toDoubleValue(bid[0] as String)
                val size = if (itemInfo.isFuturesMode)
                    Utils.multiplyValues(Utils.toDoubleValue(bid[1] as String), itemInfo.contractSize)
                else
                    Utils.toDoubleValue(bid[1] as String)
                bids[price] = KTOrderBookEntryItem(priceValue, size)
            }
        }
        return KTOrderBookItem(asks, bids)
    }

    /**
     * Both price slots of the item are filled from `markPrice`. The remaining numeric fields are
     * zero.
     */
    private fun toMarkInfo(
        response: KUCWSMarkPriceUpdateResponse,
        symbol: String
    ): KTMarkInfoItem {
        val tickPrice = Utils.toDoubleValue(response.markPrice)
        val markPrice = Utils.toDoubleValue(response.markPrice)
        val item = KTMarkInfoItem(
            symbol,
            tickPrice,
            markPrice,
            0.0,
            0L,
            0.0
        )
        return item
    }

    /**
     * Returns a one-element list. The item receives `total` in the free slot and `available` in
     * the liquid slot. A missing currency throws at `!!`, and `processSpotUserMessage` catches it,
     * so that update is dropped.
     */
    private fun toSpotBalances(resp: KUCUserDataStreamAccountUpdateResponse): ArrayList<KTMarketBalanceItem> {
        val items: ArrayList<KTMarketBalanceItem> = ArrayList<KTMarketBalanceItem>()

        val currency = resp.currency!!
        val coinName = CurrenciesRepository.getInstance().getCoinName(currency)
        val icon = currency.lowercase(Locale.ROOT)
        val liquidAsset = Utils.toDoubleValue(resp.available)
        val lockedAsset = Utils.toDoubleValue(resp.hold)
        val freeAsset = Utils.toDoubleValue(resp.total)

        val item: KTMarketBalanceItem = KTMarketBalanceItem(
            currency,
            coinName,
            icon,
            freeAsset,
            liquidAsset
        )

        items.add(item)

        return items
    }

    /**
     * Futures wallet variant: equity fills the free slot and `availableBalance` the liquid slot.
     * Otherwise it matches `toSpotBalances`, including the `!!` on currency.
     */
    private fun toFuturesBalances(resp: KUCUserDataStreamFuturesAccountUpdateResponse): ArrayList<KTMarketBalanceItem> {
        val items: ArrayList<KTMarketBalanceItem> = ArrayList<KTMarketBalanceItem>()

        val currency = resp.currency!!
        val coinName = CurrenciesRepository.getInstance().getCoinName(currency)
        val icon = currency.lowercase(Locale.ROOT)
        val liquidAsset = Utils.toDoubleValue(resp.availableBalance)
        val lockedAsset = Utils.toDoubleValue(resp.holdBalance)
        val freeAsset = Utils.toDoubleValue(resp.equity)

        val item: KTMarketBalanceItem = KTMarketBalanceItem(
            currency,
            coinName,
            icon,
            freeAsset,
            liquidAsset
        )

        items.add(item)

        return items
    }

    /**
     * Returns null when `OrdersRepository` knows no instrument for the symbol and mode, or when
     * the event type is not one of the four mapped below; such events are dropped. In futures mode
     * sizes are multiplied by `contractSize`, and in spot by 1.0.
     */
    private fun toOrderDetail(
        resp: KUCUserDataStreamOrderChangeResponse,
        tradingMode: String
    ): KTOrderDetailItem? {
        val symbol = resp.symbol ?: ""
        val itemInfo = OrdersRepository.getInstance().getExchangeItem(symbol, tradingMode)
        if (itemInfo != null) {
            itemInfo.allowedPriceDecimals
            val sizeScale = if (itemInfo.isFuturesMode) itemInfo.contractSize else 1.0
            val newItem = KTOrderDetailItem(itemInfo)
            newItem.orderId = resp.orderId ?: ""
            newItem.clientOrderId = resp.clientOid ?: ""
            // "update" maps to PARTIALLY_FILLED. The return inside else exits the whole function
            // with null.
            newItem.status = when (resp.type) {
                "filled" -> KTOrderStatus(RequestContext.OrderStatusType.FILLED)
                "update" -> KTOrderStatus(RequestContext.OrderStatusType.PARTIALLY_FILLED)
                "canceled" -> KTOrderStatus(RequestContext.OrderStatusType.CANCELED)
                "open" -> KTOrderStatus(RequestContext.OrderStatusType.OPEN)
                else -> return null
            }
            // Any order type other than "market" is treated as LIMIT, and any side other than
            // "buy" becomes SELL.
            newItem.orderType = when (resp.orderType) {
                "limit" -> KTOrderType(RequestContext.OrderTypeKind.LIMIT)
                "market" -> KTOrderType(RequestContext.OrderTypeKind.MARKET)
                else -> KTOrderType(RequestContext.OrderTypeKind.LIMIT)
            }
            newItem.stopPrice = null
            newItem.orderSide = if (resp.side == "buy")
                KTOrderSide(RequestContext.OrderSideType.BUY)
            else
                KTOrderSide(RequestContext.OrderSideType.SELL)
            newItem.timeInForce = KTTimeInForceType(RequestContext.TimeInForceType.GTC)
            newItem.amount =
                Utils.getStringValue(scaleOrderValue(Utils.toDoubleValue(resp.size), sizeScale))
            // When size yields no value, the amount is derived from funds and the item's price
            // through `Utils.calculateFunds`, after `Utils.sanitizeInput` has been applied to the
            // funds text.
            if (!Utils.hasValue(newItem.amount)) {
                val priceValue = newItem.priceValue
                val funds = resp.funds?.let { Utils.sanitizeInput(it) } ?: ""
                newItem.amount = Utils.getStringValue(Utils.calculateFunds(Utils.toDoubleValue(funds), priceValue))
            }
            newItem.filledSize =
                Utils.getStringValue(scaleOrderValue(Utils.toDoubleValue(resp.filledSize), sizeScale))
            // `tradingPair` receives the normalized price text, and is left empty when the price
            // is absent.
            newItem.tradingPair = resp.price?.let { Utils.normalizeValue(it) } ?: ""
            // Total is filled only when it is still zero, as price × amount via
            // `Utils.multiplyValues`.
            if (newItem.totalValue == 0.0) newItem.total =
                Utils.getStringValue(Utils.multiplyValues(newItem.priceValue, newItem.amountValue))
            // `orderSize`, `createdAt` and `triggerPrice` all come from the event timestamp `ts`.
            // Which of the last two is set depends on `isOrderCancelable` and `hasTriggerPrice`,
            // in that order.
            newItem.orderSize = Utils.trimToNull(resp.ts) ?: ""
            if (newItem.isOrderCancelable) {
                newItem.createdAt = Utils.trimToNull(resp.ts) ?: ""
            } else if (newItem.hasTriggerPrice) {
                newItem.triggerPrice = Utils.trimToNull(resp.ts) ?: ""
            }
            // Only an explicit "taker" liquidity value marks the fill as taker; null or any other
            // value gives false.
            newItem.isTaker = resp.liquidity?.let { it == "taker" } ?: false
            return newItem
        }
        return null
    }

    /**
     * Stop-order events use the type words "cancel", "filled" and "open". Anything else returns
     * null, as does an instrument unknown to `OrdersRepository`.
     */
    private fun toStopOrderDetail(
        resp: KUCUserDataStreamStopOrderChangeResponse,
        tradingMode: String
    ): KTOrderDetailItem? {
        val symbol = resp.symbol ?: ""
        val itemInfo = OrdersRepository.getInstance().getExchangeItem(symbol, tradingMode)
        if (itemInfo != null) {
            val priceDecimals = itemInfo.allowedPriceDecimals
            val sizeScale = if (itemInfo.isFuturesMode) itemInfo.contractSize else 1.0
            val newItem = KTOrderDetailItem(itemInfo)
            newItem.orderId = resp.orderId ?: ""

            newItem.status = when (resp.type) {
                "cancel" -> KTOrderStatus(RequestContext.OrderStatusType.CANCELED)
                "filled" -> KTOrderStatus(RequestContext.OrderStatusType.FILLED)
                "open" -> KTOrderStatus(RequestContext.OrderStatusType.OPEN)
                else -> return null
            }
            val side = if (resp.side == "buy")
                KTOrderSide(RequestContext.OrderSideType.BUY)
            else
                KTOrderSide(RequestContext.OrderSideType.SELL)

            // With an order price: stop "l_l_o" or "e_l_o" gives LIMIT; "e_s_o" or "l_s_o" gives
            // STOP_LOSS_LIMIT; otherwise a buy with "entry" gives STOP_LOSS_LIMIT and everything
            // else TAKE_PROFIT_LIMIT. Without an order price, a buy with "entry" gives STOP_LOSS
            // and everything else TAKE_PROFIT.
            newItem.orderType = if (Utils.hasValue(resp.orderPrice)) {
                if (resp.stop != "l_l_o" && resp.stop != "e_l_o") {
                    if (resp.stop != "e_s_o" && resp.stop != "l_s_o") {
                        if (side.isBuy && resp.stop == "entry") {
                            KTOrderType(RequestContext.OrderTypeKind.STOP_LOSS_LIMIT)
                        } else {
                            KTOrderType(RequestContext.OrderTypeKind.TAKE_PROFIT_LIMIT)
                        }
                    } else {
                        KTOrderType(RequestContext.OrderTypeKind.STOP_LOSS_LIMIT)
                    }
                } else {
                    KTOrderType(RequestContext.OrderTypeKind.LIMIT)
                }
            } else {
                if (side.isBuy && resp.stop == "entry") {
                    KTOrderType(RequestContext.OrderTypeKind.STOP_LOSS)
                } else {
                    KTOrderType(RequestContext.OrderTypeKind.TAKE_PROFIT)
                }
            }
            newItem.stopPrice = null
            newItem.orderSide = side
            newItem.timeInForce = KTTimeInForceType(RequestContext.TimeInForceType.GTC)
            // The displayed price is the stop price rounded to the instrument's
            // `allowedPriceDecimals`, while `tradingPair` receives the normalized order price.
            newItem.price = resp.stopPrice?.let { Utils.roundToDecimals(it, priceDecimals) } ?: ""
            newItem.tradingPair = resp.orderPrice?.let { Utils.normalizeValue(it) } ?: ""
            newItem.amount =
                Utils.getStringValue(scaleStopValue(Utils.toDoubleValue(resp.size), sizeScale))
            if (!Utils.hasValue(newItem.amount)) {
                val priceValue = newItem.priceValue
                val funds = resp.funds?.let { Utils.sanitizeInput(it) } ?: ""
                newItem.amount = Utils.getStringValue(Utils.calculateFunds(Utils.toDoubleValue(funds), priceValue))
            }
            if (newItem.totalValue == 0.0) newItem.total =
                Utils.getStringValue(Utils.multiplyValues(newItem.priceValue, newItem.amountValue))
            newItem.createdAt = Utils.trimToNull(resp.createdAt) ?: ""
            newItem.orderSize = Utils.trimToNull(resp.ts) ?: ""
            if (newItem.hasTriggerPrice) {
                newItem.triggerPrice = Utils.trimToNull(resp.ts) ?: ""
            }
            // Stop-loss kinds get ">=" for a long position and "<=" otherwise; take-profit kinds
            // get the reverse. Example: STOP_LOSS_LIMIT on a short gives "<=". Any other kind gets
            // an empty operator.
            newItem.triggerOperator = when (newItem.orderType.kind) {
                RequestContext.OrderTypeKind.STOP_LOSS,
                RequestContext.OrderTypeKind.STOP_LOSS_LIMIT ->
                    if (newItem.isLongPosition) ">=" else "<="

                RequestContext.OrderTypeKind.TAKE_PROFIT,
                RequestContext.OrderTypeKind.TAKE_PROFIT_LIMIT ->
                    if (newItem.isLongPosition) "<=" else ">="

                else -> ""
            }
            // The four stop codes listed here mark the order reduce-only, whichever order type was
            // chosen above.
            if (resp.stop == "l_l_o" || resp.stop == "e_l_o" || resp.stop == "l_s_o" || resp.stop == "e_s_o") {
                newItem.isReduceOnly = true
            }
            newItem.isTaker = false
            return newItem
        }
        return null
    }

    /**
     * Futures stop orders: status is mapped from type exactly as in `toStopOrderDetail`. The order
     * type depends on trigger direction and on whether an order price exists. A "filled" event
     * reaches the else branch of the type mapping and is typed LIMIT.
     */
    private fun toFuturesStopOrderDetail(
        resp: KUCUserDataStreamStopOrderChangeResponse,
        tradingMode: String
    ): KTOrderDetailItem? {
        val symbol = resp.symbol ?: ""
        val itemInfo = OrdersRepository.getInstance().getExchangeItem(symbol, tradingMode)
        if (itemInfo != null) {
            val priceDecimals = itemInfo.allowedPriceDecimals
            val sizeScale = if (itemInfo.isFuturesMode) itemInfo.contractSize else 1.0
            val newItem = KTOrderDetailItem(itemInfo)
            newItem.orderId = resp.orderId ?: ""

            newItem.status = when (resp.type) {
                "cancel" -> KTOrderStatus(RequestContext.OrderStatusType.CANCELED)
                "filled" -> KTOrderStatus(RequestContext.OrderStatusType.FILLED)
                "open" -> KTOrderStatus(RequestContext.OrderStatusType.OPEN)
                else -> return null
            }
            val side = if (resp.side == "buy")
                KTOrderSide(RequestContext.OrderSideType.BUY)
            else
                KTOrderSide(RequestContext.OrderSideType.SELL)
            Utils.hasText(resp.stop)

            newItem.orderType = when (resp.type) {
                "cancel",
                "triggered",
                "open" ->
                    if (Utils.hasValue(resp.orderPrice)) {
                        // A buy with stop "up" or a sell with stop "down" is a stop-loss; any
                        // other combination is a take-profit. Example: sell, "down", with an order
                        // price gives STOP_LOSS_LIMIT.
                        if ((side.isBuy && resp.stop == "up") ||
                            (!side.isBuy && resp.stop == "down")
                        ) {
                            KTOrderType(RequestContext.OrderTypeKind.STOP_LOSS_LIMIT)
                        } else {
                            KTOrderType(RequestContext.OrderTypeKind.TAKE_PROFIT_LIMIT)
                        }
                    } else {
                        if ((side.isBuy && resp.stop == "up") ||
                            (!side.isBuy && resp.stop == "down")
                        ) {
                            KTOrderType(RequestContext.OrderTypeKind.STOP_LOSS)
                        } else {
                            KTOrderType(RequestContext.OrderTypeKind.TAKE_PROFIT)
                        }
                    }

                "market" -> KTOrderType(RequestContext.OrderTypeKind.MARKET)
                "limit" -> KTOrderType(RequestContext.OrderTypeKind.LIMIT)
                else -> KTOrderType(RequestContext.OrderTypeKind.LIMIT)
            }
            newItem.stopPrice = null
            newItem.orderSide = side
            newItem.timeInForce = KTTimeInForceType(RequestContext.TimeInForceType.GTC)
            newItem.price = resp.stopPrice?.let { Utils.roundToDecimals(it, priceDecimals) } ?: ""
            newItem.tradingPair = resp.orderPrice?.let { Utils.normalizeValue(it) } ?: ""
            // The size is scaled by `contractSize` in futures mode and by 1.0 otherwise. When it
            // yields no value, the amount falls back to funds and price as in the other
            // converters.
            newItem.amount =
                Utils.getStringValue(scaleValue(Utils.toDoubleValue(resp.size), sizeScale))
            if (!Utils.hasValue(newItem.amount)) {
                val priceValue = newItem.priceValue
                val funds = resp.funds?.let { Utils.sanitizeInput(it) } ?: ""
                newItem.amount = Utils.getStringValue(Utils.calculateFunds(Utils.toDoubleValue(funds), priceValue))
            }
            if (newItem.totalValue == 0.0) newItem.total =
                Utils.getStringValue(Utils.multiplyValues(newItem.priceValue, newItem.amountValue))
            newItem.createdAt = Utils.trimToNull(resp.createdAt) ?: ""
            newItem.orderSize = Utils.trimToNull(resp.ts) ?: ""
            if (newItem.hasTriggerPrice) {
                newItem.triggerPrice = Utils.trimToNull(resp.ts) ?: ""
            }
            newItem.triggerOperator = when (newItem.orderType.kind) {
                RequestContext.OrderTypeKind.STOP_LOSS,
                RequestContext.OrderTypeKind.STOP_LOSS_LIMIT ->
                    if (newItem.isLongPosition) ">=" else "<="

                RequestContext.OrderTypeKind.TAKE_PROFIT,
                RequestContext.OrderTypeKind.TAKE_PROFIT_LIMIT ->
                    if (newItem.isLongPosition) "<=" else ">="

                else -> ""
            }
            if (resp.stop == "l_l_o" || resp.stop == "e_l_o" || resp.stop == "l_s_o" || resp.stop == "e_s_o") {
                newItem.isReduceOnly = true
            }
            newItem.isTaker = false
            return newItem
        }
        return null
    }

    /**
     * Size is `currentQty` × `contractSize`. Position value uses the absolute quantity, so shorts
     * also get a positive value. Leverage is reformatted to 2 decimals only when present. ROE is
     * multiplied by 100, turning a fraction into a percent: 0.125 becomes 12.5. Stop-loss and
     * take-profit are cleared, because this event carries neither.
     */
    private fun toPositionInfo(
        resp: KUCFuturesPositionDetailResponse.DataResponseObject,
        infoItem: ExchangeInfoItem
    ): KTPositionInfoItem {
        val entry = KTPositionInfoEntryItem(infoItem)
        entry.size =
            Utils.getStringValue(Utils.multiplyValues(resp.currentQty, infoItem.contractSize))
        entry.avgEntryPrice = Utils.getStringValue(resp.avgEntryPrice)
        entry.posMargin = Utils.getStringValue(resp.posMargin)
        entry.positionValue = Utils.getStringValue(
            Utils.calculatePositionValue(
                abs(resp.currentQty),
                resp.markPrice,
                infoItem.contractSize
            )
        )
        entry.leverage = resp.leverage ?: ""
        if (Utils.hasValue(entry.leverage)) {
            entry.leverage = Utils.getDecimalFormattedValue(Utils.toDoubleValue(entry.leverage), 2)
        }
        entry.liquidationPrice = Utils.getStringValue(resp.liquidationPrice)
        entry.markPrice = Utils.getStringValue(resp.markPrice)
        entry.unrealisedPnl = Utils.getStringValue(resp.unrealisedPnl)
        entry.unrealisedRoePcnt = Utils.getStringValue(Utils.multiplyValues(resp.unrealisedRoePcnt, 100.0))
        entry.marginMode =
            if (resp.isCrossMode) KTMarginModeType(RequestContext.MarginModeType.CROSS)
            else KTMarginModeType(RequestContext.MarginModeType.ISOLATED)
        entry.positionSide =
            if (resp.isLong) KTPositionSide(RequestContext.PositionSideType.LONG)
            else KTPositionSide(RequestContext.PositionSideType.SHORT)

        val positionInfo: KTPositionInfoItem = KTPositionInfoItem(infoItem)
        positionInfo.entry = entry
        positionInfo.setStopLoss(null)
        positionInfo.setTakeProfit(null)
        return positionInfo
    }

    /**
     * The Timer is not stored. Each tick takes at most one queued item, so 5 queued orders need
     * about five ticks, roughly 1 s, to drain.
     */
    fun startHealthCheck() {
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (!orderQueuePaused) {
                    processOrderQueue()
                }
            }
        }, 0L, healthCheckPeriodMillis)
    }

    /**
     * Removes and handles one item per call. Listener calls run in coroutines on the Default
     * dispatcher, so they do not block the timer thread. Exceptions from the removal or the
     * dispatch are swallowed; errors thrown inside a launched coroutine are not caught by this
     * try.
     */
    fun processOrderQueue() {
        if (orderDetailQueue.isEmpty()) return

        try {
            lastQueueProcessTime = System.currentTimeMillis()
            val orderDetail = orderDetailQueue.remove()

            when (orderDetail.status.value) {
                // Futures orders always reach `onOrderOpened`. Other OPEN orders reach
                // `onOrderChanged` only when the client id was registered, the item flags futures
                // or spot, or the client id ends with "SG_CPT". In all remaining cases the item is
                // dropped.
                RequestContext.OrderStatusType.OPEN -> {
                    if (orderDetail.isFuturesOrder) {
                        CoroutineScope(Dispatchers.Default).launch {
                            for (listener in userListeners) listener.onOrderOpened(orderDetail)
                        }
                    } else if (clientOrderIds.contains(orderDetail.clientOrderId) ||
                        orderDetail.isFutures || orderDetail.isSpot ||
                        (Utils.hasText(orderDetail.clientOrderId) && orderDetail.clientOrderId.endsWith("SG_CPT"))
                    ) {
                        // Removes one occurrence of the id, so a registered id is matched once per
                        // registration.
                        clientOrderIds.remove(orderDetail.clientOrderId)
                        CoroutineScope(Dispatchers.Default).launch {
                            for (listener in userListeners) listener.onOrderChanged(orderDetail)
                        }
                    }
                }

                // Partial fills are reported through the same `onOrderFilledEvent` callback as
                // full fills.
                RequestContext.OrderStatusType.PARTIALLY_FILLED -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        handlePartiallyFilled(orderDetail)
                    }
                }

                RequestContext.OrderStatusType.FILLED -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        // The fill waits 250 ms if more items are queued, and a further 1000 ms if
                        // the queue is paused. Both together give 1250 ms, so a fill can reach
                        // listeners after items queued behind it.
                        if (orderDetailQueue.isNotEmpty()) delay(queueDelayMillis)
                        if (orderQueuePaused) delay(orderPollDelayMillis)
                        for (listener in userListeners) listener.onOrderFilledEvent(orderDetail)
                    }
                }

                // Expired, canceled and rejected orders are all reported as a change.
                RequestContext.OrderStatusType.EXPIRED,
                RequestContext.OrderStatusType.CANCELED,
                RequestContext.OrderStatusType.REJECTED -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        handleCancelledOrder(orderDetail)
                    }
                }

                else -> {}
            }
        } catch (ignored: Exception) {
        }
    }

    private suspend fun handlePartiallyFilled(orderDetail: KTOrderDetailItem) {
        for (listener in userListeners) listener.onOrderFilledEvent(orderDetail)
    }

    private suspend fun handleCancelledOrder(orderDetail: KTOrderDetailItem) {
        for (listener in userListeners) listener.onOrderChanged(orderDetail)
    }

    /**
     * The URL comes from `getListenKey` on the Default dispatcher. If the call is not a Success,
     * nothing is connected and no retry is scheduled here.
     */
    fun reconnect(infoItem: ExchangeInfoItem) {
        CoroutineScope(Dispatchers.Default).launch {
            val url = fetchWebSocketUrl(infoItem.tradingMode)
            if (url != null) connect(infoItem, url)
        }
    }

    /**
     * Trading-mode sockets take their URL from `getWsUrl` rather than `getListenKey`. A failure
     * likewise ends without connecting.
     */
    fun reconnectTradingMode(tradingMode: String) {
        CoroutineScope(Dispatchers.Default).launch {
            val url = fetchWebSocketUrlForMode(tradingMode)
            if (url != null) connectTradingMode(tradingMode, url)
        }
    }

    /**
     * The subscription is looked up before launching, so `disconnectAllTradingModes` can clear the
     * map right after calling this. The status map is not touched here.
     */
    fun unsubscribeTradingMode(tradingMode: String) {
        val subscription = tradingModeSubscriptions[tradingMode]
        CoroutineScope(Dispatchers.Default).launch {
            subscription?.unsubscribe()
            tradingModeSockets.remove(tradingMode)
        }
    }

    /**
     * Listeners are cleared first, so the teardown below notifies nobody. `unsubscribeAndClose`
     * sends the unsubscribe frames while the socket is still set, then nulls `marketSubscription`,
     * which keeps the disconnect handlers from reconnecting.
     */
    fun disconnectAll() {
        marketListeners.clear()
        userListeners.clear()
        unsubscribeAndClose(currentInfoItem)
        connected = false
        disconnectAllTradingModes()
        tradingModeStatuses.clear()
        currentInfoItem = null
        pingTimer?.cancel()
        pingTimer = null
        scalpingPingTimer?.cancel()
        scalpingPingTimer = null
        marketUpdatesEnabled = false
    }

    /**
     * Closes only the trading-mode side. The market socket and market listeners stay as they are.
     */
    fun stopScalpingSession() {
        userListeners.clear()
        disconnectAllTradingModes()
        tradingModeStatuses.clear()
        scalpingPingTimer?.cancel()
        scalpingPingTimer = null
    }

    /**
     * Leaves `marketSubscription` and `socket` set. The network-restore callback therefore still
     * sees a subscription and reconnects.
     */
    fun disconnectMarket() {
        marketSubscription?.unsubscribe()
        connected = false
    }

    /**
     * Unsubscribe frames must be sent before `socket` is nulled. Nulling `marketSubscription`
     * turns off automatic reconnect, and nulling `socket` makes `hasSocket` false.
     */
    private fun unsubscribeAndClose(infoItem: ExchangeInfoItem?) {
        infoItem?.let { unsubscribeAllTopics(it) }
        disconnectMarket()
        marketSubscription = null
        socket = null
    }

    /**
     * Shuts down the dispatcher executor, evicts pooled connections and closes any cache, ignoring
     * failures. The field keeps the client, so a second call repeats the work on the same client.
     */
    fun closeHttpClient() {
        okHttpClient?.let { client ->
            try {
                client.dispatcher().executorService().shutdown()
                client.connectionPool().evictAll()
                client.cache()?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * A result that is not a Success yields null, which callers treat as "do not connect".
     */
    suspend fun fetchWebSocketUrl(tradingMode: String): String? {
        val request = KTGetWSUrlRequest(tradingMode)
        val result = apiRepository.getListenKey(request)
        return if (result is Resource.Success) result.data else null
    }

    suspend fun fetchWebSocketUrlForMode(tradingMode: String): String? {
        val request = KTGetWSUrlRequest(tradingMode)
        val result = apiRepository.getWsUrl(request)
        return if (result is Resource.Success) result.data else null
    }

    /**
     * With an open socket, the old item's topics are unsubscribed and a connection for the new
     * item is launched asynchronously; the field is assigned before that coroutine connects.
     * Without a socket the item is only stored. Info listeners hear only non-null items.
     */
    fun setCurrentInfoItem(item: ExchangeInfoItem?) {
        if (hasSocket()) {
            unsubscribeAndClose(currentInfoItem)
            reconnectIfNotNull(item)
        }
        currentInfoItem = item
        notifyInfoItemListeners(item)
    }

    private fun reconnectIfNotNull(item: ExchangeInfoItem?) {
        if (item != null) reconnect(item)
    }

    fun isConnected(): Boolean {
        return connected
    }

    /**
     * True only while the mode's key is present, which `setTradingModeStatus` guarantees holds
     * only after a connected event.
     */
    fun isTradingModeConnected(tradingMode: String): Boolean {
        return tradingModeStatuses.containsKey(tradingMode)
    }

    /**
     * Every call notifies every user listener, including the `disconnectTradingMode` call made at
     * the start of each connect.
     */
    fun setTradingModeStatus(tradingMode: String, isConnected: Boolean) {
        if (isConnected) {
            tradingModeStatuses[tradingMode] = true
        } else {
            tradingModeStatuses.remove(tradingMode)
        }
        for (listener in userListeners) listener.onTradingModeStatus(tradingMode, isConnected)
    }

    /**
     * Sends the depth `SUBSCRIBE` frame for the current item. When no item is set, only the flag
     * changes.
     */
    fun enableMarketUpdates() {
        marketUpdatesEnabled = true
        currentInfoItem?.let { subscribeSymbol(it) }
    }

    fun disableMarketUpdates() {
        marketUpdatesEnabled = false
        currentInfoItem?.let { unsubscribeSymbol(it) }
    }

    /**
     * Null listeners and listeners already registered are ignored.
     */
    fun addInfoItemListener(listener: ExchangeInfoListener?) {
        if (listener != null && !infoItemListeners.contains(listener)) infoItemListeners.add(
            listener
        )
    }

    private fun notifyInfoItemListeners(item: ExchangeInfoItem?) {
        if (item != null && !infoItemListeners.isEmpty()) {
            for (listener in infoItemListeners) listener.onInfoItemChanged(item)
        }
    }

    /**
     * When no market socket exists, reconnect is launched first. Because it runs asynchronously,
     * the listener is already in the list when the connection comes up.
     */
    fun addMarketListener(listener: MarketDataListener) {
        if (!hasSocket()) reconnectIfNotNull(currentInfoItem)
        if (!marketListeners.contains(listener)) marketListeners.add(listener)
    }

    fun addUserListener(listener: UserDataListener) {
        if (!userListeners.contains(listener)) userListeners.add(listener)
    }

    /**
     * Removing the last market listener closes the market socket and nulls its subscription, so it
     * stays closed until a listener is added again.
     */
    fun removeMarketListener(listener: MarketDataListener) {
        marketListeners.remove(listener)
        if (marketListeners.isEmpty()) unsubscribeAndClose(currentInfoItem)
    }

    fun removeUserListener(listener: UserDataListener) {
        userListeners.remove(listener)
    }

    /**
     * True when any user listener is registered; the answer is the same for every `tradingMode`.
     */
    fun hasListeners(tradingMode: String): Boolean {
        return !userListeners.isEmpty()
    }

    private fun hasSocket(): Boolean {
        return socket != null
    }

    /**
     * Pairs with the OPEN branch of `processOrderQueue`, which removes the id again when it
     * forwards the order.
     */
    fun addClientOrderId(clientOrderId: String) {
        clientOrderIds.add(clientOrderId)
    }

    fun enqueueOrderDetail(orderDetail: KTOrderDetailItem) {
        orderDetailQueue.add(orderDetail)
    }

    /**
     * Pausing does not empty the queue. Items wait until the flag is cleared again.
     */
    fun setOrderQueuePaused(paused: Boolean) {
        orderQueuePaused = paused
    }

    /**
     * On foreground, every scalping mode is reconnected and the market socket is reopened for the
     * current item. On background, both kinds are closed; the market subscription is nulled, so it
     * does not reconnect by itself.
     */
    fun registerTradingModeCallbacks() {
        AppLifecycle.instance.addCallback(object : AppLifecycle.Callback {
            override fun onForeground() {
                startAllScalping()
                reconnectIfNotNull(currentInfoItem)
            }

            override fun onBackground() {
                disconnectAllTradingModes()
                unsubscribeAndClose(currentInfoItem)
            }
        })
    }

    /**
     * A restore reconnects only while `marketSubscription` is non-null, i.e. the socket was not
     * closed on purpose. A loss calls `disconnectMarket`, which keeps that field, so a later
     * restore brings the socket back.
     */
    fun registerNetworkCallbacks() {
        NetworkMonitor.getInstance().addCallback(object : NetworkMonitor.Callback {
            override fun onNetworkAvailable() {}

            override fun onNetworkRestored() {
                if (marketSubscription != null) {
                    val infoItem = currentInfoItem
                    if (infoItem != null) reconnect(infoItem)
                }
            }

            override fun onNetworkLost() {
                disconnectMarket()
            }
        })
    }

    /**
     * Each mode fetches its URL and connects in its own coroutine. The ping timer starts at once
     * and skips modes that have no socket yet.
     */
    fun startAllScalping() {
        for (tradingMode in TradingModes.AVAILABLE_SCALPING_TRADING_MODES) {
            reconnectTradingMode(tradingMode)
        }
        startScalpingPingTimer()
    }

    /**
     * Only modes with a stored socket are unsubscribed. The subscription map is cleared right
     * away; the coroutines launched by `unsubscribeTradingMode` already hold their subscription.
     */
    fun disconnectAllTradingModes() {
        for (tradingMode in TradingModes.AVAILABLE_SCALPING_TRADING_MODES) {
            if (tradingModeSockets[tradingMode] != null) {
                unsubscribeTradingMode(tradingMode)
            }
        }
        tradingModeSubscriptions.clear()
        cancelScalpingPingTimer()
    }

    /**
     * Marks the mode disconnected and resets the user-stream state before opening a new socket on
     * its own client; this client is not stored in `okHttpClient`. On connect the socket is
     * stored, the mode marked connected, private topics subscribed and the ping timer restarted.
     * Frames are routed by mode, and a disconnect reconnects while any user listener exists.
     */
    fun connectTradingMode(tradingMode: String, url: String) {
        disconnectTradingMode(tradingMode)
        AppState.getInstance().resetUserStreamState()
        val request: Request = Request.Builder().get().url(url).build()

        val okHttpClient = OkHttpClientFactory.newBuilder().build()

        val rxws = RxWebSockets(okHttpClient, request)
        val subscription = rxws.webSocketObservable().subscribe(
            { event: RxEvent? ->
                if (event is RxEventDisconnected) {
                    setTradingModeStatus(tradingMode, false)
                    if (hasListeners(tradingMode)) reconnectTradingMode(tradingMode)
                } else if (event is RxEventConnected) {
                    val socket = event.sender()
                    tradingModeSockets[tradingMode] = socket
                    setTradingModeStatus(tradingMode, true)
                    subscribePrivateTopics(tradingMode, socket)
                    startScalpingPingTimer()
                } else if (event is RxEventStringMessage) {
                    try {
                        val message = event.message()
                        // Only "EXCHANGE" and "FUTURES" have message handlers. Frames on any other
                        // mode's socket are ignored.
                        if (tradingMode == "EXCHANGE") {
                            processSpotUserMessage(message)
                        } else if (tradingMode == "FUTURES") {
                            processFuturesUserMessage(message)
                        }
                    } catch (ignored: Exception) {
                    }
                }
            },
            { _: Throwable? ->
                onTradingModeError(tradingMode)
            }
        )
        tradingModeSubscriptions[tradingMode] = subscription
    }

    /**
     * Only clears the status entry and notifies listeners. The socket and subscription for the
     * mode are left as they are.
     */
    fun disconnectTradingMode(tradingMode: String) {
        setTradingModeStatus(tradingMode, false)
    }

    /**
     * Market listeners hear connection changes only for the mode of the current instrument.
     */
    fun notifyTradingModeStatus(tradingMode: String, isConnected: Boolean) {
        if (currentInfoItem?.tradingMode == tradingMode) {
            for (listener in marketListeners) listener.onConnectionStateChanged(isConnected)
        }
    }

    /**
     * Routes balance, order and stop-order frames by topic prefix and subject. Orders that carry a
     * trigger price are fetched again through `getOrderDetail`, and the fetched item is queued
     * instead of the socket copy. Any parse or conversion failure drops the frame.
     */
    fun processSpotUserMessage(message: String) {
        try {
            val json = JSONObject(message)
            val topic: String = if (json.has("topic")) json.get("topic") as String else ""
            val subject: String = if (json.has("subject")) json.get("subject") as String else ""
            if (json.has("data")) {
                val data = JSONObject(message).getJSONObject("data")
                if (topic.startsWith(spotBalanceTopic) && subject == "account.balance") {
                    val responseType =
                        object : TypeToken<KUCUserDataStreamAccountUpdateResponse>() {}.type
                    val resp: KUCUserDataStreamAccountUpdateResponse = Gson().fromJson(
                        data.toString(), responseType
                    )
                    val items = toSpotBalances(resp)
                    for (item in items) for (listener in userListeners) listener.onBalanceUpdate(item)
                } else if (topic.startsWith(spotOrdersTopic) && subject == "orderChange") {
                    val responseType =
                        object : TypeToken<KUCUserDataStreamOrderChangeResponse>() {}.type
                    val resp: KUCUserDataStreamOrderChangeResponse = Gson().fromJson(
                        data.toString(), responseType
                    )
                    val item = toOrderDetail(resp, "EXCHANGE")
                    if (item != null) {
                        if (item.hasTriggerPrice) {
                            CoroutineScope(Dispatchers.Default).launch {
                                val result = apiRepository.getOrderDetail(KTOrderDetailRequest(item))
                                if (result is Resource.Success) enqueueOrderDetail(result.data)
                            }
                        } else enqueueOrderDetail(item)
                    }
                } else if (topic.startsWith(spotStopOrdersTopic) && subject == "stopOrder") {
                    val responseType =
                        object : TypeToken<KUCUserDataStreamStopOrderChangeResponse>() {}.type
                    val resp: KUCUserDataStreamStopOrderChangeResponse = Gson().fromJson(
                        data.toString(), responseType
                    )
                    val item = toStopOrderDetail(resp, "EXCHANGE")
                    if (item != null) {
                        // A cancelable spot stop order is queued only after
                        // `fetchFirstOpenOrderId` succeeds and its id has replaced
                        // `exchangeOrderId`. `pendingStopOrderIds` makes sure this lookup starts
                        // once per original id.
                        if (item.isSpot && item.isOrderCancelable) {
                            if (!pendingStopOrderIds.contains(item.exchangeOrderId)) {
                                pendingStopOrderIds.add(item.exchangeOrderId)
                                CoroutineScope(Dispatchers.Default).launch {
                                    val result =
                                        apiRepository.fetchFirstOpenOrderId(item)
                                    if (result is Resource.Success) {
                                        item.exchangeOrderId = result.data
                                        enqueueOrderDetail(item)
                                    }
                                }
                            }
                        } else if (item.hasTriggerPrice) {
                            CoroutineScope(Dispatchers.Default).launch {
                                val result = apiRepository.getOrderDetail(KTOrderDetailRequest(item))
                                if (result is Resource.Success) enqueueOrderDetail(result.data)
                            }
                        } else {
                            enqueueOrderDetail(item)
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Handles wallet, order, stop-order, leverage and position frames for futures. Order frames
     * follow the same queue-or-refetch rule as spot; stop orders do not get the open-order-id
     * lookup.
     */
    fun processFuturesUserMessage(message: String) {
        try {
            val json = JSONObject(message)
            val topic: String = if (json.has("topic")) json.get("topic") as String else ""
            val subject: String = if (json.has("subject")) json.get("subject") as String else ""
            if (json.has("data")) {
                val data = JSONObject(message).getJSONObject("data")
                if (topic.startsWith(futuresWalletTopic) && subject == "walletBalance.change") {
                    val responseType =
                        object : TypeToken<KUCUserDataStreamFuturesAccountUpdateResponse>() {}.type
                    val resp: KUCUserDataStreamFuturesAccountUpdateResponse = Gson().fromJson(
                        data.toString(), responseType
                    )
                    val items = toFuturesBalances(resp)
                    for (item in items) for (listener in userListeners) listener.onBalanceUpdate(
                        item
                    )
                } else if (topic.startsWith(futuresOrdersTopic) && subject == "orderChange") {
                    val responseType =
                        object : TypeToken<KUCUserDataStreamOrderChangeResponse>() {}.type
                    val resp: KUCUserDataStreamOrderChangeResponse = Gson().fromJson(
                        data.toString(), responseType
                    )
                    val item = toOrderDetail(resp, "FUTURES")
                    if (item != null) {
                        if (item.hasTriggerPrice) {
                            CoroutineScope(Dispatchers.Default).launch {
                                val result = apiRepository.getOrderDetail(KTOrderDetailRequest(item))
                                if (result is Resource.Success) enqueueOrderDetail(result.data)
                            }
                        } else enqueueOrderDetail(item)
                    }
                } else if (topic.startsWith(futuresStopOrdersTopic) && subject == "stopOrder") {
                    val responseType =
                        object : TypeToken<KUCUserDataStreamStopOrderChangeResponse>() {}.type
                    val resp: KUCUserDataStreamStopOrderChangeResponse = Gson().fromJson(
                        data.toString(), responseType
                    )
                    val item = toFuturesStopOrderDetail(resp, "FUTURES")
                    if (item != null) {
                        if (item.hasTriggerPrice) {
                            CoroutineScope(Dispatchers.Default).launch {
                                val result = apiRepository.getOrderDetail(KTOrderDetailRequest(item))
                                if (result is Resource.Success) enqueueOrderDetail(result.data)
                            }
                        } else enqueueOrderDetail(item)
                    }
                } else if (topic.startsWith(leverageTopic) && subject == "user.config") {
                    // A null result means no current instrument; in that case no leverage callback
                    // fires.
                    val leverageValue = parseLeverage(data)
                    if (leverageValue != null) {
                        for (listener in userListeners) listener.onLeverageUpdate(leverageValue)
                    }
                } else if (topic.startsWith(positionTopicPrefix) && subject == "position.change") {
                    // Position frames need the current instrument for `contractSize`. Without one,
                    // they are skipped.
                    val itemInfo = currentInfoItem
                    if (itemInfo != null) {
                        val responseType =
                            object : TypeToken<KUCFuturesPositionDetailResponse.DataResponseObject>() {}.type
                        val resp: KUCFuturesPositionDetailResponse.DataResponseObject =
                            Gson().fromJson(data.toString(), responseType)
                        val positionInfo = toPositionInfo(resp, itemInfo)
                        for (listener in userListeners) listener.onPositionChanged(positionInfo)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Same reconnect rule as a disconnect event: reconnect only while any user listener is
     * registered.
     */
    private fun onTradingModeError(tradingMode: String) {
        setTradingModeStatus(tradingMode, false)
        if (hasListeners(tradingMode)) {
            CoroutineScope(Dispatchers.Default).launch {
                reconnectTradingMode(tradingMode)
            }
        }
    }

    /**
     * The data object is keyed by the current symbol. A missing key throws JSONException, which
     * the caller catches, so that frame is dropped. With no current instrument the result is null.
     */
    private fun parseLeverage(data: JSONObject): String? {
        var leverage: String? = null
        val infoItem = currentInfoItem
        if (infoItem != null) {
            leverage = data.getJSONObject(infoItem.symbol).getString("leverage")
        }
        return leverage
    }

    /**
     * `scaleValue`, `scaleOrderValue` and `scaleStopValue` all return `Utils.multiplyValues(value,
     * scale)`. The scale is `contractSize` for futures and 1.0 for spot.
     */
    private fun scaleValue(value: Double, scale: Double): Double {
        return Utils.multiplyValues(value, scale)
    }

    private fun scaleOrderValue(value: Double, scale: Double): Double {
        return Utils.multiplyValues(value, scale)
    }

    private fun scaleStopValue(value: Double, scale: Double): Double {
        return Utils.multiplyValues(value, scale)
    }

    /**
     * `setCurrentInfoItem` calls this with each non-null item it receives, after the new item has
     * been stored.
     */
    interface ExchangeInfoListener {
        fun onInfoItemChanged(infoItem: ExchangeInfoItem)
    }
}
