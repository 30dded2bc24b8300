/*
 * Fetches every market ticker from the sandbox or live endpoint after waiting the owner's delay
 * for the EXCHANGE mode.
 */
package com.zalvelio.forbittrex.modules.network.domain

import kotlinx.coroutines.delay

internal class AllTickersFetch(
    private val sandbox: Boolean,
    private val owner: KucoinResponseMapper,
) {
    private var url = ""

    suspend operator fun invoke(): Response<MarketStatsResponseObject> {
        // Reassigned rather than appended, so repeated calls don't stack the path twice.
        url = if (sandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.kucoin.com/api/v1/"
        url += "market/allTickers"
        val milliseconds = owner.getTradingModeDelay("EXCHANGE")
        delay(milliseconds)
        return owner.getAlternateClient().getMarketSummaries(url)
    }
}
