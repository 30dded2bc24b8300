/*
 * Builds and sends KuCoin REST calls for active spot HF orders, futures leverage, margin mode,
 * stop orders, order cancellation, candles and recent trades. Each nested call class takes a
 * sandbox flag, a request and the outer mapper. It picks the sandbox or production host from the
 * flag and uses the mapper for timestamps, query strings built from key-sorted maps, signatures,
 * trading-mode delays and HTTP clients. Signed calls sign the timestamp, method, path with query
 * and any JSON body, joined with no separators, then pass key, signature, timestamp and passphrase
 * to the request's data source or the mapper's default client. Candle and trade calls are unsigned
 * and use the alternate client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import util.LongFormat
import util.RequestContext

/**
 * Holds the per-endpoint call classes, each of which receives an instance of this class and calls
 * its helpers for timestamps, signing, query building, delays and clients.
 */
class KucoinResponseMapper {

    /**
     * Fetches active HF orders for one symbol from the spot host, not the futures host used by
     * most other calls here.
     */
    internal class ActiveHfOrdersCall(
        private val sandbox: Boolean,
        private val request: KTOpenOrdersRequest,
        private val mapper: KucoinResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val bases = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.kucoin.com"
            val requestTimestamp = mapper.getRequestTimestamp()
            val params = sortedMapOf(
                "symbol" to request.infoItem.symbol,
            )
            val query = mapper.buildQueryString(params)
            val endpoint = "/api/v1/hf/orders/active"
            // The signed path and the request URL are both built from this one string, so the path
            // sent always matches the path that was signed.
            val pathForSign = "$endpoint?$query"
            // With timestamp T, the payload is T followed by GET and then the path with its query,
            // with no separators between the parts.
            val signaturePayload = "${requestTimestamp}GET$pathForSign"
            val fullUrl = "$bases$pathForSign"
            // A non-null data source on the request replaces the mapper's default client, and the
            // same pattern is used by every signed call here.
            return (request.dataSource ?: mapper.getDefaultClient()).getOpenOrdersV2(
                request.credentials.apiKey,
                mapper.signQuery(signaturePayload, request.credentials),
                requestTimestamp,
                request.credentials.apiPassphrase,
                fullUrl,
            )
        }
    }

    /**
     * Changes cross leverage through a JSON POST on the futures host and sends a partner name and
     * partner signature alongside the usual account signature.
     */
    internal class UpdateLeverageCall(
        private val sandbox: Boolean,
        private val request: KTUpdateLeverageRequest,
        private val mapper: KucoinResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val bases = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
            val requestTimestamp = mapper.getRequestTimestamp()
            val jsonBody = JSONObject().apply {
                put("symbol", request.infoItem.symbol)
                put("leverage", request.leverage)
            }.toString().replace("\n", "")

            // Partner signature over timestamp, partner and API key, keyed with the broker key
            val partnerSignature = mapper.signWithKey(
                "$requestTimestamp${request.credentials.partner}${request.credentials.apiKey}",
                request.credentials.brokerKey,
            )
            // Wait the delay assigned to the trading mode before calling the API
            delay(mapper.getTradingModeDelay(request.infoItem.tradingMode))
            // The path inside the signed payload is written separately from the URL below, so both
            // must be edited together or the signature will not match the request.
            return (request.dataSource ?: mapper.getDefaultClient()).postSignedRequest(
                request.credentials.apiKey,
                mapper.signQuery(
                    "${requestTimestamp}POST/api/v2/changeCrossUserLeverage$jsonBody",
                    request.credentials,
                ),
                requestTimestamp,
                request.credentials.apiPassphrase,
                request.credentials.partner,
                partnerSignature,
                "$bases/api/v2/changeCrossUserLeverage",
                jsonBody.toRequestBody("application/json".toMediaTypeOrNull()),
            )
        }
    }

    /**
     * Builds an unsigned candle request; the base already ends in /api/v1/, so the final URL is
     * base, then market/candles?, then the query.
     */
    internal class KlinesCall(
        private val sandbox: Boolean,
        private val request: KTKlinesRequest,
        private val mapper: KucoinResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val bases = if (sandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.kucoin.com/api/v1/"
            val params = sortedMapOf(
                "symbol" to request.infoItem.symbol,
                "type" to mapper.toCandleInterval(request.interval),
            ).apply {
                // Bounds are added only when positive, so a start or end time of 0 leaves that key
                // out of the query entirely.
                if (request.startTime > 0L) {
                    set("startAt", LongFormat.formatTimestamp(request.startTime))
                }
                if (request.endTime > 0L) {
                    set("endAt", LongFormat.formatTimestamp(request.endTime))
                }
            }
            // Called with false here, while every signed call uses the one-argument form.
            val query = mapper.buildQueryString(params, false)
            // Unsigned calls also wait for the trading-mode delay before the request is sent.
            delay(mapper.getTradingModeDelay(request.infoItem.tradingMode))
            return mapper.getAlternateClient().getHistoryTicks("${bases}market/candles?$query")
        }
    }

    /**
     * Cancels one futures order by its id; the symbol comes from the order's own info item rather
     * than from a top-level field of the request.
     */
    internal class CancelOrderCall(
        private val sandbox: Boolean,
        private val request: KTCancelOrderRequest,
        private val mapper: KucoinResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val bases = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
            // The trailing question mark is part of the endpoint, so the query is appended
            // directly and the question mark is covered by the signature.
            val endpoint = "/api/v1/orders/${request.order.orderId}?"
            val params = sortedMapOf(
                "symbol" to request.order.infoItem.symbol,
            )
            val requestTimestamp = mapper.getRequestTimestamp()
            val query = mapper.buildQueryString(params)
            // For order id X and timestamp T, the payload is T, then DELETE, then
            // /api/v1/orders/X?, then the query, which matches the URL sent below.
            val signed = "${requestTimestamp}DELETE$endpoint$query"

            return (request.dataSource ?: mapper.getDefaultClient()).cancelOrder(
                request.credentials.apiKey,
                mapper.signQuery(signed, request.credentials),
                requestTimestamp,
                request.credentials.apiPassphrase,
                "$bases$endpoint$query",
            )
        }
    }

    /**
     * Lists the active stop orders for one symbol on the futures host, signed over the GET path
     * with its query, in the same way as the cancel call.
     */
    internal class StopOrdersCall(
        private val sandbox: Boolean,
        private val request: KTOpenOrdersRequest,
        private val mapper: KucoinResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val bases =  if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
            val requestTimestamp = mapper.getRequestTimestamp()
            val params = sortedMapOf("symbol" to request.infoItem.symbol)
            val query = mapper.buildQueryString(params)
            val endpoint = "/api/v1/stopOrders?"
            val payload = "${requestTimestamp}GET${endpoint}$query"
            // Unlike the leverage, margin-mode, candle and trade calls, this call sends its
            // request without any trading-mode delay.
            return (request.dataSource ?: mapper.getDefaultClient()).getFuturesActiveOrders(
                request.credentials.apiKey,
                mapper.signQuery(payload, request.credentials),
                requestTimestamp,
                request.credentials.apiPassphrase,
                "$bases$endpoint$query",
            )
        }
    }

    /**
     * Sets the position margin mode through a partner-signed JSON POST, using the same timestamp,
     * body and signing scheme as the leverage call.
     */
    internal class UpdateMarginModeCall(
        private val sandbox: Boolean,
        private val request: KTUpdateMarginModeRequest,
        private val mapper: KucoinResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val bases = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api-futures.kucoin.com"
            val requestTimestamp = mapper.getRequestTimestamp()
            val jsonBody = JSONObject().apply {
                put("symbol", request.infoItem.symbol)
                // Only ISOLATED maps to "ISOLATED", and every other margin mode type is sent as
                // "CROSS".
                put(
                    "marginMode",
                    if (request.marginMode.type == RequestContext.MarginModeType.ISOLATED) "ISOLATED" else "CROSS",
                )
            }.toString().replace("\n", "")
            // Partner signature over timestamp, partner and API key, keyed with the broker key
            val partnerSignature = mapper.signWithKey(
                "$requestTimestamp${request.credentials.partner}${request.credentials.apiKey}",
                request.credentials.brokerKey,
            )
            // Wait the delay assigned to the trading mode before calling the API
            delay(mapper.getTradingModeDelay(request.infoItem.tradingMode))
            // Uses postPartnerRequest where the leverage call uses postSignedRequest, but the
            // arguments are passed in the same order.
            return (request.dataSource ?: mapper.getDefaultClient()).postPartnerRequest(
                request.credentials.apiKey,
                mapper.signQuery(
                    "${requestTimestamp}POST/api/v2/position/changeMarginMode$jsonBody",
                    request.credentials,
                ),
                requestTimestamp,
                request.credentials.apiPassphrase,
                request.credentials.partner,
                partnerSignature,
                "$bases/api/v2/position/changeMarginMode",
                jsonBody.toRequestBody("application/json".toMediaTypeOrNull()),
            )
        }
    }

    /**
     * Fetches recent futures trades without a signature, placing the symbol straight into the URL
     * rather than going through buildQueryString.
     */
    internal class LastTradesCall(
        private val sandbox: Boolean,
        private val request: KTLastTradesRequest,
        private val mapper: KucoinResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com/api/v1/" else "https://api-futures.kucoin.com/api/v1/"
            val requestPath = "${baseUrl}trade/history?symbol=${request.infoItem.symbol}"
            // The trading-mode delay is applied here as well, before the alternate client sends
            // the request.
            delay(mapper.getTradingModeDelay(request.infoItem.tradingMode))
            return mapper.getAlternateClient().getLastTrades(requestPath)
        }
    }
}
