/*
 * Holds the editable state of one order being built: its type, subtype, side, price fields,
 * amount, total, flags and order parameters. Most values are stored as locale-formatted strings,
 * and each has a Double view that is parsed when read. Numeric setters format through one shared
 * DecimalFormat, and a zero input blanks the field instead. Picking a market-like type or a market
 * trailing subtype overwrites the price with the localized market-price label, so the order of
 * setOrderType and setPrice calls decides which price survives. applyInitPrices, applyOrderDetail
 * and reset rewrite many fields in one call.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketParametersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import util.RequestContext
import y3.StringResolver
import y3.toDoubleValue
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * infoItem is fixed at construction; only isInfoItemEnabled reads it here.
 */
class KTOrderRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest() {

    /**
     * A new request starts as a LIMIT order on the BUY side (see _orderSide).
     */
    private var _orderType = KTOrderType(RequestContext.OrderTypeKind.LIMIT)

    val orderType: KTOrderType
        get() {
            return _orderType
        }
    /**
     * MARKET, STOP_LOSS, TAKE_PROFIT and CONDITIONAL_MARKET are the same kinds that isMarketLike
     * accepts. For these, the price text is replaced by the market-price label. Other kinds leave
     * the current price as it is.
     */
    fun setOrderType(orderType: KTOrderType) {
        _orderType = orderType
        if (orderType.kind() == RequestContext.OrderTypeKind.MARKET || orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS || orderType.kind() == RequestContext.OrderTypeKind.TAKE_PROFIT || orderType.kind() == RequestContext.OrderTypeKind.CONDITIONAL_MARKET) {
            _price = StringResolver.getString(R.string.market_price)
        }
    }
    /**
     * Changes only the type and keeps whatever price text is present, even for market-like kinds.
     */
    fun setOrderTypeKeepingPrice(orderType: KTOrderType){
        _orderType = orderType
    }

    private var _orderSubType: KTOrderSubType? = null
    val orderSubType: KTOrderSubType?
        get() {
            return _orderSubType
        }
    /**
     * Only the plain take-profit and stop-loss trailing subtypes switch the price to the market
     * label. The limit variants and null keep the price.
     */
    fun setOrderSubType(orderSubType: KTOrderSubType?) {
        _orderSubType = orderSubType
        if (orderSubType?.type() == RequestContext.TrailingStopType.TS_TYPE_TAKE_PROFIT || orderSubType?.type() == RequestContext.TrailingStopType.TS_TYPE_STOP_LOSS){
            _price = StringResolver.getString(R.string.market_price)
        }
    }

    private var _orderSide: KTOrderSide = KTOrderSide(RequestContext.OrderSideType.BUY)
    val orderSide: KTOrderSide
        get() {
            return _orderSide
        }
    fun setOrderSide(orderSide: KTOrderSide){
        _orderSide = orderSide
    }

