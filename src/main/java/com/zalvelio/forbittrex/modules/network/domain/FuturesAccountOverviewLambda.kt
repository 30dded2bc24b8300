/*
 * Builds a signed GET for the futures account overview and returns whatever the chosen client's
 * getFuturesBalance yields. The sandbox flag picks the host, the mapper supplies the timestamp,
 * query and signature, and the request supplies credentials and, optionally, the client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest

internal class FuturesAccountOverviewLambda(
    private val sandbox: Boolean,
    private val mapper: KucoinResponseMapper,
    private val request: KTWalletRequest
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
        val params = sortedMapOf<String, String>()
        val ts = mapper.requestTimestamp
        // The parameter map is empty, yet the '?' is still prefixed, and this same string goes
        // into both the signed text and the URL, so the two stay identical.
        val queryString = "?${mapper.buildQuery(params)}"
        val urlEP = "GET/api/v1/account-overview$queryString"
        // The signed text is the timestamp, then the method and path with query, joined with no
        // separator; the host is left out, so sandbox and live sign the same text.
        val stringToSign = "$ts$urlEP"
        val uriString = "$baseUrl/api/v1/account-overview$queryString"
        val signature = mapper.signQuery(stringToSign, request.credentials())

        return (request.service() ?: mapper.defaultClient).getFuturesBalance(
            request.credentials().apiKey(),
            signature,
            ts,
            request.credentials().passphrase(),
            uriString
        )
    }
}
