/*
 * Builds a signed GET on the futures orders path, filtered by status and the item's symbol, and
 * returns what getFuturesOpenOrders of the chosen client yields. The timestamp read once here is
 * both signed and sent.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest

internal class FuturesClosedOrdersLambda(
    private val sandbox: Boolean,
    private val request: KTClosedOrdersRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
        // sortedMapOf keeps keys in alphabetical order, so "status" comes before "symbol" however
        // they are written, which gives buildQuery a fixed order for the signed query.
        val params = sortedMapOf("status" to "done", "symbol" to request.infoItem().symbol())
        val ts = mapper.requestTimestamp
        val queryString = mapper.buildQuery(params)
        val urlEP = "GET/api/v1/orders?$queryString"
        val stringToSign = "$ts$urlEP"
        val uriString = "$baseUrl/api/v1/orders?$queryString"
        val signature = mapper.signQuery(stringToSign, request.credentials())

        // The request's own service is used when present; the mapper's default client is used only
        // when service() returns null.
        return (request.service() ?: mapper.defaultClient).getFuturesOpenOrders(
            request.credentials().apiKey(),
            signature,
            ts,
            request.credentials().passphrase(),
            uriString
        )
    }
}
