/*
 * Runs end-to-end tests of NameSpaceAutoRegistration in a child JVM against a local Derby network
 * server and the HTTPS stub server. startDerbyAndStub runs once per class: it starts Derby with
 * built-in authentication, loads the schema script, then launches the stub on a free port. Each
 * test inserts a PENDING row, calls run() with environment variables pointing at both servers, and
 * then checks the exit code, the printed commands and the database row. The database rows and the
 * stub's stored objects are shared by every test and kept between them, so each test uses its own
 * namespace.
 */
package org.alvivik.tracing.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.tools.ij;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program in a child JVM, as it reads its settings from the environment, against the
 * Derby network server on localhost:1527 and the security API stand-in in stubs/.
 */
public class NameSpaceAutoRegistrationTest {

    private static final String DB_PASSWORD = "test-db-password";
    private static final String DB_URL = "jdbc:derby://localhost:1527/alvivik;user=dbadmin;password=" + DB_PASSWORD;
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Group 1 captures the 16-character password and group 2 the generated user name, which is
     * "OD_payments-p_" followed by six word characters; the tests compare group 2 with the
     * database and between runs.
     */
    private static final Pattern SECRET_LINE = Pattern.compile(
            "kubectl create secret generic icp4i-od-store-cred --from-literal=password=(\\S{16}) --from-literal=username=(OD_payments-p_\\w{6}) --from-file=icp4i-od-cacert.pem=icp4i-od-cacert.pem -n payments-production");

    private static NetworkServerControl derby;
    private static Process stub;
    private static int stubPort;

    /**
     * Holds the child's exit code and the full stdout and stderr text, read back from temporary
     * files.
     */
    private record Run(int exitCode, String out, String err) {
    }

