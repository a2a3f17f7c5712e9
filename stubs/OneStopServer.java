/*
 * Stand-in OneStop server for development and tests (the real server can't be had here). It
 * serves, over HTTPS on this machine, the API the phone app and camera backup call: users,
 * sessions, pairing codes, camera tokens and resumable uploads, video tickets with byte ranges,
 * chapters, captions, watch positions, memory stories and organizer reminders, all kept in memory
 * and in the folder it is given. Its self-signed key (folder/server.p12, password "onestop") is
 * made with the JDK's keytool at first start; clients trust it through javax.net.ssl.trustStore.
 * Run: java stubs/OneStopServer.java [port] [folder]  (user "demo", password "demo").
 */
package onestop.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OneStopServer {
    final Map<String, String> users = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, String> pairingCodes = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    final Map<String, String> stored = new ConcurrentHashMap<>();
    final Map<String, String> tickets = new ConcurrentHashMap<>();
    final Map<String, String> watched = new ConcurrentHashMap<>();
    final Map<String, String> sessionsPlaying = new ConcurrentHashMap<>();
    final Map<String, String> alerts = new ConcurrentHashMap<>();
    final java.util.List<String> metrics = new java.util.concurrent.CopyOnWriteArrayList<>();
    final File folder;
    final HttpsServer http;
    final SecureRandom random = new SecureRandom();

    static final class Upload { String path; long total; String sha; ByteArrayOutputStream data = new ByteArrayOutputStream(); }

    public static void main(String[] args) throws Exception {
        OneStopServer server = new OneStopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                new File(args.length > 1 ? args[1] : "stub-data"));
        System.out.println("OneStop stand-in at " + server.origin() + " (user demo / demo; trust store "
                + new File(server.folder, "server.p12") + ")");
    }

    public OneStopServer(int port, File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        File keys = new File(folder, "server.p12");
        if (!keys.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "onestop", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", "onestop").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, "onestop".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "onestop".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        users.put("demo", "demo");
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String origin() { return "https://localhost:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** Issues a camera pairing code for a signed-in user, as the website's Settings does. */
    public String pairingCode(String user) { String code = hex(4); pairingCodes.put(code, user); return code; }
    /** Signs a user in and returns the session cookie, as the website's sign-in does. */
    public String signIn(String user, String password) throws IOException {
        if (!password.equals(users.get(user))) throw new IOException("Wrong username or password");
        String id = hex(16); sessions.put(id, user); return "session=" + id;
    }
    /** Adds an organizer reminder for a user, as its calendar does. */
    public void reminder(String user, String id, String title, long remindAt) {
        alerts.put(user + "/" + id, "{\"id\":\"" + id + "\",\"title\":" + quote(title) + ",\"remindAt\":" + remindAt + "}");
    }
    public String watch(String user, String source, String item) { return watched.get(user + "/" + source + "/" + item); }
    public int metricsReceived() { return metrics.size(); }
    public String playing(String user) { return sessionsPlaying.get(user); }

    String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format("%02x", v & 255)); return s.toString(); }
    static String quote(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+|true|false))").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3);
    }

    void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
    void json(HttpExchange exchange, int status, String body) throws IOException { send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8)); }
    void error(HttpExchange exchange, int status, String message) throws IOException { json(exchange, status, "{\"error\":" + quote(message) + "}"); }

    String user(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("session=([a-f0-9]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            if (path.startsWith("/api/native/")) { camera(exchange, method, path.substring("/api/native".length()), text, body); return; }
            if (path.equals("/api/login") && method.equals("POST")) {
                String cookie = signIn(String.valueOf(field(text, "username")), String.valueOf(field(text, "password")));
                exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; Secure; HttpOnly");
                json(exchange, 200, "{\"user\":" + quote(sessions.get(cookie.substring(8))) + "}"); return;
            }
            Matcher m;
            if (path.equals("/api/video/stream") && (m = Pattern.compile("ticket=([a-f0-9]{64})").matcher(query)).find()) {
                String name = tickets.get(m.group(1));
                if (name == null) { error(exchange, 404, "Unknown ticket"); return; }
                stream(exchange, video(name)); return;
            }
            if ((m = Pattern.compile("/api/video/caption/(en|es|fr)\\.srt").matcher(path)).matches()) {
                if (!Pattern.compile("ticket=([a-f0-9]{64})").matcher(query).find() || !tickets.containsKey(query.replaceAll(".*ticket=([a-f0-9]{64}).*", "$1"))) { error(exchange, 404, "Unknown ticket"); return; }
                send(exchange, 200, "application/x-subrip", ("1\n00:00:00,000 --> 00:00:02,000\nCaptions (" + m.group(1) + ")\n").getBytes(StandardCharsets.UTF_8)); return;
            }
            if (path.equals("/")) { send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><title>OneStop</title><h1>OneStop</h1><p>Sign in to your OneStop server.</p>".getBytes(StandardCharsets.UTF_8)); return; }
            String user = user(exchange);
            if (user == null) { error(exchange, 401, "Sign in"); return; }
            boolean write = !method.equals("GET");
            if (write && (!"1".equals(exchange.getRequestHeaders().getFirst("X-OneStop-Request")) || !origin().equals(exchange.getRequestHeaders().getFirst("Origin")) && !("https://" + exchange.getRequestHeaders().getFirst("Host")).equals(exchange.getRequestHeaders().getFirst("Origin")))) {
                error(exchange, 403, "Cross-site request refused"); return;
            }
            if (path.equals("/api/playback/session") && method.equals("POST")) {
                if (field(text, "source") == null || field(text, "id") == null) { error(exchange, 400, "source and id required"); return; }
                sessionsPlaying.put(user, field(text, "source") + "/" + field(text, "id") + "/" + field(text, "active"));
                json(exchange, 200, "{\"ok\":true}"); return;
            }
            if (path.equals("/api/video/metrics") && method.equals("POST")) { metrics.add(text); json(exchange, 200, "{\"ok\":true}"); return; }
            if ((m = Pattern.compile("/api/video/([a-z]+)/([A-Za-z0-9_-]+)/(watch|ticket|chapters)").matcher(path)).matches()) {
                String key = user + "/" + m.group(1) + "/" + m.group(2);
                if (m.group(3).equals("watch") && method.equals("PUT")) { watched.put(key, text); json(exchange, 200, text); return; }
                if (m.group(3).equals("watch")) { json(exchange, 200, watched.getOrDefault(key, "{\"position\":0}")); return; }
                if (m.group(3).equals("ticket")) {
                    String ticket = hex(32); tickets.put(ticket, m.group(2));
                    json(exchange, 200, "{\"path\":\"/api/video/stream?ticket=" + ticket + "\",\"fallbackPath\":\"/api/video/stream?ticket=" + ticket + "&compatible=1\",\"subtitles\":[{\"label\":\"English\",\"path\":\"/api/video/caption/en.srt?ticket=" + ticket + "\"}]}"); return;
                }
                String base = "/api/video/" + m.group(1) + "/" + m.group(2) + "/chapters";
                json(exchange, 200, "{\"description\":\"Stand-in video " + m.group(2) + "\",\"chapters\":[{\"title\":\"Start\",\"start\":0,\"thumbnail\":\"" + base + "/0/thumbnail\"},{\"title\":\"Middle\",\"start\":1.5,\"thumbnail\":\"" + base + "/1/thumbnail\"}]}"); return;
            }
            if ((m = Pattern.compile("/api/video/[a-z]+/[A-Za-z0-9_-]+/chapters/([0-9]+)/thumbnail").matcher(path)).matches()) {
                send(exchange, 200, "image/png", thumbnail(Integer.parseInt(m.group(1)))); return;
            }
            if (path.equals("/api/media/memories/preferences")) { json(exchange, 200, "{\"enabled\":true,\"storyNotifications\":true}"); return; }
            if (path.equals("/api/media/story-videos")) {
                String id = UUID.nameUUIDFromBytes(("story:" + user).getBytes(StandardCharsets.UTF_8)).toString();
                json(exchange, 200, "{\"stories\":[{\"id\":\"" + id + "\",\"state\":\"ready\",\"artifacts\":[{\"kind\":\"video\",\"status\":\"pending\"}]}]}"); return;
            }
            if (path.equals("/api/organizer/alerts")) {
                StringBuilder list = new StringBuilder();
                alerts.forEach((key, value) -> { if (key.startsWith(user + "/")) list.append(list.length() == 0 ? "" : ",").append(value); });
                json(exchange, 200, "{\"alerts\":[" + list + "]}"); return;
            }
            if (path.equals("/api/native/pairing")) { json(exchange, 200, "{\"code\":\"" + pairingCode(user) + "\"}"); return; }
            error(exchange, 404, "Not found");
        } catch (Exception failure) {
            error(exchange, 400, String.valueOf(failure.getMessage()));
        }
    }

    /** Camera API; refusals are 403, as the JVM drops a 401 body when the client posts in streaming mode. */
    void camera(HttpExchange exchange, String method, String path, String text, byte[] body) throws Exception {
        if (path.equals("/login") && method.equals("POST")) {
            String user = field(text, "username");
            if (user == null || !String.valueOf(field(text, "password")).equals(users.get(user))) { error(exchange, 403, "Wrong username or password"); return; }
            String token = hex(32); tokens.put(token, user);
            json(exchange, 200, "{\"scope\":\"camera\",\"token\":\"" + token + "\"}"); return;
        }
        if (path.equals("/pair") && method.equals("POST")) {
            String user = pairingCodes.remove(String.valueOf(field(text, "code")));
            if (user == null) { error(exchange, 400, "Unknown or used pairing code"); return; }
            String token = hex(32); tokens.put(token, user);
            json(exchange, 200, "{\"scope\":\"camera\",\"token\":\"" + token + "\",\"deviceId\":\"" + UUID.randomUUID() + "\"}"); return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (user == null) { error(exchange, 403, "Camera token required"); return; }
        Matcher m;
        if (path.equals("/uploads") && method.equals("POST")) {
            String sha = field(text, "sha256"), total = field(text, "total");
            if (sha == null || total == null || field(text, "path") == null) { error(exchange, 400, "path, total and sha256 required"); return; }
            if (stored.containsKey(user + "/" + sha)) { json(exchange, 200, "{\"complete\":true,\"id\":\"" + stored.get(user + "/" + sha) + "\"}"); return; }
            Upload upload = new Upload(); upload.path = field(text, "path"); upload.total = Long.parseLong(total); upload.sha = sha;
            String id = hex(12); uploads.put(user + "/" + id, upload);
            json(exchange, 200, "{\"uploadId\":\"" + id + "\",\"offset\":0,\"chunkSize\":1048576}"); return;
        }
        if ((m = Pattern.compile("/uploads/([a-f0-9]+)(/complete)?").matcher(path)).matches()) {
            Upload upload = uploads.get(user + "/" + m.group(1));
            if (upload == null) { error(exchange, 404, "Unknown upload"); return; }
            if (m.group(2) == null && method.equals("PUT")) {
                String offset = exchange.getRequestHeaders().getFirst("Upload-Offset");
                if (offset == null || Long.parseLong(offset) != upload.data.size() || upload.data.size() + body.length > upload.total) { error(exchange, 409, "Upload offset mismatch"); return; }
                upload.data.write(body);
                json(exchange, 200, "{\"offset\":" + upload.data.size() + "}"); return;
            }
            if (m.group(2) != null && method.equals("POST")) {
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(upload.data.toByteArray())) hash.append(String.format("%02x", b & 255));
                if (upload.data.size() != upload.total || !hash.toString().equals(upload.sha)) { error(exchange, 422, "Checksum mismatch"); return; }
                String id = UUID.randomUUID().toString();
                File target = new File(new File(folder, "uploads/" + user), id + "-" + upload.path.replaceAll("[^A-Za-z0-9._-]", "_"));
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), upload.data.toByteArray());
                stored.put(user + "/" + upload.sha, id); uploads.remove(user + "/" + m.group(1));
                json(exchange, 200, "{\"id\":\"" + id + "\"}"); return;
            }
        }
        error(exchange, 404, "Not found");
    }

    /** The named video from the folder, or bytes it makes for a name it doesn't hold. */
    byte[] video(String name) throws IOException {
        File file = new File(folder, "videos/" + name + ".mp4");
        if (file.exists()) return Files.readAllBytes(file.toPath());
        byte[] made = new byte[64 * 1024];
        new java.util.Random(name.hashCode()).nextBytes(made);
        return made;
    }

    void stream(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        if (range == null || !m.matches()) { send(exchange, 200, "video/mp4", data); return; }
        long start = m.group(1).isEmpty() ? Math.max(0, data.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        long end = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (start >= data.length || end < start) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, "text/plain", new byte[0]); return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(exchange, 206, "video/mp4", java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    /** A solid PNG chapter thumbnail whose shade tells chapters apart. */
    static byte[] thumbnail(int index) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 18, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 18; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, index % 2 == 0 ? 0x2a6f97 : 0xe07a1f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