    private var _limit: String = ""
    val limit: String
        get() {
            return _limit
        }
    val limitValue: Double
        get() {
            return _limit.toDoubleValue()
        }
    /**
     * Stores the text unchanged, with no parsing or formatting.
     */
    fun setLimit(limit: String) {
        _limit = limit
    }
    /**
     * The value is rounded to 10 decimals with HALF_DOWN, then formatted by df. Trailing zeros are
     * dropped and no grouping is applied. For example, 1234.5 becomes 1234.5000000000 and then
     * "1234.5", using the locale's decimal separator. Zero clears the field. NaN or infinity makes
     * BigDecimal throw, the exception is caught, and the previous text stays. The other Double
     * setters follow the same steps.
     */
    fun setLimit(value: Double) {
        try {
            if (value == 0.0) {
                _limit = ""
                return
            }
            _limit = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }

    private var _price: String = ""
    val price: String
        get() {
            return _price
        }
    val priceValue: Double
        get() {
            return _price.toDoubleValue()
        }

    fun setPrice(price: String) {
        _price = price
    }
    fun setPrice(value: Double) {
        try {
            if (value == 0.0) {
                _price = ""
                return
            }
            _price = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }
    private var _stopPrice: String = ""
    val stopPrice: String
        get() {
            return _stopPrice
        }
    /**
     * Reads the stop-loss price field, not the stop price.
     */
    val slPriceValue: Double
        get() {
            return _slPrice.toDoubleValue()
        }
    val stopPriceValue: Double
        get() {
            return _stopPrice.toDoubleValue()
        }

    fun setStopPrice(stopPrice: String) {
        _stopPrice = stopPrice
    }
    fun setStopPrice(value: Double) {
        try {
            if (value == 0.0) {
                _stopPrice = ""
                return
            }
            _stopPrice = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }

    private var _activatePrice: String = ""
    val activatePrice: String
        get() {
            return _activatePrice
        }
    val activatePriceValue: Double
        get() {
            return _activatePrice.toDoubleValue()
        }
    fun setActivatePrice(activatePrice: String) {
        _activatePrice = activatePrice
    }
    fun setActivatePrice(value: Double) {
        try {
            if (value == 0.0) {
                _activatePrice = ""
                return
            }
            _activatePrice = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }

    private var _deltaPerc: String = ""
    val deltaPerc: String
        get() {
            return _deltaPerc
        }
    val deltaPercValue: Double
        get() {
            return _deltaPerc.toDoubleValue()
        }
    fun setDeltaPerc(deltaPerc: String) {
        _deltaPerc = deltaPerc
    }
    fun setDeltaPerc(value: Double) {
        try {
            if (value == 0.0) {
                _deltaPerc = ""
                return
            }
            _deltaPerc = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }
    private var _deltaValue: String = ""
    val deltaValue: String
        get() {
            return _deltaValue
        }
    val deltaValueValue: Double
        get() {
            return _deltaValue.toDoubleValue()
        }
    fun setDeltaValue(deltaValue: String) {
        _deltaValue = deltaValue
    }
    fun setDeltaValue(value: Double) {
        try {
            if (value == 0.0) {
                _deltaValue = ""
                return
            }
            _deltaValue = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }

    // Market orders take the ticker price of their side; stop-triggered market orders take the stop price.
    fun getReferencePrice(ticker24hItem: KTTicker24hItem): Double {
        if (orderType.kind() == RequestContext.OrderTypeKind.MARKET) {
            return if (isBuy()) ticker24hItem.buyPrice() else ticker24hItem.sellPrice()
        }
        if (orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS || orderType.kind() == RequestContext.OrderTypeKind.TAKE_PROFIT || orderType.kind() == RequestContext.OrderTypeKind.CONDITIONAL_MARKET) {
            return stopPriceValue
        }
        if (orderType.kind() == RequestContext.OrderTypeKind.OCO) {
            return priceValue
        }
        return if (priceValue > 0) priceValue else if (activatePriceValue > 0) activatePriceValue else priceValue
    }

    private var _amount: String = ""
    val amount: String
        get() {
            return _amount
        }
    val amountValue: Double
        get() {
            return _amount.toDoubleValue()
        }

    fun setAmount(amount: String) {
        _amount = amount
    }
    fun setAmount(value: Double) {
        try {
            if (value == 0.0) {
                _amount = ""
                return
            }
            _amount = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }

    private var _total: String = ""
    val total: String
        get() {
            return _total
        }
    val totalValue: Double
        get() {
            return _total.toDoubleValue()
        }

    fun setTotal(total: String) {
        _total = total
    }
    fun setTotal(value: Double) {
        try {
            if (value == 0.0) {
                _total = ""
                return
            }
            _total = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }

    /**
     * When true, the amount is meant in the quote currency; applyOrderDetail always resets it to
     * false.
     */
    private var _amountIsQuote: Boolean = false
    val amountIsQuote: Boolean
        get() {
            return _amountIsQuote
        }
    fun setAmountIsQuote(amountIsQuote: Boolean) {
        _amountIsQuote = amountIsQuote
    }

    private var _parameters: ArrayList<KTOrderParameterType> = arrayListOf()
    /**
     * Returns the live list itself, so callers that change it change this request's parameters.
     */
    val parameters: ArrayList<KTOrderParameterType>
        get() {
            return _parameters
        }
    /**
     * Parameters are unique by type(): a second one with a type already present is ignored.
     */
    fun addParameter(value: KTOrderParameterType) {
        if (!this.hasParameter(value)) {
            _parameters.add(value)
        }
    }
    /**
     * Removes only the first entry whose type matches. Returning right after remove ends the loop,
     * so the changed list is never iterated again, which could throw
     * ConcurrentModificationException.
     */
    fun removeParameter(value: KTOrderParameterType) {
        parameters.forEach { param ->
            if (param.type() == value.type()) {
                parameters.remove(param)
                return
            }
        }
    }
    /**
     * Adds when add is true and removes otherwise, so a checkbox state can be passed straight
     * through.
     */
    fun updateParameter(value: KTOrderParameterType, add: Boolean) {
        if (add) {
            return addParameter(value)
        }
        removeParameter(value)
    }

    private var _timeInForce: KTTimeInForceType? = null
    val timeInForce: KTTimeInForceType?
        get() {
            return _timeInForce
        }

    fun setTimeInForce(timeInForce: KTTimeInForceType?) {
        _timeInForce = timeInForce
    }

    private var _stopTriggerType: KTTriggerType? = null
    val stopTriggerType: KTTriggerType?
        get() {
            return _stopTriggerType
        }
    fun setStopTriggerType(stopTriggerType: KTTriggerType?) {
        _stopTriggerType = stopTriggerType
    }

    /**
     * No setter is shown here; only reset and the initializer assign it.
     */
    private var _sideEffectType: KTSideEffectType? = null
    val sideEffectType: KTSideEffectType?
        get() {
            return _sideEffectType
        }

    private var _clientOrderId: String = ""
    val clientOrderId: String
        get() {
            return _clientOrderId
        }
    fun setClientOrderId(clientOrderId: String) {
        this._clientOrderId = clientOrderId
    }

    private var _secondClientOrderId: String = ""
    val secondClientOrderId: String
        get() {
            return _secondClientOrderId
        }
    fun setSecondClientOrderId(secondClientOrderId: String) {
        this._secondClientOrderId = secondClientOrderId
    }

    private var _tpPrice: String = ""
    val tpPrice: String
        get() {
            return _tpPrice
        }
    val tpPriceValue: Double
        get() {
            return _tpPrice.toDoubleValue()
        }
    fun setTpPrice(tpPrice: String) {
        _tpPrice = tpPrice
    }
    fun setTpPrice(value: Double) {
        try {
            if (value == 0.0) {
                _tpPrice = ""
                return
            }
            _tpPrice = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }
    private var _slPrice: String = ""
    val slPrice: String
        get() {
            return _slPrice
        }
    fun setSlPrice(slPrice: String) {
        _slPrice = slPrice
    }
    fun setSlPrice(value: Double) {
        try {
            if (value == 0.0) {
                _slPrice = ""
                return
            }
            _slPrice = df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (e: Exception) {
        }
    }
    private var _positionAction: KTPositionActionType = KTPositionActionType(RequestContext.PositionActionType.POSITION_OPEN)
    val positionAction: KTPositionActionType
        get() {
            return _positionAction
        }
    fun setPositionAction(positionAction: KTPositionActionType){
        _positionAction = positionAction
    }
    private var _tsIsDelta: Boolean = false
    val tsIsDelta: Boolean
        get() {
            return _tsIsDelta
        }
    fun setTsIsDelta(tsIsDelta: Boolean) {
        this._tsIsDelta = tsIsDelta
    }
    private var _marketParametersItem: KTMarketParametersItem = KTMarketParametersItem()
    val marketParametersItem: KTMarketParametersItem
        get() {
            return _marketParametersItem
        }
    fun setMarketParametersItem(marketParametersItem: KTMarketParametersItem) {
        _marketParametersItem = marketParametersItem
    }
    val marketParametersItemValue: Double
        get() {
            return marketParametersItem.value()
        }

    // Fills the price fields that apply to the current order type; market orders keep theirs.
    fun applyInitPrices(initPrice: Double, initStopPrice: Double, initLimitPrice: Double, initActivatePrice: Double, tpPrice: Double, slPrice: Double){
        if(isMarket()){
            return
        }
        if(this.isTriggerType()){
            this.setStopPrice(initStopPrice)
            if(this.isOco()){
                this.setLimit(initLimitPrice)
            }
            if(this.isTrailingStop()){
                this.setActivatePrice(initActivatePrice)
            }
        } else if(this.isLimitTpsl()){
            this.setTpPrice(tpPrice)
            this.setSlPrice(slPrice)
        }
        if(!this.isMarketLike()){
            this.setPrice(initPrice)
        }
    }

    fun isBuy(): Boolean {
        return this.orderSide.side() == RequestContext.OrderSideType.BUY
    }

    fun isSell(): Boolean {
        return this.orderSide.side() == RequestContext.OrderSideType.SELL
    }

    fun isStopLossOrOco(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS || this.orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS_LIMIT || this.orderType.kind() == RequestContext.OrderTypeKind.OCO
    }

    fun isConditional(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.CONDITIONAL_LIMIT || this.orderType.kind() == RequestContext.OrderTypeKind.CONDITIONAL_MARKET
    }

    fun isTrailingStop(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.TRAILING_STOP
    }

    /**
     * For TRAILING_STOP the subtype decides, and a null subtype gives false. Otherwise the result
     * is true for TAKE_PROFIT, TAKE_PROFIT_LIMIT and both conditional kinds.
     */
    fun isTakeProfitLike(): Boolean {
        return if (this.orderType.kind() == RequestContext.OrderTypeKind.TRAILING_STOP) {
            this.orderSubType?.type() == RequestContext.TrailingStopType.TS_TYPE_TAKE_PROFIT || this.orderSubType?.type() == RequestContext.TrailingStopType.TS_TYPE_TAKE_PROFIT_LIMIT
        } else {
            this.orderType.kind() == RequestContext.OrderTypeKind.TAKE_PROFIT || this.orderType.kind() == RequestContext.OrderTypeKind.TAKE_PROFIT_LIMIT || this.isConditional()
        }
    }
    fun isLimitTpsl(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.LIMIT_TPSL
    }
    /**
     * Covers every stop, take-profit, OCO, trailing and conditional kind. Only LIMIT, MARKET and
     * LIMIT_TPSL fall outside it among the kinds named here.
     */
    fun isTriggerType(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS || this.orderType.kind() == RequestContext.OrderTypeKind.TAKE_PROFIT || this.orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS_LIMIT || this.orderType.kind() == RequestContext.OrderTypeKind.TAKE_PROFIT_LIMIT || this.orderType.kind() == RequestContext.OrderTypeKind.OCO || this.orderType.kind() == RequestContext.OrderTypeKind.TRAILING_STOP || this.orderType.kind() == RequestContext.OrderTypeKind.CONDITIONAL_LIMIT || this.orderType.kind() == RequestContext.OrderTypeKind.CONDITIONAL_MARKET
    }
    fun isStopLossType(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS || this.orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS_LIMIT
    }
    fun isMarket(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.MARKET
    }
    /**
     * Kinds that execute at market once triggered. These are the same kinds for which setOrderType
     * writes the market-price label.
     */
    fun isMarketLike(): Boolean {
        return this.isMarket() || this.orderType.kind() == RequestContext.OrderTypeKind.STOP_LOSS || this.orderType.kind() == RequestContext.OrderTypeKind.TAKE_PROFIT || this.orderType.kind() == RequestContext.OrderTypeKind.CONDITIONAL_MARKET
    }
    fun isOco(): Boolean {
        return this.orderType.kind() == RequestContext.OrderTypeKind.OCO
    }

    /**
     * Scans the list by type; the return inside forEach exits the whole method because forEach is
     * inline.
     */
    fun hasPostOnly(): Boolean {
        _parameters.forEach { orderParameter ->
            if(orderParameter.type() == RequestContext.OrderParameterType.POST_ONLY){
                return true
            }
        }
        return false
    }
    fun hasReduceOnly(): Boolean {
        _parameters.forEach { orderParameter ->
            if(orderParameter.type() == RequestContext.OrderParameterType.REDUCE_ONLY){
                return true
            }
        }
        return false
    }
    fun isMarketParametersEnabled(): Boolean {
        return marketParametersItem.isEnabled()
    }
    fun isInfoItemEnabled(): Boolean {
        return this.infoItem.isExchangeMode()
    }

    /**
     * _lastPrice and _markPrice can only be written from outside; nothing shown here reads them
     * back.
     */
    private var _lastPrice: String = ""
    fun setLastPrice(lastPrice: String) {
        this._lastPrice = lastPrice
    }
    private var _markPrice: String = ""
    fun setMarkPrice(markPrice: String) {
        this._markPrice = markPrice
    }

    /**
     * Restores type, subtype, prices, amount, total, flags, parameters and market parameters to
     * their defaults. Side, position action, tsIsDelta, deltaValue and the last and mark prices
     * are not touched. _parameters becomes a new list, so a list obtained earlier from parameters
     * no longer belongs to this request.
     */
    fun reset(){
        _orderType = KTOrderType(RequestContext.OrderTypeKind.LIMIT)
        _orderSubType = null
        _limit = ""
        _price = ""
        _stopPrice = ""
        _activatePrice = ""
        _deltaPerc = ""
        _amount = ""
        _total = ""
        _amountIsQuote = false
        _parameters = arrayListOf()
        _timeInForce = null
        _stopTriggerType = null
        _sideEffectType = null
        _clientOrderId = ""
        _secondClientOrderId = ""
        _tpPrice = ""
        _slPrice = ""
        _marketParametersItem = KTMarketParametersItem()
    }

    fun hasParameter(value: KTOrderParameterType): Boolean {
        parameters.forEach { param ->
            if(param.type() == value.type()) {
                return true
            }
        }
        return false
    }

    /**
     * Copies side, type, amount, total, trigger type and parameters from an existing order, and
     * returns this so the call can be chained. An OCO detail overrides the copied type with OCO.
     * Time in force becomes GTC and amountIsQuote becomes false. Prices are not copied.
     */
    fun applyOrderDetail(orderDetail: KTOrderDetailItem): KTOrderRequest {
        _orderSide = orderDetail.orderSide()
        _orderType = orderDetail.orderType()
        if(orderDetail.isOco()){
            _orderType = KTOrderType(RequestContext.OrderTypeKind.OCO)
        }
        _amount = orderDetail.amount()
        _total = orderDetail.total()
        _amountIsQuote = false
        _timeInForce = KTTimeInForceType(RequestContext.TimeInForceType.GTC)
        _stopTriggerType = orderDetail.stopTriggerType()
        // Appends to the current list without checking types; only REDUCE_ONLY and CLOSE are
        // checked below before being added.
        _parameters.addAll(orderDetail.parameters())

        if(orderDetail.isReduceOnly()){
            var exists: Boolean = false
            _parameters.forEach { orderParameter ->
                if(orderParameter.type() == RequestContext.OrderParameterType.REDUCE_ONLY){
                    exists = true
                }
            }
            if(!exists){
                _parameters.add(KTOrderParameterType(RequestContext.OrderParameterType.REDUCE_ONLY))
            }
        }

        if(orderDetail.isClose()){
            var exists: Boolean = false
            _parameters.forEach { orderParameter ->
                if(orderParameter.type() == RequestContext.OrderParameterType.CLOSE){
                    exists = true
                }
            }
            if(!exists){
                _parameters.add(KTOrderParameterType(RequestContext.OrderParameterType.CLOSE))
            }
        }
        return this
    }

    /**
     * This initializer runs during construction, after the earlier fields, so it is in place
     * before any setter can be called on the finished object.
     */
    private val df = NumberFormat.getNumberInstance(RequestContext.LocaleConfig.locale) as DecimalFormat
    init {
        // DOWN rounding truncates anything past the pattern's 10 fraction digits. Values arrive
        // already scaled to 10 by the setters.
        df.roundingMode = RoundingMode.DOWN
        df.applyPattern("#.##########")
    }
}