    @BeforeClass
    public static void startDerbyAndStub() throws Exception {
        // Derby gets a new, empty temporary home on each class run, so the create=true connection
        // below builds the database from nothing and the schema script meets no existing table.
        System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
        // Only dbadmin with the password given in OD_CONFIG_DB_PASSWORD gets in.
        System.setProperty("derby.connection.requireAuthentication", "true");
        System.setProperty("derby.authentication.provider", "BUILTIN");
        System.setProperty("derby.user.dbadmin", DB_PASSWORD);
        // The port must match the one in DB_URL.
        derby = new NetworkServerControl(InetAddress.getByName("localhost"), 1527, "dbadmin", DB_PASSWORD);
        derby.start(null);
        // start returns before the server accepts connections, so the loop pings every 200 ms.
        // After 51 failed pings, about ten seconds, it rethrows the last failure when i reaches
        // 50.
        for (int i = 0;; i++) {
            try {
                derby.ping();
                break;
            } catch (Exception e) {
                if (i == 50)
                    throw e;
                Thread.sleep(200);
            }
        }
        try (Connection conn = DriverManager.getConnection(DB_URL + ";create=true")) {
            // ij.runScript returns the number of statements that failed, so 0 means the whole
            // script ran.
            assertEquals(0, ij.runScript(conn, new FileInputStream("src/main/resources/tracing-registration.sql"),
                    "UTF-8", System.out, "UTF-8"));
        }

        // Binding to port 0 makes the system pick a free port, which the stub binds once this
        // socket is closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            stubPort = socket.getLocalPort();
        }
        // The java launcher runs the stub's source file directly. Merging stderr into stdout lets
        // one reader see keytool and stub output.
        ProcessBuilder stubStart = new ProcessBuilder(JAVA, "stubs/SecurityApiStub.java", String.valueOf(stubPort))
                .redirectErrorStream(true);
        // These must match the user and password that run() passes; only then does the stub accept
        // the child's calls.
        stubStart.environment().put("OD_ES_USER", "admin");
        stubStart.environment().put("OD_ES_PASSWORD", "secret");
        stub = stubStart.start();
        BufferedReader stubOut = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until the stub prints its listening line, echoing earlier lines such as keytool
        // output. If the stub exits first, readLine gives null and contains throws
        // NullPointerException.
        for (String line = stubOut.readLine(); !line.contains("listening"); line = stubOut.readLine())
            System.out.println(line);
    }

    @AfterClass
    public static void stopDerbyAndStub() throws Exception {
        stub.destroy();
        derby.shutdown();
    }

    @Test
    public void withoutNamespacePrintsUsageOnly() throws Exception {
        // "secret" is the password the stub expects. With no namespace argument the program is
        // expected to exit with 0, print nothing on stdout and print usage text on stderr.
        Run run = run("secret", false);

        assertEquals(0, run.exitCode());
        assertEquals("", run.out());
        assertTrue(run.err(), run.err().startsWith("Please run this command with a single parameter"));
    }

    @Test
    public void registersNamespaceAndPrintsSecretCommands() throws Exception {
        // The program is expected to pick up this PENDING row and mark it PROCESSED with the user
        // name it printed.
        addPendingRequest("payments-production");

        Run first = run("secret", false, "payments-production");
        assertEquals(first.err(), 0, first.exitCode());
        assertTrue(first.out().startsWith("echo -----BEGIN CERTIFICATE----- > icp4i-od-cacert.pem\n"));
        assertTrue(first.out().contains("echo -----END CERTIFICATE----- >> icp4i-od-cacert.pem\n"
                + "kubectl delete secret icp4i-od-store-cred -n payments-production\n"));
        Matcher firstSecret = SECRET_LINE.matcher(first.out());
        assertTrue(first.out(), firstSecret.find());
        // The row must hold the same user name that appears in the kubectl secret line.
        assertRequest("payments-production", "PROCESSED", firstSecret.group(2));

        // The role and its mapping now exist, so the cluster answers 200 instead of 201.
        Run second = run("secret", true, "payments-production");
        assertEquals(second.err(), 0, second.exitCode());
        // With OD_DEBUG set to true, the child's output is expected to include the HTTP response
        // code.
        assertTrue(second.out().contains("REST API responseCode=200"));
        Matcher secondSecret = SECRET_LINE.matcher(second.out());
        assertTrue(second.out(), secondSecret.find());
        // A repeated run must generate a new user name and write it over the old one in the row.
        assertNotEquals(firstSecret.group(2), secondSecret.group(2));
        assertRequest("payments-production", "PROCESSED", secondSecret.group(2));
    }

    @Test
    public void refusedCallStopsBeforeTheDatabase() throws Exception {
        addPendingRequest("orders");

        // The stub rejects the wrong password with 401, so the row must stay PENDING with no user
        // name, and no kubectl lines may be printed.
        Run run = run("wrong", false, "orders");

        assertTrue(run.err(), run.err().contains("REST API returned an invalid HTTP status code, code=401"));
        assertFalse(run.out().contains("kubectl"));
        assertRequest("orders", "PENDING", null);
    }

    private static Run run(String esPassword, boolean debug, String... args) throws Exception {
        // The child trusts the stub's self-signed certificate through the keystore the stub
        // writes, and reuses this JVM's class path.
        List<String> command = new ArrayList<>(List.of(JAVA, "-Djavax.net.ssl.trustStore=target/stub-localhost.p12",
                "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"),
                NameSpaceAutoRegistration.class.getName()));
        command.addAll(List.of(args));
        // Writing to files rather than pipes means that waitFor cannot stall because the child
        // fills an unread pipe buffer.
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
        Map<String, String> env = builder.environment();
        env.put("OD_ES_ADDRESSES", "localhost:" + stubPort);
        env.put("OD_ES_USER", "admin");
        env.put("OD_ES_PASSWORD", esPassword);
        env.put("OD_CONFIG_DB_SERVER_NAME", "localhost");
        env.put("OD_CONFIG_DB_PASSWORD", DB_PASSWORD);
        // The stub writes this PEM file on its first start, so run() depends on startDerbyAndStub
        // having finished.
        env.put("OD_CA_CERTIFICATE", Files.readString(Path.of("target/stub-localhost.pem")));
        env.put("OD_DEBUG", String.valueOf(debug));
        int exitCode = builder.start().waitFor();
        return new Run(exitCode, Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    private static void addPendingRequest(String namespace) throws Exception {
        try (Connection conn = DriverManager.getConnection(DB_URL);
                PreparedStatement insert = conn.prepareStatement(
                        "INSERT INTO TracingRegistration (namespace, status) VALUES (?, 'PENDING')")) {
            insert.setString(1, namespace);
            insert.executeUpdate();
        }
    }

    /**
     * Only the first matching row is checked. The update time must be set only when a user name is
     * expected.
     */
    private static void assertRequest(String namespace, String status, String userName) throws Exception {
        try (Connection conn = DriverManager.getConnection(DB_URL);
                PreparedStatement select = conn.prepareStatement(
                        "SELECT status, statusUpdateTime, generatedEsUserName FROM TracingRegistration WHERE namespace=?")) {
            select.setString(1, namespace);
            ResultSet row = select.executeQuery();
            assertTrue(row.next());
            assertEquals(status, row.getString(1));
            assertEquals(userName, row.getString(3));
            if (userName != null)
                assertNotNull(row.getTimestamp(2));
        }
    }
}
