/*
 * Repeats ListListener's three signatures and adds flag, text-list and load methods, so a class
 * implementing both interfaces shares those three bodies.
 */
package app.trading;

import java.util.ArrayList;

public interface ListUpdateListener {
    void onFlagChanged(String label, boolean enable);
    void onTextList(ArrayList values, String label);
    void onJoin();
    void onLoad();
    void onVisible();
    void onListPage(ArrayList items, int length);
}
