/*
 * Fetches a depth-20 level-2 order book snapshot for one futures symbol from the KuCoin futures
 * host, unsigned and through the alternate client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import kotlinx.coroutines.delay

internal suspend fun KucoinResponseMapper.orderBookSuspend(
    isVirtual: Boolean,
    request: KTOrderBookRequest
): Any? {
    val baseUrl = if (isVirtual) {
        "https://api-sandbox-futures.kucoin.com/api/v1/"
    } else {
        "https://api-futures.kucoin.com/api/v1/"
    }

    val orderbookdepth = "level2/depth20?symbol=${request.infoItem.symbol}"
    val finalUrl = "$baseUrl$orderbookdepth"
    // The wait is applied on every call before the request is sent.
    val waitTime = getTradingModeDelay(request.infoItem.tradingMode)

    // Wait depending on the trading mode before the public request
    delay(waitTime)

    val client = getAlternateClient()

    return client.getOrderBookSnapshot(
        finalUrl
    )
}
