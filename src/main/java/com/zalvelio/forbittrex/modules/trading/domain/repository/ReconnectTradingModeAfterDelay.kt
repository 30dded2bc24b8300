/*
 * Suspends for queueDelayMillis and then calls reconnectTradingMode; cancelling during that wait
 * skips the reconnect.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import kotlinx.coroutines.delay

internal suspend fun WebSocketRepository.reconnectTradingModeAfterDelay(tradingMode: String) {
    delay(queueDelayMillis)
    reconnectTradingMode(tradingMode)
}
