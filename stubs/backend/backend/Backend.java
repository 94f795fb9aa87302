// Stands in for the app's operator back end and weather service (shared/STUB-BACKEND.md): an HTTP
// proxy on 127.0.0.1 that answers every http:// request the app opens from the table in Routes.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.payment.ApiConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static HttpServer server;
    private static ExecutorService pool;

    /** Starts on a free port with fresh state, becomes the JVM's HTTP proxy, and provisions ApiConfig's keys. */
    public static synchronized void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        ApiConfig.PRIVATE_KEY = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        ApiConfig.PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        Routes.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Backend::handle);
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static synchronized void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        pool.shutdownNow();
    }

    static JSONObject ok(Object result) {
        return new JSONObject().fluentPut("state", "000").fluentPut("result", result);
    }

    static JSONObject fail(String code, String message) {
        return new JSONObject().fluentPut("state", "999")
                .fluentPut("result", new JSONObject().fluentPut("code", code).fluentPut("message", message));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String site = "http://" + uri.getHost() + "/";
        Routes.Route route = Routes.TABLE.get("http://" + uri.getHost() + uri.getPath());
        try {
            if (route == null) {
                // 502: the proxy cannot reach that host; 404: a known host without that route
                boolean known = Routes.TABLE.keySet().stream().anyMatch(k -> k.startsWith(site));
                exchange.sendResponseHeaders(known ? 404 : 502, -1);
            } else {
                Routes.setCookie.remove();
                Object answer = route.answer(form(exchange));
                if (Routes.setCookie.get() != null) exchange.getResponseHeaders().add("Set-Cookie", Routes.setCookie.get());
                boolean image = answer instanceof byte[], page = answer instanceof String;
                byte[] out = image ? (byte[]) answer : (page ? (String) answer : JSON.toJSONString(answer)).getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html;charset=UTF-8" : !image ? "application/json;charset=UTF-8"
                        : uri.getPath().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    /** The request's fields: query string, the Cookie header, then url-encoded or multipart body (file parts as ISO-8859-1 text of their bytes). */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        putPairs(exchange.getRequestURI().getRawQuery(), form);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) form.put("Cookie", cookie); // pages read their session from it (Routes.cookie)
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            putPairs(body, form);
            return form;
        }
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String value = part.substring(head + 4, part.length() - 2);
                form.put(name.group(1), part.substring(0, head).contains("filename=") ? value
                        : new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return form;
    }

    private static void putPairs(String pairs, Map<String, String> form) throws IOException {
        if (pairs == null || pairs.isEmpty()) return;
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
