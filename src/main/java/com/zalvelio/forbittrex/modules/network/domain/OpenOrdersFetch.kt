/*
 * Requests active futures orders for one symbol with a signed GET, using the owner's timestamp,
 * query string and signature, sent through the request's service or the default client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest

internal class OpenOrdersFetch(
    private val sandbox: Boolean,
    private val request: KTOpenOrdersRequest,
    private val owner: KucoinResponseMapper,
) {
    suspend operator fun invoke(): Response<List<KucoinOrder>> {
        val baseUrl =
            if (sandbox) "https://api-sandbox-futures.kucoin.com"
            else "https://api-futures.kucoin.com"
        // Sorted so the query string, and with it the signature, has a stable parameter order
        val params = sortedMapOf<String, String>()
        params["status"] = "active"
        params["symbol"] = request.infoItem.symbol
        val timeStamp = owner.getRequestTimestamp()
        val queryString = owner.buildQueryString(params)
        // The signed text joins timestamp, method, path and query with no separators, using the
        // same path and query string as finalUrl.
        val dataToSign = "$timeStamp" + "GET" + "/api/v1/orders" + "?" + queryString
        val finalUrl = "$baseUrl/api/v1/orders?$queryString"
        val signature = owner.signQuery(dataToSign, request.credentials)
        // A service on the request takes precedence, and the default client is used only when it
        // is null.
        val service = request.service ?: owner.getDefaultClient()
        return service.getFuturesUntradedOrders(
            request.credentials.apiKey,
            signature,
            timeStamp,
            request.credentials.passphrase,
            finalUrl,
        )
    }

}
