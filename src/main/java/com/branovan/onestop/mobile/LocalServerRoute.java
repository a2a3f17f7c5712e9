/*
 * Chooses the path of each connection to the server. Installed once per process, it answers the
 * process's ProxySelector: requests for the server's host and port go through a loopback tunnel
 * that connects to the local address while the local network is verified, else through the
 * remote connector when it says it is required. Everything else goes direct. TLS stays end to end
 * with the server's own name, so the tunnel only picks the path.
 */
package com.branovan.onestop.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * All routing state is static and process-wide. Until configure runs, serverHost is "" and
 * serverPort is -1, so neither the selector nor open accepts any request.
 */
final class LocalServerRoute {
    /**
     * The selector and open each read the connector field once into a local, so a concurrent
     * setRemoteConnector cannot swap it between the null check and the call.
     */
    interface RemoteConnector {
        boolean required();
        Socket connect(String host, int port) throws IOException;
    }

    /**
     * The volatile fields are written by the setters and configure on the caller's thread and read
     * by the selector and by each per-connection thread.
     */
    private static volatile RemoteConnector connector;
    private static volatile boolean localNetwork;
    /** Set when a local connection failed; cleared by retryLocal. */
    private static volatile boolean localFailed;
    private static volatile String serverHost = "";
    private static volatile int serverPort = -1;
    private static volatile String localHost = "";
    private static volatile int localPort = -1;
    /**
     * Written only inside the synchronized ensureInstalled, where it also serves as the installed
     * flag. If binding the listener fails, it stays null and a later call tries again.
     */
    private static Proxy tunnel;

    static void setRemoteConnector(RemoteConnector value) { connector = value; }
    static void setLocalNetwork(boolean value) { localNetwork = value; }
    /**
     * Clearing the flag lets local() choose the local address again after an earlier failure;
     * MainActivity calls this on every resume.
     */
    static void retryLocal() { localFailed = false; }

    /**
     * A server URI with no port gets 443. A local URI with no port borrows the server's port, so
     * serverPort must be set first: with a server on port 8443, a local address with no port also
     * uses 8443.
     */
    static void configure(String server, String localAddress) {
        URI origin = uri(server), local = uri(localAddress);
        serverHost = origin == null ? "" : origin.getHost();
        serverPort = origin == null ? -1 : origin.getPort() < 0 ? 443 : origin.getPort();
        localHost = local == null ? "" : local.getHost();
        localPort = local == null ? -1 : local.getPort() < 0 ? serverPort : local.getPort();
    }

    /**
     * Unparsable or hostless text yields null, which configure turns into an empty host and port
     * -1.
     */
    private static URI uri(String value) {
        try { URI parsed = new URI(value); return parsed.getHost() == null ? null : parsed; }
        catch (Exception e) { return null; }
    }

    /**
     * Local routing needs all three: a verified local network, no local failure since the last
     * retry, and a configured local host.
     */
    private static boolean local() { return localNetwork && !localFailed && !localHost.isEmpty(); }

    /**
     * Binds a loopback listener on a free port (0) with a backlog of 50 and exposes it as an HTTP
     * proxy. Repeated calls return early once tunnel is set, so only one listener and one selector
     * are ever installed.
     */
    static synchronized void ensureInstalled() {
        if (tunnel != null) return;
        try {
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            tunnel = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
            // Each accepted client gets its own thread. An IOException from accept ends the loop
            // and the thread.
            Thread accept = new Thread(() -> {
                while (true) {
                    try { Socket client = listener.accept(); new Thread(() -> serve(client), "OneStop-route").start(); }
                    catch (IOException e) { return; }
                }
            }, "OneStop-route-accept");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) { return; }
        // The previous default is captured before it is replaced, so requests that are not for the
        // server keep their earlier routing.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                RemoteConnector remote = connector;
                int port = uri.getPort() < 0 ? "https".equals(uri.getScheme()) ? 443 : 80 : uri.getPort();
                // Only an exact host match (case-insensitive) on the server's port is tunneled,
                // and only while a local path or a required remote path exists. Otherwise even the
                // server falls through to the previous selector.
                if (serverHost.equalsIgnoreCase(uri.getHost()) && port == serverPort
                        && (local() || remote != null && remote.required()))
                    return Collections.singletonList(tunnel);
                return system == null ? Collections.singletonList(Proxy.NO_PROXY) : system.select(uri);
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {
                if (system != null) system.connectFailed(uri, address, error);
            }
        });
    }

    /** Opens the path to the server's host and port by the rule above. */
    static Socket open(String host, int port) throws IOException {
        // The tunnel connects only to the configured server. Any other CONNECT target raises an
        // IOException here, which serve turns into a 502.
        if (!host.equalsIgnoreCase(serverHost) || port != serverPort) throw new IOException("Not the OneStop server");
        // The local attempt has a 5-second timeout. A failure sets localFailed, so this request
        // and later ones skip the local path until retryLocal clears it.
        if (local()) {
            try {
                Socket socket = new Socket(Proxy.NO_PROXY);
                socket.connect(new InetSocketAddress(localHost, localPort), 5000);
                return socket;
            } catch (IOException unreachable) { localFailed = true; }
        }
        RemoteConnector remote = connector;
        if (remote != null && remote.required()) return remote.connect(host, port);
        // Proxy.NO_PROXY makes the socket connect directly instead of consulting the default
        // ProxySelector. The direct path allows 8 seconds.
        Socket socket = new Socket(Proxy.NO_PROXY);
        socket.connect(new InetSocketAddress(host, port), 8000);
        return socket;
    }

    /** Reads one CONNECT request, then relays bytes both ways. */
    private static void serve(Socket client) {
        try (Socket in = client) {
            InputStream input = in.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time until the blank line that ends the headers. ISO-8859-1 maps
            // each byte to one char. End of stream, or more than 8192 bytes, closes the client
            // without a reply.
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int next = input.read();
                if (next < 0 || head.size() > 8192) return;
                head.write(next);
            }
            // For the request line "CONNECT host:443 HTTP/1.1", request[1] is "host:443".
            String[] request = head.toString("ISO-8859-1").split("\r\n")[0].split(" ");
            OutputStream output = in.getOutputStream();
            if (request.length < 2 || !request[0].equals("CONNECT") || request[1].lastIndexOf(':') < 0) {
                output.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            String target = request[1];
            // Splitting at the last colon keeps IPv6 literals whole: "[::1]:443" gives host "::1"
            // and port "443". A non-numeric port throws NumberFormatException and gets a 502.
            String host = target.substring(0, target.lastIndexOf(':')).replace("[", "").replace("]", "");
            try (Socket out = open(host, Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)))) {
                // The 200 is sent only once the outbound socket is open. After it, bytes pass
                // through unchanged, so the client's TLS session runs straight to the server.
                output.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("ISO-8859-1"));
                output.flush();
                // One thread copies server to client while this one copies client to server. The
                // join keeps both sockets open until both directions end, and then the try blocks
                // close them.
                Thread back = new Thread(() -> relay(out, in), "OneStop-route-back");
                back.start();
                relay(in, out);
                back.join();
            } catch (IOException | NumberFormatException failed) {
                output.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes("ISO-8859-1"));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Copies until end of stream or an error, flushing each chunk. It then shuts down output on
     * the destination so the peer sees end of stream while the other direction keeps running.
     */
    private static void relay(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            for (int read; (read = input.read(buffer)) >= 0;) { output.write(buffer, 0, read); output.flush(); }
        } catch (IOException ignored) {
        } finally {
            try { to.shutdownOutput(); } catch (IOException ignored) {}
        }
    }
}
