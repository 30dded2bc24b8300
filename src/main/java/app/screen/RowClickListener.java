/*
 * Per-row click handler. The constructor captures a row's anchor view, two text views, a toggle
 * view, its RowEntry and the host RowListScreen, and every click passes all six, then the clicked
 * view, to the static RowListScreen.onRowClick.
 */
package app.screen;

import android.view.View;
import android.widget.TextView;

import app.model.RowEntry;

public final class RowClickListener implements android.view.View.OnClickListener {
    public final View anchorView;
    public final RowListScreen host;
    public final TextView primaryText;
    public final View toggleView;
    public final TextView secondaryText;
    public final RowEntry entry;

    public RowClickListener(View anchorView, RowListScreen host, TextView primaryText, View toggleView, TextView secondaryText, RowEntry entry) {
        this.anchorView = anchorView;
        this.host = host;
        this.primaryText = primaryText;
        this.toggleView = toggleView;
        this.secondaryText = secondaryText;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        // Because onRowClick is static, host goes in as an ordinary argument.
        RowListScreen.onRowClick(this.anchorView, this.host, this.primaryText, this.toggleView, this.secondaryText, this.entry, view);
    }
}
