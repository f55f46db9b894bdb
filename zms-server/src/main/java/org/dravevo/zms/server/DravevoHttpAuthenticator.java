/*
 * Authenticates each HTTP request on a channel before passing it down the pipeline. It first works
 * out the client address, taking proxy headers only from configured proxies. It then stores that
 * address, the requested API version and the user as channel attributes. The Authorization header
 * is checked against a fast re-auth cache keyed by its SHA-256 hash; on a miss it falls back to a
 * database lookup and password check, which fills the cache. Requests with no user get a 401 with
 * a Basic challenge; authenticated ones are forwarded.
 */
package org.dravevo.zms.server;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnixDomainSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.util.Log;

/**
 * One instance serves all channels, so per-request results live in channel attributes and the only
 * instance state is fixed at construction.
 */
@ChannelHandler.Sharable
public class DravevoHttpAuthenticator extends DravevoBaseHttpRequestHandler {

  /**
   * Set on every request; a null user means the request was not authenticated.
   */
  public static final AttributeKey<User> USER_KEY = AttributeKey.valueOf("user");
  public static final AttributeKey<String> IP_KEY = AttributeKey.valueOf("ip");
  public static final AttributeKey<Integer> API_VERSION_KEY = AttributeKey.valueOf("api_version");

  private static final String LOG_TAG = DravevoHttpAuthenticator.class.getSimpleName();

  private static final String BASIC_AUTH_PREFIX = "Basic ";
  private static final String X_REAL_IP = "X-Real-IP";
  private static final String X_FORWARDED_FOR = "X-Forwarded-For";

  private final DravevoZMS zms;

  private final Database db;

  /**
   * Holds literal addresses without IPv6 zone ids, in the same form the request handler derives
   * from the peer address, so plain string matching works.
   */
  private final List<String> trustedProxies = new ArrayList<>();

  public DravevoHttpAuthenticator(
    boolean advertiseQuic,
    DravevoZMS zms,
    Database db,
    List<String> trustedProxies
  ) {
    super(advertiseQuic);
    this.zms = zms;
    this.db = db;
    // A configured name may resolve to several addresses, and all are trusted; a name that cannot
    // be resolved is logged and skipped rather than failing construction.
    for (String trustedProxy : trustedProxies) {
      try {
        for (InetAddress address : InetAddress.getAllByName(trustedProxy)) {
          // Strips an IPv6 zone id, e.g. "fe80::1%eth0" becomes "fe80::1".
          this.trustedProxies.add(address.getHostAddress().split("%")[0]);
        }
      } catch (UnknownHostException e) {
        Log.e(LOG_TAG, "Could not resolve address " + trustedProxy, e);
      }
    }
  }

