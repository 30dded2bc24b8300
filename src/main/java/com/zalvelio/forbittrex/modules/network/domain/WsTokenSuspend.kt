/*
 * Requests a private WebSocket token from the KuCoin spot host, sandbox or live by isVirtual,
 * through a signed POST with an empty query map.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetWSUrlRequest

internal suspend fun KucoinResponseMapper.wsTokenSuspend(
    isVirtual: Boolean,
    request: KTGetWSUrlRequest
): Any? {
    val url = if (isVirtual) {
        "https://openapi-sandbox.kucoin.com"
    } else {
        "https://api.kucoin.com"
    }

    val queryList = sortedMapOf<String, String>()
    val timestamp = getRequestTimestamp()
    val path = "/api/v1/bullet-private"
    val query = buildQuery(queryList)
    val message = "${timestamp}POST$path$query"
    val finalUrl = "$url$path$query"
    val signature = signQuery(message, request.credentials)

    // A client carried by the request is used first, and getDefaultClient serves only when it is
    // null.
    val client = request.client ?: getDefaultClient()

    return client.postSocketInfoAuth(
        request.credentials.apiKey,
        signature,
        timestamp,
        request.credentials.passphrase,
        finalUrl
    )
}
