/*
 * Trading screen contract driven from outside. The caller toggles parts of the screen through many
 * hide and show pairs and boolean setters, and pushes order book, order detail, exchange info,
 * charts, holdings, trade history and broker results into it. Only isReady and getSelectedTab
 * return values, so they are the two points where a driver can read view state back. Lists arrive
 * as raw ArrayLists and prices as a raw HashMap, so the compiler does not check element types and
 * caller and implementer must agree on them.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import java.util.ArrayList;
import java.util.HashMap;

public interface TradingView {
    void appendTrades(ArrayList rows, int position);

    void clearOrders();

    void dismissDialog();

    /**
     * Returns an int tab index; what each number means is set by the implementation, not here.
     */
    int getSelectedTab();

    void hideAssets();

    void hideAuth();

    void hideBottomBar();

    void hideCancelled();

    void hideCharts();

    void hideConfirmButton();

    void hideDepth();

    void hideDivider();

    void hideDone();

    void hideEmptyOrders();

    void hideEmptyResults();

    void hideFab();

    void hideFilter();

    void hideGraph();

    void hideHelp();

    void hideHistory();

    void hideHoldings();

    void hideJobs();

    void hideLock();

    void hideLoading();

    void hideMarket();

    void hideMarketName();

    void hideMenu();

    void hideOrderButtons();

    void hidePending();

    void hidePin();

    void hidePosition();

    void hidePreview();

    void hideProgress();

    void hideRecap();

    void hideRefresh();

    void hideRetry();

    void hideRetryAll();

    void hideRetryLabel();

    void hideScale();

    void hideSearch();

    void hideSellList();

    void hideSettings();

    void hideSide();

    void hideSpread();

    void hideStatus();

    void hideStopButton();

    void hideSubmit();

    void hideSync();

    void hideTabs();

    void hideTimeout();

    void hideTimer();

    void hideTradeHistory();

    void hideTradeResult();

    void hideVerify();

    void hideVolume();

    void hideZoom();

    /**
     * A boolean query a caller can check before pushing data; what counts as ready is up to the
     * implementer.
     */
    boolean isReady();

    void refreshTrades();

    /**
     * Setter group: each takes a single boolean or int, unlike the argument-free hide and show
     * calls, so one call can switch either way.
     */
    void setBottomVisible(boolean value);

    void setChartVisible(boolean value);

    void setEmptyTextVisible(boolean visible);

    void setFab(boolean value);

    void setIndex(int value);

    void setLoading(boolean value);

    void setPage(int page);

    void setReasonVisible(boolean visible);

    void setSearchEnabled(boolean value);

    void setSelection(int value);

    void setSorted(boolean value);

    void setSummaryVisible(boolean value);

    void setToolbarVisible(boolean value);

    void showAccount(String account);

    void showAccountEmpty();

    void showAlerts();

    void showAmount(double amount);

    void showAssets(ArrayList assets);

    void showAuthRequired();

    void showBalance();

    /**
     * Balance rows and futures rows travel as two separate lists with a sync flag.
     */
    void showBalanceRows(ArrayList rows, ArrayList futures, boolean sync);

    void showBanner(String message);

    void showBrokerError(String message);

    void showBrokerReady();

    void showBuyList(ArrayList rows);

    void showCancel();

    void showCancelButton();

    /**
     * Candles and volumes come as two separate raw lists in one call; nothing in this signature
     * ties their lengths together.
     */
    void showCandles(ArrayList candles, ArrayList volumes, String open, String close, int volume, int fill);

    /**
     * Same index, last and current shape as showCandle in the market views, under a different
     * name.
     */
    void showCandleSticks(int position, ChartHistoryTickerItem last, ChartHistoryTickerItem current);

    void showChart();

    void showChartEmpty();

    void showChartLoading();

    void showChartTitle(String title);

    void showCharts();

    /**
     * The close, open and order forms all use the shape double, int, boolean, String but with
     * different parameter names, so the compiler will not catch arguments passed in another
     * method's order.
     */
    void showCloseForm(double update, int volume, boolean fill, String open);

    void showConfirmButton();

    void showCurrency(String currency);

    void showCurrencyValue(String openLabel, String priceLabel);

    void showDepth();

    void showDetails();

    void showDialogPrompt(String message, boolean showProgress, boolean showCancel);

    void showDivider();

    void showDone();

    void showEditor();

    void showEmpty();

    void showEmptyHoldings();

    void showEmptyOrders();

    void showEmptyPin();

    void showEmptyResults();

    void showEmptyText(String text);

    void showExchange();

    /**
     * showExchangeDetail and showExchangeInfo carry the same three values in different orders:
     * info comes first here and last in showExchangeInfo.
     */
    void showExchangeDetail(ExchangeInfoItem info, String openLabel, String priceLabel);

    void showExchangeInfo(String openLabel, String priceLabel, ExchangeInfoItem info);

    void showFailure();

    void showFee(double fee, String currency);

    void showFilter();

    void showFilterMenu();

    void showFooter();

    void showFuture();

    void showGraph();

    void showHeader();

    /**
     * showHeading and showHeading2 share one String parameter; only the name distinguishes them.
     */
    void showHeading(String broker);

    void showHeading2(String broker);

    void showHelp();

    void showHistoryHeader();

    void showHoldingLabel(String text);

    /**
     * The three holding list calls differ only in their extra argument: a clearAnchor flag, an int
     * mode, or none.
     */
    void showHoldingList(ArrayList rows, boolean clearAnchor);

    void showHoldingRows(ArrayList rows, int mode);

    void showHoldingValue(double value);

    void showHoldings(ArrayList rows);

    void showJobs();

    void showLimitPrice(double price);

    void showList(ArrayList rows, String openLabel, boolean allowRecent);

    void showLoading();

    void showLock();

    void showLockReason(String title);

    void showMargin(double amount, String iconRes);

    void showMarket(String right);

    void showMarketName(String tag);

    void showMenu();

    void showMenuItems();

    void showMessage(String message);

    void showMore();

    /**
     * Four raw lists in one call (rows, coins, srcCoins and rates), with no type or length link
     * between them.
     */
    void showMultiLists(ArrayList rows, ArrayList coins, ArrayList srcCoins, ArrayList rates);

    void showNetwork();

    void showNetworkError();

    void showNote(String title);

    void showNotice();

    void showOpenForm(double price, int amount, boolean convert, String update);

    void showOpenOrderList(ArrayList rows, String left, boolean showTitle);

    void showOrderBook(OrderBookResponse orderBook);

    void showOrderButtons();

    void showOrderDetail(OrderDetailResponse response, boolean focus);

    void showOrderDetailLabel(OrderDetailResponse response, String label);

    void showOrderError(String message);

    void showOrderForm(double update, int value, boolean animate, String textArg);

    void showOrderInfo(String price, String cancelLabel, int arg2, boolean hasCancel, boolean updateRange);

    void showOrderSent();

    /**
     * The largest call in the interface: nine arguments, two doubles, five Strings and two flags.
     * Several of the Strings are adjacent, and the compiler cannot tell them apart if they are
     * swapped.
     */
    void showOrderSummary(double amount, double value, String accessLabel, String side, String total, String currency, String highlight, boolean spinnerEnabled, boolean progressEnabled);

    void showOrders();

    void showPair();

    void showPairLabel(String formattedPair, String pair);

    void showPairTitle(String header, String trade, String market);

    /**
     * Same int code and String array shape as showPermissions in both market views.
     */
    void showPermissions(int code, String[] permissions);

    void showPin();

    void showPinValue(double value, String currency);

    void showPosition();

    void showPreview();

    void showPrice(double price, int volume);

    /**
     * The only member taking a map; the raw HashMap leaves key and value types to caller and
     * implementer.
     */
    void showPriceMap(HashMap prices);

    void showPriceValue(double price);

    void showProgress();

    void showQuantity(double quantity, int volume);

    void showRange(double update);

    void showRate(double total);

    /**
     * The only float parameter in the interface; the other numeric values are doubles or ints.
     */
    void showRatio(float value);

    void showReason(String title);

    void showRecap();

    void showRecent(ArrayList rows, int position);

    void showRecentItems(ArrayList rows, String openLabel);

    void showRecentLabel(String openLabel);

    void showRefresh();

    void showRefreshDone();

    void showRefreshing();

    void showRetry();

    void showRetryAll();

    void showRetryButton();

    void showRetryLabel();

    void showScale();

    void showSearchBar();

    void showSearchResults(ArrayList rows, String defaultQuery);

    /**
     * Search rows take the same int mode argument as showHoldingRows.
     */
    void showSearchRows(ArrayList rows, int mode);

    void showSelection();

    void showSelectionLabel(String openLabel);

    void showSell();

    void showSellList();

    void showSettings();

    void showSide();

    void showSideMenu();

    void showSpread();

    void showSpreadValue(double ask);

    void showStatus(String openLabel);

    void showStatusBar();

    void showStatusIcon();

    void showStatusText(String title);

    void showStop(double update);

    void showStopButton();

    void showStopLabel(String openLabel);

    void showStopPrice(double price);

    void showSubmit();

    void showSummary();

    void showSuccess();

    void showSwipe();

    void showSymbol(String symbol);

    void showSymbolList(String dateLabel, ArrayList rows);

    void showSync();

    void showSyncError();

    void showTab(int index);

    void showTabs();

    void showTicker(String text, String open, String close);

    void showTimeout();

    void showTimer();

    void showTimerText(String open);

    void showToolbar();

    void showTotalValue(double amount);

    void showTrade();

    /**
     * showTradeHistory and showTradeList have identical signatures, so a call routed to the wrong
     * one still compiles.
     */
    void showTradeHistory(ArrayList rows, int position, String openLabel, String priceLabel, String closeLabel);

    void showTradeList(ArrayList rows, int position, String openLabel, String priceLabel, String closeLabel);

    /**
     * Takes a BrokerTradeResult, as PositionView.showTradeResult also does.
     */
    void showTradeResult(BrokerTradeResult result);

    void showTradeRows(ArrayList rows, int position);

    void showTransfers();

    void showUnit(String openLabel);

    void showUnitValue(double update, String color);

    void showVerify();

    void showVolume();

    void showWarning(String title);
}
