/*
 * Dispatches HTTP requests to annotated route methods. At construction it scans four route objects
 * by reflection and fills a table keyed first by path and then by Netty method; after that the
 * table is only read. For each request it stores the request on the channel, connects the database
 * if needed, and looks up the handler. It then sets the status to 200, 404, 405 or 500 and passes
 * the response to writeResponse. exceptionCaught reuses the stored request to answer errors raised
 * outside a handler.
 */
package org.dravevo.zms.server.routing;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.unix.Errors;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.AttributeKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.dravevo.zms.api.core.APIConstants;
import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.server.DravevoBaseHttpRequestHandler;
import org.dravevo.zms.server.DravevoZMS;
import org.dravevo.zms.server.route.ApiRoute;
import org.dravevo.zms.server.route.DbAdminRoute;
import org.dravevo.zms.server.route.DbSpeciesRoute;
import org.dravevo.zms.server.route.DbUserRoute;
import org.dravevo.zms.util.Log;
import org.apache.logging.log4j.util.TriConsumer;

/**
 * One instance serves all channels, so per-connection data is kept only in channel attributes.
 */
@ChannelHandler.Sharable
public class DravevoHttpRouteHandler extends DravevoBaseHttpRequestHandler {

    /**
     * Holds the request most recently read on a channel, so that exceptionCaught can reply with a
     * matching protocol version.
     */
    private static final AttributeKey<HttpRequest> LAST_REQUEST_KEY = AttributeKey.valueOf("last_request");

    private static final String LOG_TAG = DravevoHttpRouteHandler.class.getSimpleName();
    private final DravevoZMS zms;
    private final Database db;

    /**
     * Maps path to method to invoker. Registering the same path and method twice keeps the later
     * entry.
     */
    private final HashMap<String, HashMap<io.netty.handler.codec.http.HttpMethod, TriConsumer<ChannelHandlerContext, HttpRequest, FullHttpResponse>>> handlers = new HashMap<>();

    public DravevoHttpRouteHandler (boolean advertiseQuic, DravevoZMS zms, Database db)
    {
        super(advertiseQuic);

        this.zms = zms;
        this.db = db;

        registerAnnotatedHandlers(new ApiRoute());
        registerAnnotatedHandlers(new DbAdminRoute(db));
        registerAnnotatedHandlers(new DbSpeciesRoute(db));
        registerAnnotatedHandlers(new DbUserRoute(zms, db));
    }

    private void registerAnnotatedHandlers (Object handlerInstance)
    {
        // getDeclaredMethods covers the class's own methods but not inherited ones.
        for (Method method : handlerInstance.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(HttpRoute.class)) {
                HttpRoute route = method.getAnnotation(HttpRoute.class);
                method.setAccessible(true);
                // The project's enum value is converted to Netty's method by name, so enum
                // constants must match Netty method names; for example, PUT becomes Netty's PUT.
                handlers.computeIfAbsent(route.path(), k -> new HashMap<>()).put(io.netty.handler.codec.http.HttpMethod.valueOf(route.method().name()), (ctx, request, response) -> {
                    try {
                        method.invoke(handlerInstance, ctx, request, response);
                        // The content type is set only after the route method returns normally.
                        response.headers().set(HttpHeaderNames.CONTENT_TYPE, route.contentType());
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // Checked reflection failures are wrapped so the lambda fits TriConsumer.
                        // channelRead0 catches them.
                        throw new RuntimeException(e);
                    }
                });
            }
        }
    }

    @Override
    public void channelReadComplete (ChannelHandlerContext ctx)
    {
        ctx.flush();
    }

    @Override
    protected void channelRead0 (ChannelHandlerContext ctx, HttpRequest msg)
    {
        ctx.channel().attr(LAST_REQUEST_KEY).set(msg);

        if (!db.isConnected()) {
            // Reconnects lazily on each request that finds the database disconnected.
            db.connect();
        }

        // The response starts as 200 with a buffer from the channel allocator. Handlers fill the
        // body, and only the branches below change the status.
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(msg.protocolVersion(), HttpResponseStatus.OK, ctx.channel().alloc().buffer());
        httpResponse.headers().set(HttpHeaderNames.SERVER, APIConstants.USER_AGENT);

        // Routes are found by the path alone; a query string does not hide them.
        String path = new QueryStringDecoder(msg.uri()).path();
        if (handlers.containsKey(path)) {
            io.netty.handler.codec.http.HttpMethod handlerMethod = msg.method();
            // A HEAD request to a path that has no HEAD handler of its own runs the GET handler
            // instead.
            if (handlerMethod == io.netty.handler.codec.http.HttpMethod.HEAD && !handlers.get(path).containsKey(handlerMethod)) {
                handlerMethod = io.netty.handler.codec.http.HttpMethod.GET;
            }
            TriConsumer<ChannelHandlerContext, HttpRequest, FullHttpResponse> handler = handlers.get(path).get(handlerMethod);
            if (handler != null) {
                try {
                    handler.accept(ctx, msg, httpResponse);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Failed to invoke handler for " + msg.uri() + " method " + handlerMethod, t);
                    httpResponse.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                }
            } else {
                // A known path with an unsupported method gets 405; for example, GET /db/upgrade,
                // which is registered only for POST.
                httpResponse.setStatus(HttpResponseStatus.METHOD_NOT_ALLOWED);
            }
        } else {
            httpResponse.setStatus(HttpResponseStatus.NOT_FOUND);
        }

        writeResponse(ctx, msg, httpResponse);
    }

    @Override
    public void exceptionCaught (ChannelHandlerContext ctx, Throwable cause)
    {
        // Connection resets are closed without logging or replying.
        if (cause instanceof Errors.NativeIoException e && e.expectedErr() == -104) {
            // ECONNRESET: Connection reset by peer
            ctx.close();
            return;
        }

        Log.e(LOG_TAG, "Exception in HTTP handler", cause);
        HttpRequest lastRequest = ctx.channel().attr(LAST_REQUEST_KEY).get();
        if (lastRequest == null) {
            // Unknown request data
            ctx.close();
            return;
        }

        // Replies 500 with an empty body, using the last request's protocol version.
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(lastRequest.protocolVersion(), HttpResponseStatus.INTERNAL_SERVER_ERROR);
        writeResponse(ctx, lastRequest, httpResponse);
    }
}
