/*
 * Decides when server traffic must leave over cellular data instead of the default network, and
 * supplies those sockets as LocalServerRoute's remote connector. A single shared instance loads
 * stored preferences. Each setting change calls changed(), which posts to the main thread to drop
 * an unneeded cellular request and notify listeners. connect tries a plain socket unless cellular
 * is preferred, then prepareMobile requests a validated cellular network and waits on a latch.
 * Each connection attempt is then bound to that network. Bound sockets are counted so the periodic
 * check releases the request only when none are open.
 */
package com.branovan.onestop.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Coordinates Wi-Fi and explicitly permitted cellular data for OneStop Server traffic. */
final class NetworkConnection implements LocalServerRoute.RemoteConnector {
    /**
     * Process-wide instance, created lazily under the class lock by shared().
     */
    private static NetworkConnection shared;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    private final ConnectivityManager connectivity;
    private final SecureStore secure;
    private final HomeWifi homeWifi;
    private volatile String origin = "";
    private volatile String label = "";
    private volatile boolean configured;
    private volatile boolean enabled;
    private volatile boolean preferMobile;
    private volatile boolean home;
    /**
     * The callback currently filed with ConnectivityManager, or null when none is pending.
     * Callbacks compare themselves against it to ignore stale events.
     */
    private volatile ConnectivityManager.NetworkCallback request;
    /**
     * The validated cellular network found by the current request; null until one appears or after
     * it is lost or released.
     */
    private volatile Network selected;
    /**
     * Default network last seen by refresh, compared to detect a change of default network.
     */
    private Network lastDefault;
    /**
     * Elapsed-realtime of the last cellular request or bound-socket close; the idle check compares
     * it against 60 s.
     */
    private volatile long usedAt;
    /**
     * Latch that connecting threads wait on for a cellular network. It starts already open, so
     * waiting before any request returns at once.
     */
    private volatile CountDownLatch available = new CountDownLatch(0);
    /**
     * Number of open cellular-bound sockets. Each socket is counted once when created and
     * decremented once on close.
     */
    private final AtomicInteger sockets = new AtomicInteger();
    private final Set<Socket> bound = ConcurrentHashMap.newKeySet();

    static synchronized NetworkConnection shared(Context context) throws Exception {
        // Stores the application context so the long-lived instance is not tied to the caller's
        // context.
        if (shared == null) shared = new NetworkConnection(context.getApplicationContext());
        return shared;
    }

