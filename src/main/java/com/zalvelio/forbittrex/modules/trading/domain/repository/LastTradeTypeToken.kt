/*
 * Subclassing TypeToken gives Gson KUCLastTradeSocketUpdateResponse at runtime for parsing last
 * trade updates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCLastTradeSocketUpdateResponse

class LastTradeTypeToken : TypeToken<KUCLastTradeSocketUpdateResponse>()
