/*
 * Lazily creates one shared Retrofit on a freshly built client with the app's interceptor, kept
 * apart from the clients of the other providers.
 */
package network;

import retrofit2.Retrofit;

/**
 * Retrofit of the alternate API client, used when that setting is on.
 */
public class AlternateRetrofitProvider {

    private static AlternateRetrofitProvider instance;
    /**
     * Built once when the single instance is constructed, so later changes to the client settings
     * do not reach it.
     */
    private final Retrofit retrofit = OkHttpClientFactory.buildRetrofit(OkHttpClientFactory.newClientBuilder().build());

    public static synchronized AlternateRetrofitProvider getInstance() {
        if (instance == null) {
            instance = new AlternateRetrofitProvider();
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
