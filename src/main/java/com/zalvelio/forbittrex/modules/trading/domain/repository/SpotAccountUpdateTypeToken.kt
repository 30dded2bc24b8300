/*
 * Subclassing TypeToken gives Gson KUCUserDataStreamAccountUpdateResponse at runtime for parsing
 * spot account updates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCUserDataStreamAccountUpdateResponse

class SpotAccountUpdateTypeToken : TypeToken<KUCUserDataStreamAccountUpdateResponse>()
