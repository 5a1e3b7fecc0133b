/*
 * Stand-in for the search cluster's security REST API, for local runs and tests only; the real
 * cluster can't be had here. HTTPS on localhost from the JDK alone, with a self-signed
 * certificate that keytool makes in target/ when it is missing (target/stub-localhost.p12,
 * password changeit, and target/stub-localhost.pem for OD_CA_CERTIFICATE).
 *
 * Start: java stubs/SecurityApiStub.java [port, default 9200], with OD_ES_USER and
 * OD_ES_PASSWORD set: only Basic auth of those is let in. PUT on
 * /_opendistro/_security/api/{roles|rolesmapping|internalusers}/{name} keeps the body in memory
 * and answers 201 when it is new, 200 when it replaces one.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request is checked in this order: the Basic credentials (401), then the path (404), then
 * the method (405). A request with wrong credentials therefore gets 401 even on an unknown path.
 * The shared objects map keeps the last body for each type and name until the process ends.
 */
public class SecurityApiStub {

    private static final String KEYSTORE = "target/stub-localhost.p12";
    private static final String PEM = "target/stub-localhost.pem";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern OBJECT_PATH = Pattern
            .compile("/_opendistro/_security/api/(roles|rolesmapping|internalusers)/([^/]+)");

    private static final Map<String, String> objects = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        String expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (System.getenv("OD_ES_USER") + ":" + System.getenv("OD_ES_PASSWORD")).getBytes(StandardCharsets.UTF_8));

        if (!new File(KEYSTORE).exists()) {
            new File(KEYSTORE).getParentFile().mkdirs();
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE, "-storepass", new String(KEYSTORE_PASSWORD));
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", KEYSTORE, "-storepass",
                    new String(KEYSTORE_PASSWORD), "-file", PEM);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher path = OBJECT_PATH.matcher(exchange.getRequestURI().getPath());
            if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "{\"status\":\"UNAUTHORIZED\",\"message\":\"Wrong credentials\"}");
            } else if (!path.matches()) {
                respond(exchange, 404, "{\"status\":\"NOT_FOUND\",\"message\":\"No such endpoint\"}");
            } else if (!"PUT".equals(exchange.getRequestMethod())) {
                // Only PUT is served here, whereas the real security REST API also serves GET,
                // DELETE and PATCH on these paths.
                respond(exchange, 405, "{\"status\":\"METHOD_NOT_ALLOWED\",\"message\":\"Only PUT is served\"}");
            } else {
                String object = path.group(1) + "/" + path.group(2);
                // The body is stored without any check that it is valid JSON, whereas the real API
                // answers malformed bodies with 400.
                boolean isNew = objects.put(object, body) == null;
                System.out.println("kept " + object + ": " + body);
                respond(exchange, isNew ? 201 : 200, "{\"status\":\"" + (isNew ? "CREATED" : "OK") + "\",\"message\":\"'"
                        + path.group(2) + "' " + (isNew ? "created" : "updated") + ".\"}");
            }
        });
        server.start();
        System.out.println("Security API stand-in listening on https://localhost:" + port + ", CA certificate in " + PEM);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + String.join(" ", command));
    }

    private static void respond(HttpExchange exchange, int code, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
