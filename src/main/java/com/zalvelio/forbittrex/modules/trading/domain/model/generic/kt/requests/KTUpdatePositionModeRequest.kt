/*
 * Bundles an exchange info item and a position mode as a KTGenericRequest subtype, keeping both
 * private.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

class KTUpdatePositionModeRequest(private val infoItem: ExchangeInfoItem, private val positionMode: KTPositionModeType) : KTGenericRequest()
