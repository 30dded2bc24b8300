/*
 * Builds a futures kline query for one symbol, then waits the delay for that symbol's trading mode
 * and fetches the tick history through the owner's alternate client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import kotlinx.coroutines.delay
import util.LongFormat

internal class KlinesFetch(
    private val sandbox: Boolean,
    private val request: KTKlinesRequest,
    private val owner: KucoinResponseMapper,
) {
    private var url = ""

    suspend operator fun invoke(): Response<TickHistoryResponseObject> {
        val baseUrl = if (sandbox) "https://api-sandbox-futures.kucoin.com/api/v1/" else "https://api-futures.kucoin.com/api/v1/"
        val params = sortedMapOf<String, String>()
        params["symbol"] = request.infoItem.symbol
        params["granularity"] = owner.toGranularity(request.granularity)
        // Bounds of 0 or less count as unset and are left out of the query.
        if (request.from > 0L) params["from"] = LongFormat.formatTimestamp(request.from)
        if (request.to > 0L) params["to"] = LongFormat.formatTimestamp(request.to)
        // The parameters are passed with shouldEncode = false, and this request carries no
        // signature, unlike the open-orders fetch.
        url = baseUrl + "kline/query?" + owner.buildQueryString(params, shouldEncode = false)
        val milliseconds = owner.getTradingModeDelay(request.infoItem.tradingMode)
        delay(milliseconds)
        return owner.getAlternateClient().getTickHistory(url)
    }
}
