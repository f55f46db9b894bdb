/*
 * Starts the server: main parses the command line, loads the config and brings the database schema
 * to the required version, then start() binds every configured listener and blocks until they all
 * close. start() shares several things with the handlers it installs: the config, a database
 * instance for authentication, the re-authentication cache, and two maps of TLS contexts keyed by
 * listener. A scheduled task prunes that cache. A SIGHUP handler swaps in freshly loaded TLS
 * contexts. Each TLS listener negotiates HTTP/2 or HTTP/1.1 through ALPN, and TLS listeners on TCP
 * can also serve HTTP/3 over QUIC on the same address.
 */
package org.dravevo.zms.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueDatagramChannel;
import io.netty.channel.kqueue.KQueueIoHandler;
import io.netty.channel.kqueue.KQueueServerDomainSocketChannel;
import io.netty.channel.kqueue.KQueueServerSocketChannel;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerDomainSocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;
import io.netty.handler.codec.http3.Http3;
import io.netty.handler.codec.http3.Http3FrameToHttpObjectCodec;
import io.netty.handler.codec.http3.Http3ServerConnectionHandler;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnixDomainSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.server.codec.quic.SecureQuicTokenHandler;
import org.dravevo.zms.server.routing.DravevoHttpRouteHandler;
import org.dravevo.zms.util.ConfigUtil;
import org.dravevo.zms.util.Log;

import sun.misc.Signal;

/**
 * Process-wide singleton that each authenticator and route handler receives as `this`, so they can
 * read the config and the re-authentication cache.
 */
public class DravevoZMS {
    /**
     * Created eagerly; main hands it the loaded config and database through start().
     */
    private static final DravevoZMS INSTANCE = new DravevoZMS();

    /**
     * 300000 ms, used both as the expiry window and as the cleanup period, so an entry can outlive
     * its window by up to one period: seen at minute 1, it survives the minute-5 check (1+5 is not
     * below 5) and is removed at minute 10.
     */
    private static final long REAUTH_CACHE_DURATION = TimeUnit.MINUTES.toMillis(5);

    /**
     * lastSeen is compared against System.currentTimeMillis() by the cleanup task, so it is an
     * epoch timestamp in milliseconds.
     */
    public record UserCacheEntry(User user, long lastSeen, Set<String> addresses) {

    }

    /*
     * Cache of authenticated users for fast re-authentication.
     * Entries not seen within REAUTH_CACHE_DURATION are removed periodically.
     */
    private final ConcurrentHashMap<String, UserCacheEntry> fastReauthCache = new ConcurrentHashMap<>();

    /**
     * Both stay null until start() runs, so getConfig() returns null before then.
     */
    private ServerConfig config;
    private Database db;

    private static final String LOG_TAG = DravevoZMS.class.getSimpleName();

