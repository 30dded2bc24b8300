/*
 * Mutable order record for a trading module. It keeps most exchange values as strings and parses
 * them through LongFormat on each read, so writers set strings and readers get doubles. Partial
 * trades come in through addPartialTrade, which skips duplicate trade ids and can call
 * recalculateFromTrades to rewrite filledAmount, executedPrice, total, feeAmount and feeAsset. The
 * market kind reported by infoItem (inverse, quanto, futures or plain) decides how fiat value and
 * totals are worked out. Display helpers turn the stored state into localized titles, arrows,
 * percentages and formatted dates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.scalping.domain.model.db.SCDBGenericItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGenericRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import util.LastTradeRegistry
import util.LongFormat
import helpers.PriceConverter
import helpers.StringResolver
import helpers.TradingEnums.TOrderInfoType
import helpers.TradingEnums.TOrderSide
import helpers.TradingEnums.TOrderStatus
import helpers.TradingEnums.TOrderType
import helpers.TradingEnums.TPositionSide
import helpers.TradingEnums.TTimeInForce
import helpers.TradingEnums.TTrailingStopType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Order state is spread over many public mutable fields, and only infoItem is fixed at
 * construction, so any caller can change status, side or amounts between calls to the derived
 * getters.
 */
class KTOrderDetailItem (
    val infoItem: ExchangeInfoItem,
    var orderType: KTOrderType = KTOrderType(TOrderType.LIMIT),
    var orderSide: KTOrderSide = KTOrderSide(TOrderSide.BUY),
    var status: KTOrderStatus = KTOrderStatus(TOrderStatus.OPEN)
) : KTGenericRequest(){
    /**
     * Shared pattern for formattedStartDate, formattedUpdateDate and formattedFinishDate.
     */
    private val DATE_FORMAT = "dd MMM yy HH:mm:ss"
    /**
     * Local identifier made once at construction from the current millisecond time plus a random
     * suffix; copyFrom overwrites it with the source's id.
     */
    var id = System.currentTimeMillis().toString() + LongFormat.randomSuffix()
    var orderId = ""
    var limit = ""
    var price = ""
    var executedPrice = ""
    var stopPrice = ""
    var activatePrice = ""
    var amount = ""
    var total = ""
    private var customTotal = ""
    /**
     * Appended to by addParameter and by copyFrom, never replaced in the shown code.
     */
    var parameters = ArrayList<KTOrderParameterType>()
    var startDate = ""
    var updateDate = ""
    var finishDate = ""
    var filledAmount = ""
    /**
     * Prefix for display; stopSignWithSpace adds a trailing space only when this is non-empty.
     */
    var stopSign = ""
    private var trailingStopSign = ""
    var isWorking = false
    var isOCO = false
    var isTaker = false
    var isReduceOnly = false
    var isClose = false
    var isHedge = false
    var isIsolated = false
    var isLiquidated = false
    var positionSide = KTPositionSide(TPositionSide.LONG)
    var stopTriggerType : KTTriggerType? = null
    /**
     * Only null-checked here by hasNewPartialTrade; copyFrom shares the same reference.
     */
    var newPartialTrade : KTPartialTradeDetailItem? = null
    var orderSubType: KTOrderSubType? = null
    var error: GenericError? = null
    /**
     * A CopyOnWriteArrayList, so the forEach loops in fillPercent and recalculateFromTrades
     * iterate a snapshot and do not fail if trades are added meanwhile.
     */
    var partialTrades = CopyOnWriteArrayList<KTPartialTradeDetailItem>()
    var orderInfoItems = ArrayList<KTOrderDetailInfoItem>()
    private var secondOrderId = ""
    var clientOrderId = ""
    var secondClientOrderId = ""
    var orderListId = ""
    /**
     * Starts as "0" and is rewritten with the fee sum by recalculateFromTrades.
     */
    var feeAmount = "0"
    var feeAsset = ""
    var trailingDelta = ""
    var trailingDate = ""
    var orderInSession = false
    private var updateTimeTS : Long = 0
    private var creationTimeTS : Long = 0
    /**
     * When true, amountText, filledAmountText and recalcTotalValue scale quantities by a contract
     * size.
     */
    var amountIsContracts = false
    var balancePercentage = 0.0
    var leverage: LeverageItem? = null
    var timeInForce: KTTimeInForceType? = null
    var numCopiers = 0
    var isOrderUpdate = false
    /**
     * Zero means unset: amountText and filledAmountText then fall back to infoItem.contractSize,
     * but recalcTotalValue applies no multiplier at all.
     */
    var contractSize : Double = 0.0
    /**
     * Serialized map of order fields; generateOrderCodified merges the current order into it.
     */
    var orderCodified : String = ""
    var closeReason : String = ""
    var closeReasonCode : String = ""
    var relatedOrder: KTOrderDetailItem? = null
    var strategy = ""
    var takeProfitPrice = ""
    var stopLossPrice = ""

    /**
     * Field-by-field overwrite that returns this for chaining. Object fields such as orderType,
     * leverage, error and relatedOrder are shared with the source, not cloned. infoItem is a val
     * and keeps its own value.
     */
    fun copyFrom(item: KTOrderDetailItem): KTOrderDetailItem {
        this.id = item.id
        this.orderType = item.orderType
        this.orderSide = item.orderSide
        this.status = item.status
        this.orderId = item.orderId
        this.limit = item.limit
        this.price = item.price
        this.executedPrice = item.executedPrice
        this.stopPrice = item.stopPrice
        this.activatePrice = item.activatePrice
        this.amount = item.amount
        this.total = item.total
        this.leverage = item.leverage
        this.timeInForce = item.timeInForce
        // addAll appends rather than replaces, so parameters, partialTrades and orderInfoItems
        // already in this instance stay, and copying twice from the same source duplicates every
        // entry.
        this.parameters.addAll(item.parameters)
        this.startDate = item.startDate
        this.updateDate = item.updateDate
        this.finishDate = item.finishDate
        this.filledAmount = item.filledAmount
        this.isWorking = item.isWorking
        this.stopSign = item.stopSign
        this.trailingStopSign = item.trailingStopSign
        this.isOCO = item.isOCO
        this.isTaker = item.isTaker
        this.isReduceOnly = item.isReduceOnly
        this.isClose = item.isClose
        this.isHedge = item.isHedge
        this.isIsolated = item.isIsolated
        this.isLiquidated = item.isLiquidated
        this.positionSide = item.positionSide
        this.stopTriggerType = item.stopTriggerType
        this.newPartialTrade = item.newPartialTrade
        this.orderSubType = item.orderSubType
        this.error = item.error
        this.partialTrades.addAll(item.partialTrades)
        this.orderInfoItems.addAll(item.orderInfoItems)
        this.secondOrderId = item.secondOrderId
        this.clientOrderId = item.clientOrderId
        this.secondClientOrderId = item.secondClientOrderId
        this.orderListId = item.orderListId
        this.feeAmount = item.feeAmount
        this.feeAsset = item.feeAsset
        this.trailingDelta = item.trailingDelta
        this.trailingDate = item.trailingDate
        this.orderInSession = item.orderInSession
        this.relatedOrder = item.relatedOrder
        this.isOrderUpdate = item.isOrderUpdate
        this.numCopiers = item.numCopiers
        this.balancePercentage = item.balancePercentage
        this.amountIsContracts = item.amountIsContracts
        this.contractSize = item.contractSize
        this.orderCodified = item.orderCodified
        this.closeReason = item.closeReason
        this.closeReasonCode = item.closeReasonCode
        this.strategy = item.strategy
        this.takeProfitPrice = item.takeProfitPrice
        this.stopLossPrice = item.stopLossPrice
        return this
    }

    /**
     * Only CANCELED, REJECTED and EXPIRED count as inactive; FILLED, OPEN and PARTIALLY_FILLED
     * return false.
     */
    fun isInactiveStatus(): Boolean{
        return when(status.statusType()){
            TOrderStatus.CANCELED -> true
            TOrderStatus.REJECTED -> true
            TOrderStatus.EXPIRED -> true
            else -> false
        }
    }

    fun sideTitle(): String{
        // Any side other than BUY, SELL included, gets the short title.
        val resId = if(this.isBuy()) R.string.long_title else R.string.short_title
        return StringResolver.getString(resId)
    }

    fun isBuy(): Boolean {
        return orderSide.sideType() == TOrderSide.BUY
    }

    fun isSell(): Boolean {
        return orderSide.sideType() == TOrderSide.SELL
    }

    fun stopSignWithSpace(): String{
        var signWithSpace = ""
        if(stopSign.isNotEmpty()){
            signWithSpace = "$stopSign "
        }
        return signWithSpace
    }

    /**
     * Contract-based amounts are turned into the underlying quantity, e.g. amount "3" with
     * contractSize 0 and infoItem.contractSize 0.01 gives 3 × 0.01 = 0.03. Otherwise the raw
     * amount string is returned unchanged.
     */
    fun amountText(): String{
        return if(amountIsContracts){
            val size = if(contractSize > 0){
                contractSize
            }else{
                infoItem.contractSize
            }
            LongFormat.toStringValue(LongFormat.multiply(amountValue(), size))
        }else{
            amount
        }
    }

    fun balancePercentageText(): String{
        // balancePercentage is held as a fraction, so 0.125 becomes 12.5, which is then formatted
        // to 2 decimals.
        val balPerc = balancePercentage * 100
        return LongFormat.formatDecimal(balPerc, 2, false)
    }

    /**
     * Same contract-size choice as amountText, applied to filledAmount.
     */
    fun filledAmountText(): String{
        return if(amountIsContracts){
            val size = if(contractSize > 0){
                contractSize
            }else{
                infoItem.contractSize
            }
            LongFormat.toStringValue(LongFormat.multiply(filledAmountValue(), size))
        }else{
            filledAmount
        }
    }

    fun isTrailingStop(): Boolean{
        return orderType.kind() == TOrderType.TRAILING_STOP
    }

    /**
     * Stop-loss kinds point down for a buy and up for a sell, take-profit kinds the other way
     * round. A null orderSubType or any other kind gives an empty string.
     */
    fun orderSubTypeSymbol(): String{
        return when(orderSubType?.trailingStopType()){
            TTrailingStopType.TS_TYPE_STOP_LOSS, TTrailingStopType.TS_TYPE_STOP_LOSS_LIMIT -> {
                if (isBuy()) "▼" else "▲"
            }
            TTrailingStopType.TS_TYPE_TAKE_PROFIT, TTrailingStopType.TS_TYPE_TAKE_PROFIT_LIMIT -> {
                if (isBuy()) "▲" else "▼"
            }
            else -> {
                ""
            }
        }
    }

    fun trailingDateTs(): Long{
        return LongFormat.parseTimestamp(trailingDate)
    }

    fun isTrailingDateValid(): Boolean{
        // Both checks are needed: an empty date is rejected before parsing, and a parsed timestamp
        // must also be non-negative.
        return trailingDate.isNotEmpty() && trailingDateTs() >= 0
    }

    fun filledAmountValue(): Double{
        return LongFormat.parseDouble(filledAmount)
    }

    fun feeAmountValue(): Double{
        return LongFormat.parseDouble(feeAmount)
    }

    fun isAmountNumeric(): Boolean{
        return LongFormat.isNumeric(amount)
    }

    fun isCanceled(): Boolean{
        return status.statusType() == TOrderStatus.CANCELED
    }

    fun hasError(): Boolean{
        return error != null
    }

    fun activatePriceValue(): Double{
        return LongFormat.parseDouble(activatePrice)
    }

    fun hasFinishDate(): Boolean{
        return finishDate.isNotEmpty()
    }

    fun priceValue(): Double{
        return LongFormat.parseDouble(price)
    }

    fun stopPriceValue(): Double{
        return LongFormat.parseDouble(stopPrice)
    }

    fun isExpired(): Boolean{
        return status.statusType() == TOrderStatus.EXPIRED
    }

    fun executedPriceValue(): Double{
        return LongFormat.parseDouble(executedPrice)
    }

    fun amountValue(): Double{
        return LongFormat.parseDouble(amount)
    }

    fun totalValue(): Double{
        return LongFormat.parseDouble(total)
    }

    /**
     * Falls back to the stop price when price is not numeric, e.g. price "" and stopPrice "101.5"
     * give 101.5.
     */
    fun effectivePrice(): Double{
        return if (LongFormat.isNumeric(price)) {
            priceValue()
        } else {
            stopPriceValue()
        }
    }

    fun hasNewPartialTrade(): Boolean{
        return newPartialTrade != null
    }

    /**
     * Always returns a new list, so callers can change it without touching partialTrades. With no
     * stored trades, a FILLED order gets one trade made up and linked to orderId and this order;
     * any other status gets an empty list.
     */
    fun partialTradesOrDefault(): CopyOnWriteArrayList<KTPartialTradeDetailItem> {
        if(partialTrades.isNotEmpty()){
            return CopyOnWriteArrayList(partialTrades)
        }

        val fallback = CopyOnWriteArrayList<KTPartialTradeDetailItem>()
        if(isFilled()) {
            fallback.add(KTPartialTradeDetailItem().linkTo(orderId, this))
        }
        return fallback
    }

    fun isWithinOpenDays(maxValidOpenDays: Int): Boolean{
        val orderS = startDateTs()
        val actualS = System.currentTimeMillis() / 1000
        // Compares elapsed seconds, so startDateTs must be in seconds. With 3 days the limit is 3
        // × 86400 = 259200 seconds.
        return (actualS - orderS) <= (maxValidOpenDays * 86400)
    }

    fun isMultiOrderStrategy(): Boolean{
        // True for the OCO flag or for any of the strategy strings "oco", "otoco" and "oto".
        return isOcoOrder() || isOtocoStrategy() || isOtoStrategy()
    }

    fun isFuturesInfo(): Boolean{
        return infoItem.isFuturesMode()
    }

    fun fiatValue(marketFiatValue: Double): Double{
        // For inverse markets, filledAmount is multiplied straight by the fiat rate, without the
        // executed price. It yields 0 when the market's quote currency is not fiat.
        if(infoItem.isInverse()){
            return if(infoItem.hasFiatQuoteCurrency()){
                LongFormat.multiply(filledAmountValue(), marketFiatValue)
            }else{
                0.0
            }
        }
        // Quanto: the executed price is first turned into fiat, and the amount is then converted
        // against the settle coin's price, which is the last BTC price for BTC and 1.0 for any
        // other coin.
        if(infoItem.isQuanto()){
            val srcPrice = PriceConverter.toFiatPrice(infoItem, executedPriceValue())
            // A null settle currency name becomes "", which then takes the 1.0 branch.
            val settleCurrency = if(infoItem.settleCurrencyName() != null) infoItem.settleCurrencyName().uppercase() else ""
            val resultCoinPrice = if(settleCurrency == "BTC"){
                LastTradeRegistry.btcPrice()
            } else {
                // The result of prepareCurrency is not used; the price in this branch is fixed at
                // 1.0.
                LongFormat.prepareCurrency(settleCurrency)
                1.0
            }
            return LongFormat.convertAmount(filledAmountValue(), srcPrice, resultCoinPrice)
        }
        // Futures pass price × filled through convertAmount with the market fiat rate and
        // infoItem.contractSize. Spot just multiplies, e.g. price 2, filled 50, rate 1.1 gives
        // 110.
        return if(isFuturesInfo()){
            LongFormat.convertAmount(LongFormat.multiply(executedPriceValue(), filledAmountValue()), marketFiatValue, infoItem.contractSize)
        }else{
            LongFormat.multiply(LongFormat.multiply(executedPriceValue(), filledAmountValue()), marketFiatValue)
        }
    }

    fun isFilled(): Boolean {
        return status.statusType() == TOrderStatus.FILLED
    }

    /**
     * Flagged partial trades take priority: their quantities are summed and divided by amount,
     * e.g. amount 4 with trades of 1 and 0.5 gives 37.5, cut to 37 by toInt. Without flagged
     * trades only PARTIALLY_FILLED uses filledAmount; every other status, FILLED included, gives
     * 0.
     */
    fun fillPercent(): Int {
        return if(hasPartialTradeWithFlag()){
            var tradedAmount = 0.0
            partialTrades.forEach { tradedAmount = LongFormat.add(tradedAmount, it.quantity()) }
            LongFormat.multiply(LongFormat.divide(tradedAmount, amountValue()), 100.0).toInt()
        }else if(isPartiallyFilled()) {
            LongFormat.multiply(LongFormat.divide(filledAmountValue(), amountValue()), 100.0).toInt()
        }else{
            0
        }
    }

    fun hasPartialTradeWithFlag(): Boolean{
        if(partialTrades.isNotEmpty()){
            return partialTrades.any { it.isPartialFlagged() }
        }
        return false
    }

    fun clearPartialTrades() {
        partialTrades.clear()
    }

    /**
     * Formats total, not amount, for the given currency.
     */
    fun coinAmountDecimalForm(currency: String): String {
        return LongFormat.formatCoinAmount(currency, totalValue(), 0.0)
    }

    fun triggerValue(): Double {
        // Working orders report their price; otherwise the activation price is used once a valid
        // trailing date exists, and 0.0 means there is no trigger yet.
        return if(isWorking){
            priceValue()

        }else if(isTrailingDateValid()){
            activatePriceValue()

        }else{
            0.0
        }
    }

    /**
     * Five kinds count as conditional; TRAILING_STOP is not one of them.
     */
    fun isConditionalOrder(): Boolean{
        return orderType.kind() == TOrderType.STOP_LOSS ||
                orderType.kind() == TOrderType.TAKE_PROFIT ||
                orderType.kind() == TOrderType.STOP_LOSS_LIMIT ||
                orderType.kind() == TOrderType.TAKE_PROFIT_LIMIT ||
                orderType.kind() == TOrderType.OCO
    }

    fun isPartiallyFilled(): Boolean {
        return status.statusType() == TOrderStatus.PARTIALLY_FILLED
    }

    fun formattedStartDate(): String{
        // Dates that fail isValidDate show as an empty string rather than a formatted epoch.
        return if(LongFormat.isValidDate(startDate)){
            LongFormat.formatDate(startDateTs(), DATE_FORMAT)

        }else{
            ""
        }
    }

    fun formattedUpdateDate(): String{
        return if(LongFormat.isValidDate(updateDate)){
            LongFormat.formatDate(updateDateTs(), DATE_FORMAT)

        }else{
            ""
        }
    }

    fun formattedFinishDate(): String{
        return if(LongFormat.isValidDate(finishDate)){
            LongFormat.formatDate(finishDateTs(), DATE_FORMAT)

        }else{
            ""
        }
    }

    /**
     * Sets only finishDate and status; filledAmount, executedPrice and total are left as they
     * were.
     */
    fun markFilled(finishDate: String) {
        this.finishDate = finishDate
        status = KTOrderStatus(TOrderStatus.FILLED)
    }

    fun finishDateTs(): Long{
        return LongFormat.parseTimestamp(finishDate)
    }

    fun updateDateTs(): Long{
        return LongFormat.parseTimestamp(updateDate)
    }

    fun startDateTs(): Long{
        return LongFormat.parseTimestamp(startDate)
    }

    fun isOpen(): Boolean {
        return status.statusType() == TOrderStatus.OPEN
    }

    /**
     * Used by addPartialTrade to reject a trade whose id is already stored.
     */
    fun hasTradeId(tradeId: String): Boolean {
        return partialTrades.any { it.tradeId() == tradeId }
    }

    fun hasCloseReason(): Boolean{
        return closeReason != ""
    }

    fun hasCloseReasonCode(): Boolean{
        return closeReasonCode != ""
    }

    fun addParameter(parameter: KTOrderParameterType){
        parameters.add(parameter)
    }

    /**
     * Stores a copy, so later changes to the caller's object do not reach this list. A duplicate
     * id is ignored entirely, recalculation included. The recalculation uses the default
     * contractSize 0, so total becomes quantity × price.
     */
    fun addPartialTrade(partialTrade: KTPartialTradeDetailItem, recalculateOrderValue: Boolean = false) {
        if(!hasTradeId(partialTrade.tradeId())) {
            partialTrades.add(KTPartialTradeDetailItem().copyFrom(partialTrade))
            if (recalculateOrderValue) {
                recalculateFromTrades(
                    tradeId = partialTrade.tradeId(),
                    updateTotal = true
                )
            }
        }
    }

    /**
     * Turns the stored trades into order-level fill, price, total and fee values. With no trades
     * it returns at once and changes nothing.
     */
    fun recalculateFromTrades(
        tradeId: String = "",
        contractSize: Double = 0.0,
        updateTotal: Boolean = true
    ) {
        if (partialTrades.isEmpty()) return

        // Quanto and inverse markets keep their prices and totals; only fees are summed
        if (!infoItem.isQuanto() && !infoItem.isInverse()) {
            var totalCost = 0.0
            var totalQty = 0.0

            partialTrades.forEach { trade ->
                totalCost = LongFormat.add(totalCost, trade.costValue())
                totalQty = LongFormat.add(totalQty, trade.quantity())
            }

            // filledAmount must be written before the next line, because filledAmountValue reads
            // it back as the divisor.
            filledAmount = LongFormat.toStringValue(totalQty)
            // Volume-weighted price: trades with cost 100 for qty 2 and cost 60 for qty 1 give 160
            // / 3 = 53.333…, which is rounded to allowedPriceDecimals only when the market is
            // available and has more decimals than allowed.
            var newExecutedPrice = LongFormat.divide(totalCost, filledAmountValue())
            if(infoItem.isAvailableInExchange()) {
                val maxDec = infoItem.allowedPriceDecimals
                val currDec = LongFormat.countDecimals(LongFormat.toStringValue(newExecutedPrice))
                if (currDec > maxDec) {
                    newExecutedPrice = LongFormat.parseDouble(LongFormat.roundToDecimals(newExecutedPrice, maxDec))
                }
            }
            executedPrice = LongFormat.toStringValue(newExecutedPrice)
            if(updateTotal){
                // A positive contractSize scales the total, e.g. qty 3, size 0.1 and price 50 give
                // 15; otherwise 3 × 50 = 150.
                total = if(contractSize > 0){
                    LongFormat.toStringValue(LongFormat.multiply(LongFormat.multiply(totalQty, contractSize), newExecutedPrice))
                }else{
                    LongFormat.toStringValue(LongFormat.multiply(totalQty, newExecutedPrice))
                }
            }
        }

        // Fees are summed for every market kind, quanto and inverse included.
        var totalFee = 0.0
        partialTrades.forEach { trade ->
            totalFee = LongFormat.add(totalFee, trade.feeValue())
        }
        feeAmount = LongFormat.toStringValue(totalFee)
        // The fee asset is taken from the first trade only; the list is non-empty thanks to the
        // early return.
        feeAsset = partialTrades.first().feeAssetName()
    }

    fun isFokOrIoc(): Boolean{
        // A null timeInForce makes both comparisons false.
        return timeInForce?.tifType() == TTimeInForce.FOK || timeInForce?.tifType() == TTimeInForce.IOC
    }

    /**
     * Fields taken from the order overwrite matching keys in the stored map, and keys the order
     * does not produce are kept, so data stored earlier survives regeneration.
     */
    fun generateOrderCodified(){
        val fromOrder = SCDBGenericItem.generateMapFromOrder(this)
        val fromDb = SCDBGenericItem.getMapFromGson(this.orderCodified)
        fromOrder.forEach { entry -> fromDb[entry.key] = entry.value }
        this.orderCodified = SCDBGenericItem.generateGsonFromMap(fromDb)
    }

    /**
     * Known codes map to localized messages; an unknown or empty code falls back to the raw
     * closeReason, and both empty give "".
     */
    fun closeReasonMessage(): String{
        var message = ""
        if(closeReasonCode.isNotEmpty()){
            when(closeReasonCode){
                "tle" -> {
                    message = StringResolver.getString(R.string.close_reason_message_1)
                }
                "ple" -> {
                    message = StringResolver.getString(R.string.close_reason_message_2)
                }
            }
        }
        if(message.isEmpty()){
            if(closeReason.isNotEmpty()){
                message = closeReason
            }
        }
        return message
    }

    /**
     * STOP_LOSS, TAKE_PROFIT and OCO count as market-executing here, while their LIMIT variants
     * and plain LIMIT do not.
     */
    fun isMarketOrderType(): Boolean {
        return when (orderType.kind()) {
            TOrderType.MARKET, TOrderType.STOP_LOSS, TOrderType.TAKE_PROFIT, TOrderType.OCO -> true
            else -> false
        }
    }

    fun isOcoOrder(): Boolean = isOCO || strategy == "oco"

    fun isOtocoStrategy(): Boolean = strategy == "otoco"

    fun isOtoStrategy(): Boolean = strategy == "oto"

    /**
     * Filled orders use executed price × filled amount; others use price × amount, or stopPrice ×
     * amount when price is 0 or less. E.g. unfilled, price 0, stopPrice 20, amount 5, contracts of
     * 0.1: 20 × 5 × 0.1 = 10.
     */
    fun recalcTotalValue() {
        var subTotal: Double
        if(isFilled()){
            subTotal = LongFormat.multiply(executedPriceValue(), filledAmountValue())
        }else{
            subTotal = if(priceValue() > 0){
                LongFormat.multiply(priceValue(), amountValue())
            }else{
                LongFormat.multiply(stopPriceValue(), amountValue())
            }
        }
        // Only the order's own contractSize is applied here, and only when amountIsContracts is
        // set.
        if(amountIsContracts && contractSize > 0){
            subTotal = LongFormat.multiply(subTotal, contractSize)
        }
        total = LongFormat.toStringValue(subTotal)
    }

    /**
     * Same subtotal as recalcTotalValue, but it scales by infoItem.contractSize whenever that is
     * positive, whatever amountIsContracts says.
     */
    fun recalcTotalValueWithContract() {
        val subTotal: Double
        if (isFilled()) {
            subTotal = LongFormat.multiply(executedPriceValue(), filledAmountValue())
        } else {
            subTotal = if (priceValue() > 0) {
                LongFormat.multiply(priceValue(), amountValue())
            } else {
                LongFormat.multiply(stopPriceValue(), amountValue())
            }
        }
        total = LongFormat.toStringValue(if(infoItem.contractSize > 0) LongFormat.multiply(subTotal, infoItem.contractSize) else subTotal)
    }

    /**
     * The flag is always stored, but the display row is updated only if orderInfoItems holds an
     * ORDER_IN_SESSION entry. Being in session shows "true" in red; otherwise it shows "false" in
     * green.
     */
    fun applyInSessionState(inSession : Boolean){
        this.orderInSession = inSession
        val item = findOrderInSessionItem()
        if(item != null){
            if(inSession){
                item.setValue(true.toString())
                item.setColorAttr(R.attr.negativeRed)
            }else{
                item.setValue(false.toString())
                item.setColorAttr(R.attr.positiveGreen)
            }
        }
    }

    fun findOrderInSessionItem(): KTOrderDetailInfoItem?{
        // forEach is inline, so this return leaves findOrderInSessionItem with the first match;
        // null means no such row exists.
        orderInfoItems.forEach { item ->
            if(item.infoType() == TOrderInfoType.ORDER_IN_SESSION){
                return item
            }
        }
        return null
    }

}
