/*
 * Gets the WebSocket URL for the item's trading mode and connects the item only when
 * LongFormat.isValid accepts that URL; otherwise it returns without doing anything.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import util.LongFormat

internal suspend fun WebSocketRepository.connectInstrument(item: ExchangeInfoItem) {
    val tradingMode = item.getTradingMode()
    val url = fetchWebSocketUrl(tradingMode)
    if (LongFormat.isValid(url)) {
        connect(item, url!!)
    }
}
