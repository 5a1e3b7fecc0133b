/*
 * Registers a Kubernetes namespace for tracing by calling the Open Distro security REST API three
 * times, each with an HTTP PUT. The first call creates or updates a role, the second maps that
 * role to a backend role, and the third creates an internal user with a random name and password.
 * After all three calls succeed, the request row in a Derby table is marked PROCESSED. The program
 * then prints shell commands that write the CA certificate to a file and recreate a Kubernetes
 * secret holding the credentials. The static fields conn and stmt are shared by createConnection,
 * updateRequestStatus and shutdown.
 */
package org.alvivik.tracing.demo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Duration;
import java.util.Base64;
import java.util.Random;

public class NameSpaceAutoRegistration {

    /**
     * Opened lazily by createConnection and closed by shutdown; in the flow shown it is used for a
     * single UPDATE per run.
     */
    private static Connection conn = null;
    /**
     * Holds the most recent statement so shutdown can close it along with the connection.
     */
    private static Statement stmt = null;
    /**
     * Turns on the stdout trace messages; main sets it only when OD_DEBUG is "true" in any letter
     * case.
     */
    private static boolean isDebug = false;
   
    public static void main(String[] args) {
        // Only args[0] is used as the namespace; any further arguments are ignored.
        if (null == args || 0 == args.length) {
            System.err.println(
                    "Please run this command with a single parameter - the namespace you want its registration request to be approved.");
            return;
        }
      
        // An unset variable makes getenv return null, and equalsIgnoreCase(null) is false, so
        // debug stays off.
        if ("true".equalsIgnoreCase(System.getenv("OD_DEBUG")))
        	isDebug = true;

        processTracingRegistration(args[0]);
    }

    /**
     * Builds "OD_" plus up to 10 characters of the namespace, then "_" and 6 characters picked
     * from a 62-character alphabet. For example, "observability" gives "OD_observabil_" plus 6
     * random characters, 20 characters in all.
     */
    private static String getRandomUserName(String namespace) {
        String USERNAME_ALPHABET = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rn = new Random();
        
        // A namespace of 10 characters or fewer is kept whole; an empty one yields "OD__" followed
        // by the random suffix.
        String namespacePart = namespace.length() > 10 ? namespace.substring(0,10) : namespace;
       
        return "OD_" + namespacePart + "_" +
        USERNAME_ALPHABET.charAt(rn.nextInt(USERNAME_ALPHABET.length())) +
        USERNAME_ALPHABET.charAt(rn.nextInt(USERNAME_ALPHABET.length())) + 
        USERNAME_ALPHABET.charAt(rn.nextInt(USERNAME_ALPHABET.length())) + 
        USERNAME_ALPHABET.charAt(rn.nextInt(USERNAME_ALPHABET.length())) + 
        USERNAME_ALPHABET.charAt(rn.nextInt(USERNAME_ALPHABET.length())) + 
        USERNAME_ALPHABET.charAt(rn.nextInt(USERNAME_ALPHABET.length()));

    }

    /**
     * Returns 16 characters, each drawn by SecureRandom from a 66-character alphabet made of
     * letters, digits and four symbols.
     */
    private static char[] getRandomPassword() {
        final int PASSWORD_CHARACTERS = 16;
        final String PASSWORD_ALPHABET = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_#-+";

        SecureRandom rn = new SecureRandom();
        char[] password = new char[PASSWORD_CHARACTERS];

        for (int i = 0; i < PASSWORD_CHARACTERS; i++) {
            password[i] = PASSWORD_ALPHABET.charAt(rn.nextInt(PASSWORD_ALPHABET.length()));
        }

        return password;
    }

