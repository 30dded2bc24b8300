/*
 * Gives Gson KUCUserDataStreamOrderChangeResponse at runtime, the same type
 * FuturesOrderChangeTypeToken targets.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamOrderChangeResponse

class SpotOrderChangeTypeToken : TypeToken<KUCUserDataStreamOrderChangeResponse>()
