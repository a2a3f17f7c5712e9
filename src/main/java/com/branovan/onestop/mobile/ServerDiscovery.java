/*
 * Checks whether the server's local address can be used: on the home Wi-Fi that HomeWifi allows,
 * the local address must complete a TLS handshake whose trusted certificate names the server's
 * own host. Then the local route is turned on and NetworkConnection hears that the phone is home.
 */
package com.branovan.onestop.mobile;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

final class ServerDiscovery {
    private static ServerDiscovery shared;
    private final Context context;
    private volatile String server = "";
    private volatile String local = "";
    private volatile CountDownLatch initial = new CountDownLatch(0);

    private ServerDiscovery(Context context) { this.context = context; }

    static synchronized ServerDiscovery shared(Context context) {
        if (shared == null) shared = new ServerDiscovery(context.getApplicationContext());
        return shared;
    }

    void configure(String server, String local) {
        this.server = server == null ? "" : server;
        this.local = local == null ? "" : local;
        refresh();
    }

    void refresh() {
        CountDownLatch done = new CountDownLatch(1);
        initial = done;
        String origin = server, address = local;
        new Thread(() -> {
            try {
                if (!origin.isEmpty() && !address.isEmpty() && new HomeWifi(context, new SecureStore(context)).localAllowed(origin)
                        && sameServer(origin, address)) {
                    LocalServerRoute.setLocalNetwork(true);
                    NetworkConnection.shared(context).home(true);
                }
            } catch (Exception ignored) {
            } finally { done.countDown(); }
        }, "OneStop-discovery").start();
    }

    /** Waits up to 3 s for the latest check to finish. */
    void awaitInitial() {
        try { initial.await(3, TimeUnit.SECONDS); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    static boolean sameServer(String origin, String address) {
        try {
            URI server = new URI(origin), local = new URI(address);
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(local.getHost(), local.getPort() < 0 ? 443 : local.getPort()), 3000);
            try (SSLSocket socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket(plain, server.getHost(), server.getPort() < 0 ? 443 : server.getPort(), true)) {
                socket.setSoTimeout(3000);
                SSLParameters parameters = socket.getSSLParameters();
                // The handshake itself checks that the certificate names the server's host.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                if (!server.getHost().matches("[0-9.:\\[\\]]+"))
                    parameters.setServerNames(Collections.singletonList(new SNIHostName(server.getHost())));
                socket.setSSLParameters(parameters);
                socket.startHandshake();
                return true;
            }
        } catch (Exception e) { return false; }
    }
}
