package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenPositionsResponse2

/**
 * Gson targets the nested data object here, not the whole positions response.
 */
class FuturesOpenPositionTypeToken : TypeToken<KUCFuturesOpenPositionsResponse2.DataResponseObject>()
