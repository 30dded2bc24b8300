/*
 * Builds a signed GET on the spot host for one order, named by the item's order id in the path,
 * and returns what getOrderDetail yields. No parameters are sent.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest

internal class HfOrderDetailLambda(
    private val sandbox: Boolean,
    private val request: KTOrderDetailRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val baseUrl = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.kucoin.com"
        val urlEP = "/api/v1/hf/orders/${request.infoItem().orderId()}"
        // This clock reading is signed and also passed to the client, so both must use this same
        // value.
        val nonce = System.currentTimeMillis().toString()
        val uriString = "$baseUrl$urlEP"
        val urlEndpoint = "GET$urlEP"
        val stringToSign = "$nonce$urlEndpoint"
        val signature = mapper.signQuery(stringToSign, request.credentials())

        // The request's own service wins; the mapper's default client is the fallback when
        // service() returns null.
        return (request.service() ?: mapper.defaultClient).getOrderDetail(
            request.credentials().apiKey(),
            signature,
            nonce,
            request.credentials().passphrase(),
            uriString
        )
    }
}
