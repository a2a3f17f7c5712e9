/*
 * The rules behind NetworkConnection: whether cellular use away from home is on, the stored form
 * of a network label, whether the server's address is reachable from the Internet, and whether
 * server traffic must leave over cellular data.
 */
package com.branovan.onestop.mobile;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

final class ConnectionPolicy {
    /** Cellular use stays off until the user has saved a choice that turns it on. */
    static boolean enabled(String storedMobileAway, boolean configured) {
        return configured && "true".equals(storedMobileAway);
    }

    /** Control characters dropped, white space folded, at most 64 characters. */
    static String label(String value) {
        if (value == null) return "";
        String clean = value.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        return clean.length() > 64 ? clean.substring(0, 64).trim() : clean;
    }

    /** True only for an Internet host: not private, loopback, link-local or a .local name. */
    static boolean remoteAddress(String origin) {
        String host;
        try { host = new URI(origin).getHost(); } catch (Exception e) { return false; }
        if (host == null || host.isEmpty()) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
        if (host.matches("[0-9.]+") || host.contains(":")) {
            try {
                // Literal addresses only, so no name lookup happens here.
                InetAddress address = InetAddress.getByName(host);
                byte[] raw = address.getAddress();
                boolean sharedSpace = raw.length == 4 && (raw[0] & 255) == 100 && (raw[1] & 0xc0) == 64;
                boolean uniqueLocal = raw.length == 16 && (raw[0] & 0xfe) == 0xfc;
                return !(address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                        || address.isAnyLocalAddress() || sharedSpace || uniqueLocal);
            } catch (Exception e) { return false; }
        }
        return host.contains(".") && !host.endsWith(".local") && !host.equals("localhost") && !host.endsWith(".localhost");
    }

    /**
     * Cellular is required when it is allowed, the server is an Internet host, no VPN carries the
     * traffic and the phone is on a Wi-Fi or Ethernet network that is not the verified home.
     */
    static boolean mobile(boolean enabled, boolean home, boolean wifi, boolean vpn, boolean remote) {
        return enabled && remote && !vpn && wifi && !home;
    }
}
