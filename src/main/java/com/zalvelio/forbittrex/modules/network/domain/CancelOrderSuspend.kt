/*
 * Cancels one KuCoin order by signing and sending a DELETE request, on the sandbox host when
 * isVirtual is true. The order kind picks the endpoint path and the id placed in it. If that id
 * fails isValidString, an error response with a generic message is returned and nothing is sent.
 * Otherwise the symbol query, timestamp and path are signed together and passed, with the API key
 * and passphrase, to the client's deleteOrderDetail.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse
import utils.StringResolver
import utils.isValidString

internal suspend fun KucoinResponseMapper.cancelOrderSuspend(
    isVirtual: Boolean,
    request: KTCancelOrderRequest
): KUCAPIResponseBaseObject? {
    val url = if (isVirtual) {
        "https://openapi-sandbox.kucoin.com"
    } else {
        "https://api.kucoin.com"
    }

    val queryList = sortedMapOf<String, String>()
    val cancelPath: String
    var hasOrderId: Boolean

    // OCO is checked first, so an item flagged as both OCO and stop uses the OCO path and
    // ocoOrderId.
    if (request.infoItem.isOcoOrder) {
        cancelPath = "/api/v3/oco/order/${request.infoItem.ocoOrderId}?"
        hasOrderId = request.infoItem.ocoOrderId.isValidString()
    } else if (request.infoItem.isStopOrder) {
        cancelPath = "/api/v1/stop-order/${request.infoItem.orderId}?"
        hasOrderId = request.infoItem.orderId.isValidString()
    } else {
        cancelPath = "/api/v1/hf/orders/${request.infoItem.orderId}?"
        hasOrderId = request.infoItem.orderId.isValidString()
    }

    // Without a usable order id the request is not sent
    if (!hasOrderId) {
        val error = KUCOrderDetailResponse()
        error.msg = StringResolver.getString(R.string.generic_error)
        return error
    }

    queryList["symbol"] = request.infoItem.market.symbol

    val timestamp = getRequestTimestamp()
    val query = buildQuery(queryList)
    // The signed text is the timestamp, the method and the exact path and query placed in
    // finalUrl, so both must change together.
    val message = "$timestamp" + "DELETE" + cancelPath + query
    val finalUrl = "$url$cancelPath$query"
    val signature = signQuery(message, request.credentials)

    val client = request.client ?: getDefaultClient()

    return client.deleteOrderDetail(
        request.credentials.apiKey,
        signature,
        timestamp,
        request.credentials.passphrase,
        finalUrl
    )
}
