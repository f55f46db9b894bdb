package org.dravevo.zms.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.db.mysql.TestDatabases;

/**
 * The real server, started in this process on a loopback TLS listener (HTTP/1.1, HTTP/2 and
 * HTTP/3 on one port) over a new database. The certificate is the one that SSL_CERT_FILE names,
 * so that the QUIC client trusts it; its key lies beside it as key.pem.
 */
public class TestServer {

    private final Database db;
    private final String url;
    private final Thread thread;

    private TestServer(Database db, String url, Thread thread) {
        this.db = db;
        this.url = url;
        this.thread = thread;
    }

    /**
     * Uses the certificate that SSL_CERT_FILE names and the key.pem beside it.
     */
    public static TestServer start(String databaseName) throws Exception {
        Path certificate = Path.of(System.getenv("SSL_CERT_FILE"));
        return start(databaseName, certificate, certificate.resolveSibling("key.pem"));
    }

    /**
     * The server on the given certificate and key files.
     */
    public static TestServer start(String databaseName, Path certificate, Path key) throws Exception {
        // Binding port 0 picks a free port. It is closed again so the server can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServerConfig config = new ServerConfig();
        config.listeners = List.of(new ServerConfig.Listener(ServerConfig.ListenerType.TCP, "127.0.0.1", port, null,
                new ServerConfig.SSL(true, certificate.toString(), key.toString())));
        config.database = new ServerConfig.Database("mysql", TestDatabases.HOST, databaseName,
                TestDatabases.USERNAME, TestDatabases.PASSWORD, true);
        config.trustedProxies = List.of();

        // Installed before start and handed to the server, so database() reaches the same
        // instance.
        Database db = TestDatabases.createInstalled(databaseName);
        Thread thread = new Thread(() -> {
            try {
                new DravevoZMS().start(config, db);
            } catch (InterruptedException e) {
                // stop() ends the server this way
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "test-server-" + port);
        thread.setDaemon(true);
        thread.start();
        // Waits until the port accepts. Each try spends up to 200 ms connecting and 100 ms
        // sleeping, for about 102 tries, and stops early if the server thread died.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                break;
            } catch (IOException e) {
                if (i > 100 || !thread.isAlive()) {
                    throw new IllegalStateException("Test server did not start", e);
                }
                Thread.sleep(100);
            }
        }
        // https because the listener has SSL. HTTP/1.1, HTTP/2 and HTTP/3 all use this one port.
        return new TestServer(db, "https://127.0.0.1:" + port, thread);
    }

    public String url() {
        return url;
    }

    /**
     * The server's database, reached directly.
     */
    public Database database() {
        return db;
    }

    /**
     * Adds a user with the given plain password, stored as the server stores passwords.
     */
    public User addUser(String name, String password) {
        return db.addUser(new User(-1, name, User.hashPassword(password.toCharArray())));
    }

    /**
     * Closes the listeners; clients then lose their connection.
     */
    public void stop() throws InterruptedException {
        thread.interrupt();
        // Waits at most 10 s and does not fail if the thread is still running.
        thread.join(10000);
    }
}
