package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesPositionDetailResponse

/**
 * Gson targets the nested data object here, not the whole position detail response.
 */
class FuturesOpenPositionTypeToken : TypeToken<KUCFuturesPositionDetailResponse.DataResponseObject>()
