package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The answer to a close order that the exchange accepted.
 */
public class ClosePositionResponse {
}
