/*
 * Balance screen contract covering balance, chart, list, export, filter and search visibility,
 * lifecycle-named calls, and display of currency, margin and futures balances, holdings,
 * positions, wallet items and backups. It is not related by type to BalanceDetailView, although
 * many members match. This one adds a checked state, a dialog, save and a no-balance state, and
 * splits margin output into balance, detail and summary calls and futures output into balance and
 * detail calls. isVisible is the only member returning a value.
 */
package app.trading;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;

import java.util.ArrayList;

public interface BalanceView {
    void clearBalance();

    void dismissDialog();

    void hideBalance();

    void hideChart();

    void hideEmptyBalance();

    void hideEmptyList();

    void hideExport();

    void hideFilter();

    void hideLoading();

    void hidePlaceholder();

    void hideProgress();

    void hideSearch();

    void onBalanceEnd();

    void onBalanceStart();

    void onDestroy();

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    void refreshBalance();

    void resetBalance();

    void setChecked(boolean value);

    void setEnabled(boolean value);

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

    void showCurrencyBalance(CurrencyBalanceItem item, String value);

    void showDeposit();

    void showDialog();

    void showEmptyBalance();

    void showEmptyFutures();

    void showEmptyList();

    void showEmptyTable();

    void showError(String message);

    void showExport();

    void showFees();

    void showFilter();

    void showFuturesBalance(FuturesBalanceResponse response, double total, String currency, boolean focus);

    /**
     * The widest futures call: besides the total and currency it takes focus, showAll and
     * keepScroll flags.
     */
    void showFuturesDetail(FuturesBalanceResponse response, double total, String currency, boolean focus, boolean showAll, boolean keepScroll);

    void showHeader();

    void showHistory();

    /**
     * Holdings take two doubles, total and usd, plus a showUsd flag; a caller must still pass a
     * usd value when showUsd is false.
     */
    void showHoldings(ArrayList coins, double total, double usd, String currency, boolean showUsd);

    void showLabel(String balanceLabel);

    void showList(ArrayList list, String root);

    void showLoading();

    /**
     * Three margin members share one signature (response, total, currency, focus); only the method
     * name selects the rendering.
     */
    void showMarginBalance(MarginBalanceResponse response, double total, String currency, boolean focus);

    void showMarginDetail(MarginBalanceResponse response, double total, String currency, boolean focus);

    void showMarginSummary(MarginBalanceResponse response, double total, String currency, boolean focus);

    void showMessage(String message);

    void showNoBalance();

    void showNote(String message);

    void showNotice();

    void showPlaceholder();

    /**
     * Seven arguments, including a long timestamp and a ratio; the signature is identical to
     * BalanceDetailView.showPositions.
     */
    void showPositions(ArrayList coins, double base, double total, String currency, double ratio, long timestamp, boolean focus);

    void showRetry();

    void showRows(ArrayList rows);

    void showSave();

    void showSaved();

    void showSearch();

    void showSpinner();

    void showStatus(String message);

    void showSummary();

    void showSync();

    void showTotal();

    void showTransfer();

    void showWalletItems(ArrayList coins, String value);

    void showWalletName(String value);

    void showWithdraw();

    boolean isVisible();
}
