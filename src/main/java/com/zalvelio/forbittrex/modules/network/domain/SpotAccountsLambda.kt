/*
 * Builds a signed GET for spot accounts filtered by type "trade" and returns what getBalance of
 * the chosen client yields. The query is built once and shared by the signed text and the URL.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest

internal class SpotAccountsLambda(
    private val sandbox: Boolean,
    private val mapper: KucoinResponseMapper,
    private val request: KTWalletRequest
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.kucoin.com"
        val params = sortedMapOf("type" to "trade")
        val ts = mapper.requestTimestamp
        // The '?' is part of queryString itself, so the path strings below append it directly with
        // no separator of their own.
        val queryString = "?${mapper.buildQuery(params)}"
        val urlEP = "GET/api/v1/accounts$queryString"
        val stringToSign = "$ts$urlEP"
        val uriString = "$baseUrl/api/v1/accounts$queryString"
        // Credentials are read from the request for signing here and again below for the key and
        // passphrase.
        val signature = mapper.signQuery(stringToSign, request.credentials())

        return (request.service() ?: mapper.defaultClient).getBalance(
            request.credentials().apiKey(),
            signature,
            ts,
            request.credentials().passphrase(),
            uriString
        )
    }
}