    public static void main(String[] args) throws Exception {
        // Command-line argument handling
        OptionParser parser = new OptionParser();
        // Defaults to server.json in the working directory when --config is not given.
        parser.accepts("config")
                .withRequiredArg()
                .ofType(String.class)
                .describedAs("Config file location")
                .defaultsTo("server.json");
        parser.accepts("help")
                .forHelp();

        // With --help, usage is printed and nothing else runs, not even config loading.
        OptionSet options = parser.parse(args);
        if (options.has("help")) {
            parser.printHelpOn(System.out);
            return;
        }

        ServerConfig config = ConfigUtil.loadConfig((String) options.valueOf("config"),
                ServerConfig.class, ServerConfig::new);

        // Returns before any connection attempt, so no listener is ever bound.
        if (config.database == null) {
            Log.e(LOG_TAG, "Database settings missing from config");
            return;
        }

        // This instance is used for version checks and upgrades, and is later passed to every
        // authenticator; each route handler opens its own instance from the same settings.
        Database db = Database.newInstance(config.database.type(), config.database.host(), config.database.name(),
                config.database.username(), config.database.password());
        if (!db.connect()) {
            Log.e(LOG_TAG, "Database connectivity check failed");
            System.exit(1);
        }

        // A version of zero or less is treated as "not installed" rather than "outdated", which
        // changes only the wording of the prompts and logs.
        int dbVersion = db.getVersion();
        if (dbVersion < db.getRequiredVersion()) {
            if (dbVersion > 0) {
                Log.i(LOG_TAG, "Database must be upgraded from v" + db.getVersion() + " to v" + db.getRequiredVersion());
            } else {
                Log.i(LOG_TAG, "Dravevo ZMS is not yet installed in this database");
            }

            // With autoupgrade set, the interactive prompt is skipped and the upgrade proceeds.
            boolean upgrade = config.database.autoupgrade();
            if (!upgrade) {
                Log.i(LOG_TAG, (dbVersion > 0 ? "Upgrade" : "Install") + " now? (Y/n)");

                // An empty line or "y" in any case accepts; any other answer aborts. Closing the
                // Scanner also closes System.in.
                try (Scanner scanner = new Scanner(System.in)) {
                    String line = scanner.nextLine();
                    upgrade = line.isBlank() || line.equalsIgnoreCase("y");
                }
            }
            if (upgrade) {
                Log.i(LOG_TAG, (dbVersion > 0 ? "Upgrading" : "Installing") + " database...");

                // Steps run one at a time in order: at version 2 with 5 required, it calls
                // upgrade(3), upgrade(4), upgrade(5). A fresh install starts at 1. The first
                // failing step exits with status 1 and later steps are not tried.
                for (int i = dbVersion + 1; i <= db.getRequiredVersion(); i++) {
                    if (!db.upgrade(i)) {
                        Log.e(LOG_TAG, "Failed to " + (dbVersion > 0 ? "upgrade" : "install") + " database");
                        System.exit(1);
                    }
                }
            } else {
                Log.e(LOG_TAG, "Aborting!");
                System.exit(1);
            }
        } else if (db.getVersion() > db.getRequiredVersion()) {
            Log.e(LOG_TAG, "A newer version of zms-server is required to use this database!");
            Log.e(LOG_TAG, "zms-server requires database version: " + db.getRequiredVersion());
            Log.e(LOG_TAG, "Actually installed database version: " + db.getVersion());
            System.exit(1);
        }

        // Blocks until every bound channel closes.
        INSTANCE.start(config, db);
    }

    public static DravevoZMS getInstance() {
        return INSTANCE;
    }

    public ServerConfig getConfig() {
        return config;
    }
    /**
     * Returns the live map rather than a copy, so authenticators and the cleanup task work on the
     * same entries at the same time.
     */
    public ConcurrentHashMap<String, UserCacheEntry> getFastReauthCache() {
        return fastReauthCache;
    }

