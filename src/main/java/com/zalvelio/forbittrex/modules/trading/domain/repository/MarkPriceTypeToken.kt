/*
 * Subclassing TypeToken gives Gson KUCWSMarkPriceUpdateResponse at runtime for parsing mark price
 * updates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCWSMarkPriceUpdateResponse

class MarkPriceTypeToken : TypeToken<KUCWSMarkPriceUpdateResponse>()
