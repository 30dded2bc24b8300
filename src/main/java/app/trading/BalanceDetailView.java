/*
 * Detailed balance screen contract: show and hide pairs for balance, chart, list, placeholder,
 * filter and search states, lifecycle-named calls, and renderers for currency, generic, margin and
 * futures balances, wallet items, backups and a nav-drawer block. It shares many members with
 * BalanceView but is a separate type, and some shared ideas differ in shape, such as setLabel here
 * against showLabel there. isVisible is the only query; every other member pushes data in, with
 * lists as raw ArrayLists.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

import java.util.ArrayList;

public interface BalanceDetailView {
    void clearBalance();

    void dismissDialog();

    void hideBalance();

    void hideChart();

    void hideEmptyBalance();

    void hideEmptyList();

    void hideFilter();

    void hideLoading();

    void hidePlaceholder();

    void hideProgress();

    void hideSearch();

    void onBalanceEnd();

    void onBalanceStart();

    /**
     * Lifecycle-named members are plain interface methods; nothing here binds them to Android
     * callbacks, so the caller decides when they run.
     */
    void onDestroy();

    void onPause();

    void onRefresh();

    void onResume();

    void onStart();

    void onStop();

    void refreshBalance();

    void resetBalance();

    void setEnabled(boolean value);

    /**
     * The label and a percent flag arrive together; BalanceView's showLabel takes the label alone.
     */
    void setLabel(String balanceLabel, boolean percent);

    void setRefreshing(boolean value);

    void showAddress(String value);

    void showAlert();

    void showBackup();

    void showBackupItem(String title, WalletHistoryBackupItem item);

    void showCancel();

    void showChart();

    void showCheck();

    void showCoins(ArrayList rows, String value);

    void showConversion();

    void showCurrency(String value);

    void showCurrencyBalance(CurrencyBalanceItem item, String amount);

    void showDeposit();

    void showEmptyBalance();

    void showEmptyFutures();

    void showEmptyList();

    void showEmptyTable();

    void showEmptyView();

    void showError(String message);

    void showExport();

    void showFees();

    void showFilter();

    void showFooter();

    /**
     * Both futures calls take a FuturesBalanceResponse but differ in shape: one carries cancel,
     * password and confirmed flags, the other a total, a currency and a confirmed flag.
     */
    void showFuturesFlags(FuturesBalanceResponse response, boolean hasCancel, boolean hasPassword, boolean confirmed, String title);

    void showFuturesOverview(FuturesBalanceResponse response, double total, String currency, boolean confirmed, String title);

    /**
     * Generic balance rendering exists only in this interface, not in BalanceView.
     */
    void showGenericBalance(GenericBalanceResponse response);

    void showGenericDetail(GenericBalanceResponse response, boolean showDecimals, String currency);

    void showHeader();

    void showHistory();

    void showList(ArrayList list, String root);

    void showLoading();

    void showMarginDetail(MarginBalanceResponse response, double total, String currency, boolean focus);

    void showMarginFlags(MarginBalanceResponse response, boolean showDecimals, String currency);

    void showMarginOverview(MarginBalanceResponse response, double total, String currency, boolean focus, String title);

    void showMessage(String message);

    /**
     * Nav-drawer group: three members take a KTNavDrawerInfoItem, one takes raw rows, and the rest
     * carry no data.
     */
    void showNavDetail(KTNavDrawerInfoItem item);

    void showNavEmpty();

    void showNavHeader();

    void showNavInfo(KTNavDrawerInfoItem item);

    void showNavItems(ArrayList rows);

    void showNavLoading();

    void showNavSummary(KTNavDrawerInfoItem item);

    void showNote(String message);

    void showNotice();

    void showPairInfo(String first, String second, boolean muted, boolean withArrow);

    void showPlaceholder();

    /**
     * Same signature as BalanceView.showPositions, so callers can pass identical arguments to
     * either view.
     */
    void showPositions(ArrayList coins, double base, double total, String currency, double ratio, long timestamp, boolean focus);

    void showRetry();

    void showRows(ArrayList rows);

    void showSaved();

    void showSearch();

    void showSpinner();

    void showStatus(String message);

    void showSummary();

    void showSync();

    void showTitleText(String title);

    void showTotal();

    void showTransfer();

    void showWalletItems(ArrayList coins, String value);

    void showWalletName(String value);

    void showWithdraw();

    boolean isVisible();
}
