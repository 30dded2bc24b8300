/*
 * Fetches 24-hour spot market statistics for the request's symbol from the sandbox or live spot
 * host, unsigned, after the trading-mode delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import kotlinx.coroutines.delay

internal class MarketStatsContinuation(
    private val sandbox: Boolean,
    private val request: KTTicker24hRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val base = if (sandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.kucoin.com/api/v1/"
        // The symbol goes straight into the URL, not through buildQueryString.
        val url = "${base}market/stats?symbol=${request.infoItem.symbol}"
        val mode = request.infoItem.tradingMode
        // Waits as many milliseconds as getTradingModeDelay returns for this mode.
        delay(mapper.getTradingModeDelay(mode))
        return mapper.getAlternateClient().getMarketSummary(url)
    }
}
