/*
 * Stores per-account exchange credentials and app-wide exchange switches in the "api_keys"
 * preferences file, behind one lazily created instance. Credential keys end in an account number.
 * The setters write to the account they are given, while the getters read the slot chosen by
 * selected_account, so a key saved for account 2 stays invisible until selected_account is 2.
 * getActiveCredentials combines the three credential getters into one APICredentials. The
 * certificate methods keep a set of accepted certificates together with a general flag. Writes use
 * apply, so they reach memory at once and disk later.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's API credentials, per account, and the app's settings for the exchange, kept in
 * SharedPreferences.
 */
public class ApiKeyProvider {

    private static ApiKeyProvider instance;
    private final SharedPreferences preferences;

    private ApiKeyProvider(Context context) {
        preferences = context.getSharedPreferences("api_keys", Context.MODE_PRIVATE);
    }

    public static ApiKeyProvider getInstance() {
        return getInstance(null);
    }

    /**
     * Synchronized so that two threads calling at the same moment don't each build an instance.
     * Only the first call's context is used; later contexts are ignored.
     */
    public static synchronized ApiKeyProvider getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's. With a null context this
            // falls back to Application.getContext, so the no-argument getInstance needs
            // Application.onCreate to have run first.
            instance = new ApiKeyProvider(context != null ? context.getApplicationContext() : Application.getContext());
        }
        return instance;
    }

    public int getSelectedAccount() {
        // Account 0 is read until another number is stored.
        return preferences.getInt("selected_account", 0);
    }

    public String getApiKey() {
        // Reads "api_key_" plus the selected account, for example "api_key_0" by default. Gives
        // null when that slot was never written.
        return preferences.getString("api_key_" + getSelectedAccount(), null);
    }

    public String getApiSecret() {
        return preferences.getString("secret_key_" + getSelectedAccount(), null);
    }

    public String getApiPassphrase() {
        return preferences.getString("passphrase_" + getSelectedAccount(), null);
    }

    public void setApiKey(String apiKey, int account) {
        // Writes to the account passed in, whichever account is currently selected.
        preferences.edit().putString("api_key_" + account, apiKey).apply();
    }

    public void setSecretKey(String secretKey, int account) {
        preferences.edit().putString("secret_key_" + account, secretKey).apply();
    }

    public void setPassphrase(String passphrase, int account) {
        preferences.edit().putString("passphrase_" + account, passphrase).apply();
    }

    public boolean isDemoMode() {
        return preferences.getBoolean("demo_mode", false);
    }

    public boolean isSandboxMode() {
        return preferences.getBoolean("sandbox_mode", false);
    }

    public boolean isAlternateApiEnabled() {
        return preferences.getBoolean("alternate_api", false);
    }

    /**
     * Whether futures amounts are shown as whole contracts.
     */
    public boolean isFixedDecimals() {
        return preferences.getBoolean("fixed_decimals", false);
    }

    /**
     * The credentials of the selected account, or null when none are stored.
     */
    public APICredentials getActiveCredentials() {
        String apiKey = getApiKey();
        // An empty key counts as no credentials, just like null. The secret and passphrase are not
        // checked and may be null inside the returned object.
        return apiKey == null || apiKey.isEmpty() ? null : new APICredentials(apiKey, getApiSecret(), getApiPassphrase());
    }

    /**
     * The kind of account the keys trade: FUTURES unless set otherwise.
     */
    public String getAccountType() {
        return preferences.getString("account_type", "FUTURES");
    }

    /**
     * Whether futures quantities are shown in the contract's underlying units rather than in
     * contracts.
     */
    public boolean isContractSizeApplied() {
        return preferences.getBoolean("contract_size_applied", false);
    }

    public boolean isFuturesAccountSelected() {
        return preferences.getBoolean("futures_account_selected", false);
    }

    public int getSelectedFuturesAccount() {
        return preferences.getInt("selected_futures_account", 0);
    }

    /**
     * Whether the user chose to go on past an invalid web certificate.
     */
    public boolean isInvalidCertificateAllowed() {
        return preferences.getBoolean("invalid_certificate_allowed", false);
    }

    /**
     * Whether the user chose to go on past this invalid certificate (host and certificate).
     */
    public boolean isInvalidCertificateAllowed(String certificate) {
        // Looks up the exact string in the stored set. The general flag read by the other overload
        // plays no part here.
        return preferences.getStringSet("allowed_certificates", new HashSet<String>()).contains(certificate);
    }

    public void allowInvalidCertificate(String certificate) {
        // Copies the stored set before adding to it, because the set returned by getStringSet must
        // not be changed in place.
        Set<String> allowed = new HashSet<>(preferences.getStringSet("allowed_certificates", new HashSet<String>()));
        allowed.add(certificate);
        // Sets the general flag and stores the enlarged set in one edit, so both change together.
        // Adding a certificate already in the set leaves the set as it was.
        preferences.edit().putBoolean("invalid_certificate_allowed", true).putStringSet("allowed_certificates", allowed).apply();
    }

    /**
     * The market the app trades in: FUTURES unless set otherwise.
     */
    public String getTradingMode() {
        return preferences.getString("trading_mode", "FUTURES");
    }

    public String getSelectedMarket() {
        return preferences.getString("selected_market", "FUTURES");
    }

    public String getDefaultSymbol() {
        return preferences.getString("default_symbol", "XBTUSDTM");
    }

    public String getAccountId() {
        return preferences.getString("account_id", null);
    }

    public String getUserId() {
        return preferences.getString("user_id", "");
    }

    /**
     * Key of the broker signature that orders carry; none is stored unless the app is set up as a
     * broker.
     */
    public String getSigningKey() {
        return preferences.getString("signing_key", null);
    }

    /**
     * Prefix of the client order ids the app gives its orders.
     */
    public String getPrefix() {
        return preferences.getString("order_prefix", "ft");
    }

    /**
     * The base coin of a symbol such as BTC-USDT.
     */
    public String getBaseCode(String symbol) {
        // Splits on '-' and keeps the first part. "BTC-USDT" gives "BTC", a symbol without a dash
        // such as "XBTUSDTM" comes back whole, and null gives an empty string.
        return symbol == null ? "" : symbol.split("-")[0];
    }

    /**
     * The quote coin of a symbol such as BTC-USDT; empty for a symbol without one.
     */
    public String getQuoteCode(String symbol) {
        String[] parts = symbol == null ? new String[0] : symbol.split("-");
        // A symbol without a dash, or an empty one, splits into a single part, so the quote is
        // empty. "BTC-USDT" gives "USDT".
        return parts.length > 1 ? parts[1] : "";
    }

    /**
     * Whether futures orders give their size as "qty" (the exchange's newer order API).
     */
    public boolean isFuturesV2() {
        return preferences.getBoolean("futures_v2", false);
    }

    public boolean isOrderTrackingEnabled() {
        return preferences.getBoolean("order_tracking", false);
    }

    public boolean isOrderSyncEnabled() {
        return preferences.getBoolean("order_sync", false);
    }

    public boolean isOrderEventsEnabled() {
        return preferences.getBoolean("order_events", false);
    }

    public boolean isPriceAlertsEnabled() {
        return preferences.getBoolean("price_alerts", false);
    }

    public boolean usesAlertSettings() {
        return preferences.getBoolean("uses_alert_settings", false);
    }

    public boolean isPushEnabled() {
        return preferences.getBoolean("push_enabled", false);
    }

    /**
     * Remembers which exchange order a position's client order id became.
     */
    public void savePositionOrder(String clientOid, String orderId, int positionIdx) {
        // The key combines the position index and the client order id, so index 1 with id "abc" is
        // stored under "position_order_1_abc". Saving the same pair again replaces the stored
        // order id.
        preferences.edit().putString("position_order_" + positionIdx + "_" + clientOid, orderId).apply();
    }

    /**
     * The currency that fiat amounts are shown in, by default USD.
     */
    public String getFiatSymbol() {
        return preferences.getString("fiat_symbol", "USD");
    }
}
