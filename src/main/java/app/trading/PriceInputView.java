/*
 * Price entry dialog contract: confirm, cancel and close actions, lifecycle-named calls, hints, an
 * amount and a limit as doubles, option and item lists, and a warning.
 */
package app.trading;

import java.util.ArrayList;

public interface PriceInputView {
    void hideEmpty();

    void onCancel();

    void onClose();

    void onConfirm();

    void onPause();

    void onStart();

    void onStop();

    void showAddressHint(String hint);

    void showAmount(double amount);

    void showDetail(String detail);

    void showError(String message);

    void showHint(String hint);

    void showItems(ArrayList rows, String title);

    void showLimit(double update);

    void showOptions(ArrayList rows, String title);

    void showPriceInfo(String label, String currency, double value);

    void showTitle(String title);

    void showWarning();
}
