/*
 * Declares what a compact market screen offers to the code that drives it: list, chart, dialog,
 * keyboard and notice controls, plus display of balances, orders, trades, tickers and filters. Its
 * members are a subset of MarketView's with identical signatures, but neither interface extends
 * the other, so a change to one is not carried to the other. Lists travel as raw ArrayLists, so
 * the compiler does not check element types.
 */
package app.market;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;

import java.util.ArrayList;

public interface MarketCompactView {
    void appendRows(ArrayList list, int position);

    void clearList();

    void dismissDialog();

    void hideEmptyChart();

    void hideKeyboard();

    void hideLoading();

    void hideNotice();

    void refreshChart();

    void resetChart();

    void scrollToTop();

    void showBalances(ArrayList charts, ArrayList rows, boolean isLoading);

    void showCandle(int index, ChartHistoryTickerItem last, ChartHistoryTickerItem current);

    void showContent();

    void showEmpty();

    void showEmptyChart();

    void showError(String message);

    void showFilters(ArrayList rows, String current);

    void showHeader();

    void showHistory(ArrayList rows, String title, boolean showTitle);

    void showList(ArrayList rows, boolean asGrid);

    void showMarkets(ArrayList markets);

    void showMenu();

    void showNotice();

    void showOpenOrders(ArrayList orders, String title, boolean showTitle);

    void showOrders(ArrayList orders, int status, String tickers, String title, String right);

    void showPair(String tickers, String status);

    void showPermissions(int code, String[] permissions);

    void showProgress();

    void showRefreshDone();

    void showRows(ArrayList list, int position);

    void showSymbolItems(String time, ArrayList status);

    void showTicker(String time, String key, String value);

    void showTickerDetail(String symbol, String last, int pending, boolean high, boolean low);

    void showTitle(String time);

    void showToggles(boolean left, boolean right);

    void showTrades(ArrayList charts, int status, String tickers, String title, String right);

    void updateMarkets(ArrayList info);

    /**
     * The only member that returns a value, so tab selection is the one piece of state the driver
     * reads back instead of pushing in.
     */
    int getSelectedTab();
}
