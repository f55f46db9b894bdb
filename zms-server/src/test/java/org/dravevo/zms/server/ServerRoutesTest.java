/*
 * Starts one TestServer for the class with a user named routes. A shared DravevoZMSClient signed
 * in as that user reaches it over HTTP/3 on the TLS listener. Most tests call a client method and
 * check the answer. Some read the server's database directly to show that a route changed what is
 * stored. Other tests start their own clients to see logins refused or ended, using the
 * ConnectionChangeReason values their listeners receive. Further servers run on changed
 * certificate files to test TLS setup and reloading on SIGHUP, and the JDK HttpClient checks
 * HTTP/2 and the Alt-Svc header. AfterAll disconnects the shared client before stopping the
 * server.
 */
package org.dravevo.zms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.dravevo.zms.client.ConnectionChangeReason;
import org.dravevo.zms.client.DravevoZMSClient;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Signal;

/**
 * Every route as DravevoZMSClient reaches it: over HTTP/3 to the server's TLS listener.
 */
class ServerRoutesTest {

    /**
     * Started once in start and shared by every test.
     */
    private static TestServer server;
    /**
     * Signed in as routes for the whole class; tests that need another login make their own
     * client.
     */
    private static DravevoZMSClient client;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("zms_test_routes");
        server.addUser("routes", "pw");
        client = connect("routes", "pw");
    }

    @AfterAll
    static void stop() throws Exception {
        client.disconnect();
        server.stop();
    }

    private static DravevoZMSClient connect(String username, String password) {
        DravevoZMSClient client = new DravevoZMSClient(server.url(), username, password.toCharArray());
        // A false result fails the test and names the user whose login failed.
        assertTrue(client.connect(), "login as " + username);
        return client;
    }

    @Test
    void apiRoutesAnswerVersionsAndTheSignedInUser() {
        // This server is expected to report 1 for both versions.
        assertEquals(1, client.getVersion());
        assertEquals(1, client.getMinSupportedClientVersion());
        assertEquals("routes", client.getSelf().getName());

        // A client that has not connected yet connects on its first call, getSelf too.
        DravevoZMSClient fresh = new DravevoZMSClient(server.url(), "routes", "pw".toCharArray());
        // getSelf is called with no connect before it, so it has to connect first.
        assertEquals("routes", fresh.getSelf().getName());
        fresh.disconnect();
    }

    @Test
    void speciesAndAncestryRoutesChangeTheDatabase() {
        // The species returned, not the one passed in, is used afterwards, because the update and
        // the filter below need the ID it was stored under.
        Species species = client.addSpecies(new Species(-1, "Axolotl", "Ambystoma mexicanum", "Mexico", "", null));
        assertNotNull(species);
        assertTrue(client.getAllSpecies().contains(species));
        assertTrue(client.updateSpecies(new Species(species.getID(), "Mexican walking fish", "Ambystoma mexicanum", "Xochimilco", "", null)));
        // Read straight from the database, so the check does not rest on the client; the filter
        // relies on Species equality to find the stored record.
        assertEquals("Xochimilco", server.database().getAllSpecies().stream()
                .filter(species::equals).findFirst().orElseThrow().getOrigin());

        // The second node lists the first node's ID, -1, as its parent. After storing, the child
        // must point at the founders' stored ID instead.
        List<AncestryData> ancestry = new ArrayList<>(List.of(
                new AncestryData(-1, null, null, "founders", "F0", new int[0], 19.3, -99.1, 500),
                new AncestryData(-2, null, null, "", "F1", new int[]{-1}, null, null, null)));
        assertTrue(client.updateSpeciesAncestry(species, ancestry));
        List<AncestryData> stored = client.getSpeciesAncestry(species);
        assertEquals(2, stored.size());
        AncestryData founders = stored.stream().filter(n -> "founders".equals(n.getNotes())).findFirst().orElseThrow();
        // The origin radius of 500 given to the founders must come back unchanged.
        assertEquals(500, founders.getOriginRadius());
        // The child's single parent must now be the ID the founders got in the database.
        assertTrue(stored.stream().anyMatch(n -> n.getParents().length == 1 && n.getParents()[0] == founders.getID()));

        assertTrue(client.deleteSpecies(species));
        assertFalse(client.getAllSpecies().contains(species));
    }

    @Test
    void userRoutesKeepNamesValidAndUniqueAndKeepAnUnsentPassword() {
        User visitor = client.addUser(new User(-1, "visitor", User.hashPassword("v1".toCharArray())));
        assertNotNull(visitor);
        assertTrue(client.getAllUsers().stream().anyMatch(u -> u.getID() == visitor.getID()));
        assertEquals(visitor.getID(), client.getUserByName("visitor").getID());
        assertEquals("visitor", client.getUserByID(visitor.getID()).getName());

        // A name with a colon is refused; in Basic credentials the colon separates name from
        // password.
        assertFalse(client.updateUser(new User(visitor.getID(), "vis:itor", null)));
        // routes already belongs to the shared user, so renaming to it is refused.
        assertFalse(client.updateUser(new User(visitor.getID(), "routes", null)));
        // Sent with a null password; the check below shows the stored password is still v1.
        assertTrue(client.updateUser(new User(visitor.getID(), "guest", null)));
        User guest = server.database().getUserByID(visitor.getID());
        assertEquals("guest", guest.getName());
        // Read from the database directly, so the kept password hash is checked where it is
        // stored.
        assertTrue(guest.verifyPassword("v1"));

        assertTrue(client.deleteUser(guest));
        // After deletion, a lookup by that ID gives null.
        assertNull(client.getUserByID(visitor.getID()));
    }

    @Test
    void updateAndDeleteEndTheUsersCachedLogins() {
        // Added straight into the database, not through a route.
        User keeper = server.addUser("keeper", "k1");
        List<ConnectionChangeReason> reasons = new CopyOnWriteArrayList<>();
        DravevoZMSClient keeperClient = connect("keeper", "k1");
        // Registered after connecting, so only later changes are recorded.
        keeperClient.registerListener((state, reason) -> reasons.add(reason));

        // Changing keeper's password through the shared client must end keeper's remembered login.
        assertTrue(client.updateUser(new User(keeper.getID(), "keeper", User.hashPassword("k2".toCharArray()))));
        // Any call will do; only the reason the listener receives is checked.
        keeperClient.getAllSpecies();
        // Exactly one reason, so the client saw no other change of state.
        assertEquals(List.of(ConnectionChangeReason.AUTHENTICATION_FAILURE), reasons);
        keeperClient.disconnect();

        // The new password k2 must work at once.
        DravevoZMSClient renewed = connect("keeper", "k2");
        assertTrue(client.deleteUser(keeper));
        // Deleting the user ends this login too, so getSelf gives null.
        assertNull(renewed.getSelf());
        renewed.disconnect();
    }

    @Test
    void aWrongPasswordIsRefused() {
        List<ConnectionChangeReason> reasons = new CopyOnWriteArrayList<>();
        // The right user name with a wrong password.
        DravevoZMSClient intruder = new DravevoZMSClient(server.url(), "routes", "wrong".toCharArray());
        intruder.registerListener((state, reason) -> reasons.add(reason));
        assertFalse(intruder.connect());
        // Checked with contains, so other reasons may arrive along with the failure.
        assertTrue(reasons.contains(ConnectionChangeReason.AUTHENTICATION_FAILURE));
        intruder.disconnect();
    }

    @Test
    void aTlsListenerServesOnlyAUsableCertificateAndHttp3TakesAReloadedOne(@TempDir Path dir) throws Exception {
        // SSL_CERT_FILE names the certificate the test client trusts; other-cert.pem and the key
        // files are read from the same directory.
        Path trusted = Path.of(System.getenv("SSL_CERT_FILE"));
        Path certificate = dir.resolve("cert.pem");
        Path key = dir.resolve("key.pem");
        // A chain whose second certificate did not issue the first: no TLS context can be made of it.
        Files.writeString(certificate, Files.readString(trusted) + Files.readString(trusted.resolveSibling("other-cert.pem")));
        // The key belongs to the first certificate in the chain, so only the chain is at fault.
        Files.copy(trusted.resolveSibling("key.pem"), key);
        // Startup must fail rather than serve the broken chain.
        assertThrows(IllegalStateException.class, () -> TestServer.start("zms_test_tls", certificate, key));

        // A valid certificate and key that the client does not trust: the server starts, but the
        // client cannot connect.
        Files.copy(trusted.resolveSibling("other-cert.pem"), certificate, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(trusted.resolveSibling("other-key.pem"), key, StandardCopyOption.REPLACE_EXISTING);
        // Uses the same database name as the failed start above.
        TestServer reloading = TestServer.start("zms_test_tls", certificate, key);
        reloading.addUser("routes", "pw");
        DravevoZMSClient untrusting = new DravevoZMSClient(reloading.url(), "routes", "pw".toCharArray());
        assertFalse(untrusting.connect());
        untrusting.disconnect();

        // The trusted certificate, read again on a hangup, is the one new HTTP/3 connections get.
        Files.copy(trusted, certificate, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(trusted.resolveSibling("key.pem"), key, StandardCopyOption.REPLACE_EXISTING);
        // Raises SIGHUP in this process; the running server is expected to read both files again.
        Signal.raise(new Signal("HUP"));
        DravevoZMSClient trusting = new DravevoZMSClient(reloading.url(), "routes", "pw".toCharArray());
        // The reload may take effect after the signal call returns, so connecting is retried up to
        // 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !trusting.connect(); i++) {
            Thread.sleep(100);
        }
        // getSelf gives the name only over a working, signed-in connection.
        assertEquals("routes", trusting.getSelf().getName());
        trusting.disconnect();
        // Stopped here, since only this test uses it.
        reloading.stop();
    }

    @Test
    void theTlsListenerAlsoServesHttp2AndAdvertisesHttp3() throws Exception {
        // An in-memory trust store that holds only the certificate from SSL_CERT_FILE; load(null,
        // null) makes it empty first.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream certificate = Files.newInputStream(Path.of(System.getenv("SSL_CERT_FILE")))) {
            trusted.setCertificateEntry("test", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A TLS context that trusts just that certificate, for the JDK client below.
        ssl.init(null, trustManagers.getTrustManagers(), null);

        // Requests HTTP/2. The JDK client falls back to HTTP/1.1 when the server does not agree to
        // h2, which is why the response version is checked.
        HttpClient http2 = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_2).build();
        HttpResponse<String> response = http2.send(HttpRequest.newBuilder(URI.create(server.url() + "/api/health/check"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("routes:pw".getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals(HttpClient.Version.HTTP_2, response.version());
        assertEquals("\"Built to preserve\"", response.body());
        // The same port is advertised for HTTP/3 for 86400 seconds, one day, as writeResponse in
        // DravevoBaseHttpRequestHandler builds it from the local address.
        assertEquals("h3=\":" + URI.create(server.url()).getPort() + "\"; ma=86400", response.headers().firstValue("Alt-Svc").orElse(null));
    }
}
