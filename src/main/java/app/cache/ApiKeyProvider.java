package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;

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

    public static synchronized ApiKeyProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ApiKeyProvider(context != null ? context.getApplicationContext() : Application.getContext());
        }
        return instance;
    }

    public int getSelectedAccount() {
        return preferences.getInt("selected_account", 0);
    }

    public String getApiKey() {
        return preferences.getString("api_key_" + getSelectedAccount(), null);
    }

    public String getApiSecret() {
        return preferences.getString("secret_key_" + getSelectedAccount(), null);
    }

    public String getApiPassphrase() {
        return preferences.getString("passphrase_" + getSelectedAccount(), null);
    }

    public void setApiKey(String apiKey, int account) {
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
}
