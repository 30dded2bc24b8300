/*
 * Gives Gson KUCUserDataStreamStopOrderChangeResponse at runtime, the same type
 * FuturesStopOrderChangeTypeToken targets.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamStopOrderChangeResponse

class SpotStopOrderChangeTypeToken : TypeToken<KUCUserDataStreamStopOrderChangeResponse>()
