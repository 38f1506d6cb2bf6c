import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's HTTPS backend (which can't be had here): one process serving every host
 * the app names, HTTPS on 443 and HTTP on 80 (the picture hosts), from state it keeps in memory and
 * seeds from data.json. Each endpoint lives in a domain class (Accounts, Books, ...) that registers
 * its routes here; routes go by method and path, whatever the host.
 * <p>
 * Usage: java -cp classes Backend data.json keystore.p12 password
 * <p>
 * Replies are JSON {"code", "success", "message", "data"}; 10000 is success. A request without an
 * Authorization header to an endpoint that needs the user gets HTTP 401 (okhttp sends the bearer
 * token only after one); an unknown token gets 10003, a token replaced by a newer login 10004.
 * Paths under /test/ are for the tests only (reset the state, read the SMS the gateway would send,
 * mark an order paid, change the published version, make a path's server unreachable).
 */
public class Backend {

    /** What a route answers with: a JSON value, or raw bytes with their content type. */
    interface Route {
        Object handle(Call call) throws Exception;
    }

    /** Ends a request early with a reply (or, with status 401, a challenge; with 0, no answer at all). */
    static class Answer extends RuntimeException {
        final int status;
        final Object reply;

        Answer(int status, Object reply) {
            super(null, null, false, false);
            this.status = status;
            this.reply = reply;
        }
    }

    /** Bytes that are not JSON: pictures and downloads. */
    static class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    static class Call {
        String method;
        String host;
        String path;
        Matcher match;
        Map<String, String> query = new HashMap<>();
        Map<String, List<String>> headers;
        byte[] body;

        String group(int i) {
            return match.group(i);
        }

        String param(String name) {
            return query.get(name);
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (h.getKey().equalsIgnoreCase(name)) {
                    return h.getValue().get(0);
                }
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            Object value = Json.parse(new String(body, StandardCharsets.UTF_8));
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
        }

        /** The signed-in user of the bearer token. */
        Map<String, Object> user() {
            String auth = header("Authorization");
            if (auth == null) {
                throw new Answer(401, reply(10003, "请先登录", null));
            }
            String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : auth.trim();
            Object uid = tokens.get(token);
            if (uid == null) {
                throw new Answer(200, revoked.containsKey(token)
                        ? reply(10004, "您的帐号已在另一台设备中登录！", null) : reply(10003, "请先登录", null));
            }
            return userById(((Number) uid).longValue());
        }
    }

    static final List<Object[]> routes = new ArrayList<>();
    static Map<String, Object> db;
    static String dataFile;
    /** token -> uid of the current session of each user; revoked: tokens replaced by a newer login. */
    static final Map<String, Object> tokens = new HashMap<>();
    static final Map<String, Object> revoked = new HashMap<>();
    /** Pictures the server keeps by path: uploads and captchas. */
    static final Map<String, byte[]> files = new HashMap<>();
    static long nextId = 100000;

    static void route(String method, String pathRegex, Route route) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), route});
    }

    static Map<String, Object> reply(int code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("success", code == 10000);
        reply.put("message", message);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    static Map<String, Object> ok(Object data) {
        return reply(10000, "操作成功", data);
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) db.computeIfAbsent(name, k -> new ArrayList<>());
    }

    static Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> row : table(table)) {
            Object v = row.get(key);
            if (v != null && String.valueOf(v).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    static List<Map<String, Object>> where(String table, String key, Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            Object v = row.get(key);
            if (v != null && String.valueOf(v).equals(String.valueOf(value))) {
                rows.add(row);
            }
        }
        return rows;
    }

    static Map<String, Object> userById(long uid) {
        return find("users", "uid", uid);
    }

    static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    static synchronized long newId() {
        return ++nextId;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A placeholder picture: one solid shape in a colour taken from its name. */
    static byte[] picture(String name, int width, int height, String text) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(width / 8, height / 8, width * 3 / 4, height * 3 / 4);
        if (text != null) {
            g.setColor(Color.BLACK);
            g.setFont(g.getFont().deriveFont(height / 2f));
            g.drawString(text, width / 6, height * 2 / 3);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static synchronized void load() throws Exception {
        db = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        tokens.clear();
        revoked.clear();
        files.clear();
        down.clear();
        for (Map<String, Object> user : table("users")) {
            if (user.get("token") != null) {
                tokens.put((String) user.get("token"), user.get("uid"));
            }
        }
        for (Object[] hook : resetHooks) {
            ((Runnable) hook[0]).run();
        }
    }

    static final List<Object[]> resetHooks = new ArrayList<>();
    /** Paths whose server the tests made unreachable (POST /test/down). */
    static final Set<String> down = ConcurrentHashMap.newKeySet();

    static void onReset(Runnable hook) {
        resetHooks.add(new Object[]{hook});
    }

    static void handle(HttpExchange exchange) {
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.host = exchange.getRequestHeaders().getFirst("Host");
            call.path = exchange.getRequestURI().getRawPath();
            call.headers = exchange.getRequestHeaders();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        call.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                call.body = in.readAllBytes();
            }
            int status = 404;
            Object reply = reply(404, "没有这个接口", null);
            synchronized (Backend.class) {
                for (Object[] r : routes) {
                    Matcher m = ((Pattern) r[1]).matcher(call.path);
                    if (r[0].equals(call.method) && m.matches()) {
                        call.match = m;
                        try {
                            if (down.contains(call.path)) {
                                throw new Answer(0, null);
                            }
                            reply = ((Route) r[2]).handle(call);
                            status = 200;
                        } catch (Answer answer) {
                            status = answer.status;
                            reply = answer.reply;
                        }
                        break;
                    }
                }
            }
            if (status == 0) {
                // A server that cannot be reached (Answer status 0): the connection closes unanswered.
                System.out.println(call.method + " " + call.host + call.path + " -> dropped");
                return;
            }
            byte[] bytes;
            String type;
            if (reply instanceof Raw) {
                bytes = ((Raw) reply).bytes;
                type = ((Raw) reply).type;
            } else {
                bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            System.out.println(call.method + " " + call.host + call.path
                    + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + status);
            exchange.getResponseHeaders().set("Content-Type", type);
            if (status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            }
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the reply was already started
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        dataFile = args[0];
        Accounts.register();
        Books.register();
        Packages.register();
        Discussions.register();
        Scans.register();
        Profiles.register();
        route("POST", "/test/reset", c -> {
            load();
            return ok(null);
        });
        // For the tests: the server of a path can't be reached until the next reset ({"path"}).
        route("POST", "/test/down", c -> {
            down.add((String) c.json().get("path"));
            return ok(null);
        });
        // Pictures: those the server keeps (captchas, uploads), else a placeholder for the name.
        route("GET", "/.+\\.(png|jpg)", c -> {
            byte[] kept = files.get(c.path);
            return new Raw(c.path.endsWith(".jpg") && kept != null ? "image/jpeg" : "image/png",
                    kept != null ? kept : picture(c.path, 96, 96, null));
        });
        load();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Backend::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", Backend::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http.start();
        System.out.println("Backend stand-in serving on 127.0.0.1:443 and :80");
    }
}
