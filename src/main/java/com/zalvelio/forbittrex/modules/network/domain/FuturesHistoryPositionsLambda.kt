/*
 * Builds a signed GET for futures position history and returns what getFuturesClosedPositions of
 * the chosen client yields. The query is built once and reused in the signed text and the URL, so
 * both carry the same bytes.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedPositionsRequest

internal class FuturesHistoryPositionsLambda(
    private val sandbox: Boolean,
    private val mapper: KucoinResponseMapper,
    private val request: KTClosedPositionsRequest
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
        // The only parameter is a fixed limit of 200, passed as a string; no symbol is sent.
        val params = sortedMapOf("limit" to "200")
        val ts = mapper.requestTimestamp
        val queryString = mapper.buildQuery(params)
        val urlEP = "GET/api/v1/history-positions?$queryString"
        val stringToSign = "$ts$urlEP"
        val uriString = "$baseUrl/api/v1/history-positions?$queryString"
        val signature = mapper.signQuery(stringToSign, request.credentials())

        return (request.service() ?: mapper.defaultClient).getFuturesClosedPositions(
            request.credentials().apiKey(),
            signature,
            ts,
            request.credentials().passphrase(),
            uriString
        )
    }
}
