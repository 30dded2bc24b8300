/*
 * Declares the calls a group screen receives. Group and item rows come as raw ArrayLists whose
 * element types only callers and implementers fix.
 */
package app.market;

import java.util.ArrayList;

public interface GroupView {
    void showAbout();

    void showGroup(ArrayList rows, String name);

    void showGroupItems(ArrayList rows, String title);

    void showGroupMessage(String message);

    void showIdle();

    void showLogout();

    void showSettings();

    void onReady();

    void onReset();
}
