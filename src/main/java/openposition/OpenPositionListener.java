/*
 * Callbacks from the open-positions rows to their screen, each passing the position the row was
 * bound to, and the row index for actions that need to locate it in the list.
 */
package openposition;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/**
 * What a row of the open-positions list asks of its screen. The index is the row's position in
 * the list when it was bound.
 */
public interface OpenPositionListener {

    /**
     * The auto-deposit margin box was toggled; the position already holds the new state.
     */
    void onAutoMarginChanged(OpenPositionResponse response);

    /**
     * Asks the screen to let the user add margin to this position.
     */
    void onAddMarginClick(OpenPositionResponse response);

    /**
     * Asks the screen to show this position's open orders, given the row index.
     */
    void onShowOrdersClick(OpenPositionResponse response, int position);

    /**
     * The row itself was tapped, with no other action implied.
     */
    void onPositionClick(OpenPositionResponse response);

    /**
     * Asks the screen to close the position at once, given the row index.
     */
    void onCloseNowClick(OpenPositionResponse response, int position);

    /**
     * Asks the screen to show the closing options for the row at the given index.
     */
    void onCloseOptionsClick(OpenPositionResponse response, int position);

    /**
     * Asks the screen for the detailed closing options of the row at the given index.
     */
    void onCloseOptionsDetailClick(OpenPositionResponse response, int position);
}
