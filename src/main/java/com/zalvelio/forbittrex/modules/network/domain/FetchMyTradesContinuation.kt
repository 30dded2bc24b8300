/*
 * Lists account trades on one spot symbol, optionally for one order, via a signed GET on the
 * sandbox or live spot host after the trading-mode delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import kotlinx.coroutines.delay

internal class FetchMyTradesContinuation(
    private val sandbox: Boolean,
    private val request: KTOrderTradesRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.kucoin.com/api/v1/"
        val params = sortedMapOf<String, String>().apply {
            put("symbol", request.infoItem.symbol)
            // orderId joins the query only when an order item is given; otherwise only the symbol
            // is sent.
            request.orderItem?.let { put("orderId", it.orderId) }
        }
        val qs = mapper.buildQueryString(params)
        // Only the query string is signed, with no timestamp or path, and the signature is
        // appended to the URL as a parameter.
        val signature = mapper.signQuery(qs, request.credentials)
        val url = "${baseUrl}myTrades?$qs&signature=$signature"
        val mode = request.infoItem.tradingMode
        delay(mapper.getTradingModeDelay(mode))
        val client = request.client ?: mapper.getDefaultClient()
        return client.getOrderTrades(request.credentials.apiKey, url)
    }
}
