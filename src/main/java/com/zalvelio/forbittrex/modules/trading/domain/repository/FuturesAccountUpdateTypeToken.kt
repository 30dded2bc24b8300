/*
 * Subclassing TypeToken keeps KUCUserDataStreamFuturesAccountUpdateResponse available to Gson at
 * runtime, so futures account updates can be parsed.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamFuturesAccountUpdateResponse

class FuturesAccountUpdateTypeToken : TypeToken<KUCUserDataStreamFuturesAccountUpdateResponse>()
