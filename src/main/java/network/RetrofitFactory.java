/*
 * Builds a new Retrofit for one account, on a new client from OkHttpClientFactory.newClientBuilder
 * with the caller's interceptors added after the redirect interceptor. build returns null when
 * there are no credentials.
 */
package network;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;

import java.util.ArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Builds a Retrofit on a client of its own for one account's calls, with the given interceptors;
 * the calls carry that account's signed headers themselves.
 */
public class RetrofitFactory {

    /**
     * Added in list order on every build call.
     */
    private final ArrayList<Interceptor> interceptors;
    /**
     * Only checked for null here, and never read otherwise.
     */
    private final APICredentials credentials;
    /**
     * Only whether it is above zero matters.
     */
    private final int retries;

    public RetrofitFactory(ArrayList<Interceptor> interceptors, APICredentials credentials, int retries) {
        this.interceptors = interceptors;
        this.credentials = credentials;
        this.retries = retries;
    }

    /**
     * Null without credentials to use.
     */
    public Retrofit build() {
        // No client is built without credentials, so callers must handle a null Retrofit.
        if (credentials == null) return null;
        // Example: retries 0 turns off OkHttp's retry on connection failure, while 1 or 5 both
        // turn it on.
        OkHttpClient.Builder builder = OkHttpClientFactory.newClientBuilder().retryOnConnectionFailure(retries > 0);
        // These run after the redirect interceptor, so they see a request URL that may already be
        // redirected.
        for (Interceptor interceptor : interceptors) builder.addInterceptor(interceptor);
        return OkHttpClientFactory.buildRetrofit(builder.build());
    }
}