    /**
     * Only builds newline-separated shell text and runs nothing itself; processTracingRegistration
     * prints the result.
     */
    private static String createKubectlCommand(String namespace, String username, String password) {
        String command = "";
        
        String caCertificate = System.getenv("OD_CA_CERTIFICATE");
        // OD_CA_CERTIFICATE must be set, because a null value fails at split; each line of the PEM
        // text becomes one echo command.
        String[] certLines = caCertificate.split("\n");
       
        final String TEMP_PEM_FILE_NAME = "icp4i-od-cacert.pem";
        final String SECRET_NAME = "icp4i-od-store-cred";
        final String SECRET_USERNAME_FIELD_NAME = "username";
        final String SECRET_PASSWORD_FIELD_NAME = "password";
        final String SECRET_CA_CERT_FIELD_NAME = "icp4i-od-cacert.pem";
        
        //first - write the CA certificate line by line into a temporary PEM file
        boolean isFirstLine = true;
        for (String line : certLines) {
            // The first line uses ">" to truncate the file and every later line uses ">>" to
            // append. A three-line certificate gives one ">" command followed by two ">>"
            // commands.
            command += "echo " + line +  (isFirstLine ? " > ": " >> ") + TEMP_PEM_FILE_NAME + "\n";
            isFirstLine = false;
        }
        
        //second delete existing secret if exists
        
        command += "kubectl delete secret " + SECRET_NAME + " -n " + namespace + "\n"; 
        
        //third - create the secret
        command += "kubectl create secret generic " + SECRET_NAME + " --from-literal=" + SECRET_PASSWORD_FIELD_NAME + "=" + password + " --from-literal=" + SECRET_USERNAME_FIELD_NAME + "=" + username + " --from-file=" + SECRET_CA_CERT_FIELD_NAME + "=" + TEMP_PEM_FILE_NAME + " -n " + namespace + "\n";
        
        // Order matters: the PEM file is written before the create command reads it with
        // --from-file, and the delete runs before the create so a secret that already exists is
        // replaced.
        return command;
        
    }
    
    /**
     * Sets status, timestamp and generated user name on every row whose namespace matches; if no
     * row matches, nothing is reported.
     */
    private static void updateRequestStatus(String namespace, String user) {
       try {
            createConnection();

            PreparedStatement updateStmt = conn.prepareStatement(
                    "UPDATE TracingRegistration SET status='PROCESSED', statusUpdateTime=CURRENT_TIMESTAMP, generatedEsUserName=? where namespace=?");
            // Stored in the shared field so that shutdown closes it even when execute throws
            // before the explicit close below.
            stmt = updateStmt;
            updateStmt.setString(1, user);
            updateStmt.setString(2, namespace);

            updateStmt.execute();

            stmt.close();
        } catch (Exception e) {
            // Unchecked exceptions are rethrown unchanged and checked ones are wrapped; the other
            // methods in this class follow the same pattern.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            // Runs on success and on failure, closing both the statement and the connection.
            shutdown();
        }

    }
    
    /**
     * Connects only while conn is null. The host comes from OD_CONFIG_DB_SERVER_NAME, the password
     * of dbadmin from OD_CONFIG_DB_PASSWORD, and the port is fixed at 1527.
     */
    private static void createConnection() {
    	try {
	        if (null == conn) {
	            // Loads the Derby network client driver by reflection before DriverManager is
	            // asked for a connection.
	            Class.forName("org.apache.derby.jdbc.ClientDriver").getDeclaredConstructor().newInstance();
	            conn = DriverManager.getConnection("jdbc:derby://" + System.getenv("OD_CONFIG_DB_SERVER_NAME")
	                    + ":1527/alvivik", "dbadmin", System.getenv("OD_CONFIG_DB_PASSWORD"));
	    	}
    	}catch (Exception e) {
    	    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    	}
    }
    
