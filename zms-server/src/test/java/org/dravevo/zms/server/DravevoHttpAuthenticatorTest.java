/*
 * Runs DravevoHttpAuthenticator by itself in an EmbeddedChannel, backed by a real installed test
 * database that holds the user warden with password pw. Each test writes a built request inbound.
 * An accepted request comes out through readInbound with the chosen client address in the
 * channel's IP_KEY attribute. A refused one yields nothing inbound and a 401 outbound. The tests
 * cover which forwarded headers count for a given trusted proxy list, which Authorization values
 * are refused, and a DravevoZMS that still accepts a login after its user left the database.
 */
package org.dravevo.zms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.db.mysql.TestDatabases;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DravevoHttpAuthenticatorTest {

    /**
     * Authorization value for the user added in createUser; each request that is meant to pass
     * carries it.
     */
    private static final String WARDEN = basic("warden:pw");

    /**
     * Shared by every test and every channel built here; set once in createUser.
     */
    private static Database db;

    @BeforeAll
    static void createUser() throws Exception {
        // Created with its schema installed, so users can be added at once.
        db = TestDatabases.createInstalled("zms_test_auth");
        // Stored as User.hashPassword makes it, so the plain pw inside WARDEN must verify against
        // it.
        db.addUser(new User(-1, "warden", User.hashPassword("pw".toCharArray())));
    }

    @Test
    void forwardedAddressesAreTakenOnlyFromTrustedProxies() {
        // Trusts the loopback address, which is the remote address every channel here reports, so
        // the forwarded headers of these requests count.
        EmbeddedChannel viaProxy = channel(new DravevoZMS(), List.of("127.0.0.1"));
        // With both headers present, the X-Real-IP value is the one expected.
        assertEquals("203.0.113.5", acceptedAddress(viaProxy, request(WARDEN, "X-Real-IP", "203.0.113.5", "X-Forwarded-For", "198.51.100.7")));
        // The proxy appends the address it saw to what the client sent.
        assertEquals("203.0.113.9", acceptedAddress(viaProxy, request(WARDEN, "X-Forwarded-For", "198.51.100.7, 203.0.113.9")));

        // With no trusted proxies the forwarded header is ignored and the channel's own remote
        // address is recorded.
        EmbeddedChannel direct = channel(new DravevoZMS(), List.of());
        assertEquals("127.0.0.1", acceptedAddress(direct, request(WARDEN, "X-Real-IP", "203.0.113.5")));
    }

    @Test
    void requestsWithoutValidBasicCredentialsGet401() {
        EmbeddedChannel channel = channel(new DravevoZMS(), List.of());
        // Covers a wrong password, an unknown user, a Basic value without a colon, another scheme
        // and no header at all.
        for (String authorization : new String[]{basic("warden:wrong"), basic("nobody:pw"), basic("warden"), "Bearer token", null}) {
            channel.writeInbound(request(authorization));
            // The authenticator must answer the request itself and not pass it on.
            assertNull(channel.readInbound(), "passed on: " + authorization);
            FullHttpResponse response = channel.readOutbound();
            assertEquals(HttpResponseStatus.UNAUTHORIZED, response.status());
            assertTrue(response.headers().get(HttpHeaderNames.WWW_AUTHENTICATE).startsWith("Basic realm="));
            // EmbeddedChannel leaves outbound messages to the reader, so the response is released
            // here.
            response.release();
        }
    }

    @Test
    void aCachedLoginIsAcceptedWithoutTheDatabase() {
        // Both accepted requests below use this one instance, since the remembered login must
        // belong to it.
        DravevoZMS zms = new DravevoZMS();
        User gone = db.addUser(new User(-1, "gone", User.hashPassword("pw".toCharArray())));
        String authorization = basic("gone:pw");
        // The first login succeeds against the database.
        acceptedAddress(channel(zms, List.of()), request(authorization));
        // From here on the user is known only to what zms remembers.
        db.deleteUser(gone);

        // A new channel on the same zms still passes the request although the user is gone.
        acceptedAddress(channel(zms, List.of()), request(authorization));
        // A fresh DravevoZMS remembers nothing, so the same credentials must be refused.
        EmbeddedChannel uncached = channel(new DravevoZMS(), List.of());
        uncached.writeInbound(request(authorization));
        assertNull(uncached.readInbound());
        // Only released; the refusal itself was checked by the null read above.
        ReferenceCountUtil.release(uncached.readOutbound());
    }

    private static EmbeddedChannel channel(DravevoZMS zms, List<String> trustedProxies) {
        return new EmbeddedChannel(new DravevoHttpAuthenticator(false, zms, db, trustedProxies)) {
            @Override
            protected SocketAddress remoteAddress0() {
                return new InetSocketAddress("127.0.0.1", 40000);
            }
        };
    }

    /**
     * Sends the request through the authenticator, which must pass it on, and returns the address
     * it recorded for the client.
     */
    private static String acceptedAddress(EmbeddedChannel channel, FullHttpRequest request) {
        channel.writeInbound(request);
        FullHttpRequest passed = channel.readInbound();
        // The request must come out as it went in.
        assertEquals(request, passed);
        // Nothing downstream takes the request, so it is released here.
        passed.release();
        // The address the authenticator chose, read from the channel attribute it sets.
        return channel.attr(DravevoHttpAuthenticator.IP_KEY).get();
    }

    /**
     * Extra headers come as name and value pairs, so an odd count throws at headers[i + 1]; a null
     * authorization leaves the header out.
     */
    private static FullHttpRequest request(String authorization, String... headers) {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/api/health/check");
        if (authorization != null) {
            request.headers().set(HttpHeaderNames.AUTHORIZATION, authorization);
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.headers().set(headers[i], headers[i + 1]);
        }
        return request;
    }

    private static String basic(String credentials) {
        // The text is not checked, so malformed credentials such as a missing colon can be built
        // too.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