    /**
     * Prefers OpenSSL when it supports ALPN and otherwise falls back to the JDK engine. Restricts
     * ciphers to the HTTP/2 list, filtered down to those the provider supports. Advertises h2
     * before http/1.1. Returns null on SSLException, and both callers treat null as "keep or fail"
     * rather than throwing.
     */
    private SslContext loadSslCertificate(ServerConfig.Listener listener) {
        SslProvider provider = SslProvider.isAlpnSupported(SslProvider.OPENSSL)
                ? SslProvider.OPENSSL : SslProvider.JDK;
        try {
            return SslContextBuilder
                    .forServer(new File(listener.ssl().certificate()), new File(listener.ssl().certificateKey()))
                    .sslProvider(provider)
                    .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
                    .applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                            ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                            ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                            "h2", "http/1.1"))
                    .build();
        } catch (SSLException e) {
            Log.e(LOG_TAG, "Failed to load SSL certificate", e);
            return null;
        }
    }
    /**
     * Takes the key file first, with no password, and then the certificate. Any exception is
     * logged and turned into null, which makes start() skip HTTP/3 for that listener.
     */
    private QuicSslContext loadQuicSslCertificate(ServerConfig.Listener listener) {
        try {
            return QuicSslContextBuilder
                    .forServer(new File(listener.ssl().certificateKey()), null, new File(listener.ssl().certificate()))
                    .applicationProtocols(Http3.supportedApplicationProtocols())
                    .build();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to load SSL certificate", e);
            return null;
        }
    }
    /**
     * Builds the UDP-side codec for one listener. One authenticator and one route handler are
     * shared by every stream of every QUIC connection on it, and the route handler gets its own
     * database instance. Flow-control windows are set to Integer.MAX_VALUE, and each connection
     * may open at most 100 concurrent bidirectional streams. In each stream's pipeline the
     * authenticator sits before the aggregator, so it sees the request head before the body is
     * collected, and the compressor works on the HTTP objects the codec produces.
     */
    private ChannelHandler createHttp3Handler(Supplier<QuicSslContext> sslCtx) {
        DravevoHttpAuthenticator authenticator = new DravevoHttpAuthenticator(true, this, db, config.trustedProxies);
        DravevoHttpRouteHandler handler = new DravevoHttpRouteHandler(true, this,
                Database.newInstance(config.database.type(), config.database.host(), config.database.name(),
                        config.database.username(), config.database.password()));
        return Http3.newQuicServerCodecBuilder()
                // Each connection takes the context current at that time, so SIGHUP reloads reach QUIC too.
                .sslEngineProvider(ch -> sslCtx.get().newEngine(ch.alloc()))
                .maxIdleTimeout(60, TimeUnit.SECONDS)
                .initialMaxData(Integer.MAX_VALUE)
                .initialMaxStreamDataBidirectionalLocal(Integer.MAX_VALUE)
                .initialMaxStreamDataBidirectionalRemote(Integer.MAX_VALUE)
                .initialMaxStreamsBidirectional(100)
                .tokenHandler(new SecureQuicTokenHandler())
                .handler(new ChannelInitializer<QuicChannel>() {
                    @Override
                    protected void initChannel(QuicChannel ch) {
                        // One connection handler per QUIC connection; it runs the inner
                        // initializer for each request stream.
                        ch.pipeline().addLast(new Http3ServerConnectionHandler(
                                new ChannelInitializer<QuicStreamChannel>() {
                                    @Override
                                    protected void initChannel(QuicStreamChannel ch) {
                                        ChannelPipeline p = ch.pipeline();
                                        p.addLast(new Http3FrameToHttpObjectCodec(true));
                                        p.addLast(new HttpContentCompressor());
                                        p.addLast(authenticator);
                                        p.addLast(new HttpObjectAggregator(Integer.MAX_VALUE));
                                        p.addLast(handler);
                                    }
                                }));
                    }
                }).build();
    }
    /**
     * Called once per negotiated h2 connection, so each connection gets its own authenticator,
     * route handler and database instance, shared by all of that connection's streams. The frame
     * codec feeds the multiplexer, which opens a child channel per stream; each child gets the
     * same stage order as HTTP/3.
     */
    private void registerHttp2Handlers(ChannelPipeline p, boolean advertiseQuic) {
        DravevoHttpAuthenticator authenticator = new DravevoHttpAuthenticator(advertiseQuic, this, db, config.trustedProxies);
        DravevoHttpRouteHandler handler = new DravevoHttpRouteHandler(advertiseQuic, this,
                Database.newInstance(config.database.type(), config.database.host(), config.database.name(),
                        config.database.username(), config.database.password()));
        p.addLast(Http2FrameCodecBuilder.forServer().build());
        p.addLast(new Http2MultiplexHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                ChannelPipeline p = ch.pipeline();
                p.addLast(new Http2StreamFrameToHttpObjectCodec(true));
                p.addLast(new HttpContentCompressor());
                p.addLast(authenticator);
                p.addLast(new HttpObjectAggregator(Integer.MAX_VALUE));
                p.addLast(handler);
            }
        }));
    }


    /**
     * Called once per connection, so every HTTP/1.1 connection gets fresh handlers and a fresh
     * database instance for routing. The aggregator allows bodies up to Integer.MAX_VALUE bytes.
     */
    private void registerHttp1Handlers(ChannelPipeline p, boolean advertiseQuic) {
        p.addLast(new HttpServerCodec());
        p.addLast(new HttpContentCompressor());
        p.addLast(new DravevoHttpAuthenticator(advertiseQuic, this, db, config.trustedProxies));
        p.addLast(new HttpObjectAggregator(Integer.MAX_VALUE));
        p.addLast(new DravevoHttpRouteHandler(advertiseQuic, this,
                Database.newInstance(config.database.type(), config.database.host(), config.database.name(),
                        config.database.username(), config.database.password())));
    }

    /**
     * Runs after the TLS handshake. When the client negotiated no protocol, "http/1.1" is used as
     * the fallback; any protocol other than h2 or http/1.1 throws.
     */
    private void registerNegotiationHandler(ChannelPipeline p, boolean advertiseQuic) {
        p.addLast(new ApplicationProtocolNegotiationHandler("http/1.1") {
            @Override
            protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
                if ("h2".equals(protocol)) {
                    registerHttp2Handlers(ctx.pipeline(), advertiseQuic);
                } else if ("http/1.1".equals(protocol)) {
                    registerHttp1Handlers(ctx.pipeline(), advertiseQuic);
                } else {
                    throw new IllegalStateException("Unknown protocol: " + protocol);
                }
            }
        });
    }

    /**
     * Blocks the calling thread until all listeners close; the finally block then stops the event
     * loops and the cleanup scheduler.
     */
    public void start(ServerConfig config, Database db) throws Exception {
        this.config = config;
        this.db = db;

        // Periodic task to keep our authentication caches fresh and clean
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        // First run comes one period after start. Keys are collected first and removed in a second
        // pass, so the map is not changed during its own iteration.
        scheduler.scheduleAtFixedRate(() -> {
            // Clean up fast re-authentication cache
            List<String> removeKeys = new ArrayList<>();
            for (Map.Entry<String, UserCacheEntry> entry : fastReauthCache.entrySet()) {
                if (entry.getValue().lastSeen() + REAUTH_CACHE_DURATION < System.currentTimeMillis()) {
                    removeKeys.add(entry.getKey());
                }
            }
            for (String key : removeKeys) {
                fastReauthCache.remove(key);
            }
        }, REAUTH_CACHE_DURATION, REAUTH_CACHE_DURATION, TimeUnit.MILLISECONDS);

        // Filled only in the listener loop below. Listener is a record, so two identical listener
        // entries in the config share one key.
        ConcurrentHashMap<ServerConfig.Listener, SslContext> sslContexts = new ConcurrentHashMap<>();
        ConcurrentHashMap<ServerConfig.Listener, QuicSslContext> quicSslContexts = new ConcurrentHashMap<>();

        // Only replaces existing keys and never adds one, so a listener that started without TLS
        // cannot gain it on reload. A failed reload keeps the previous context. New connections
        // pick up the swapped context because lookups happen per connection; open connections keep
        // the old one.
        Signal.handle(new Signal("HUP"), signal -> {
            Log.i(LOG_TAG, "Reloading SSL configuration");

            for (ServerConfig.Listener listener : sslContexts.keySet()) {
                SslContext sslCtx = loadSslCertificate(listener);
                if (sslCtx != null) {
                    sslContexts.replace(listener, sslCtx);
                }
            }
            for (ServerConfig.Listener listener : quicSslContexts.keySet()) {
                QuicSslContext quicSslCtx = loadQuicSslCertificate(listener);
                if (quicSslCtx != null) {
                    quicSslContexts.replace(listener, quicSslCtx);
                }
            }
        });

        // epoll is preferred, then kqueue, then NIO. The same choice selects the channel classes
        // below, and one event loop group serves all listeners.
        boolean epoll = Epoll.isAvailable();
        boolean kqueue = KQueue.isAvailable();

        MultiThreadIoEventLoopGroup group = new MultiThreadIoEventLoopGroup(
                epoll ? EpollIoHandler.newFactory() :
                        (kqueue ? KQueueIoHandler.newFactory() : NioIoHandler.newFactory()));
        if (epoll) {
            Log.i(LOG_TAG, "Using epoll");
        } else if (kqueue) {
            Log.i(LOG_TAG, "Using kqueue");
        }

        try {
            List<ChannelFuture> closeFutures = new ArrayList<>();
            for (ServerConfig.Listener listener : config.listeners) {
                // Stays null for Unix listeners, which is what rules out QUIC for them.
                Class<? extends AbstractChannel> datagramChannelClass = null;
                Class<? extends ServerChannel> channelClass;
                SocketAddress address;
                if (listener.type() == ServerConfig.ListenerType.TCP) {
                    // Port 0 is rejected, so an ephemeral port cannot be requested.
                    if (listener.host() == null || listener.host().isEmpty() || listener.port() == 0) {
                        throw new IllegalArgumentException("TCP listener must have host and port configured");
                    }
                    channelClass = epoll ?
                            EpollServerSocketChannel.class :
                            (kqueue ? KQueueServerSocketChannel.class : NioServerSocketChannel.class);
                    datagramChannelClass = epoll ?
                            EpollDatagramChannel.class :
                            (kqueue ? KQueueDatagramChannel.class : NioDatagramChannel.class);
                    address = new InetSocketAddress(listener.host(), listener.port());
                } else if (listener.type() == ServerConfig.ListenerType.UNIX) {
                    if (listener.path() == null || listener.path().isEmpty()) {
                        throw new IllegalArgumentException("Unix listener must have a path configured");
                    }
                    channelClass = epoll ?
                            EpollServerDomainSocketChannel.class :
                            (kqueue ? KQueueServerDomainSocketChannel.class : NioServerDomainSocketChannel.class);
                    // The native transports need Netty's DomainSocketAddress, while NIO takes the
                    // JDK's UnixDomainSocketAddress.
                    address = epoll || kqueue ? new DomainSocketAddress(listener.path()) :
                            UnixDomainSocketAddress.of(listener.path());
                } else {
                    throw new IllegalArgumentException("Unknown listener type: " + listener.type());
                }

                Log.i(LOG_TAG, "Listening on " + address);

                if (listener.ssl() != null && listener.ssl().enabled()) {
                    SslContext sslCtx = loadSslCertificate(listener);
                    if (sslCtx != null) {
                        sslContexts.put(listener, sslCtx);
                        Log.i(LOG_TAG, "Using SSL");
                    } else {
                        // A listener meant for TLS is never served as plain HTTP.
                        throw new IllegalArgumentException("SSL listener on " + address + " has no usable certificate");
                    }

                    // QUIC needs a datagram channel, so only TCP listeners try it; a failed QUIC
                    // load leaves the TCP side serving TLS alone.
                    if (datagramChannelClass != null) {
                        QuicSslContext quicSslCtx = loadQuicSslCertificate(listener);
                        if (quicSslCtx != null) {
                            quicSslContexts.put(listener, quicSslCtx);
                            Log.i(LOG_TAG, "Using QUIC");
                        }
                    } else {
                        Log.w(LOG_TAG, "Skipping QUIC due to unsupported listener type");
                    }
                }

                ServerBootstrap bootstrap = new ServerBootstrap();
                bootstrap.group(group)
                        .channel(channelClass)
                        .childHandler(new ChannelInitializer<Channel>() {
                            @Override
                            protected void initChannel(Channel ch) {
                                ChannelPipeline p = ch.pipeline();

                                // Looked up for each accepted connection rather than captured
                                // once, so SIGHUP reloads apply to later connections.
                                SslContext sslCtx = sslContexts.get(listener);
                                if (sslCtx != null) {
                                    p.addLast(sslCtx.newHandler(ch.alloc()));
                                    // QUIC is advertised only if a QUIC context was loaded for
                                    // this listener.
                                    registerNegotiationHandler(p, quicSslContexts.containsKey(listener));
                                } else {
                                    registerHttp1Handlers(p, quicSslContexts.containsKey(listener));
                                }
                            }
                        });

                // A bind failure throws out of the loop, and the finally block then shuts down the
                // group and scheduler.
                ChannelFuture f = bootstrap.bind(address).sync();
                closeFutures.add(f.channel().closeFuture());

                QuicSslContext quicSslCtx = quicSslContexts.get(listener);
                // Binds UDP on the same host and port as the TCP listener.
                if (quicSslCtx != null && datagramChannelClass != null) {
                    Bootstrap quicBootstrap = new Bootstrap();
                    quicBootstrap.group(group)
                            .channel(datagramChannelClass)
                            .handler(createHttp3Handler(() -> quicSslContexts.get(listener)));
                    f = quicBootstrap.bind(address).sync();
                    closeFutures.add(f.channel().closeFuture());
                }
            }
            // Waits on each close future in turn, returning only after every TCP and UDP channel
            // has closed.
            for (ChannelFuture f : closeFutures) {
                f.sync();
            }
        } finally {
            group.shutdownGracefully();
            scheduler.shutdownNow();
        }
    }
}
