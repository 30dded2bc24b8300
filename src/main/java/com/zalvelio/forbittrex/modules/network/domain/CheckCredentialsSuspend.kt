/*
 * Checks KuCoin API credentials by sending a signed GET for the API key info, on the sandbox host
 * when isVirtual is true. The query map stays empty, so the signed message holds only the
 * timestamp, method and path.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest

internal suspend fun KucoinResponseMapper.checkCredentialsSuspend(
    isVirtual: Boolean,
    request: KTCheckAPICredentialsRequest
): Any? {
    val url = if (isVirtual) {
        "https://openapi-sandbox.kucoin.com"
    } else {
        "https://api.kucoin.com"
    }

    val queryList = sortedMapOf<String, String>()
    val timestamp = getRequestTimestamp()
    val path = "/api/v1/user/api-key"
    val query = buildQuery(queryList)
    val message = "${timestamp}GET$path$query"
    val finalUrl = "$url$path$query"
    val signature = signQuery(message, request.credentials)

    // A client supplied with the request takes precedence over the default one.
    val client = request.client ?: getDefaultClient()

    return client.getApiKeyInfo(
        request.credentials.apiKey,
        signature,
        timestamp,
        request.credentials.passphrase,
        finalUrl
    )
}
