package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest

import kotlinx.coroutines.delay

internal class OrderBookFetchLambda(
    private val sandbox: Boolean,
    private val request: KTOrderBookRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.kucoin.com/api/v1/"
        val uriString = "${baseUrl}market/orderbook/level2_20?symbol=${request.infoItem().symbol()}"
        // Pauses before the request for a time taken from getTradingModeDelay of the item's trading
        // mode, counted in milliseconds by delay.
        delay(mapper.getTradingModeDelay(request.infoItem().tradingMode()))
        // This call passes no credentials and no signature.
        return mapper.alternateClient.getOrderBook(uriString)
    }
}
