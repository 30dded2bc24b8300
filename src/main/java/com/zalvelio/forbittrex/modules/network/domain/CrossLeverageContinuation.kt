/*
 * Reads cross-margin leverage for one futures symbol with a signed GET: the query is signed
 * together with timestamp, method and path, then sent with key, signature, timestamp and
 * passphrase.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetLeverageRequest

internal class CrossLeverageContinuation(
    private val sandbox: Boolean,
    private val request: KTGetLeverageRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
        // A sorted map fixes parameter order, so signed text and URL carry the same query.
        val params = sortedMapOf<String, String>().apply {
            put("symbol", request.infoItem.symbol)
        }
        val timestamp = mapper.getRequestTimestamp()
        val qs = mapper.buildQueryString(params)
        // Parts join without separators, e.g. timestamp T and query Q give
        // "TGET/api/v2/getCrossUserLeverage?Q", matching completeUrl's path.
        val stringToSign = "$timestamp" + "GET" + "/api/v2/getCrossUserLeverage?$qs"
        val completeUrl = "$baseUrl/api/v2/getCrossUserLeverage?$qs"
        val signature = mapper.signQuery(stringToSign, request.credentials)
        // A client on the request wins over the mapper's default one.
        val client = request.client ?: mapper.getDefaultClient()
        return client.getCrossMarginLeverage(
            request.credentials.apiKey,
            signature,
            timestamp,
            request.credentials.passphrase,
            completeUrl
        )
    }
}
