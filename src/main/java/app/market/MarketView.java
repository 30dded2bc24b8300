/*
 * Full market screen contract: everything MarketCompactView declares, with the same signatures,
 * plus search, confirmation, offline and retry states, a market summary, a price line, swipe,
 * filter reset and scrolling to the bottom. The two interfaces are independent types, so a class
 * implementing only this one cannot be used where a MarketCompactView is expected. All calls push
 * data into the view except getSelectedTab, and list arguments are raw ArrayLists.
 */
package app.market;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

public interface MarketView {
    void appendRows(ArrayList list, int position);

    void clearList();

    void dismissDialog();

    void hideEmptyChart();

    void hideKeyboard();

    void hideLoading();

    void hideNotice();

    void hideSearch();

    void refreshChart();

    void resetChart();

    void resetFilters();

    void scrollToBottom();

    void scrollToTop();

    void showBalances(ArrayList charts, ArrayList rows, boolean isLoading);

    /**
     * Takes an index and two ticker items, last and current, in one call;
     * MarketCompactView.showCandle has the same shape.
     */
    void showCandle(int index, ChartHistoryTickerItem last, ChartHistoryTickerItem current);

    void showConfirm(String tickers, String title);

    void showContent();

    void showEmpty();

    void showEmptyChart();

    void showError(String message);

    void showFilters(ArrayList rows, String current);

    void showHeader();

    void showHistory(ArrayList rows, String title, boolean showTitle);

    void showList(ArrayList rows, boolean asGrid);

    /**
     * The only member taking a MarketSummaryItem; base and quote strings, a double value, an int
     * week and a showMarket flag must come with it.
     */
    void showMarketSummary(MarketSummaryItem summary, String base, String quote, double value, int week, boolean showMarket);

    void showMarkets(ArrayList markets);

    void showMenu();

    void showNotice();

    void showOffline();

    void showOpenOrders(ArrayList orders, String title, boolean showTitle);

    void showOrders(ArrayList orders, int status, String tickers, String title, String right);

    void showPair(String tickers, String status);

    void showPermissions(int code, String[] permissions);

    void showPrice(double price, String currency);

    void showProgress();

    void showRefreshDone();

    void showRetry();

    void showRows(ArrayList list, int position);

    void showSearch();

    void showSwipe();

    void showSymbolItems(String time, ArrayList status);

    void showTicker(String time, String key, String value);

    void showTickerDetail(String symbol, String last, int pending, boolean high, boolean low);

    void showTitle(String time);

    void showToggles(boolean left, boolean right);

    void showTrades(ArrayList charts, int status, String tickers, String title, String right);

    void updateMarkets(ArrayList info);

    int getSelectedTab();
}
