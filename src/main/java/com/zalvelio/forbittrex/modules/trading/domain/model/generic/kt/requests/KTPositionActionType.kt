/*
 * Pairs a position action, open or close, with a display label that is read from app string
 * resources when the object is built. Index 0 means open and every other index means close.
 * typeIndex maps back the same way, and getAllLabels lists the labels in that index order, so a
 * picker position and the type stay in step.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.main.presentation.Application
import util.RequestContext

class KTPositionActionType(type: RequestContext.PositionActionType) {
    private val type: RequestContext.PositionActionType
    private var label: String

    init {
        this.type = type
        label = getLabelFor(type)
    }

    companion object {
        /**
         * Any index other than 0, including negative or out-of-range values, gives POSITION_CLOSE.
         */
        fun fromIndex(index: Int): KTPositionActionType {
            return when (index) {
                0 -> KTPositionActionType(RequestContext.PositionActionType.POSITION_OPEN)
                else -> KTPositionActionType(RequestContext.PositionActionType.POSITION_CLOSE)
            }
        }
        /**
         * Reads the label through the application context, so it needs that context to be
         * available.
         */
        fun getLabelFor(item: RequestContext.PositionActionType): String {
            return when (item) {
                RequestContext.PositionActionType.POSITION_OPEN -> Application.getContext().getString(R.string.open)
                RequestContext.PositionActionType.POSITION_CLOSE -> Application.getContext().getString(R.string.close)
            }
        }
        /**
         * The list order must match fromIndex and typeIndex: open at 0, close at 1.
         */
        fun getAllLabels(): ArrayList<String> {
            return arrayListOf(
                getLabelFor(RequestContext.PositionActionType.POSITION_OPEN),
                getLabelFor(RequestContext.PositionActionType.POSITION_CLOSE)
            )
        }
    }

    val typeIndex: Int
        get() {
            return when (type) {
                RequestContext.PositionActionType.POSITION_OPEN -> 0
                else -> 1
            }
        }
    val labelValue: String
        get() {
            return label
        }
}
