/*
 * Subclassing TypeToken gives Gson KUCKLineSocketFuturesUpdateResponse at runtime for parsing
 * futures kline socket updates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCKLineSocketFuturesUpdateResponse

class FuturesKLineTypeToken : TypeToken<KUCKLineSocketFuturesUpdateResponse>()
