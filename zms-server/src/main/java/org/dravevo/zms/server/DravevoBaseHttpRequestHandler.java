package org.dravevo.zms.server;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.quic.QuicStreamChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Base of the server's request handlers. The request is released after channelRead0 returns, so a
 * handler that passes it on must retain it first.
 */
public abstract class DravevoBaseHttpRequestHandler extends SimpleChannelInboundHandler<HttpRequest> {

    private final boolean advertiseQuic;

    protected DravevoBaseHttpRequestHandler(boolean advertiseQuic) {
        // Only HttpRequest messages reach channelRead0, and this constructor leaves automatic
        // release on.
        super(HttpRequest.class);
        this.advertiseQuic = advertiseQuic;
    }

    /**
     * Writes a complete response to the request. Over HTTP/1.x the connection is kept open only
     * when the request asked for it; HTTP/2 and HTTP/3 streams end with the response.
     */
    protected void writeResponse(ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response) {
        // This is set before the HEAD body is cleared, so a HEAD response carries the full length.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        if (request.method().equals(HttpMethod.HEAD)) {
            // The length of the body that a GET would get stays, the body goes.
            response.content().clear();
        }
        SocketAddress localAddress = ChannelUtil.getLocalAddress(ctx.channel());
        if (advertiseQuic && localAddress instanceof InetSocketAddress inetAddress) {
            // For example, port 8443 gives h3=":8443". The ma value of 86400 seconds is one day.
            response.headers().set(HttpHeaderNames.ALT_SVC, "h3=\":" + inetAddress.getPort() + "\"; ma=86400");
        }

        if (ctx.channel() instanceof Http2StreamChannel || ctx.channel() instanceof QuicStreamChannel) {
            // The stream codecs end the stream with the response; connection headers don't apply.
            ctx.writeAndFlush(response);
            return;
        }

        // HTTP/1.1 keeps the connection alive unless the request says close; HTTP/1.0 keeps it
        // only when the request asks for keep-alive.
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        if (!keepAlive) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        } else if (request.protocolVersion().equals(HttpVersion.HTTP_1_0)) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }
        ChannelFuture future = ctx.writeAndFlush(response);
        if (!keepAlive) {
            // Closing waits for the write to finish, so the response is sent in full first.
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }
}
