/*
 * Fetches one OCO order's details with a signed GET whose path embeds the order id; there are no
 * query parameters.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest

internal class OcoOrderDetailContinuation(
    private val sandbox: Boolean,
    private val request: KTOrderDetailRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.kucoin.com"
        val path = "/api/v3/oco/order/details/${request.orderDetail.orderId}"
        // The timestamp comes from the local clock in milliseconds, not getRequestTimestamp; the
        // same string is signed and sent.
        val timestamp = System.currentTimeMillis().toString()
        // Signed text is e.g. "T" + "GET" + "/api/v3/oco/order/details/ID", with no separators.
        val stringToSign = timestamp + "GET" + path
        val completeUrl = "$baseUrl$path"
        val signature = mapper.signQuery(stringToSign, request.credentials)
        val client = request.client ?: mapper.getDefaultClient()
        return client.getOcoOrderDetail(
            request.credentials.apiKey,
            signature,
            timestamp,
            request.credentials.passphrase,
            completeUrl
        )
    }
}
