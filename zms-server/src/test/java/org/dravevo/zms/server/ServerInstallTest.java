/*
 * Starts the server the way main does: DravevoZMS.main runs on a background thread with a JSON
 * config file written to a temporary directory. The config points at an empty test database and
 * one plain TCP listener on a free loopback port. main is expected to ask a Y/n question on
 * standard input before installing the schema, so setup feeds it an empty line and waits until the
 * port accepts connections before adding a user. The tests then talk to the server with the JDK
 * HttpClient over HTTP/1.1. They check the installed schema, Basic authentication, and the answers
 * to unknown paths, wrong methods, HEAD and a failing route.
 */
package org.dravevo.zms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.dravevo.zms.api.core.APIConstants.URL_DB_ADD_SPECIES;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.db.mysql.TestDatabases;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server as main() starts it, on a plain HTTP/1.1 listener.
 */
class ServerInstallTest {

    /**
     * Pinned to HTTP/1.1 because this listener serves plain HTTP without TLS.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static Database db;
    private static int port;

    @BeforeAll
    static void startMain(@TempDir Path dir) throws Exception {
        // Left empty so that main has to install it.
        db = TestDatabases.createEmpty("zms_test_install");
        // Port 0 asks the system for a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = dir.resolve("server.json");
        Files.writeString(config, """
                {"listeners": [{"type": "tcp", "host": "127.0.0.1", "port": %d}],
                 "database": {"type": "mysql", "host": "%s", "name": "zms_test_install",
                              "username": "%s", "password": "%s", "autoupgrade": false},
                 "trustedProxies": []}
                """.formatted(port, TestDatabases.HOST, TestDatabases.USERNAME, TestDatabases.PASSWORD));

        // Kept so standard input can be restored once the server is up.
        InputStream stdin = System.in;
        // An empty answer to the Y/n prompt means yes.
        System.setIn(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8)));
        // main keeps running while the server serves, so it gets its own daemon thread, which does
        // not hold the JVM open after the tests.
        Thread server = new Thread(() -> {
            try {
                DravevoZMS.main(new String[]{"--config", config.toString()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        try {
            waitForPort(server);
        } finally {
            // Restored even when the server never comes up.
            System.setIn(stdin);
        }
        // Added only after main has installed the schema, so the user goes into tables that exist.
        db.addUser(new User(-1, "curator", User.hashPassword("pw".toCharArray())));
    }

    @Test
    void mainInstallsAnEmptyDatabaseAfterThePromptAndAuthenticates() throws Exception {
        // Schema version 2 and the default user show that main installed the database.
        assertEquals(2, db.getVersion());
        assertNotNull(db.getUserByName(Database.DEFAULT_USER_NAME));

        HttpResponse<String> ok = send("GET", "/api/health/check", "curator:pw");
        assertEquals(200, ok.statusCode());
        // The body is a JSON string, so it keeps its quotes.
        assertEquals("\"Built to preserve\"", ok.body());
        HttpResponse<String> refused = send("GET", "/api/health/check", "curator:wrong");
        assertEquals(401, refused.statusCode());
        assertTrue(refused.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
    }

    @Test
    void routeHandlerAnswersUnknownPathsMethodsHeadAndFailures() throws Exception {
        assertEquals(404, send("GET", "/api/nothing", "curator:pw").statusCode());
        // A query string does not stop the path from matching.
        assertEquals(200, send("GET", "/api/health/check?lang=en", "curator:pw").statusCode());
        // The path exists, but only for another method, so the answer is 405 and not 404.
        assertEquals(405, send("GET", URL_DB_ADD_SPECIES, "curator:pw").statusCode());

        HttpResponse<String> head = send("HEAD", "/api/health/check", "curator:pw");
        assertEquals(200, head.statusCode());
        // HEAD keeps the Content-Length of the GET body but sends no body: the quoted text "Built
        // to preserve" is 17 characters plus 2 quotes, 19.
        assertEquals("19", head.headers().firstValue("Content-Length").orElse(null));
        assertEquals("", head.body());

        // A body that is no species makes the route throw.
        assertEquals(500, send("POST", URL_DB_ADD_SPECIES, "curator:pw").statusCode());
    }

    /**
     * Only POST carries a body, always the JSON array [1]; every request carries Basic
     * credentials.
     */
    private static HttpResponse<String> send(String method, String path, String credentials) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, method.equals("POST") ? HttpRequest.BodyPublishers.ofString("[1]") : HttpRequest.BodyPublishers.noBody())
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Tries up to 200 times, 100 ms apart, about 20 seconds. It stops early if the server thread
     * dies, as when main throws.
     */
    private static void waitForPort(Thread server) throws InterruptedException {
        for (int i = 0; i < 200 && server.isAlive(); i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Reached when the attempts run out or the server thread has ended.
        throw new IllegalStateException("Server did not start");
    }
}
