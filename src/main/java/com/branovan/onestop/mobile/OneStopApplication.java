/*
 * Runs at process start. It loads the stored server and local addresses, marks the local network
 * unverified, and passes them to the network connection, local route and server discovery.
 */
package com.branovan.onestop.mobile;

import android.app.Application;

/** Configures network routing and server discovery when the process starts. */
public final class OneStopApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Any failure silently skips the remaining setup rather than crashing startup.
        try {
            SecureStore store = new SecureStore(this);
            String server = store.get("server");
            String local = store.get("local-address");
            NetworkConnection.shared(this).configure(server);
            LocalServerRoute.setLocalNetwork(false);
            LocalServerRoute.configure(server, local);
            ServerDiscovery.shared(this).configure(server, local);
        } catch (Exception ignored) {}
    }
}
