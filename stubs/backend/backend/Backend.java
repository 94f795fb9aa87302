// Stands in for the app's operator back end and weather service (shared/STUB-BACKEND.md): an HTTP
// proxy on 127.0.0.1 that answers every http:// request the app opens from the table in Routes, and an
// https proxy that tunnels each https:// one (CONNECT) to a TLS server answering from the same table
// under a certificate for the table's hosts, made at start with keytool, that the JVM trusts.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.payment.ApiConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static HttpServer server, tls;
    private static ServerSocket tunnel;
    private static ExecutorService pool;
    private static SSLContext trusted, oldContext;
    private static SSLSocketFactory oldFactory;

    /** Starts on free ports with fresh state, becomes the JVM's HTTP and https proxy, trusted, and provisions ApiConfig's keys. */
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
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(trusted()));
        https.createContext("/", Backend::handle);
        https.setExecutor(pool);
        tls = https;
        https.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> tunnel(tunnel, https.getAddress().getPort()));
        oldContext = SSLContext.getDefault();
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext.setDefault(trusted);
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.getSocketFactory());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    public static synchronized void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        SSLContext.setDefault(oldContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // closed already
        }
        tls.stop(0);
        server.stop(0);
        pool.shutdownNow();
    }

    /** The TLS key and certificate (made once) for the hosts of Routes' keys, in a context that also trusts it. */
    private static SSLContext trusted() throws Exception {
        // The context is built once per JVM and reused by later start() calls, so its certificate
        // names only the hosts Routes.TABLE held on the first call.
        if (trusted != null) return trusted;
        File store = File.createTempFile("backend", ".p12");
        store.delete();
        String hosts = Routes.TABLE.keySet().stream().map(k -> "dns:" + URI.create(k).getHost()).distinct().collect(Collectors.joining(","));
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "backend", "-keyalg", "RSA", "-dname", "CN=backend",
                "-ext", "SAN=" + hosts, "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "backend".toCharArray());
        }
        store.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "backend".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return trusted = context;
    }

    /** The https proxy: each connection's CONNECT head is answered, then its bytes are relayed both ways to the TLS server. */
    private static void tunnel(ServerSocket tunnel, int port) {
        try {
            while (true) {
                // Each accepted client is paired with a new connection to the local TLS server,
                // whatever host its CONNECT line names, unlike a real https proxy, which opens the
                // named host.
                Socket client = tunnel.accept(), end = new Socket("127.0.0.1", port);
                pool.execute(() -> relay(client, end, true));
                pool.execute(() -> relay(end, client, false));
            }
        } catch (Exception closed) {
            // stop() closed the tunnel
        }
    }

    private static void relay(Socket from, Socket to, boolean connect) {
        try (Socket in = from; Socket out = to) {
            InputStream bytes = in.getInputStream();
            // Reads the CONNECT head byte by byte until the last four bytes are CR LF CR LF (last
            // keeps only four bytes as it shifts), then discards it unchecked and answers 200
            // whatever the method or target.
            for (int last = 0, c; connect && last != 0x0d0a0d0a && (c = bytes.read()) >= 0; ) last = last << 8 | c;
            if (connect) in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            bytes.transferTo(out.getOutputStream());
        } catch (IOException closed) {
            // either side closed
        }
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
        String origin = (exchange instanceof HttpsExchange ? "https://" : "http://")
                + (uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host"));
        String site = origin + "/";
        // The key is origin plus path only, so the request method and query string never choose
        // the route.
        Routes.Route route = Routes.TABLE.get(origin + uri.getPath());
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
                // A byte[] answer is sent as is and a String as an HTML page, with anything else
                // sent as JSON; byte answers are typed image/png only for a .png path and as an
                // Android package otherwise.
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
