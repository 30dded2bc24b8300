/*
 * Builds a signed GET on the spot host for finished orders of the item's symbol and returns what
 * getOrderHistory of the chosen client yields. The sandbox flag switches only the host, which is
 * not part of the signed text.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest

internal class HfDoneOrdersLambda(
    private val sandbox: Boolean,
    private val request: KTClosedOrdersRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.kucoin.com"
        // A single-entry sorted map, so the query holds only the symbol.
        val params = sortedMapOf("symbol" to request.infoItem().symbol())
        val ts = mapper.requestTimestamp
        val queryString = mapper.buildQuery(params)
        // The path and query here must match the URL built below character for character, since
        // the signature covers this text.
        val urlEP = "GET/api/v1/hf/orders/done?$queryString"
        val stringToSign = "$ts$urlEP"
        val uriString = "$baseUrl/api/v1/hf/orders/done?$queryString"
        val signature = mapper.signQuery(stringToSign, request.credentials())

        return (request.service() ?: mapper.defaultClient).getOrderHistory(
            request.credentials().apiKey(),
            signature,
            ts,
            request.credentials().passphrase(),
            uriString
        )
    }
}
