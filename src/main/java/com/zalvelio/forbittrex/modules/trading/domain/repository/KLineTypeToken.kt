/*
 * Subclassing TypeToken gives Gson KUCKLineSocketUpdateResponse at runtime for parsing kline
 * updates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCKLineSocketUpdateResponse

class KLineTypeToken : TypeToken<KUCKLineSocketUpdateResponse>()
