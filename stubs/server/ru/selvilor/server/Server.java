package ru.selvilor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for the app's server: a small working replacement on the JDK's HttpsServer, HTTPS on
 * 127.0.0.1:443 with the host's self-signed certificate (target/host/server.p12), JSON under
 * {@code <base>/api/v1} with bearer tokens, errors as {"error": …}, and the realtime event stream.
 * State lives in memory. Route families register themselves in the constructor.
 */
public final class Server {
    interface Handler { JSONObject handle(Call call) throws Exception; }

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One request: path arguments, query, JSON body and the signed-in session (null on open routes). */
    static final class Call {
        final State state; final Matcher path; final Map<String, String> query; final JSONObject body; final State.Session session;
        Call(State state, Matcher path, Map<String, String> query, JSONObject body, State.Session session) {
            this.state = state; this.path = path; this.query = query; this.body = body; this.session = session;
        }
        String arg(int group) { return path.group(group); }
        String me() { return session.userId; }
        long number(String name, long fallback) {
            try { return Long.parseLong(query.getOrDefault(name, String.valueOf(fallback))); }
            catch (NumberFormatException e) { throw new Fail(400, "Неверный параметр " + name); }
        }
    }

    private static final class Route {
        final String method; final Pattern path; final boolean open; final Handler handler;
        Route(String method, Pattern path, boolean open, Handler handler) { this.method = method; this.path = path; this.open = open; this.handler = handler; }
    }

    private static final class Stream {
        final State.Session session; final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Stream(State.Session session) { this.session = session; }
    }

    private static final SecureRandom RNG = new SecureRandom();
    private static final String END = "";
    private static Server instance;

