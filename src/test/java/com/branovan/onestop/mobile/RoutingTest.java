/*
 * Checks the phone app's routing rules: one test feeds ConnectionPolicy fixed inputs, the other
 * uses two OneStopServer instances that share a folder, and so one TLS key, but keep separate
 * sessions. Only `local` signs the user in, so a request addressed to `server` succeeds with that
 * cookie only when LocalServerRoute carries it to `local`.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import onestop.stubs.OneStopServer;

public class RoutingTest {
    /**
     * Created once for the whole class; `server` is the address the app is set up with and `local`
     * is the address it may reach on the home network.
     */
    static OneStopServer server, local;

    @BeforeClass public static void start() throws Exception {
        // The stub.folder property must be set, or new File(null) throws a NullPointerException;
        // port 0 lets each server take a free port, and the second one reuses the server.p12 the
        // first one made there.
        File folder = new File(System.getProperty("stub.folder"));
        server = new OneStopServer(0, folder);
        local = new OneStopServer(0, folder);
    }

    @AfterClass public static void stop() { server.stop(); local.stop(); }

    @Test public void policyDecidesCellularUse() {
        // Cellular use needs both the stored text "true" and the second argument; an empty setting
        // counts as off.
        assertFalse(ConnectionPolicy.enabled("true", false));
        assertTrue(ConnectionPolicy.enabled("true", true));
        assertFalse(ConnectionPolicy.enabled("", true));
        // Runs of whitespace, tabs and newlines included, become single spaces and the ends are
        // trimmed.
        assertEquals("Home Wi-Fi", ConnectionPolicy.label("  Home\tWi-Fi\n "));
        // Labels are cut to 64 characters.
        assertEquals(64, ConnectionPolicy.label("x".repeat(100)).length());
        assertTrue(ConnectionPolicy.remoteAddress("https://cloud.example.org"));
        assertTrue(ConnectionPolicy.remoteAddress("https://203.0.113.9:8443"));
        // Private IPv4 ranges, loopback, link-local, IPv6 unique-local and link-local, .local
        // names, localhost and dotless names all count as home addresses.
        for (String home : new String[]{"https://192.168.1.5", "https://10.0.0.2", "https://172.20.0.1", "https://127.0.0.1",
                "https://169.254.3.4", "https://[fd00::1]", "https://[fe80::1]", "https://nas.local", "https://localhost", "https://nas"})
            assertFalse(home, ConnectionPolicy.remoteAddress(home));
        // Only this combination is allowed; each line below flips exactly one of the five
        // arguments and expects false.
        assertTrue(ConnectionPolicy.mobile(true, false, true, false, true));
        assertFalse(ConnectionPolicy.mobile(true, true, true, false, true));
        assertFalse(ConnectionPolicy.mobile(true, false, true, true, true));
        assertFalse(ConnectionPolicy.mobile(true, false, false, false, true));
        assertFalse(ConnectionPolicy.mobile(true, false, true, false, false));
        assertFalse(ConnectionPolicy.mobile(false, false, true, false, true));
    }

    /**
     * getResponseCode returns 401 rather than throwing, so the helper can report refusals;
     * disconnect runs even if the request fails.
     */
    static int status(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        try { return connection.getResponseCode(); } finally { connection.disconnect(); }
    }

    @Test public void verifiedLocalAddressGetsTheServersTraffic() throws Exception {
        String localAddress = "https://127.0.0.1:" + local.origin().replaceAll(".*:", "");
        assertTrue(ServerDiscovery.sameServer(server.origin(), localAddress));
        assertFalse(ServerDiscovery.sameServer("https://other.example:" + server.origin().replaceAll(".*:", ""), localAddress));
        // The cookie is known only to `local`; `server` has no such session and answers 401.
        String cookie = local.signIn("demo", "demo");
        String page = server.origin() + "/api/media/memories/preferences";
        LocalServerRoute.configure(server.origin(), localAddress);
        LocalServerRoute.ensureInstalled();
        LocalServerRoute.setLocalNetwork(false);
        // Off the home network the request reaches `server` itself, which refuses the foreign
        // session.
        assertEquals(401, status(page, cookie));
        LocalServerRoute.setLocalNetwork(true);
        // A 200 here can only come from `local`, which proves the traffic was rerouted.
        assertEquals(200, status(page, cookie));
        LocalServerRoute.setLocalNetwork(false);
    }
}
