/*
 * Search screen contract: start and stop notices, an int-keyed boolean status, item lists, and
 * results with a filter, a flag and a count.
 */
package app.market;

import java.util.ArrayList;

public interface SearchView {
    void onStarted();

    void onStopped();

    void setStatus(int code, boolean value);

    void showEmptyState();

    void showItems(ArrayList items);

    void showSearchResults(ArrayList results, String filter, boolean showFilter, int count);
}
