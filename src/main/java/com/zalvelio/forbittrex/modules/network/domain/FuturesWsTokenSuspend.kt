/*
 * Requests a private WebSocket token from the KuCoin futures host, sandbox or live by isVirtual,
 * through a signed POST with an empty query. The signed text and finalUrl share the same path and
 * query, and a client given in the request is used before the default.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetWSUrlRequest

internal suspend fun KucoinResponseMapper.futuresWsTokenSuspend(
    isVirtual: Boolean,
    request: KTGetWSUrlRequest
): Any? {
    val url = if (isVirtual) {
        "https://api-sandbox-futures.kucoin.com"
    } else {
        "https://api-futures.kucoin.com"
    }

    val queryList = sortedMapOf<String, String>()
    val timestamp = getRequestTimestamp()
    val path = "/api/v1/bullet-private"
    val query = buildQuery(queryList)
    val message = "${timestamp}POST$path$query"
    val finalUrl = "$url$path$query"
    val signature = signQuery(message, request.credentials)

    val client = request.client ?: getDefaultClient()

    return client.postSocketInfoAuth(
        request.credentials.apiKey,
        signature,
        timestamp,
        request.credentials.passphrase,
        finalUrl
    )
}
