/*
 * Per-card click handler. The constructor captures a card's anchor view, two text views, a toggle
 * view, its CardEntry and the host CardListScreen, and every click forwards all six, followed by
 * the clicked view, to the static CardListScreen.onCardClick.
 */
package app.screen;

import android.view.View;
import android.widget.TextView;

import app.model.CardEntry;

public final class CardClickListener implements android.view.View.OnClickListener {
    public final View anchorView;
    public final CardListScreen host;
    public final TextView primaryText;
    public final View toggleView;
    public final TextView secondaryText;
    public final CardEntry entry;

    public CardClickListener(View anchorView, CardListScreen host, TextView primaryText, View toggleView, TextView secondaryText, CardEntry entry) {
        this.anchorView = anchorView;
        this.host = host;
        this.primaryText = primaryText;
        this.toggleView = toggleView;
        this.secondaryText = secondaryText;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        // host is passed as a plain argument because onCardClick is static.
        CardListScreen.onCardClick(this.anchorView, this.host, this.primaryText, this.toggleView, this.secondaryText, this.entry, view);
    }
}
