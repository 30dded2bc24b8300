/*
 * Fetches recent public trades for one symbol from KuCoin, without signing or credentials, through
 * the alternate client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import kotlinx.coroutines.delay

internal suspend fun KucoinResponseMapper.lastTradesSuspend(
    isVirtual: Boolean,
    request: KTLastTradesRequest
): Any? {
    val baseUrl = if (isVirtual) {
        "https://openapi-sandbox.kucoin.com/api/v1/"
    } else {
        "https://api.kucoin.com/api/v1/"
    }

    val tradeslast = "market/histories?symbol=${request.infoItem.symbol}"
    val finalUrl = "$baseUrl$tradeslast"
    val waitTime = getTradingModeDelay(request.infoItem.tradingMode)

    // Wait depending on the trading mode before the public request
    delay(waitTime)

    val client = getAlternateClient()

    return client.getRecentTrades(
        finalUrl
    )
}
