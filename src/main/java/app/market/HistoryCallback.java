/*
 * Delivers one history page (rows, pair, market, page, total) plus start, finish, error, cancel,
 * refresh and clear notices.
 */
package app.market;

import java.util.ArrayList;

public interface HistoryCallback {
    void showHistoryPage(ArrayList rows, String pair, String market, int page, int total);

    void onStarted();

    void onFinished();

    void onError();

    void onCancel();

    void onRefresh();

    void onClear();
}
