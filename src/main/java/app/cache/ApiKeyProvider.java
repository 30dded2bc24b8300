package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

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
     * The currency that fiat amounts are shown in, by default USD.
     */
    public String getFiatSymbol() {
        return preferences.getString("fiat_symbol", "USD");
    }
}
