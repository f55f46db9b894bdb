package org.dravevo.zms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerInstallTest {

    @Test
    void mainInstallsAnEmptyDatabaseAfterThePromptAndServes(@TempDir Path dir) throws Exception {
        Database db = TestDatabases.createEmpty("zms_test_install");
        int port;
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

        InputStream stdin = System.in;
        // An empty answer to the Y/n prompt means yes.
        System.setIn(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8)));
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
            waitForPort(port, server);
        } finally {
            System.setIn(stdin);
        }

        assertEquals(2, db.getVersion());
        assertNotNull(db.getUserByName(Database.DEFAULT_USER_NAME));
        db.addUser(new User(-1, "curator", User.hashPassword("pw".toCharArray())));

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        HttpResponse<String> ok = client.send(request(port, "curator:pw"), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ok.statusCode());
        assertEquals("\"Built to preserve\"", ok.body());
        HttpResponse<String> refused = client.send(request(port, "curator:wrong"), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, refused.statusCode());
        assertTrue(refused.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
    }

    private static HttpRequest request(int port, String credentials) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/health/check"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .build();
    }

    private static void waitForPort(int port, Thread server) throws InterruptedException {
        for (int i = 0; i < 200 && server.isAlive(); i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Server did not start");
    }
}
