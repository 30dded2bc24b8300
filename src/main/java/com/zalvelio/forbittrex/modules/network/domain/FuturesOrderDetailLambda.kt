/*
 * Builds a signed GET for one futures order, named by the item's order id in the path, and returns
 * what getFuturesOrderDetail yields. No query string is used.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest

internal class FuturesOrderDetailLambda(
    private val sandbox: Boolean,
    private val request: KTOrderDetailRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
        val urlEP = "/api/v1/orders/${request.infoItem().orderId()}"
        // The time comes from the system clock rather than mapper.requestTimestamp; this one value
        // is both signed and passed as the timestamp argument, so it must be read only once.
        val nonce = System.currentTimeMillis().toString()
        val uriString = "$baseUrl$urlEP"
        val urlEndpoint = "GET$urlEP"
        // For example, with nonce 1700000000000 and order id abc, the signed text is
        // 1700000000000GET/api/v1/orders/abc.
        val stringToSign = "$nonce$urlEndpoint"
        val signature = mapper.signQuery(stringToSign, request.credentials())

        return (request.service() ?: mapper.defaultClient).getFuturesOrderDetail(
            request.credentials().apiKey(),
            signature,
            nonce,
            request.credentials().passphrase(),
            uriString
        )
    }
}
