/*
 * Exposes user management over HTTP and keeps the server's fast reauthentication cache in step
 * with it. Delete and update read a User from the JSON body and apply it to the database. On
 * success, they drop every cache entry whose cached user has the same ID, so later cache lookups
 * no longer find the old user object. Add, list and the two lookups pass straight through to the
 * database.
 */
package org.dravevo.zms.server.route;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.server.DravevoZMS;
import org.dravevo.zms.server.route.util.RouteUtil;
import org.dravevo.zms.server.routing.HttpMethod;
import org.dravevo.zms.server.routing.HttpRoute;

public class DbUserRoute {

    private final DravevoZMS zms;
    private final Database db;

    public DbUserRoute (DravevoZMS zms, Database db)
    {
        this.zms = zms;
        this.db = db;
    }

    /**
     * Fills in a missing password from the stored user with the same ID, so an update body may
     * leave the password out. A user with no stored match is returned unchanged, and so is one
     * that already has a password.
     */
    private User loadPasswordFromDbIfNeeded(User user) {
        if (user != null && user.getPassword() == null) {
            User dbUser = db.getUserByID(user.getID());
            if (dbUser != null) {
                user.setPassword(dbUser.getPassword());
            }
        }
        return user;
    }

    /**
     * Scans the whole cache and collects the keys whose entry holds a user with a matching ID.
     * Entries whose user is null are skipped.
     */
    private List<String> getUserReauthKeys(User user) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, DravevoZMS.UserCacheEntry> entry : zms.getFastReauthCache().entrySet()) {
            User cachedUser = entry.getValue().user();
            if (cachedUser != null && user.getID() == cachedUser.getID()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Keys are gathered first and removed afterwards, so the cache is not changed while its
     * entries are being iterated.
     */
    private void invalidateUserReauthCache(User user) {
        for (String key: getUserReauthKeys(user)) {
            zms.getFastReauthCache().remove(key);
        }
    }

    @HttpRoute (path = "/db/user/add", method = HttpMethod.POST)
    public void addUser (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.addUser(RouteUtil.readJson(request, User.class)));
    }

    @HttpRoute (path = "/db/user/list")
    public void allUsers (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.getAllUsers());
    }

    @HttpRoute (path = "/db/user/delete", method = HttpMethod.POST)
    public void deleteUser (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        User user = RouteUtil.readJson(request, User.class);
        boolean result = db.deleteUser(user);
        // Cache entries are dropped only when the delete succeeded.
        if (result) {
            invalidateUserReauthCache(user);
        }
        RouteUtil.writeJson(response.content(), result);
    }

    @HttpRoute (path = "/db/user/update", method = HttpMethod.PUT)
    public void updateUser (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        User user = RouteUtil.readJson(request, User.class);
        // The name must be non-empty and must contain no colon: "alice" passes, while "a:b" and ""
        // fail. A null name throws, and the route handler turns that into a 500.
        boolean result = user.getName().matches("^[^:]+$");
        User existingUser = db.getUserByName(user.getName());
        // A name already held by a different ID fails the update, while keeping your own name
        // passes. Because of the && chain, updateUser is never called once an earlier check has
        // failed.
        result = result && (existingUser == null || existingUser.getID() == user.getID());
        result = result && db.updateUser(loadPasswordFromDbIfNeeded(user));
        if (result) {
            invalidateUserReauthCache(user);
        }
        RouteUtil.writeJson(response.content(), result);
    }

    @HttpRoute (path = "/db/user/by/name", method = HttpMethod.POST)
    public void userByName (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.getUserByName(RouteUtil.readJson(request, String.class)));
    }

    @HttpRoute (path = "/db/user/by/id", method = HttpMethod.POST)
    public void userById (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.getUserByID(RouteUtil.readJson(request, Integer.class)));
    }
}