    private static void shutdown() {
        
    	try {
	    	if (stmt != null) {
	            stmt.close();
	        }
	
	        if (conn != null) {
	            conn.close();
	        }
    	}catch (Exception e) {
    	    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    	}
    }
    

  
    /**
     * Performs role, role mapping and user creation in that order. Any status other than 200 or
     * 201 ends the method early, so later calls, the database update and the printed commands are
     * all skipped.
     */
    private static void processTracingRegistration(String registrationNamespace) {
    	try {
	        if (isDebug)
	            System.out.println("processTracingRegistration starting, namespace=" + registrationNamespace);
	
	        // ES connection pieces
	        String ES_ADDRESSES = System.getenv("OD_ES_ADDRESSES");
	        
	        if (isDebug)
	            System.out.println("Using ES env, ES_ADDRESSES=" + ES_ADDRESSES);
	            
	        // A single client is reused for all three PUT requests.
	        HttpClient client = HttpClient.newBuilder().build();
	        
	        // Each request times out after 10000 ms, applied through Duration.ofMillis.
	        int timeout = 10000;
	        
	        String ES_USER = System.getenv("OD_ES_USER");
	        String ES_PWD = System.getenv("OD_ES_PASSWORD");
	        
	        // The header is Basic authentication: the Base64 encoding of "user:password" in UTF-8.
	        String authorization = "Basic " + Base64.getEncoder().encodeToString((ES_USER + ":" + ES_PWD).getBytes(StandardCharsets.UTF_8));
	
	        // Role creation pieces
	        String roleName = "od_tracing_collector_role";
	
	        if (isDebug)
	            System.out.println("Creating/updating role, roleName=" + roleName);
	
	        String registrationRestUrl = "https://" + ES_ADDRESSES + "/_opendistro/_security/api/roles/" + roleName;
	        
	       // Grants cluster monitoring and bulk write, write, bulk and get rights on the tracing
	       // span and service indices, and read-get on the static-data indices.
	       String requestRoleJson = "{\"cluster\":[\"cluster:monitor/main\",\"indices:data/write/bulk\"],"
	        		+ "\"indices\":{\"tracing-span_i*\":{\"*\":[\"indices:data/write/bulk*\",\"indices:data/write/index\",\"indices:admin/get\"]},"
	        		+ "\"jaeger-span-read\":{\"*\":[\"indices:data/write/bulk*\",\"indices:data/write/index\",\"indices:admin/get\"]},"
	        		+ "\"jaeger-span-write\":{\"*\":[\"indices:data/write/bulk*\",\"indices:data/write/index\",\"indices:admin/get\"]},"
	        		+ "\"tracing-service_i*\":{\"*\":[\"indices:data/write/bulk*\",\"indices:data/write/index\",\"indices:admin/get\"]},"
	        		+ "\"jaeger-service-read\":{\"*\":[\"indices:data/write/bulk*\",\"indices:data/write/index\",\"indices:admin/get\"]},"
	        		+ "\"jaeger-service-write\":{\"*\":[\"indices:data/write/bulk*\",\"indices:data/write/index\",\"indices:admin/get\"]},"
	        		+ "\"static-data_i*\":{\"*\":[\"indices:data/read/get\"]},"
	        		+ "\"static-data_active\":{\"*\":[\"indices:data/read/get\"]},"
	        		+ "\"static-data_active-node_\":{\"*\":[\"indices:data/read/get\"]}}}";
	        
	        byte[] postData = requestRoleJson.getBytes(StandardCharsets.UTF_8);
	
	        HttpRequest httpRequest = HttpRequest.newBuilder().uri(URI.create(registrationRestUrl))
	                .timeout(Duration.ofMillis(timeout)).header("Content-Type", "application/json")
	                .header("Authorization", authorization).PUT(HttpRequest.BodyPublishers.ofByteArray(postData)).build();
	
	        HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
	
	        String responseBody = httpResponse.body();
	        int responseCode = httpResponse.statusCode();
	
	        if (isDebug) {
	            System.out.println("REST API responseCode=" + responseCode + ", responseBody=" + responseBody);
	        }
	
	        // An early return here leaves nothing created; a failure at a later step leaves the
	        // earlier role or mapping in place, because there is no rollback.
	        if (responseCode != 200 && responseCode != 201) {
	            System.err.println("REST API returned an invalid HTTP status code, code=" + responseCode);
	            return;
	        } else {
	            if (isDebug) {
	                System.out.println("Created/updated role, roleName=" + roleName);
	            }
	        }
	
	        // role mapping creation
	        String backendRoleName = "od_tracing_collector_backend_role";
	
	        if (isDebug)
	            System.out.println(
	                    "Creating/updating role mapping, roleName=" + roleName + ", backendRoleName=" + backendRoleName);
	
	        String registrationBackEndRestUrl = "https://" + ES_ADDRESSES + "/_opendistro/_security/api/rolesmapping/"
	                + roleName;
	        
	        // Links roleName to the backend role name that the user created below is given.
	        String requestBackEndRoleJson = "{\"backendroles\":[\"" + backendRoleName + "\"]}";
	        
	        byte[] postDataBackEndRole = requestBackEndRoleJson.getBytes(StandardCharsets.UTF_8);
	
	        HttpRequest httpRequestBackEndRole = HttpRequest.newBuilder()
	                .uri(URI.create(registrationBackEndRestUrl))
	                .timeout(Duration.ofMillis(timeout)).header("Content-Type", "application/json")
	                .header("Authorization", authorization).PUT(HttpRequest.BodyPublishers.ofByteArray(postDataBackEndRole))
	                .build();
	
	        HttpResponse<String> httpBEResponse = client.send(httpRequestBackEndRole, HttpResponse.BodyHandlers.ofString());
	
	        String responseBEBody = httpBEResponse.body();
	        int responseBECode = httpBEResponse.statusCode();
	
	        if (isDebug) {
	            System.out.println("REST API responseCode=" + responseBECode + ", responseBody=" + responseBEBody);
	        }
	
	        // A failure here stops the run before any user is created or the database is touched.
	        if (responseBECode != 200 && responseBECode != 201) {
	            System.err.println("REST API returned an invalid HTTP status code, code=" + responseBECode);
	            return;
	        } else {
	            if (isDebug) {
	                System.out.println(
	                        "Created/updated role mapping, roleName=" + roleName + ", backendRoleName=" + backendRoleName);
	            }
	        }
	
	        // Create user
	        String userName = getRandomUserName(registrationNamespace);
	
	        if (isDebug)
	            System.out.println("Creating/updating user, userName=" + userName);
	
	        char[] password = getRandomPassword();
	        
	        final String ENDPOINT_SECURITY_USER_ROLES = "/_opendistro/_security/api/internalusers";
	
	
	        String registrationUserCreateRestUrl = "https://" + ES_ADDRESSES + ENDPOINT_SECURITY_USER_ROLES + "/"
	                + userName;
	        
	        // The password is turned into a String because both the JSON body and the kubectl
	        // command are built by string concatenation.
	        String passwordStr = new String(password);
	        
	        // The user's roles field names the backend role, which the mapping above ties to
	        // od_tracing_collector_role.
	        String requestCreateUserJson = "{\"password\":\"" + passwordStr + "\",\"roles\":[\"od_tracing_collector_backend_role\"]}";
	        
	        byte[] postDataUserCreation = requestCreateUserJson.getBytes(StandardCharsets.UTF_8);
	        
	        HttpRequest httpRequestUserCreation = HttpRequest.newBuilder().uri(URI.create(registrationUserCreateRestUrl))
	                .timeout(Duration.ofMillis(timeout)).header("Content-Type", "application/json")
	                .header("Authorization", authorization).PUT(HttpRequest.BodyPublishers.ofByteArray(postDataUserCreation)).build();
	        
	        HttpResponse<String> httpUserCreationResponse = client.send(httpRequestUserCreation, HttpResponse.BodyHandlers.ofString());
	        
	        String responseUserBody = httpUserCreationResponse.body();
	        int responseUserCode = httpUserCreationResponse.statusCode();
	       
	
	        if (isDebug) {
	            System.out.println("REST API responseCode=" + responseUserCode + ", responseBody=" + responseUserBody);
	        }
	
	        // A failure here leaves the database row unchanged and prints no kubectl commands.
	        if (responseUserCode != 200 && responseUserCode != 201) {
	            System.err.println("REST API returned an invalid HTTP status code, code=" + responseUserCode);
	            return;
	        } else {
	            if (isDebug) {
	                System.out.println("Created/updated user " + userName);
	            }
	        }
	        
	        if (isDebug) {
	            System.out.println("Updating request status");
	        }
	
	        // This is reached only after all three REST calls have returned 200 or 201.
	        updateRequestStatus(registrationNamespace, userName);
	        
	        if (isDebug) {
	            System.out.println("Request status updated successfully");
	        }
	        
	        // The printed commands contain the generated user name and password, so this stdout
	        // output is how the credentials reach whoever creates the secret.
	        System.out.println(createKubectlCommand(registrationNamespace,userName,passwordStr));
    	}catch (Exception e) {
    	    // Checked exceptions from client.send, such as IOException or InterruptedException,
    	    // surface here wrapped in a RuntimeException.
    	    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    	}
    }

}
