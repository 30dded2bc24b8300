/*
 * Targets the nested TickerResponseObject rather than the whole KUCTickerResponse, for Gson
 * parsing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCTickerResponse

class TickerTypeToken : TypeToken<KUCTickerResponse.TickerResponseObject>()
