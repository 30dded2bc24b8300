/*
 * Routes every trading request by its trading mode string to a spot ("EXCHANGE") or futures
 * ("FUTURES") call on the injected KucoinResponseMapper; any other mode gets an empty success or a
 * plain failure, depending on the method. Public entry points such as getWallet, getOpenOrders or
 * placeOrder only dispatch. The mode-specific fetch methods attach APICredentials built from
 * ApiKeyProvider for the current account when the request carries none, then pass the request and
 * the current demo flag to the mapper. Mutable state is shared across calls: marketParameters is
 * replaced by getMarketParameters and then read or changed by updateLeverage,
 * updateMarginModeAndRefresh and getMarginModeValue, so getMarketParameters should run for a
 * market before those. Placing an order adds a rejection check, analytics reporting and tracker
 * registration after the network call. The companion object turns the stored cooldown end time
 * into remaining seconds or an error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import android.os.Bundle

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.main.presentation.Application
import com.zalvelio.forbittrex.modules.network.domain.KucoinResponseMapper
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlinesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketInfoType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketParametersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailInfoItemValueType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUpdateOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTWalletItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedPositionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetAllLeverageItemsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetWSUrlRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketInfoItemRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketParametersItemRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest

import app.cache.ApiKeyProvider
import cache.UserTierCache

import kotlinx.coroutines.coroutineScope

import utils.BrokerInfoStore
import util.LongFormat
import util.RequestContext
import utils.StringResolver

/**
 * Holds no network code of its own: every remote call goes through networkService, and
 * credentials, demo flag and account state are read from ApiKeyProvider at the moment of each
 * call.
 */
class TradingRepository(private val networkService: KucoinResponseMapper) {
    /**
     * Set only by getFuturesPositionInfo after a successful futures fetch, and reset to null by
     * clearPositionCache.
     */
    private var futuresPositionInfo: KTPositionInfoItem? = null
    /**
     * Starts as a default item and is replaced wholesale by getMarketParameters. Until that runs,
     * updateLeverage's local-leverage check and getMarginModeValue read the defaults of a fresh
     * KTMarketParametersItem.
     */
    private var marketParameters = KTMarketParametersItem()

    /**
     * Turns a placed order into one analytics event whose name depends on the trading mode. The
     * comparisons ignore case, so "futures" yields "trade_futures". A null or unrecognised mode
     * matches no branch and falls back to "trade_exchange".
     */
    private fun logTradeEvent(
        mode: String?,
        quoteCurrency: String,
        baseCurrency: String,
        amount: Double,
        total: Double,
        side: String
    ) {
        val event = when {
            mode.equals("EXCHANGE", ignoreCase = true) -> "trade_exchange"
            mode.equals("MARGIN", ignoreCase = true) -> "trade_margin"
            mode.equals("MARGIN_ISO", ignoreCase = true) -> "trade_margin_iso"
            mode.equals("FUTURES", ignoreCase = true) -> "trade_futures"
            mode.equals("FUT_COIN_M", ignoreCase = true) -> "trade_futures_cm"
            else -> "trade_exchange"
        }
        // reportOrders passes tradingMarket as quoteCurrency and market as baseCurrency. For
        // market "BTC" and tradingMarket "USDT" the symbol is "BTC-USDT".
        val symbol = "$baseCurrency-$quoteCurrency"
        val params = Bundle().apply {
            putString("symbol", symbol)
            putDouble("amount", amount)
            putDouble("total", total)
            putString("type", side)
        }
        // Uses the application-wide context because the repository holds none. reportOrders wraps
        // this call in a try/catch, so an exception here never reaches the order flow.
        BrokerInfoStore.logEvent(Application.getContext(), event, params)
    }
    /**
     * Within this class nothing assigns it except the reset to null in clearPositionCache.
     */
    private var futuresPositionInfoForSideDecision: KTPositionInfoItem? = null
    /**
     * Clears the mapper's cache and both position fields together, so the next position request
     * cannot be served from anything stored before the call.
     */
    fun clearPositionCache() {
        networkService.clearCache()
        futuresPositionInfo = null
        futuresPositionInfoForSideDecision = null
    }


    /**
     * Orders the list newest first. It sorts ascending by timestamp, breaks ties with
     * updatedTimestamp, then reverses. Example: entries (t=10), (t=30, u=5), (t=30, u=8) sort to
     * 10, 30/5, 30/8 and end as 30/8, 30/5, 10.
     */
    private fun sortOrderList(orderList: ArrayList<KTOrderDetailItem>) {
        val comparator = Comparator<KTOrderDetailItem> { lhs, rhs ->
            compareValues(lhs.timestamp, rhs.timestamp)
        }
        val compositeComparator = Comparator<KTOrderDetailItem> { lhs, rhs ->
            val result = comparator.compare(lhs, rhs)
            if (result == 0) {
                compareValues(lhs.updatedTimestamp, rhs.updatedTimestamp)
            } else {
                result
            }
        }
        // sortWith is stable, so entries equal on both keys keep their input order until the
        // reverse flips them.
        orderList.sortWith(compositeComparator)
        orderList.reverse()
    }

    /**
     * Same ordering as sortOrderList, newest timestamp first with updatedTimestamp as tie-breaker.
     * It is used for spot open orders, while sortOrderList serves futures.
     */
    private fun sortOrderListAlt(orderList: ArrayList<KTOrderDetailItem>) {
        val comparator = Comparator<KTOrderDetailItem> { lhs, rhs ->
            compareValues(lhs.timestamp, rhs.timestamp)
        }
        val compositeComparator = Comparator<KTOrderDetailItem> { lhs, rhs ->
            val result = comparator.compare(lhs, rhs)
            if (result == 0) {
                compareValues(lhs.updatedTimestamp, rhs.updatedTimestamp)
            } else {
                result
            }
        }
        orderList.sortWith(compositeComparator)
        orderList.reverse()
    }

    /**
     * Delegates to OrdersRepository's active-session flag. getListenKey uses it as a gate, so
     * without a session no listen key is ever requested.
     */
    fun hasOpenPositions(): Boolean {
        return OrdersRepository.getInstance().hasActiveSession()
    }

    /**
     * Cached ticker lookup. allowCachedOnFailure is forwarded so the mapper may serve earlier data
     * when the call fails. Modes other than spot and futures get an empty ticker item instead of a
     * failure.
     */
    suspend fun fetchTickersByMode(
        allTickersRequest: KTAllTickersRequest,
        allowCachedOnFailure: Boolean = true
    ): Resource<KTAllTickersItem> {
        return if (allTickersRequest.tradingMode == "EXCHANGE") {
            fetchSpotTickersCached(allTickersRequest, allowCachedOnFailure)
        } else if (allTickersRequest.tradingMode == "FUTURES") {
            fetchFuturesTickersCached(allTickersRequest, allowCachedOnFailure)
        } else {
            Resource.Success(KTAllTickersItem())
        }
    }

    /**
     * Spot and unknown modes answer locally with an item built from the request's infoItem, with
     * no network call. Only futures reaches fetchPositionInfoFutures.
     */
    suspend fun getPositionInfo(
        positionInfo: KTGetPositionInfoRequest,
        allowCachedOnFailure: Boolean = true
    ): Resource<KTPositionInfoItem> {
        return if (positionInfo.infoItem.tradingMode == "EXCHANGE") {
            Resource.Success(KTPositionInfoItem(positionInfo.infoItem))
        } else if (positionInfo.infoItem.tradingMode == "FUTURES") {
            fetchPositionInfoFutures(positionInfo)
        } else {
            Resource.Success(KTPositionInfoItem(positionInfo.infoItem))
        }
    }