  /**
   * Produces the cache key from the whole header value, so raw credentials are not used as map
   * keys; the Base64 of a 32-byte digest is 44 characters.
   */
  private String hash(String input) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    return Base64.getEncoder().encodeToString(md.digest(
      input.getBytes(StandardCharsets.UTF_8)
    ));
  }

  @Override
  protected void channelRead0(
    ChannelHandlerContext ctx,
    HttpRequest msg
  ) throws NoSuchAlgorithmException {
    SocketAddress addr = ChannelUtil.getRemoteAddress(ctx.channel());
    // Other address types keep their toString form.
    String ip = addr.toString();
    if (addr instanceof InetSocketAddress inetAddr) {
      ip = inetAddr.getAddress().getHostAddress().split("%")[0];
    } else if (
      addr instanceof UnixDomainSocketAddress ||
      addr instanceof DomainSocketAddress
    ) {
      ip = "unix";
    }
    // Forwarding headers are honoured only when the direct peer is a trusted proxy; from any other
    // peer they are ignored.
    if (trustedProxies.contains(ip)) {
      if (msg.headers().contains(X_REAL_IP)) {
        ip = msg.headers().get(X_REAL_IP);
      } else if (msg.headers().contains(X_FORWARDED_FOR)) {
        // Only the last entry of X-Forwarded-For is used, the address that the trusted proxy
        // appended; earlier entries come from the client. X-Real-IP takes precedence when both are
        // present.
        String[] forwardedFor = msg.headers().get(X_FORWARDED_FOR).split(",");
        ip = forwardedFor[forwardedFor.length - 1].trim();
      }
    }
    ctx.channel().attr(IP_KEY).set(ip);
    // A missing header means version 0, and a non-numeric one also falls back to 0.
    String apiVersion = msg.headers().get("X-Dravevo-ZMS-API-Version", "0");
    try {
      ctx.channel().attr(API_VERSION_KEY).set(Integer.parseInt(apiVersion));
    } catch (NumberFormatException e) {
      Log.e(LOG_TAG, "Invalid API version " + apiVersion + " from " + ip);
      ctx.channel().attr(API_VERSION_KEY).set(0);
    }
    // Attributes persist across requests on a keep-alive channel, so clearing here stops an
    // earlier request's user carrying over.
    ctx.channel().attr(USER_KEY).set(null);
    String authorization = msg.headers().get(HttpHeaderNames.AUTHORIZATION);
    if (authorization != null) {
      String authorizationHash = hash(authorization);
      // A hit skips the database lookup and password verification entirely.
      DravevoZMS.UserCacheEntry cacheEntry = zms.getFastReauthCache().get(authorizationHash);
      if (cacheEntry != null) {
        ctx.channel().attr(USER_KEY).set(cacheEntry.user());
        // Logs acceptance only the first time an address uses these credentials, not on every
        // request.
        if (!cacheEntry.addresses().contains(ip)) {
          cacheEntry.addresses().add(ip);
          Log.i(
            LOG_TAG,
            "Accepted password for " + cacheEntry.user().getName() + " from " + ip
          );
        }
        // Replaces the entry with the current time while keeping the same user and address set.
        zms.getFastReauthCache().put(
          authorizationHash,
          new DravevoZMS.UserCacheEntry(
            cacheEntry.user(),
            System.currentTimeMillis(),
            cacheEntry.addresses()
          )
        );
      } else {
        String username = null;
        boolean validUser = false;
        if (authorization.startsWith(BASIC_AUTH_PREFIX)) {
          // The decoder throws on malformed Base64, and nothing here catches it.
          authorization = authorization.substring(BASIC_AUTH_PREFIX.length());
          authorization = new String(
            Base64.getDecoder().decode(authorization),
            StandardCharsets.UTF_8
          );
          if (authorization.contains(":")) {
            // Splits at the first colon so passwords may contain colons, e.g. "alice:a:b" gives
            // user "alice" and password "a:b".
            username = authorization.substring(0, authorization.indexOf(":"));
            String password = authorization.substring(authorization.indexOf(":") + 1);
            User user = db.getUserByName(username);
            validUser = user != null;
            if (validUser) {
              if (user.verifyPassword(password)) {
                ctx.channel().attr(USER_KEY).set(user);
                // Uses a concurrent set because the cached entry's address set is later mutated by
                // requests from any channel.
                Set<String> addresses = ConcurrentHashMap.newKeySet();
                addresses.add(ip);
                zms.getFastReauthCache().put(
                  authorizationHash,
                  new DravevoZMS.UserCacheEntry(user, System.currentTimeMillis(), addresses)
                );
              }
            } else {
              Log.i(LOG_TAG, "Invalid user " + username + " from " + ip);
            }
          }
          // A decoded value without a colon reaches here with a null username and is logged as an
          // invalid user.
          if (ctx.channel().attr(USER_KEY).get() == null) {
            Log.i(
              LOG_TAG,
              "Failed password for " +
              (validUser ? "" : "invalid user ") +
              username +
              " from " +
              ip
            );
          } else {
            Log.i(LOG_TAG, "Accepted password for " + username + " from " + ip);
          }
        }
      }
    }
    // Non-Basic schemes also end here, since they never set a user.
    if (ctx.channel().attr(USER_KEY).get() == null) {
      FullHttpResponse response = new DefaultFullHttpResponse(
        msg.protocolVersion(),
        HttpResponseStatus.UNAUTHORIZED
      );
      response.headers().set(
          HttpHeaderNames.WWW_AUTHENTICATE,
          "Basic realm=\"Authorization required\", charset=\"UTF-8\""
        );
      writeResponse(ctx, msg, response);
    } else {
      // Retains the message so the next handler receives its own reference to it.
      ctx.fireChannelRead(ReferenceCountUtil.retain(msg));
    }
  }
}
