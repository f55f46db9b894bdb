/*
 * Serves fixed answers and the caller's own user record as JSON. The route handler finds each
 * method through its route annotation; the method writes only the response body, and the route
 * handler sets the status and headers.
 */
package org.dravevo.zms.server.route;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;

import org.dravevo.zms.server.DravevoHttpAuthenticator;
import org.dravevo.zms.server.route.util.RouteUtil;
import org.dravevo.zms.server.routing.HttpRoute;

public class ApiRoute {

    @HttpRoute (path = "/api/health/check")
    public void healthCheck (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), "Built to preserve");
    }

    /**
     * The current version and the minimum version both report the constant 1.
     */
    @HttpRoute (path = "/api/version/current")
    public void versionCurrent (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), 1);
    }

    @HttpRoute (path = "/api/version/min")
    public void versionMin (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), 1);
    }

    @HttpRoute (path = "/api/user/self")
    public void userSelf (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        // Writes whatever value the channel holds under the authenticator's user key, serialized
        // as it is.
        RouteUtil.writeJson(response.content(), ctx.channel().attr(DravevoHttpAuthenticator.USER_KEY).get());
    }
}
