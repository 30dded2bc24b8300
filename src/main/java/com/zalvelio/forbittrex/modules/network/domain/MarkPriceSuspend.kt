/*
 * Fetches the current mark price of one futures symbol from the KuCoin futures host as an unsigned
 * public request through the alternate client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import kotlinx.coroutines.delay

internal suspend fun KucoinResponseMapper.markPriceSuspend(
    isVirtual: Boolean,
    request: KTMarkInfoRequest
): Any? {
    val baseUrl = if (isVirtual) {
        "https://api-sandbox-futures.kucoin.com/api/v1/"
    } else {
        "https://api-futures.kucoin.com/api/v1/"
    }

    // The symbol sits in the path, not the query, and the trailing question mark carries no
    // parameters.
    val pricemarkurl = "mark-price/${request.infoItem.symbol}/current?"
    val finalUrl = "$baseUrl$pricemarkurl"
    val waitTime = getTradingModeDelay(request.infoItem.tradingMode)

    // Wait depending on the trading mode before the public request
    delay(waitTime)

    val client = getAlternateClient()

    return client.getSymbolInfo(
        finalUrl
    )
}
