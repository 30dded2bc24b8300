/*
 * Reports whether the device has an active, connected network, asking ConnectivityManager on every
 * call instead of caching the answer.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkMonitor {

    private final ConnectivityManager connectivityManager;

    private NetworkMonitor(Context context) {
        // The service is looked up once per instance, and getInstance creates a new instance each
        // time.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkMonitor getInstance(Context context) {
        return new NetworkMonitor(context);
    }

    public boolean isConnected() {
        // No active network gives null, which counts as not connected.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
