/*
 * Holds one lazily created instance and its interceptor list. getInterceptors returns the live
 * list, so anything added to it is seen by every later caller.
 */
package cache;

import java.util.ArrayList;

import okhttp3.Interceptor;

/**
 * The app's network configuration: the interceptors added to each client built for an account.
 * This version adds none.
 */
public class AppConfig {

    private static AppConfig instance;
    private final ArrayList<Interceptor> interceptors = new ArrayList<>();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public ArrayList<Interceptor> getInterceptors() {
        return interceptors;
    }
}
