/*
 * Declares three void methods; onListPage passes a raw ArrayList together with an int.
 */
package app.trading;

import java.util.ArrayList;

public interface ListListener {
    void onJoin();
    void onVisible();
    void onListPage(ArrayList items, int length);
}
