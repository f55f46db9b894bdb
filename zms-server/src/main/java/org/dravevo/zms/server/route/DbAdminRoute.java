/*
 * Exposes database version information and an upgrade action over HTTP. Each call goes to the
 * database object that the route handler passes in, and the call's return value is written back as
 * JSON.
 */
package org.dravevo.zms.server.route;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.server.route.util.RouteUtil;
import org.dravevo.zms.server.routing.HttpMethod;
import org.dravevo.zms.server.routing.HttpRoute;

public class DbAdminRoute {

    private final Database db;

    public DbAdminRoute (Database db)
    {
        this.db = db;
    }

    @HttpRoute (path = "/db/version/current")
    public void dbVersion (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.getVersion());
    }

    @HttpRoute (path = "/db/version/required")
    public void dbRequiredVersion (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.getRequiredVersion());
    }

    @HttpRoute (path = "/db/upgrade", method = HttpMethod.POST)
    public void dbUpgrade (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        // The target version comes from the JSON request body. If the request has no full body,
        // readJson returns null, and that null is passed to upgrade.
        RouteUtil.writeJson(response.content(), db.upgrade(RouteUtil.readJson(request, Integer.class)));
    }
}
