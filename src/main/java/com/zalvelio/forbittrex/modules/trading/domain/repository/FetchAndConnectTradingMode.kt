/*
 * Fetches the WebSocket URL for one trading mode and connects that mode only when
 * LongFormat.isValid accepts the URL.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import util.LongFormat

internal suspend fun WebSocketRepository.fetchAndConnectTradingMode(tradingMode: String) {
    val url = fetchWebSocketUrlForMode(tradingMode)
    if (LongFormat.isValid(url)) {
        connectTradingMode(tradingMode, url!!)
    }
}
