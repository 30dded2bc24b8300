/*
 * Passes an order to each user listener's onOrderClosed in turn. When the order's status is
 * EXPIRED, it first suspends for reconnectDelayMillis; any other status is delivered at once.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay
import util.RequestContext.OrderStatusType

internal suspend fun WebSocketRepository.notifyExpiredOrderListeners(item: KTOrderDetailItem) {
    // Expired orders are delivered to listeners only after a delay
    if (item.getStatusInfo().getStatusType() == OrderStatusType.EXPIRED) {
        delay(reconnectDelayMillis)
    }
    userListeners.forEach { it.onOrderClosed(item) }
}
