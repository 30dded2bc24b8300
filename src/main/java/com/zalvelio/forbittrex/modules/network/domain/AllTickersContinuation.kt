/*
 * Fetches the full futures ticker list from the sandbox or live futures host through the alternate
 * client, unsigned, after pausing for the fixed "FUTURES" trading-mode delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import kotlinx.coroutines.delay

internal class AllTickersContinuation(
    private val sandbox: Boolean,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val base = if (sandbox) "https://api-sandbox-futures.kucoin.com/api/v1/" else "https://api-futures.kucoin.com/api/v1/"
        val url = "${base}allTickers"
        delay(mapper.getTradingModeDelay("FUTURES"))
        return mapper.getAlternateClient().getFuturesMarketSummaries(url)
    }
}
