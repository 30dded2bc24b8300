/*
 * Fetches one futures contract's summary by putting the request's symbol in the contract path on
 * the sandbox or live futures host, waiting for its trading mode, then calling unsigned.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import kotlinx.coroutines.delay

internal class ContractTickerContinuation(
    private val sandbox: Boolean,
    private val request: KTTicker24hRequest,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val base = if (sandbox) "https://api-sandbox-futures.kucoin.com/api/v1/" else "https://api-futures.kucoin.com/api/v1/"
        val url = "${base}contracts/${request.infoItem.symbol}"
        val mode = request.infoItem.tradingMode
        // Waits as many milliseconds as getTradingModeDelay returns for this mode before the public
        // call.
        delay(mapper.getTradingModeDelay(mode))
        // Credentials and any client on the request go unused here; only the alternate client is
        // called.
        return mapper.getAlternateClient().getFuturesMarketSummary(url)
    }
}
