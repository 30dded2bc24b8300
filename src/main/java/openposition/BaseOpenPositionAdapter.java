/*
 * Base adapter for the open-positions list, fixing what screens need: replace or clear the items,
 * set the row-action listener, and refresh a bound row's chart, orders section or figures without
 * rebinding it. Subclasses supply the RecyclerView binding itself.
 */
package openposition;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

/**
 * The open-positions list as screens use it: the items, the listener for the rows' actions, and
 * the parts of a bound row that can be refreshed on their own.
 */
public abstract class BaseOpenPositionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Empties the list without notifying the view.
     */
    public abstract void clearItems();

    /**
     * Replaces the list with the given positions and refreshes the view.
     */
    public abstract void setItems(ArrayList items);

    /**
     * The listener receives every row action defined in OpenPositionListener.
     */
    public abstract void setListener(OpenPositionListener listener);

    /**
     * Draws the position's price history into the row's chart.
     */
    public abstract void bindChart(OpenPositionResponse response, RecyclerView.ViewHolder holder);

    /**
     * Shows the position's open orders in the row.
     */
    public abstract void bindOrdersSection(OpenPositionResponse response, RecyclerView.ViewHolder holder);

    /**
     * Refreshes the row's figures (PnL, ROE, value, margin, price bar) from the position.
     */
    public abstract void bindPositionDetails(OpenPositionResponse response, RecyclerView.ViewHolder holder);
}