    /**
     * Ensures credentials, fetches futures position info through getPositionInfo, and on success
     * keeps the result in futuresPositionInfo before returning it. Failures are returned unchanged
     * and leave the cached value as it was.
     */
    suspend fun getFuturesPositionInfo(
        positionInfo: KTGetPositionInfoRequest,
        allowCachedOnFailure: Boolean = true
    ): Resource<KTPositionInfoItem> {
        if (!positionInfo.hasApiCredentials()) {
            val credentials = getCredentials(positionInfo.infoItem.tradingMode)
            if (credentials.isValid()) {
                positionInfo.apiCredentials = credentials
            } else {
                // Returns the same credential error code used throughout the class, before any
                // network call is made.
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return if (positionInfo.infoItem.tradingMode == "EXCHANGE") {
            Resource.Success(KTPositionInfoItem(positionInfo.infoItem))
        } else {
            // Passing false disables cached fallback for this fetch. For futures the call reaches
            // fetchPositionInfoFutures, which rebuilds credentials from the current account
            // anyway.
            when (val positionInfoFetched = getPositionInfo(positionInfo, false)) {
                is Resource.Success<KTPositionInfoItem> -> {
                    futuresPositionInfo = positionInfoFetched.data
                    // The !! reads back the value assigned on the previous line.
                    Resource.Success(futuresPositionInfo!!)
                }
                is Resource.Failure -> positionInfoFetched
            }
        }
    }

    /**
     * Credentials always follow the account that ApiKeyProvider marks as current at call time, so
     * switching accounts changes the credentials of later requests.
     */
    fun getCredentials(mode: String): APICredentials {
        val accountId = ApiKeyProvider.getInstance().currentAccountId
        return buildCredentials(mode, accountId)
    }

    /**
     * An empty string in a Success means "no key": callers get it both when there is no active
     * session and for modes other than spot and futures, and must not treat it as a usable key.
     */
    suspend fun getListenKey(getWSUrlRequest: KTGetWSUrlRequest): Resource<String> {
        if (!hasOpenPositions()) {
            return Resource.Success("")
        }
        return if (getWSUrlRequest.tradingMode == "EXCHANGE") {
            fetchListenKeySpot(getWSUrlRequest)
        } else if (getWSUrlRequest.tradingMode == "FUTURES") {
            fetchListenKeyFutures(getWSUrlRequest)
        } else {
            Resource.Success("")
        }
    }

    /**
     * Unlike most fetchers here, this replaces any credentials already on the request with freshly
     * built ones for the current account. It fails early when those are not valid.
     */
    suspend fun fetchPositionInfoFutures(positionInfo: KTGetPositionInfoRequest): Resource<KTPositionInfoItem> {
        val credentials = getCredentials(positionInfo.infoItem.tradingMode)
        if (credentials.isValid()) {
            positionInfo.apiCredentials = credentials
        } else {
            return Resource.Failure(GenericError("ERROR_CODE_1002"))
        }
        // The third argument is passed as true here, while the leverage and margin-mode fetches
        // pass false.
        return networkService.fetchMarginPositions(positionInfo, isDemoMode(), true)
    }

    /**
     * Copies every ticker from the mapper's result into a new item. On failure the loop is skipped
     * and an empty item is still returned as Success, so callers cannot tell a failed fetch from a
     * market with no tickers.
     */
    suspend fun fetchSpotTickersCached(allTickersRequest: KTAllTickersRequest, allowCachedOnFailure: Boolean): Resource<KTAllTickersItem> {
        val allTickersItem = KTAllTickersItem()
        when (val marketDataFetched = networkService.getSpotAllTickers(allTickersRequest, isDemoMode(), allowCachedOnFailure)) {
            is Resource.Success<KTAllTickersItem> -> {
                for (entry in marketDataFetched.data.tickers.entries) {
                    allTickersItem.addTicker(entry.key, entry.value)
                }
            }
            is Resource.Failure -> {}
        }
        return Resource.Success(allTickersItem)
    }

    /**
     * Non-cached counterpart of fetchSpotTickersCached, with the same rule: failure becomes an
     * empty success.
     */
    suspend fun fetchSpotTickers(allTickersRequest: KTAllTickersRequest): Resource<KTAllTickersItem> {
        val allTickersItem = KTAllTickersItem()
        when (val marketDataFetched = networkService.fetchSpotAllTickers(allTickersRequest, isDemoMode())) {
            is Resource.Success<KTAllTickersItem> -> {
                for (entry in marketDataFetched.data.tickers.entries) {
                    allTickersItem.addTicker(entry.key, entry.value)
                }
            }
            is Resource.Failure -> {}
        }
        return Resource.Success(allTickersItem)
    }

    /**
     * Builds the rows of the order detail screen, in display order. Every order gets status, order
     * id and "size / filled". Closed orders add fees. Open orders add time in force (when set),
     * post-only, limit price (non-market only) and a fixed reduce-only "no". The session row
     * always comes last.
     */
    fun buildOrderDetailInfoItems(orderItem: KTOrderDetailItem): ArrayList<KTOrderDetailInfoItem> {
        val orderDetailInfoItems = ArrayList<KTOrderDetailInfoItem>()
        orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.STATUS, orderItem.status.label))
        orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.ORDER_ID, orderItem.orderId))
        // Example: size 2 with 0.5 filled gives "2 / 0.5".
        val sizeAndFilled = "${orderItem.size} / ${orderItem.filledSize}"
        orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.SIZE_FILLED, sizeAndFilled))
        if (orderItem.isClosed()) {
            // Fee amount and currency joined by a space, e.g. "0.1 USDT".
            val fees = "${orderItem.fee} ${orderItem.feeCurrency}"
            orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.FEES, fees))
        } else {
            // Skipped entirely when timeInForce is null.
            orderItem.timeInForce?.let {
                orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.TIME_IN_FORCE, it.label))
            }
            // Only POST_ONLY parameters add a row. Every other parameter type is ignored, and a
            // repeated POST_ONLY entry would add a second row.
            for (orderParameterType in orderItem.parameters) {
                when (orderParameterType.type) {
                    RequestContext.OrderParameter.POST_ONLY -> {
                        orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.POST_ONLY, StringResolver.getString(R.string.yes)))
                    }
                    else -> {}
                }
            }
            // Market orders have no limit price, so the LIMIT row is left out for them.
            if (!orderItem.isMarket()) {
                orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.LIMIT, orderItem.price))
            }
            // Reduce-only is always shown as the localized "no", whatever the order holds.
            orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.REDUCE_ONLY, StringResolver.getString(R.string.no)))
        }
        // The session row is a button. An order in a session shows "true" with the negative colour
        // attribute; otherwise it shows "false" with the positive one.
        if (orderItem.isInSession()) {
            orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.ORDER_IN_SESSION, "true", R.attr.negativeRed, KTOrderDetailInfoItemValueType.BUTTON))
        } else {
            orderDetailInfoItems.add(KTOrderDetailInfoItem(RequestContext.OrderDetailInfoType.ORDER_IN_SESSION, "false", R.attr.positiveGreen, KTOrderDetailInfoItemValueType.BUTTON))
        }
        return orderDetailInfoItems
    }

    /**
     * Only futures sends anything. Spot and unknown modes report success without touching the
     * exchange or marketParameters.
     */
    suspend fun updateLeverageByMode(updateLeverageRequest: KTUpdateLeverageRequest): Resource<KTEmptyResponse> {
        return if (updateLeverageRequest.infoItem.tradingMode == "EXCHANGE") {
            Resource.Success(KTEmptyResponse())
        } else if (updateLeverageRequest.infoItem.tradingMode == "FUTURES") {
            updateLeverage(updateLeverageRequest)
        } else {
            Resource.Success(KTEmptyResponse())
        }
    }

    /**
     * Two paths. When marketParameters says leverage is kept locally, the value is stored in
     * OrdersRepository under symbol and mode and mirrored into marketParameters, with no network
     * call. Otherwise credentials are checked and the update goes to the exchange.
     */
    suspend fun updateLeverage(updateLeverageRequest: KTUpdateLeverageRequest): Resource<KTEmptyResponse> {
        // Leverage kept locally instead of being sent to the exchange
        if (marketParameters.isLocalLeverage()) {
            // LongFormat converts the request's leverage into the double that OrdersRepository
            // stores. fetchMaxLeverage reads the same value back through getMultiplier.
            OrdersRepository.getInstance().saveStoredValue(updateLeverageRequest.infoItem.symbol, updateLeverageRequest.infoItem.tradingMode, LongFormat.getDoubleValue(updateLeverageRequest.leverage))
            marketParameters.leverage = updateLeverageRequest.leverage
            return Resource.Success(KTEmptyResponse())
        }
        val credentials = getCredentials(updateLeverageRequest.infoItem.tradingMode)
        if (credentials.isValid()) {
            updateLeverageRequest.apiCredentials = credentials
        } else {
            return Resource.Failure(GenericError("ERROR_CODE_1002"))
        }
        // On this path marketParameters.leverage is not changed; the mapper's result is returned
        // as is.
        return networkService.updateLeverage(updateLeverageRequest, isDemoMode())
    }

    /**
     * Public market data: no credentials are attached.
     */
    suspend fun fetchKlinesSpot(klinesRequest: KTKlinesRequest): Resource<KTKlinesList> {
        return networkService.loadKlines(klinesRequest, isDemoMode())
    }

    /**
     * Unknown modes get an empty list as success rather than a failure.
     */
    suspend fun fetchOrderTradesByMode(orderTradesRequest: KTOrderTradesRequest): Resource<ArrayList<KTOrderDetailItem>> {
        return if (orderTradesRequest.infoItem.tradingMode == "EXCHANGE") {
            fetchSpotOrderTrades(orderTradesRequest)
        } else if (orderTradesRequest.infoItem.tradingMode == "FUTURES") {
            fetchFuturesOrderTrades(orderTradesRequest)
        } else {
            Resource.Success(ArrayList<KTOrderDetailItem>())
        }
    }

    /**
     * Credentials are built only when the request has none, so a caller may supply credentials for
     * another account. An invalid build fails before the network call.
     */
    suspend fun fetchSpotOrderTrades(orderTradesRequest: KTOrderTradesRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (!orderTradesRequest.hasApiCredentials()) {
            val credentials = getCredentials(orderTradesRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                orderTradesRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchSpotOrderTrades(orderTradesRequest, isDemoMode())
    }

    /**
     * Same credential rule as the spot variant, but the request goes to the futures trades
     * endpoint of the mapper.
     */
    suspend fun fetchFuturesOrderTrades(orderTradesRequest: KTOrderTradesRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (!orderTradesRequest.hasApiCredentials()) {
            val credentials = getCredentials(orderTradesRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                orderTradesRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchOrderTrades(orderTradesRequest, isDemoMode())
    }

    /**
     * Both branches yield the same item. It is filled on success and stays empty on failure, and
     * the result is always Success.
     */
    suspend fun fetchFuturesTickersCached(allTickersRequest: KTAllTickersRequest, allowCachedOnFailure: Boolean): Resource<KTAllTickersItem> {
        val allTickersItem = KTAllTickersItem()
        val marketDataFetched = networkService.getFuturesAllTickers(allTickersRequest, isDemoMode(), allowCachedOnFailure)
        val tickerItem = if (marketDataFetched is Resource.Success<KTAllTickersItem>) {
            for (entry in marketDataFetched.data.tickers.entries) {
                allTickersItem.addTicker(entry.key, entry.value)
            }
            allTickersItem
        } else {
            allTickersItem
        }
        return Resource.Success(tickerItem)
    }

    /**
     * Non-cached futures tickers, with the same empty-success-on-failure rule.
     */
    suspend fun fetchFuturesTickers(allTickersRequest: KTAllTickersRequest): Resource<KTAllTickersItem> {
        val allTickersItem = KTAllTickersItem()
        val marketDataFetched = networkService.fetchFuturesAllTickers(allTickersRequest, isDemoMode())
        val tickerItem = if (marketDataFetched is Resource.Success<KTAllTickersItem>) {
            for (entry in marketDataFetched.data.tickers.entries) {
                allTickersItem.addTicker(entry.key, entry.value)
            }
            allTickersItem
        } else {
            allTickersItem
        }
        return Resource.Success(tickerItem)
    }

    /**
     * Read fresh on every call, so each request uses the demo flag in force at the moment it is
     * sent.
     */
    fun isDemoMode(): Boolean {
        return ApiKeyProvider.getInstance().isDemoMode()
    }

    /**
     * Spot and unknown modes echo the request's infoItem in a position item. Only futures fetches.
     * The allowCachedOnFailure flag is not forwarded.
     */
    suspend fun getMaxLeverage(leverageRequest: KTGetLeverageRequest, allowCachedOnFailure: Boolean = true): Resource<KTPositionInfoItem> {
        return if (leverageRequest.infoItem.tradingMode == "EXCHANGE") {
            Resource.Success(KTPositionInfoItem(leverageRequest.infoItem))
        } else if (leverageRequest.infoItem.tradingMode == "FUTURES") {
            fetchMaxLeverage(leverageRequest)
        } else {
            Resource.Success(KTPositionInfoItem(leverageRequest.infoItem))
        }
    }

    /**
     * The local-leverage path builds a one-entry position item whose leverage is the stored
     * multiplier formatted by LongFormat, with no network call. The remote path checks credentials
     * and then calls the exchange.
     */
    suspend fun fetchMaxLeverage(leverageRequest: KTGetLeverageRequest): Resource<KTPositionInfoItem> {
        // Leverage read from the locally stored value
        if (leverageRequest.usesLocalLeverage()) {
            val positionInfoItem = KTPositionInfoItem(leverageRequest.infoItem)
            val positionInfoEntry = KTPositionInfoEntryItem(leverageRequest.infoItem)
            val multiplier = OrdersRepository.getInstance().getMultiplier(leverageRequest.infoItem.symbol, leverageRequest.infoItem.tradingMode)
            val leverage = LongFormat.getStringValue(multiplier)
            positionInfoEntry.leverage = leverage
            positionInfoItem.addEntry(positionInfoEntry)
            return Resource.Success(positionInfoItem)
        }
        val credentials = getCredentials(leverageRequest.infoItem.tradingMode)
        if (credentials.isValid()) {
            leverageRequest.apiCredentials = credentials
        } else {
            return Resource.Failure(GenericError("ERROR_CODE_1002"))
        }
        // getLeverage runs first; for futures it already calls fetchLeverageWithFlags once. Its
        // data is discarded: a failure is returned as-is, and on success a second
        // fetchLeverageWithFlags call supplies the result.
        return when (val leverageFutures = getLeverage(leverageRequest, false)) {
            is Resource.Success<KTPositionInfoItem> -> networkService.fetchLeverageWithFlags(leverageRequest, isDemoMode(), false)
            is Resource.Failure -> leverageFutures
        }
    }

    /**
     * Only futures changes anything. Other modes succeed immediately.
     */
    suspend fun updateMarginMode(updateMarginModeRequest: KTUpdateMarginModeRequest): Resource<KTEmptyResponse> {
        return if (updateMarginModeRequest.infoItem.tradingMode == "EXCHANGE") {
            Resource.Success(KTEmptyResponse())
        } else if (updateMarginModeRequest.infoItem.tradingMode == "FUTURES") {
            updateMarginModeAndRefresh(updateMarginModeRequest)
        } else {
            Resource.Success(KTEmptyResponse())
        }
    }

    /**
     * Same dispatch as getMaxLeverage, but futures goes straight to fetchLeverageFutures with no
     * local-leverage branch.
     */
    suspend fun getLeverage(
        leverageRequest: KTGetLeverageRequest,
        allowCachedOnFailure: Boolean = true
    ): Resource<KTPositionInfoItem> {
        return if (leverageRequest.infoItem.tradingMode == "EXCHANGE") {
            Resource.Success(KTPositionInfoItem(leverageRequest.infoItem))
        } else if (leverageRequest.infoItem.tradingMode == "FUTURES") {
            fetchLeverageFutures(leverageRequest)
        } else {
            Resource.Success(KTPositionInfoItem(leverageRequest.infoItem))
        }
    }

    /**
     * Always rebuilds credentials from the current account, even if the request already has some.
     */
    suspend fun fetchLeverageFutures(leverageRequest: KTGetLeverageRequest): Resource<KTPositionInfoItem> {
        val credentials = getCredentials(leverageRequest.infoItem.tradingMode)
        if (credentials.isValid()) {
            leverageRequest.apiCredentials = credentials
        } else {
            return Resource.Failure(GenericError("ERROR_CODE_1002"))
        }
        return networkService.fetchLeverageWithFlags(leverageRequest, isDemoMode(), false)
    }

    /**
     * Changes the margin mode remotely and, only on success, records it in marketParameters and
     * re-reads leverage for the new mode. A failed leverage read is ignored. Either way the margin
     * update's own result is returned. On failure marketParameters is left untouched.
     */
    suspend fun updateMarginModeAndRefresh(updateMarginModeRequest: KTUpdateMarginModeRequest): Resource<KTEmptyResponse> {
        val credentials = getCredentials(updateMarginModeRequest.infoItem.tradingMode)
        if (credentials.isValid()) {
            updateMarginModeRequest.apiCredentials = credentials
        } else {
            return Resource.Failure(GenericError("ERROR_CODE_1002"))
        }
        val marginModeUpdated = networkService.updateMarginMode(updateMarginModeRequest, isDemoMode())
        return if (marginModeUpdated is Resource.Success<KTEmptyResponse>) {
            marketParameters.marginMode = updateMarginModeRequest.marginMode
            // The leverage request carries the new margin mode, so the leverage returned is the
            // one that applies under that mode.
            val getLeverageRequest = KTGetLeverageRequest(updateMarginModeRequest.infoItem, updateMarginModeRequest.marginMode)
            val maxLeverageFetched = getMaxLeverage(getLeverageRequest, false)
            if (maxLeverageFetched is Resource.Success<KTPositionInfoItem>) {
                marketParameters.leverage = maxLeverageFetched.data.leverage
            }
            marginModeUpdated
        } else {
            marginModeUpdated
        }
    }

    /**
     * Replaces an order by cancelling the old one and then placing the new one; the two steps are
     * not atomic. A cancel failure returns its error before any placement. If placing fails after
     * a successful cancel, the old order stays cancelled and the failure carries a fixed code
     * instead of the placement error.
     */
    suspend fun replaceOrder(updateOrderRequest: KTUpdateOrderRequest): Resource<KTUpdateOrderResponse> {
        val updateOrderResponse = KTUpdateOrderResponse()
        val cancelOrderRequest = KTCancelOrderRequest(updateOrderRequest.orderDetail)
        // Anything other than Failure counts as cancelled. That includes the empty success
        // cancelOrder gives for unknown modes.
        when (val orderCanceled = cancelOrder(cancelOrderRequest)) {
            is Resource.Failure -> return Resource.Failure(orderCanceled.genericError)
            else -> {
                updateOrderResponse.canceledOrder = updateOrderRequest.orderDetail
            }
        }
        val orderRequest = updateOrderRequest.orderRequest
        return when (val orderPlaced = placeOrder(orderRequest)) {
            is Resource.Success<ArrayList<KTOrderDetailItem>> -> {
                // Every order the placement returns is added, so a placement that yields several
                // orders reports all of them.
                orderPlaced.data.forEach { updateOrderResponse.addNewOrder(it) }
                Resource.Success(updateOrderResponse)
            }
            is Resource.Failure -> Resource.Failure(GenericError("ERROR_CODE_3000"))
        }
    }

    /**
     * Credentials come from the wallet request's own tradingMode, not an infoItem.
     */
    suspend fun fetchWalletSpot(walletRequest: KTWalletRequest): Resource<KTWalletItem> {
        if (!walletRequest.hasApiCredentials()) {
            val credentials = getCredentials(walletRequest.tradingMode)
            if (credentials.isValid()) {
                walletRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchSpotWallet(walletRequest, isDemoMode())
    }

    /**
     * Public trade history: no credentials needed.
     */
    suspend fun fetchLastTradesSpot(getLastTradesRequest: KTLastTradesRequest): Resource<KTLastTradesList> {
        return networkService.fetchSpotLastTrades(getLastTradesRequest, isDemoMode())
    }

    /**
     * Same credential rule as fetchWalletSpot, but the request goes to the mapper's futures wallet
     * call.
     */
    suspend fun fetchWalletFutures(walletRequest: KTWalletRequest): Resource<KTWalletItem> {
        if (!walletRequest.hasApiCredentials()) {
            val credentials = getCredentials(walletRequest.tradingMode)
            if (credentials.isValid()) {
                walletRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchFuturesWallet(walletRequest, isDemoMode())
    }

    suspend fun fetchLastTradesFutures(getLastTradesRequest: KTLastTradesRequest): Resource<KTLastTradesList> {
        return networkService.fetchLastTrades(getLastTradesRequest, isDemoMode())
    }

    /**
     * Unknown modes get an empty wallet as success.
     */
    suspend fun getWallet(walletRequest: KTWalletRequest): Resource<KTWalletItem> {
        return if (walletRequest.tradingMode == "EXCHANGE") {
            fetchWalletSpot(walletRequest)
        } else if (walletRequest.tradingMode == "FUTURES") {
            fetchWalletFutures(walletRequest)
        } else {
            Resource.Success(KTWalletItem())
        }
    }

    /**
     * Unknown modes get an empty trade list as success.
     */
    suspend fun getLastTrades(getLastTradesRequest: KTLastTradesRequest): Resource<KTLastTradesList> {
        return if (getLastTradesRequest.infoItem.tradingMode == "EXCHANGE") {
            fetchLastTradesSpot(getLastTradesRequest)
        } else if (getLastTradesRequest.infoItem.tradingMode == "FUTURES") {
            fetchLastTradesFutures(getLastTradesRequest)
        } else {
            Resource.Success(KTLastTradesList())
        }
    }

    /**
     * Returns Resource<*> because the value type comes straight from the mapper and differs from
     * the other fetchers.
     */
    suspend fun fetchWsUrlSpot(getWSUrlRequest: KTGetWSUrlRequest): Resource<*> {
        if (!getWSUrlRequest.hasApiCredentials()) {
            val credentials = getCredentials(getWSUrlRequest.tradingMode)
            if (credentials.isValid()) {
                getWSUrlRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchSpotWsUrl(getWSUrlRequest, isDemoMode())
    }

    /**
     * Futures candles are public market data, so no credentials are attached.
     */
    suspend fun fetchKlinesFutures(klinesRequest: KTKlinesRequest): Resource<KTKlinesList> {
        return networkService.fetchKlines(klinesRequest, isDemoMode())
    }

    suspend fun fetchWsUrlFutures(getWSUrlRequest: KTGetWSUrlRequest): Resource<*> {
        if (!getWSUrlRequest.hasApiCredentials()) {
            val credentials = getCredentials(getWSUrlRequest.tradingMode)
            if (credentials.isValid()) {
                getWSUrlRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchWsUrl(getWSUrlRequest, isDemoMode())
    }

    suspend fun updatePositionMode(updatePositionModeRequest: KTUpdatePositionModeRequest): Resource<KTEmptyResponse> {
        // response is never assigned, so this always throws UninitializedPropertyAccessException
        lateinit var response: Resource<KTEmptyResponse>
        return response
    }

    suspend fun getAllLeverageItems(getAllLeverageItemsRequest: KTGetAllLeverageItemsRequest, allowCachedOnFailure: Boolean = true): Resource<*> {
        // response is never assigned, so this always throws UninitializedPropertyAccessException
        lateinit var response: Resource<*>
        return response
    }

    /**
     * Spot and unknown modes echo the infoItem in a position item without a network call.
     */
    suspend fun getMarginMode(marginModeRequest: KTGetMarginModeRequest, allowCachedOnFailure: Boolean = true): Resource<KTPositionInfoItem> {
        return if (marginModeRequest.infoItem.tradingMode == "EXCHANGE") {
            Resource.Success(KTPositionInfoItem(marginModeRequest.infoItem))
        } else if (marginModeRequest.infoItem.tradingMode == "FUTURES") {
            fetchMarginModeFutures(marginModeRequest)
        } else {
            Resource.Success(KTPositionInfoItem(marginModeRequest.infoItem))
        }
    }

    /**
     * Rebuilds credentials every time. The trailing false is passed to the mapper here and in
     * fetchLeverageFutures alike.
     */
    suspend fun fetchMarginModeFutures(marginModeRequest: KTGetMarginModeRequest): Resource<KTPositionInfoItem> {
        val credentials = getCredentials(marginModeRequest.infoItem.tradingMode)
        if (credentials.isValid()) {
            marginModeRequest.apiCredentials = credentials
        } else {
            return Resource.Failure(GenericError("ERROR_CODE_1002"))
        }
        return networkService.fetchMarginMode(marginModeRequest, isDemoMode(), false)
    }

    /**
     * Dispatches placement by mode; unknown modes fail with a default error. After a success each
     * returned order is checked. A rejected order turns the whole result into a failure with a
     * fixed code, though orders before it in the list have already been reported and registered.
     */
    suspend fun placeOrder(order: KTOrderRequest): Resource<ArrayList<KTOrderDetailItem>> {
        var orderPlaced = when (order.infoItem.tradingMode) {
            "EXCHANGE" -> placeOrderSpot(order)
            "FUTURES" -> placeOrderFutures(order)
            else -> Resource.Failure(GenericError())
        }
        when (orderPlaced) {
            is Resource.Success<ArrayList<KTOrderDetailItem>> -> {
                for (orderDetail in orderPlaced.data) {
                    if (orderDetail.isRejected()) {
                        return Resource.Failure(GenericError("ERROR_CODE_2001"))
                    }
                    // Reporting is skipped in demo mode. The full placed list is passed, not just
                    // the current order.
                    if (!isDemoMode()) {
                        reportOrders(orderPlaced.data)
                    }
                    val context = Application.getContext()
                    // Registers each order with the tracker under the account id of the request's
                    // credentials. placeOrderSpot and placeOrderFutures fill those credentials
                    // when missing, so they are set on every successful path.
                    OrderTrackerRegistry.getInstance(context).register(orderDetail, order.apiCredentials.accountId)
                }
            }
            else -> {}
        }
        return orderPlaced
    }

    /**
     * Sends placed orders to up to three sinks. TradeEventTracker needs trade tracking, shared
     * analytics, high tier, no affiliate flag and a tracked count below the maximum.
     * OrderEventTracker needs order tracking plus shared analytics. logTradeEvent runs for every
     * order.
     */
    suspend fun reportOrders(orders: ArrayList<KTOrderDetailItem>) {
        var shareAnalytics = ApiKeyProvider.getInstance().isShareAnalyticsEnabled()
        var high = ApiKeyProvider.getInstance().isHighTier()
        var afilies = ApiKeyProvider.getInstance().isAffiliate()
        // When remote tiers are enabled, the cached remote tier overrides the locally stored
        // high-tier flag.
        if (ApiKeyProvider.getInstance().isRemoteTierEnabled()) {
            high = UserTierCache.getInstance().isHighTier()
        }
        if (ApiKeyProvider.getInstance().isTradeTrackingEnabled()) {
            // The tracked-count limit is compared once, before the loop. Example: maximum 10,
            // count 9 and three orders in the batch, so all three orders are passed to trackTrade.
            if (shareAnalytics && high && !afilies && TradeEventTracker.getInstance().trackedCount < ApiKeyProvider.getInstance().maxTrackedTrades) {
                for (order in orders) {
                    // TradeEventTracker takes lowercase side names, while OrderEventTracker and
                    // logTradeEvent below take uppercase ones.
                    val orderType = if (order.isBuy()) "buy" else "sell"
                    TradeEventTracker.getInstance().trackTrade(order.infoItem.tradingMarket, order.infoItem.market, order.infoItem.symbol, order.price, order.size, orderType, order.orderId, order.infoItem.tradingMode)
                }
            }
        }
        for (order in orders) {
            when {
                ApiKeyProvider.getInstance().isOrderTrackingEnabled() && ApiKeyProvider.getInstance().isShareAnalyticsEnabled() -> {
                    val orderType = if (order.isBuy()) "BUY" else "SELL"
                    // The order type is sent as the string form of its value, and the trigger
                    // price is passed along with price and size.
                    OrderEventTracker.getInstance().trackOrder(order.orderId, order.infoItem.symbol, order.infoItem.tradingMode, orderType, order.orderType.value.toString(), order.price, order.size, order.triggerPrice, -1)
                }
            }
            // An exception in the event log is swallowed, so the remaining orders are still logged
            // and the caller's placement result is unaffected.
            try {
                val orderType = if (order.isBuy()) "BUY" else "SELL"
                logTradeEvent(order.infoItem.tradingMode, order.infoItem.tradingMarket, order.infoItem.market, order.amount, order.total, orderType)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Credentials are built only when absent; an invalid build fails before anything is sent.
     */
    suspend fun placeOrderFutures(orderRequest: KTOrderRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (!orderRequest.hasApiCredentials()) {
            val credentials = getCredentials(orderRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                orderRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.placeFuturesOrder(orderRequest, isDemoMode())
    }

    /**
     * Spot counterpart of placeOrderFutures, with the same credential rule.
     */
    suspend fun placeOrderSpot(orderRequest: KTOrderRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (!orderRequest.hasApiCredentials()) {
            val credentials = getCredentials(orderRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                orderRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.placeSpotOrder(orderRequest, isDemoMode())
    }

    /**
     * Non-cached ticker lookup. Unknown modes get an empty item as success.
     */
    suspend fun getTickers(allTickersRequest: KTAllTickersRequest): Resource<KTAllTickersItem> {
        return if (allTickersRequest.tradingMode == "EXCHANGE") {
            fetchSpotTickers(allTickersRequest)
        } else if (allTickersRequest.tradingMode == "FUTURES") {
            fetchFuturesTickers(allTickersRequest)
        } else {
            Resource.Success(KTAllTickersItem())
        }
    }

    /**
     * Mark info exists only for futures. Spot and unknown modes get an empty item as success.
     */
    suspend fun getMarkInfo(markInfoRequest: KTMarkInfoRequest): Resource<KTMarkInfoItem> {
        return when (markInfoRequest.infoItem.tradingMode) {
            "EXCHANGE" -> Resource.Success(KTMarkInfoItem())
            "FUTURES" -> fetchMarkInfoFutures(markInfoRequest)
            else -> Resource.Success(KTMarkInfoItem())
        }
    }

    /**
     * Unknown modes get an empty 24h item as success.
     */
    suspend fun getTicker24h(getTicker24hRequest: KTTicker24hRequest): Resource<KTTicker24hItem> {
        return when (getTicker24hRequest.infoItem.tradingMode) {
            "EXCHANGE" -> fetchTicker24hSpot(getTicker24hRequest)
            "FUTURES" -> fetchTicker24hFutures(getTicker24hRequest)
            else -> Resource.Success(KTTicker24hItem())
        }
    }

    /**
     * Dispatch uses the mode of the order inside the request, not a separate infoItem. Unknown
     * modes fail with a default error.
     */
    suspend fun getOrderDetail(orderItem: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
        return when (orderItem.order.infoItem.tradingMode) {
            "EXCHANGE" -> fetchOrderDetailSpot(orderItem)
            "FUTURES" -> fetchOrderDetailFutures(orderItem)
            else -> Resource.Failure(GenericError())
        }
    }

    /**
     * Unknown modes get an empty order book as success.
     */
    suspend fun getOrderBook(orderBookRequest: KTOrderBookRequest): Resource<KTOrderBookItem> {
        return when (orderBookRequest.infoItem.tradingMode) {
            "EXCHANGE" -> fetchOrderBookSpot(orderBookRequest)
            "FUTURES" -> fetchOrderBookFutures(orderBookRequest)
            else -> Resource.Success(KTOrderBookItem())
        }
    }

    /**
     * Unknown modes succeed without cancelling anything, which replaceOrder then treats as a
     * completed cancel.
     */
    suspend fun cancelOrder(cancelOrderRequest: KTCancelOrderRequest): Resource<KTEmptyResponse> {
        return when (cancelOrderRequest.orderDetail.infoItem.tradingMode) {
            "EXCHANGE" -> cancelOrderSpot(cancelOrderRequest)
            "FUTURES" -> cancelOrderFutures(cancelOrderRequest)
            else -> Resource.Success(KTEmptyResponse())
        }
    }

    /**
     * Unknown modes fail with a default error, unlike the market-data dispatchers, which return
     * empty successes.
     */
    suspend fun getOpenOrders(openOrdersRequest: KTOpenOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
        return when (openOrdersRequest.infoItem.tradingMode) {
            "EXCHANGE" -> fetchOpenOrdersSpot(openOrdersRequest)
            "FUTURES" -> fetchOpenOrdersFutures(openOrdersRequest)
            else -> Resource.Failure(GenericError())
        }
    }

    /**
     * Fetches the open-order list, then fetches each order's details one after another, dispatched
     * by that order's own mode. An empty list returns an empty success without detail calls. The
     * first detail failure stops the loop and is returned, and details already gathered are
     * dropped.
     */
    suspend fun getAllOpenOrders(openOrdersRequest: KTOpenOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (!openOrdersRequest.hasApiCredentials()) {
            val credentials = getCredentials(openOrdersRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                openOrdersRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        val orderList = ArrayList<KTOrderDetailItem>()
        // A list failure is returned unchanged before any detail request is made.
        when (val orders = networkService.fetchOcoOrdersWithDelay(openOrdersRequest, isDemoMode(), true)) {
            is Resource.Success<ArrayList<KTOrderDetailItem>> -> {
                orderList.addAll(orders.data)
            }
            is Resource.Failure -> {
                return orders
            }
        }
        val orderDetails = ArrayList<KTOrderDetailItem>()
        if (orderList.isEmpty()) {
            return Resource.Success(orderDetails)
        }
        var errorResource: Resource<ArrayList<KTOrderDetailItem>>? = null
        // No child coroutines are launched inside, so the detail calls run strictly in sequence
        // and break simply leaves the loop.
        coroutineScope {
            for (order in orderList) {
                val detailRequest = KTOrderDetailRequest(order)
                // Every detail request reuses the list request's credentials, so
                // fetchOrderDetailSpot/Futures skip building new ones.
                detailRequest.apiCredentials = openOrdersRequest.apiCredentials
                when (val detail = getOrderDetail(detailRequest)) {
                    is Resource.Success<KTOrderDetailItem> -> {
                        orderDetails.add(detail.data)
                    }
                    is Resource.Failure -> {
                        errorResource = Resource.Failure(detail.genericError)
                        break
                    }
                }
            }
        }
        // Returns the captured failure when one was set; the return exits the function, not just
        // the lambda.
        errorResource?.let { return it }
        return Resource.Success(orderDetails)
    }

    suspend fun getClosedOrders(closedOrdersRequest: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
        return when (closedOrdersRequest.infoItem.tradingMode) {
            "EXCHANGE" -> fetchClosedOrdersSpot(closedOrdersRequest)
            "FUTURES" -> fetchClosedOrdersFutures(closedOrdersRequest)
            else -> Resource.Failure(GenericError())
        }
    }

    /**
     * Always treated as futures, whatever mode the request carries.
     */
    suspend fun getClosedPositions(closedPositionsRequest: KTClosedPositionsRequest): Resource<ArrayList<KTPositionInfoItem>> {
        return fetchClosedPositionsFutures(closedPositionsRequest)
    }

    suspend fun getMarketBalances(marketBalancesRequest: KTMarketBalancesRequest, allowCachedOnFailure: Boolean): Resource<KTMarketBalancesItem> {
        return when (marketBalancesRequest.infoItem.tradingMode) {
            "EXCHANGE" -> fetchMarketBalancesSpot(marketBalancesRequest, allowCachedOnFailure)
            "FUTURES" -> fetchMarketBalancesFutures(marketBalancesRequest, allowCachedOnFailure)
            else -> Resource.Success(KTMarketBalancesItem())
        }
    }

    /**
     * Public futures 24h statistics, passed through with the demo flag.
     */
    suspend fun fetchTicker24hFutures(ticker24hRequest: KTTicker24hRequest): Resource<KTTicker24hItem> {
        return networkService.fetchTicker24h(ticker24hRequest, isDemoMode())
    }

    /**
     * Public futures order book, passed through with the demo flag.
     */
    suspend fun fetchOrderBookFutures(orderBookRequest: KTOrderBookRequest): Resource<KTOrderBookItem> {
        return networkService.fetchOrderBook(orderBookRequest, isDemoMode())
    }

    /**
     * Public spot order book, passed through with the demo flag.
     */
    suspend fun fetchOrderBookSpot(orderBookRequest: KTOrderBookRequest): Resource<KTOrderBookItem> {
        return networkService.fetchSpotOrderBook(orderBookRequest, isDemoMode())
    }

    /**
     * Public spot 24h statistics, passed through with the demo flag.
     */
    suspend fun fetchTicker24hSpot(ticker24hRequest: KTTicker24hRequest): Resource<KTTicker24hItem> {
        return networkService.fetchSpotTicker24h(ticker24hRequest, isDemoMode())
    }

    /**
     * Public futures mark data, passed through with the demo flag.
     */
    suspend fun fetchMarkInfoFutures(markInfoRequest: KTMarkInfoRequest): Resource<KTMarkInfoItem> {
        return networkService.fetchMarkInfo(markInfoRequest, isDemoMode())
    }

    /**
     * Builds credentials from the mode of the order inside the request, only when the request has
     * none.
     */
    suspend fun fetchOrderDetailFutures(orderItem: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
        if (!orderItem.hasApiCredentials()) {
            val credentials = getCredentials(orderItem.order.infoItem.tradingMode)
            if (credentials.isValid()) {
                orderItem.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchOrderDetail(orderItem, isDemoMode())
    }

    /**
     * Spot counterpart of fetchOrderDetailFutures, with the same credential rule.
     */
    suspend fun fetchOrderDetailSpot(orderItem: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
        if (!orderItem.hasApiCredentials()) {
            val credentials = getCredentials(orderItem.order.infoItem.tradingMode)
            if (credentials.isValid()) {
                orderItem.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchSpotOrderDetail(orderItem, isDemoMode())
    }

    /**
     * Returns futures open orders newest first through sortOrderList. A fetch failure is returned
     * unchanged and nothing is sorted.
     */
    suspend fun fetchOpenOrdersFutures(openOrdersRequest: KTOpenOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (!openOrdersRequest.hasApiCredentials()) {
            val credentials = getCredentials(openOrdersRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                openOrdersRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }

        val orderList = ArrayList<KTOrderDetailItem>()
        var errorResource: Resource<ArrayList<KTOrderDetailItem>>? = null

        coroutineScope {
            when (val orders = networkService.fetchOcoOrdersWithDelay(openOrdersRequest, isDemoMode(), true)) {
                is Resource.Success<ArrayList<KTOrderDetailItem>> -> {
                    orderList.addAll(orders.data)
                    sortOrderList(orderList)
                }
                is Resource.Failure -> {
                    errorResource = orders
                }
            }
        }

        // errorResource is set only by the failure branch, so a null value means the list was
        // filled and sorted.
        return errorResource ?: Resource.Success(orderList)
    }

    /**
     * Uses the mapper's retrying balance call. allowCachedOnFailure decides whether earlier
     * balances may be served when it fails.
     */
    suspend fun fetchMarketBalancesFutures(marketBalancesRequest: KTMarketBalancesRequest, allowCachedOnFailure: Boolean): Resource<KTMarketBalancesItem> {
        if (!marketBalancesRequest.hasApiCredentials()) {
            val credentials = getCredentials(marketBalancesRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                marketBalancesRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchFuturesBalanceWithRetry(marketBalancesRequest, isDemoMode(), allowCachedOnFailure)
    }

    /**
     * Spot balances, with the same credential rule and cache flag as the futures variant.
     */
    suspend fun fetchMarketBalancesSpot(marketBalancesRequest: KTMarketBalancesRequest, allowCachedOnFailure: Boolean): Resource<KTMarketBalancesItem> {
        if (!marketBalancesRequest.hasApiCredentials()) {
            val credentials = getCredentials(marketBalancesRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                marketBalancesRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.fetchBalances(marketBalancesRequest, isDemoMode(), allowCachedOnFailure)
    }

    /**
     * Spot counterpart of fetchOpenOrdersFutures, with the same newest-first order (through
     * sortOrderListAlt) and the same failure pass-through.
     */
    suspend fun fetchOpenOrdersSpot(openOrdersRequest: KTOpenOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (!openOrdersRequest.hasApiCredentials()) {
            val credentials = getCredentials(openOrdersRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                openOrdersRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }

        val openOrdersList = ArrayList<KTOrderDetailItem>()
        var errorResource: Resource<ArrayList<KTOrderDetailItem>>? = null

        coroutineScope {
            when (val orders = networkService.fetchOcoOrdersWithDelay(openOrdersRequest, isDemoMode(), true)) {
                is Resource.Success<ArrayList<KTOrderDetailItem>> -> {
                    openOrdersList.addAll(orders.data)
                    sortOrderListAlt(openOrdersList)
                }
                is Resource.Failure -> {
                    errorResource = orders
                }
            }
        }

        return errorResource ?: Resource.Success(openOrdersList)
    }

    /**
     * Closed futures orders, copied into a new list. A fetch failure is returned to the caller.
     */
    suspend fun fetchClosedOrdersFutures(closedOrdersRequest: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
        val orderList = ArrayList<KTOrderDetailItem>()
        if (!closedOrdersRequest.hasApiCredentials()) {
            val credentials = getCredentials(closedOrdersRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                closedOrdersRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        when (val orders = networkService.fetchClosedOrders(closedOrdersRequest, isDemoMode())) {
            is Resource.Success<ArrayList<KTOrderDetailItem>> -> {
                orderList.addAll(orders.data)
            }
            is Resource.Failure -> {
                return orders
            }
        }
        return Resource.Success(orderList)
    }

    /**
     * Unlike the futures variant, a fetch failure here is swallowed and an empty list is returned
     * as success.
     */
    suspend fun fetchClosedOrdersSpot(closedOrdersRequest: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
        val orderList = ArrayList<KTOrderDetailItem>()
        if (!closedOrdersRequest.hasApiCredentials()) {
            val credentials = getCredentials(closedOrdersRequest.infoItem.tradingMode)
            if (credentials.isValid()) {
                closedOrdersRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        when (val orders = networkService.fetchFuturesClosedOrders(closedOrdersRequest, isDemoMode())) {
            is Resource.Success<ArrayList<KTOrderDetailItem>> -> {
                orderList.addAll(orders.data)
            }
            is Resource.Failure -> {}
        }
        return Resource.Success(orderList)
    }

    /**
     * Credentials are always built for "FUTURES", since closed positions exist only there. A fetch
     * failure is returned to the caller.
     */
    suspend fun fetchClosedPositionsFutures(closedPositionsRequest: KTClosedPositionsRequest): Resource<ArrayList<KTPositionInfoItem>> {
        if (!closedPositionsRequest.hasApiCredentials()) {
            val credentials = getCredentials("FUTURES")
            if (credentials.isValid()) {
                closedPositionsRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        val positionList = ArrayList<KTPositionInfoItem>()
        when (val positions =
            networkService.fetchClosedPositions(closedPositionsRequest, isDemoMode())) {
            is Resource.Success<ArrayList<KTPositionInfoItem>> -> {
                positionList.addAll(positions.data)
            }
            is Resource.Failure -> {
                return positions
            }
        }
        return Resource.Success(positionList)
    }

    /**
     * Credentials follow the cancelled order's mode and are built only when missing.
     */
    suspend fun cancelOrderFutures(cancelOrderRequest: KTCancelOrderRequest): Resource<KTEmptyResponse> {
        if (!cancelOrderRequest.hasApiCredentials()) {
            val credentials = getCredentials(cancelOrderRequest.orderDetail.infoItem.tradingMode)
            if (credentials.isValid()) {
                cancelOrderRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.cancelOrder(cancelOrderRequest, isDemoMode())
    }

    /**
     * Same credential rule as the futures cancel, but the request goes through the mapper's async
     * cancel call.
     */
    suspend fun cancelOrderSpot(cancelOrderRequest: KTCancelOrderRequest): Resource<KTEmptyResponse> {
        if (!cancelOrderRequest.hasApiCredentials()) {
            val credentials = getCredentials(cancelOrderRequest.orderDetail.infoItem.tradingMode)
            if (credentials.isValid()) {
                cancelOrderRequest.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        return networkService.cancelOrderAsync(cancelOrderRequest, isDemoMode())
    }

    /**
     * Reflects whatever marketParameters holds now: the value loaded by the last
     * getMarketParameters, a later margin-mode change, or the defaults if neither has run.
     */
    fun getMarginModeValue(): String {
        return marketParameters.marginMode.value
    }

    /**
     * The spot listen key is taken from the mapper's private WebSocket URL call.
     */
    suspend fun fetchListenKeySpot(getWSUrlRequest: KTGetWSUrlRequest): Resource<String> {
        return networkService.fetchPrivateWsUrl(getWSUrlRequest, isDemoMode())
    }

    /**
     * Reads API key, secret and passphrase for the current account in the current demo mode, wraps
     * them with the given trading mode, then attaches the futures broker id and broker secret from
     * ApiKeyProvider. The account id stored in the credentials is the one read here from
     * ApiKeyProvider.
     */
    fun buildCredentials(tradingMode: String, accountId: Int): APICredentials {
        var tempAccountId = ApiKeyProvider.getInstance().currentAccountId
        var apiKey = ApiKeyProvider.getInstance().getApiKey(tempAccountId, isDemoMode())
        var apiSecret = ApiKeyProvider.getInstance().getApiSecret(tempAccountId, isDemoMode())
        var passphrase = ApiKeyProvider.getInstance().getPassphrase(tempAccountId, isDemoMode())
        val credentials = APICredentials(apiKey, apiSecret, passphrase, tradingMode, tempAccountId)
        val brokerId = ApiKeyProvider.getInstance().futuresBrokerIdV2
        credentials.brokerId = brokerId
        val brokerSecret = ApiKeyProvider.getInstance().brokerFuturesSecretKey
        credentials.brokerSecretKey = brokerSecret
        return credentials
    }

    /**
     * The futures listen key is taken from the mapper's public WebSocket URL call.
     */
    suspend fun fetchListenKeyFutures(getWSUrlRequest: KTGetWSUrlRequest): Resource<String> {
        return networkService.fetchPublicWsUrl(getWSUrlRequest, isDemoMode())
    }

    /**
     * Always returns Success. A successful check has its permissions replaced by all four spot and
     * futures read/trade scopes and resets OrdersRepository. A failed check becomes an empty item
     * carrying the error message, so callers must inspect errorMessage rather than the Resource
     * type.
     */
    suspend fun checkApiPermissions(checkApiCredentialsRequest: KTCheckAPICredentialsRequest): Resource<KTAPIPermissionsItem> {
        val permissionsChecked = checkCredentials(checkApiCredentialsRequest, isDemoMode())
        var permissionsAdded = permissionsChecked
        when (permissionsChecked) {
            is Resource.Success<KTAPIPermissionsItem> -> {
                val scopeList = ArrayList<RequestContext.ApiPermission>()
                scopeList.add(RequestContext.ApiPermission.SPOT_READING)
                scopeList.add(RequestContext.ApiPermission.SPOT_TRADING)
                scopeList.add(RequestContext.ApiPermission.FUTURES_READING)
                scopeList.add(RequestContext.ApiPermission.FUTURES_TRADING)
                permissionsChecked.data.permissions = scopeList
                OrdersRepository.getInstance().reset()
            }
            is Resource.Failure -> {
                permissionsAdded = Resource.Success(
                    KTAPIPermissionsItem().apply {
                        errorMessage = permissionsChecked.genericError.getErrorMessage()
                    }
                )
            }
        }
        return permissionsAdded
    }

    /**
     * Takes the demo flag as a parameter instead of reading it, so the caller decides which
     * environment the check targets.
     */
    suspend fun checkCredentials(
        checkApiCredentialsRequest: KTCheckAPICredentialsRequest,
        demoMode: Boolean
    ): Resource<KTAPIPermissionsItem> {
        return networkService.checkApiCredentials(checkApiCredentialsRequest, demoMode)
    }

    /**
     * Unknown modes fail with a default error.
     */
    suspend fun getWsUrl(getWSUrlRequest: KTGetWSUrlRequest): Resource<*> {
        return if (getWSUrlRequest.tradingMode == "EXCHANGE") {
            fetchWsUrlSpot(getWSUrlRequest)
        } else if (getWSUrlRequest.tradingMode == "FUTURES") {
            fetchWsUrlFutures(getWSUrlRequest)
        } else {
            Resource.Failure(GenericError())
        }
    }

    /**
     * Unknown modes get an empty candle list as success.
     */
    suspend fun getKlines(klinesRequest: KTKlinesRequest): Resource<KTKlinesList> {
        return if (klinesRequest.infoItem.tradingMode == "EXCHANGE") {
            fetchKlinesSpot(klinesRequest)
        } else if (klinesRequest.infoItem.tradingMode == "FUTURES") {
            fetchKlinesFutures(klinesRequest)
        } else {
            Resource.Success(KTKlinesList())
        }
    }

    /**
     * Spot and futures get the same four info rows. Any other mode leaves the list empty, and the
     * item is still returned as success.
     */
    suspend fun getMarketInfo(marketInfoItemRequest: KTMarketInfoItemRequest): Resource<KTMarketInfoItem> {
        var infoTypes = ArrayList<KTMarketInfoType>()
        when (marketInfoItemRequest.infoItem.tradingMode) {
            "EXCHANGE" -> infoTypes = arrayListOf(
                KTMarketInfoType.CURRENCY_NAME,
                KTMarketInfoType.QUOTE_CURRENCY,
                KTMarketInfoType.VOLUME_24H,
                KTMarketInfoType.HIGH_LOW_24H
            )
            "FUTURES" -> infoTypes = arrayListOf(
                KTMarketInfoType.CURRENCY_NAME,
                KTMarketInfoType.QUOTE_CURRENCY,
                KTMarketInfoType.VOLUME_24H,
                KTMarketInfoType.HIGH_LOW_24H
            )
        }
        val marketInfoItem = KTMarketInfoItem(infoTypes)
        return Resource.Success(marketInfoItem)
    }

    /**
     * Rebuilds the market parameters for one market and returns them, always as success. Spot
     * needs none. Futures lists margin mode and leverage, but only the LEVERAGE entry does work:
     * it fetches the margin mode, then the leverage under that mode, and stores both. A failure at
     * either step leaves the matching fields unset.
     */
    suspend fun getMarketParameters(marketParametersRequest: KTMarketParametersItemRequest): Resource<KTMarketParametersItem> {
        val marketParametersItem = KTMarketParametersItem()
        // The new item becomes the shared marketParameters before loading and is filled in place,
        // so updateLeverage and getMarginModeValue see it, still partly empty, while the fetches
        // run.
        marketParameters = marketParametersItem
        val parameterList = ArrayList<RequestContext.MarketParameterType>()
        when (marketParametersRequest.infoItem.tradingMode) {
            "EXCHANGE" -> {}
            "FUTURES" -> parameterList.addAll(
                arrayListOf(RequestContext.MarketParameterType.MARGIN_MODE, RequestContext.MarketParameterType.LEVERAGE)
            )
        }
        if (parameterList.isNotEmpty()) {
            marketParametersItem.parameters = parameterList
            for (parameterItem in parameterList) {
                // The item is new, so a parameter counts as loaded only if the item itself reports
                // it so after the earlier steps.
                if (!marketParametersItem.isParameterLoaded(parameterItem)) {
                    when (parameterItem) {
                        RequestContext.MarketParameterType.LEVERAGE -> {
                            val marginModeRequest = KTGetMarginModeRequest(marketParametersRequest.infoItem)
                            when (val marginModeFetched = getMarginMode(marginModeRequest, false)) {
                                is Resource.Success<KTPositionInfoItem> -> {
                                    // The fetched margin mode is stored first and then passed to
                                    // the leverage request, so the leverage matches that mode.
                                    val marginMode = marginModeFetched.data.marginMode
                                    marketParametersItem.marginMode = marginMode
                                    val leverageRequest = KTGetLeverageRequest(marketParametersRequest.infoItem, marginMode)
                                    when (val leverageFetched = getMaxLeverage(leverageRequest, false)) {
                                        is Resource.Success<KTPositionInfoItem> -> {
                                            val leverageItem = KTLeverageItem()
                                            leverageItem.leverage = leverageFetched.data.leverage
                                            // Current leverage comes from the fetch. The maximum
                                            // comes from the market's infoItem, formatted through
                                            // LongFormat.
                                            leverageItem.maxLeverage = LongFormat.getStringValue(marketParametersRequest.infoItem.maxLeverage)
                                            marketParametersItem.leverageItem = leverageItem
                                        }
                                        is Resource.Failure -> {}
                                    }
                                }
                                is Resource.Failure -> {}
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
        return Resource.Success(marketParametersItem)
    }

    /**
     * Returns the id of the first open order for the order's market. An empty string means there
     * are no open orders or the list fetch failed. Only a credential problem gives a Failure.
     */
    suspend fun fetchFirstOpenOrderId(orderItem: KTOrderDetailItem): Resource<String> {
        if (!orderItem.hasApiCredentials()) {
            val credentials = getCredentials(orderItem.infoItem.tradingMode)
            if (credentials.isValid()) {
                // Credentials are stored on the order item itself and then copied into the list
                // request below.
                orderItem.apiCredentials = credentials
            } else {
                return Resource.Failure(GenericError("ERROR_CODE_1002"))
            }
        }
        val openOrdersRequest = KTOpenOrdersRequest(orderItem.infoItem)
        openOrdersRequest.apiCredentials = orderItem.apiCredentials
        var orderId = ""
        val orders = networkService.fetchOcoOrdersWithDelay(openOrdersRequest, isDemoMode(), true)
        if (orders is Resource.Success && orders.data.isNotEmpty()) {
            // The first element is taken in the mapper's order; no sorting is applied here.
            orderId = orders.data.first().orderId
        }
        return Resource.Success(orderId)
    }

    companion object {
        /**
         * cooldownEndTime is compared against the clock in epoch seconds. Example: end 1000 and
         * now 970 give 30. Once the end has passed, the cooldown is cleared and 0 returned. An end
         * of 0 or less returns 0 without clearing.
         */
        fun getCooldownSeconds(): Int {
            var cooldownEnd = ApiKeyProvider.getInstance().cooldownEndTime
            if (cooldownEnd > 0) {
                var now = System.currentTimeMillis() / 1000
                if (cooldownEnd > now) {
                    return (cooldownEnd - now).toInt()
                }
                ApiKeyProvider.getInstance().clearCooldown()
            }
            return 0
        }

        /**
         * Null while no cooldown is running. Otherwise the error carries the remaining seconds,
         * e.g. 30.
         */
        fun getCooldownError(): GenericError? {
            var remaining = getCooldownSeconds()
            return if (remaining > 0) GenericError("ERROR_CODE_0003", remaining) else null
        }
    }
}