    private NetworkConnection(Context context) throws Exception {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        secure = new SecureStore(context);
        homeWifi = new HomeWifi(context, secure);
        configure(secure.get("server"));
        LocalServerRoute.setRemoteConnector(this);
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // Every 30 s the cellular request is dropped when no bound socket is open and
                // either cellular is no longer required or nothing has used it for over 60 s. The
                // runnable reposts itself, so the check keeps repeating.
                if (sockets.get() == 0 && (!required()
                        || SystemClock.elapsedRealtime() - usedAt > 60_000))
                    release();
                main.postDelayed(this, 30_000);
            }
        }, 30_000);
    }

    void configure(String serverOrigin) throws Exception {
        origin = serverOrigin;
        label = secure.get("preferred-network-label");
        configured = "true".equals(secure.get("connection-preferences-set"));
        enabled = ConnectionPolicy.enabled(secure.get("mobile-away"), configured);
        changed();
    }

    void preferences(String networkLabel, boolean mobileAway, boolean allowMobileData)
            throws Exception {
        String safeLabel = ConnectionPolicy.label(networkLabel);
        // Rejects allowing mobile data before anything is saved, so a refused call leaves stored
        // preferences unchanged.
        if (allowMobileData && !ConnectionPolicy.remoteAddress(origin))
            throw new IOException("Mobile data needs your server's Internet HTTPS address. A private IP or .local address works only at home.");
        secure.put("preferred-network-label", safeLabel);
        secure.put("mobile-away", String.valueOf(mobileAway));
        secure.put("connection-preferences-set", "true");
        label = safeLabel;
        // preferMobile also needs allowMobileData and is never written to the store, so it starts
        // false after a restart.
        enabled = mobileAway;
        preferMobile = mobileAway && allowMobileData;
        configured = true;
        changed();
    }

    boolean localAllowed() { return homeWifi.localAllowed(origin); }
    boolean homeWifiPermissionGranted() { return homeWifi.permitted(); }

    void rememberHomeWifi() throws Exception {
        homeWifi.remember();
        // Home status and the route's local flag are reset, so home must be confirmed again
        // through home(true).
        home = false;
        LocalServerRoute.setLocalNetwork(false);
        changed();
    }

    void forgetHomeWifi() throws Exception {
        homeWifi.forget();
        home = false;
        LocalServerRoute.setLocalNetwork(false);
        changed();
    }

    void home(boolean value) {
        // Repeated values are ignored so listeners hear only real changes.
        if (home == value) return;
        home = value;
        changed();
    }

    void refresh() {
        Network active = connectivity.getActiveNetwork();
        // Continues only when the active network object differs from the last one seen, including
        // a change to or from null.
        if (Objects.equals(active, lastDefault)) return;
        lastDefault = active;
        // A new default network clears the cellular preference and home status until they are set
        // again.
        preferMobile = false;
        home = false;
        LocalServerRoute.setLocalNetwork(false);
        NetworkCapabilities caps = capabilities();
        // When the new default is a VPN, every cellular-bound socket is closed and the cellular
        // request released.
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            for (Socket socket : bound) {
                try { socket.close(); } catch (IOException ignored) {}
            }
            release();
        }
        changed();
    }

    void addListener(Runnable listener) { listeners.add(listener); }
    void removeListener(Runnable listener) { listeners.remove(listener); }

    private void changed() {
        LocalServerRoute.ensureInstalled();
        main.post(() -> {
            // Runs on the main thread so release and listener calls are serialised with the
            // periodic check. The request is kept while any bound socket is open.
            if (sockets.get() == 0 && !required()) release();
            for (Runnable listener : listeners) listener.run();
        });
    }

    private NetworkCapabilities capabilities() {
        // Any failure querying the active network is treated as offline, which makes required()
        // false.
        try { return connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()); }
        catch (Exception e) { return null; }
    }

    @Override public boolean required() {
        NetworkCapabilities caps = capabilities();
        if (caps == null) return false;
        // Ethernet counts the same as Wi-Fi for the policy decision.
        boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        return ConnectionPolicy.mobile(enabled, home, wifi,
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                ConnectionPolicy.remoteAddress(origin));
    }

    JSONObject info() throws Exception {
        NetworkCapabilities caps = capabilities();
        // networkType checks VPN before cellular and Wi-Fi, so a VPN over either reports vpn.
        // usingCellularRoute is true only when cellular is required and a network has been
        // selected.
        JSONObject base = new JSONObject()
                .put("preferredNetworkLabel", label)
                .put("mobileAway", enabled)
                .put("connectionPreferencesSet", configured)
                .put("homeVerified", home)
                .put("remoteAddressUsable", ConnectionPolicy.remoteAddress(origin))
                .put("networkType", caps == null ? "offline"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : "network")
                .put("usingCellularRoute", required() && selected != null);
        return homeWifi.info(base);
    }

    private synchronized void release() {
        ConnectivityManager.NetworkCallback callback = request;
        request = null;
        selected = null;
        // Counting down wakes any waiter, which then finds selected null and fails. Unregister
        // errors are ignored because the callback is dropped either way.
        available.countDown();
        if (callback != null) { try { connectivity.unregisterNetworkCallback(callback); } catch (Exception ignored) {} }
    }

    /**
     * Returns an open latch when a network is already selected, or the pending latch when a
     * request is in flight. Otherwise it files a new callback and returns a fresh latch. Every
     * call refreshes usedAt.
     */
    private synchronized CountDownLatch request() {
        usedAt = SystemClock.elapsedRealtime();
        if (selected != null) return new CountDownLatch(0);
        if (request != null) return available;
        CountDownLatch waiting = new CountDownLatch(1);
        available = waiting;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Events for a callback that has been replaced or released are ignored.
                if (request != this) return;
                // Only a validated cellular network with internet is accepted. The latch opens on
                // the first one, and listeners are told only when the selected network changes.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    boolean changedRoute = !network.equals(selected);
                    selected = network;
                    waiting.countDown();
                    if (changedRoute) changed();
                }
            }

            @Override public void onLost(Network network) {
                // Losing the selected network clears it but keeps the callback registered, so a
                // later capabilities event can select another.
                if (network.equals(selected)) { selected = null; changed(); }
            }

            @Override public void onUnavailable() {
                synchronized (NetworkConnection.this) {
                    // Reached when no network matched within the request timeout. Clearing request
                    // lets the next request() file a new one, and the waiter is released so it can
                    // fail.
                    if (request == this) { request = null; selected = null; waiting.countDown(); }
                }
            }
        };
        request = callback;
        // The request is filed from the main thread. If the callback was replaced or cellular
        // stopped being required meanwhile, the waiter is released and the callback dropped
        // without registering.
        main.post(() -> {
            try {
                if (request != callback || !required()) {
                    waiting.countDown();
                    synchronized (NetworkConnection.this) { if (request == callback) release(); }
                    return;
                }
                NetworkRequest cellular = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                // The 8000 ms timeout makes the system report onUnavailable if no matching network
                // appears in time.
                connectivity.requestNetwork(cellular, callback, 8000);
            } catch (Exception e) {
                // A registration failure clears the pending callback so a later call can try
                // again.
                synchronized (NetworkConnection.this) { if (request == callback) request = null; }
                waiting.countDown();
            }
        });
        return waiting;
    }

    private void prepareMobile() throws IOException {
        if (!required()) return;
        CountDownLatch waiting = request();
        // Waits at most 7 s. The await result is ignored, and success is judged only by whether a
        // network was selected.
        try { waiting.await(7_000, TimeUnit.MILLISECONDS); }
        catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Connection cancelled.");
        }
        if (selected == null) throw new IOException("Mobile data is unavailable. Enable mobile data, use the current Wi-Fi, or check Android network settings.");
    }

    @Override public Socket connect(String host, int port) throws IOException {
        // A call when cellular is not required means the route changed after the caller chose this
        // connector.
        if (!required()) throw new IOException("The connection changed. Try again.");
        // Unless cellular is preferred, a direct connection over the default network is tried
        // first with an 8 s timeout. Any failure falls through to cellular.
        if (!preferMobile) {
            Socket socket = new Socket(Proxy.NO_PROXY);
            try { socket.connect(new InetSocketAddress(host, port), 8000); return socket; }
            catch (IOException ignored) {
                try { socket.close(); } catch (IOException closeFailed) {}
            }
        }
        prepareMobile();
        Network network = selected;
        if (network == null) throw new IOException("Mobile data is unavailable. Enable mobile data, use the current Wi-Fi, or check Android network settings.");
        // Checked again because the network situation may have changed while waiting for cellular.
        if (!required()) throw new IOException("The connection changed. Try again.");
        // One 8 s deadline covers all resolved addresses in turn. Each connect gets the time left,
        // at least 1 ms.
        long deadline = SystemClock.elapsedRealtime() + 8000;
        IOException last = null;
        // Names are resolved through the cellular network so the lookup uses the same route as the
        // socket.
        for (InetAddress address : network.getAllByName(host)) {
            if (SystemClock.elapsedRealtime() >= deadline) break;
            AtomicBoolean accounted = new AtomicBoolean();
            // The count rises before binding so the periodic check cannot release the request
            // under a socket that is still connecting.
            sockets.incrementAndGet();
            Socket socket = new Socket(Proxy.NO_PROXY) {
                @Override public synchronized void close() throws IOException {
                    try { super.close(); }
                    finally {
                        // The flag makes the accounting run once, so a socket closed twice
                        // decrements the count once. The close time refreshes usedAt.
                        if (accounted.compareAndSet(false, true)) {
                            bound.remove(this); sockets.decrementAndGet();
                            usedAt = SystemClock.elapsedRealtime();
                        }
                    }
                }
            };
            bound.add(socket);
            try {
                network.bindSocket(socket);
                socket.connect(new InetSocketAddress(address, port), (int)Math.max(1, deadline - SystemClock.elapsedRealtime()));
                return socket;
            } catch (IOException e) { last = e; socket.close(); }
        }
        // Rethrows the last connect error. With no attempt made, for example an empty address list
        // or an expired deadline, a generic error is thrown instead.
        throw last == null ? new IOException("The server could not be reached over mobile data.") : last;
    }
}
