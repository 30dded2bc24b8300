/*
 * Lists open stop orders for one symbol from KuCoin with a signed GET, on the sandbox host when
 * isVirtual is true. The symbol is the only query entry, and buildQuery turns the sorted map into
 * the string that is both signed and appended to the URL. A client carried by the request is
 * preferred over the default one.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest

internal suspend fun KucoinResponseMapper.openStopOrdersSuspend(
    isVirtual: Boolean,
    request: KTOpenOrdersRequest
): Any? {
    val url = if (isVirtual) {
        "https://openapi-sandbox.kucoin.com"
    } else {
        "https://api.kucoin.com"
    }

    val queryList = sortedMapOf<String, String>()
    queryList["symbol"] = request.infoItem.symbol

    val timestamp = getRequestTimestamp()
    val path = "/api/v1/stop-order?"
    val query = buildQuery(queryList)
    // The signature covers the same path and query sent in finalUrl, so change both together.
    val message = "${timestamp}GET$path$query"
    val finalUrl = "$url$path$query"
    val signature = signQuery(message, request.credentials)

    val client = request.client ?: getDefaultClient()

    return client.getOpenOrders(
        request.credentials.apiKey,
        signature,
        timestamp,
        request.credentials.passphrase,
        finalUrl
    )
}
