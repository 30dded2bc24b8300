/*
 * Builds the app's OkHttp clients and their Retrofits. newClientBuilder supplies a builder whose
 * interceptor can send exchange requests to another host, buildRetrofit wraps a client with Gson
 * conversion and RxJava call adapters, and the singleton keeps one lazily built Retrofit that
 * reset drops. The other providers and RetrofitFactory all start from newClientBuilder, so every
 * client shares the redirect.
 */
package network;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the app's HTTP clients and the Retrofit of its signed calls. The API classes pass whole
 * URLs of the exchange, so the base URL only completes Retrofit.
 */
public class OkHttpClientFactory {

    /**
     * Setting that sends the exchange's requests (https://api*.kucoin.com) to another server, given
     * as its base URL, e.g. http://127.0.0.1:8080. Unset in a normal run.
     */
    public static final String API_URL_SETTING = "kucoin.api.url";

    /**
     * Retrofit requires a base URL even though the calls pass absolute URLs.
     */
    static final String BASE_URL = "https://api.kucoin.com/";

    /**
     * Access goes through synchronized methods, so creation and reset do not race.
     */
    private static OkHttpClientFactory instance;
    private Retrofit retrofit;

    public static synchronized OkHttpClientFactory getInstance() {
        if (instance == null) {
            instance = new OkHttpClientFactory();
        }
        return instance;
    }

    /**
     * A client builder with the app's settings applied.
     */
    public static OkHttpClient.Builder newClientBuilder() {
        // The property is read on every request, so setting or clearing it takes effect without
        // rebuilding any client.
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            String target = System.getProperty(API_URL_SETTING);
            HttpUrl url = chain.request().url();
            // The request passes through unchanged when no target is set or the host does not end
            // with "kucoin.com".
            if (target == null || target.isEmpty() || !url.host().endsWith("kucoin.com")) {
                return chain.proceed(chain.request());
            }
            // HttpUrl.get throws IllegalArgumentException when the target is not a valid http or
            // https URL.
            HttpUrl base = HttpUrl.get(target);
            HttpUrl redirected = url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            return chain.proceed(chain.request().newBuilder().url(redirected).build());
        });
    }

    /**
     * Every Retrofit made here converts with Gson and returns RxJava 1 Observables.
     */
    static Retrofit buildRetrofit(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Built on first use after creation or after a reset, and returned unchanged until the next
     * reset.
     */
    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = buildRetrofit(newClientBuilder().build());
        }
        return retrofit;
    }

    /**
     * Drops the Retrofit, so the next getRetrofit builds one on a new client.
     */
    public synchronized void reset() {
        // Callers that already hold the old Retrofit, or APIs created from it, keep using the old
        // client.
        retrofit = null;
    }
}