    State state;
    private final List<Route> routes = new ArrayList<>();
    private final Set<Stream> streams = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "mayak-server-io"); t.setDaemon(true); return t; });
    private final Thread keeper = new Thread(() -> {
        try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { shutdown(); }
    }, "mayak-server");

    /** Starts the server once per JVM; a server that another class loader (Robolectric sandbox) started is stopped first. */
    public static synchronized Server start() throws Exception {
        if (instance != null && instance.running.get()) return instance;
        for (Thread other : Thread.getAllStackTraces().keySet())
            if ("mayak-server".equals(other.getName())) { other.interrupt(); other.join(10_000); }
        instance = new Server();
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) instance.shutdown();
        instance = null;
    }

    private void shutdown() {
        if (!running.compareAndSet(true, false)) return;
        closeStreams(null);
        https.stop(0);
        pool.shutdownNow();
        keeper.interrupt();
    }

    /** Drops every session, device, chat and message and reloads the accounts from the data file. */
    public synchronized void reset() throws Exception {
        closeStreams(null);
        state = new State();
    }

    /** The data file's account for a phone or username, or null. */
    public synchronized JSONObject account(String login) { return state.account(login); }

    private Server() throws Exception {
        state = new State();
        AccountRoutes.register(this);
        KeyRoutes.register(this);
        ChatRoutes.register(this);
        DeviceRoutes.register(this);
        CallRoutes.register(this);
        ConferenceRoutes.register(this);
        ProfileRoutes.register(this);
        EmergencyRoutes.register(this);
        MapRoutes.register(this);
        LocationRoutes.register(this);
        AlarmRoutes.register(this); TeamRoutes.register(this);
        DiagnosticRoutes.register(this);
        LinkProfileRoutes.register(this);
        GroupRoutes.register(this); ControlRoutes.register(this);
        LinkRoutes.register(this); AdminRoutes.register(this);
        char[] password = "mayak-host".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/host/server.p12")) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::exchange);
        https.setExecutor(pool);
        https.start();
        keeper.setDaemon(true);
        keeper.start();
    }

    void route(String method, String path, Handler handler) { routes.add(new Route(method, Pattern.compile(path), false, handler)); }

    void open(String method, String path, Handler handler) { routes.add(new Route(method, Pattern.compile(path), true, handler)); }

    static String random() {
        byte[] bytes = new byte[32];
        RNG.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** Queues an event for every realtime stream of these users (written as "event:"/"data:" lines) and a push for each of their push devices. */
    void publish(Collection<String> userIds, String kind, JSONObject data) throws Exception {
        String text = "event: " + kind + "\ndata: " + data.put("kind", kind) + "\n\n";
        for (Stream s : streams) if (userIds.contains(s.session.userId)) s.queue.add(text);
        for (JSONObject p : state.pushes.values()) if (userIds.contains(p.optString("user_id"))) p.append("queued", kind);
    }

    /** The push service's side: takes the pushes (their kinds) queued for one registered push device, oldest first. */
    public synchronized List<String> takePushes(String deviceId) {
        List<String> kinds = new ArrayList<>();
        JSONObject push = state.pushes.get(deviceId);
        JSONArray queued = push == null ? null : (JSONArray) push.remove("queued");
        for (int i = 0; queued != null && i < queued.length(); i++) kinds.add(queued.optString(i));
        return kinds;
    }

    /** Ends the streams of one session (all when null), so their readers reconnect and sign in anew. */
    void closeStreams(String token) {
        for (Stream s : streams) if (token == null || token.equals(s.session.token)) s.queue.add(END);
    }

    private void exchange(HttpExchange x) {
        try {
            String raw = x.getRequestURI().getRawPath();
            int at = raw.indexOf("/api/v1/");
            if (at < 0 && MapRoutes.serve(x, raw)) return;
            if (at < 0 && CallRoutes.page(x, raw)) return;
            if (at < 0 && UpdateRoutes.serve(this, x, raw)) return;
            if (at < 0) throw new Fail(404, "Нет такого адреса");
            String path = raw.substring(at + 7);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (path.equals("/realtime") && "GET".equals(x.getRequestMethod())) { realtime(x, token); return; }
            Map<String, String> query = new HashMap<>();
            String rawQuery = x.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try { body = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
            catch (Exception e) { throw new Fail(400, "Тело запроса не JSON"); }
            JSONObject result = null;
            synchronized (this) {
                for (Route r : routes) {
                    Matcher m = r.path.matcher(path);
                    if (!r.method.equals(x.getRequestMethod()) || !m.matches()) continue;
                    State.Session session = state.sessions.get(token);
                    if (!r.open && session == null) throw new Fail(401, "Требуется вход");
                    if (session != null) state.lastSeen.put(session.userId, state.now());
                    result = r.handler.handle(new Call(state, m, query, body, session));
                    // A handler that answers null leaves the request to the next matching route.
                    if (result != null) break;
                }
            }
            if (result == null) throw new Fail(404, "Нет такого метода");
            send(x, 200, result);
        } catch (Fail f) {
            send(x, f.status, error(f.getMessage()));
        } catch (JSONException e) {
            send(x, 400, error("Неверный запрос: " + e.getMessage()));
        } catch (Exception e) {
            send(x, 500, error(String.valueOf(e)));
        }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void send(HttpExchange x, int status, JSONObject body) {
        try (HttpExchange closing = x) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(status, bytes.length);
            x.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        }
    }

    /**
     * Server-sent events for one session until it ends. A ping every 2 s keeps the line open and
     * bounds how long the JDK client's disconnect waits for a blocked read to return.
     */
    private void realtime(HttpExchange x, String token) throws Exception {
        Stream stream;
        synchronized (this) {
            State.Session session = state.sessions.get(token);
            if (session == null) { send(x, 401, error("Требуется вход")); return; }
            stream = new Stream(session);
            streams.add(stream);
        }
        try (HttpExchange closing = x) {
            x.getResponseHeaders().set("Content-Type", "text/event-stream");
            x.getResponseHeaders().set("Cache-Control", "no-cache");
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                String event = stream.queue.poll(2, TimeUnit.SECONDS);
                if (END.equals(event)) break;
                out.write((event == null ? "event: ping\ndata: {}\n\n" : event).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception ignored) {
        } finally {
            streams.remove(stream);
        }
    }
}
