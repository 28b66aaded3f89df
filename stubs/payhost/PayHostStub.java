/*
 * Stand-in for the SDK's three outside servers, which can't be had here: the billing server
 * (billing.example), the pay server (pay.example) and the release server (release.payhost.example).
 * It serves billing and pay on 127.0.0.1:80 and the release server only over TLS on 127.0.0.1:443,
 * with the key in the trust store that the test JVM is given (javax.net.ssl.trustStore, made by the
 * build's keytool step); stubs/hosts points their names at it through the JVM setting
 * -Djdk.net.hosts.file. As a billing stand-in it answers unpaid: only a test's own setPaid(true)
 * changes that, setFailing(true) makes every answer HTTP 500, and setPackageMissing(true) makes the
 * package download answer 404.
 */
package payhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both servers route every request through one handler, which merges the query and form-body
 * parameters, with the body winning on a repeated key. The failing flag is checked before any
 * path, so it covers every route. The upgrade and download paths are served only over TLS. A
 * missing version counts as 0, so the newer version is always offered. The flags are static and
 * shared by both servers. start() clears them each call but builds the servers only once. The
 * payment-method list is read from a path relative to the working directory on every request.
 */
public class PayHostStub {
    /** The pay plugin version the release server offers. */
    public static final String LATEST_VERSION = "1.0.02";
    static final String DOWNLOAD_PATH = "/upgrade/valrifen-" + LATEST_VERSION + ".apk";

    static HttpServer server;
    static volatile boolean paid;
    static volatile boolean failing;
    static volatile boolean packageMissing;

    /** Starts the stand-in once for this JVM and sets it back to unpaid and answering. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        paid = false;
        failing = false;
        packageMissing = false;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", PayHostStub::handle);
            server.start();
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            tlsServer.createContext("/", PayHostStub::handle);
            tlsServer.start();
        }
    }

    public static void setPaid(boolean b) {
        paid = b;
    }

    public static void setFailing(boolean b) {
        failing = b;
    }

    public static void setPackageMissing(boolean b) {
        packageMissing = b;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            boolean tls = ex instanceof HttpsExchange;
            if (failing) {
                send(ex, 500, "server error");
            } else if (path.startsWith("/billing/services")) {
                billing(ex, params);
            } else if (path.equals("/mobile/webServer/openPay")) {
                send(ex, 200, paid ? "{\"status\":\"success\",\"msg\":\"order " + params.get("orderId") + " paid\"}"
                        : "{\"status\":\"fail\",\"msg\":\"order " + params.get("orderId") + " not paid\"}");
            } else if (tls && path.equals("/upgrade/")) {
                boolean newer = compareVersions(LATEST_VERSION, params.get("version")) > 0;
                send(ex, 200, newer ? "{\"status\":\"1\",\"_PackgeURL\":\"https://release.payhost.example"
                        + DOWNLOAD_PATH + "\"}" : "{\"status\":\"0\"}");
            } else if (tls && path.equals(DOWNLOAD_PATH) && !packageMissing) {
                send(ex, 200, "valrifen pay plugin " + LATEST_VERSION + " (stand-in package)");
            } else {
                send(ex, 404, "not found");
            }
        } finally {
            ex.close();
        }
    }

    static void billing(HttpExchange ex, Map<String, String> params) throws IOException {
        String method = params.get("method");
        if ("billing.getPaymentMethod".equals(method)) {
            send(ex, 200, new String(Files.readAllBytes(Paths.get("stubs/payhost/paymethods.json")),
                    StandardCharsets.UTF_8));
        } else if ("billing.verifyReceipt".equals(method)) {
            send(ex, 200, paid ? "{\"status\":0,\"messages\":[{\"message\":\"paid\"}]}"
                    : "{\"status\":200,\"errors\":[{\"message\":\"not paid\"}]}");
        } else {
            send(ex, 404, "unknown method " + method);
        }
    }

    /** Compares dotted version numbers part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
