/*
 * Targets the nested DataResponseObject rather than the whole KUCOrderBookResponse, so Gson parses
 * only that data part.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse

class OrderBookTypeToken : TypeToken<KUCOrderBookResponse.DataResponseObject>()
