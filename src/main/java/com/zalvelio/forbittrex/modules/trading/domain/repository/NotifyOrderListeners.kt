/*
 * Forwards an order update to each user listener's onOrderUpdated. It first suspends for
 * orderPollDelayMillis if orderQueuePaused is set when the call starts.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay

internal suspend fun WebSocketRepository.notifyOrderListeners(item: KTOrderDetailItem) {
    if (orderQueuePaused) {
        delay(orderPollDelayMillis)
    }
    userListeners.forEach { it.onOrderUpdated(item) }
}
