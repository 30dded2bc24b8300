/*
 * Reads the margin mode for one futures symbol with a signed GET: the sorted query is signed with
 * timestamp, method and path, then sent with key, signature, timestamp and passphrase.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetMarginModeRequest

internal class MarginModeContinuation(
    private val sandbox: Boolean,
    private val request: KTGetMarginModeRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
        val params = sortedMapOf<String, String>().apply {
            put("symbol", request.infoItem.symbol)
        }
        val timestamp = mapper.getRequestTimestamp()
        val qs = mapper.buildQueryString(params)
        // Parts join without separators, e.g. timestamp T and query Q give
        // "TGET/api/v2/position/getMarginMode?Q"; this must equal completeUrl's path and query.
        val stringToSign = "$timestamp" + "GET" + "/api/v2/position/getMarginMode?$qs"
        val completeUrl = "$baseUrl/api/v2/position/getMarginMode?$qs"
        val signature = mapper.signQuery(stringToSign, request.credentials)
        // A client on the request wins; otherwise the mapper's default client is used.
        val client = request.client ?: mapper.getDefaultClient()
        return client.getMarginMode(
            request.credentials.apiKey,
            signature,
            timestamp,
            request.credentials.passphrase,
            completeUrl
        )
    }
}
