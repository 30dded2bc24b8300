/*
 * Lazily creates one shared Retrofit for the exchange's public calls, on a client built only for
 * it.
 */
package network;

import retrofit2.Retrofit;

/**
 * Retrofit of the exchange's public, unsigned calls, on a client of its own.
 */
public class PublicRetrofitProvider {

    private static PublicRetrofitProvider instance;
    /**
     * Made once with the single instance and never rebuilt, unlike the factory's resettable
     * Retrofit.
     */
    private final Retrofit retrofit = OkHttpClientFactory.buildRetrofit(OkHttpClientFactory.newClientBuilder().build());

    public static synchronized PublicRetrofitProvider getInstance() {
        if (instance == null) {
            instance = new PublicRetrofitProvider();
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
