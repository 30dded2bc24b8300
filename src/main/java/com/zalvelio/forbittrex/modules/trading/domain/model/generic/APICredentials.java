/*
 * An immutable holder for an account's key, secret and passphrase, as built by
 * ApiKeyProvider.getActiveCredentials from the selected account. The secret and passphrase may be
 * null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * An account's API key, secret and passphrase.
 */
public class APICredentials {

    private final String apiKey;
    private final String apiSecret;
    private final String passphrase;

    public APICredentials(String apiKey, String apiSecret, String passphrase) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getPassphrase() {
        return passphrase;
    }
}
