/*
 * Routes HTTP requests on a Netty channel to handlers looked up by exact URI and HTTP method,
 * decodes the request body from JSON into each handler's parameter class, and encodes the
 * handler's result back as a JSON body. The constructor fills the routing table once. channelRead0
 * then finds the route, lets HEAD fall back to GET, runs the handler and writes the response with
 * fixed server headers. Successful user updates and deletions also remove fast reauthentication
 * cache entries held by the DravevoZMS instance whose cached user has the same ID. The last
 * request read is kept so that exceptionCaught can reply with a 500 in the right protocol version.
 */
package org.dravevo.zms.server;

import com.google.gson.Gson;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dravevo.zms.api.core.gson.JsonUtils;
import org.dravevo.zms.api.core.model.SpeciesAncestryData;
import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.util.Log;
import org.dravevo.zms.util.VersionUtil;

public class DravevoHttpServerHandler extends DravevoBaseHttpRequestHandler {

	private static final String LOG_TAG = DravevoHttpServerHandler.class.getSimpleName();
	
	private final DravevoZMS zms;
	private final Database db;
	private final Gson gson;
	/**
	 * Maps path to HTTP method to handler. Lookups use msg.uri() verbatim, so a query string or
	 * trailing slash does not match and gives a 404.
	 */
	private final HashMap<String, HashMap<HttpMethod, PathHandlerInfo<?>>> handlers;
	/**
	 * Overwritten on every read; exceptionCaught needs it to build an error response for the
	 * request that failed.
	 */
	private HttpRequest lastRequest;

	public DravevoHttpServerHandler(DravevoZMS zms, Database db){
		super(false);
		this.zms = zms;
		this.db = db;
		this.gson = JsonUtils.createGsonInstance();
		this.handlers = new HashMap<>();

		// Routes that ignore their body declare String.class. An empty body makes Gson return
		// null, so their content argument is null.
		registerHandler("/api/health/check", HttpMethod.GET, (ctx, content) -> {
			return new PathResult(HttpResponseStatus.OK, "Built to preserve");
		}, String.class);
		registerHandler("/api/version/current", HttpMethod.GET, (ctx, content) -> {
			return new PathResult(HttpResponseStatus.OK, 1);
		}, String.class);
		registerHandler("/api/version/min", HttpMethod.GET, (ctx, content) -> {
			return new PathResult(HttpResponseStatus.OK, 1);
		}, String.class);
		registerHandler("/api/user/self", HttpMethod.GET, (ctx, content) -> {
			// Returns whatever user is stored on the channel under USER_KEY. If none is set, Gson
			// writes the body as null.
			return new PathResult(HttpResponseStatus.OK, ctx.channel().attr(DravevoHttpAuthenticator.USER_KEY).get());
		}, String.class);

		registerHandler("/db/version/current", HttpMethod.GET, (ctx, content) -> {
			return new PathResult(HttpResponseStatus.OK, db.getVersion());
		}, String.class);

		registerHandler("/db/version/required", HttpMethod.GET, (ctx, content) -> {
			return new PathResult(HttpResponseStatus.OK, db.getRequiredVersion());
		}, String.class);

		// The body is a bare JSON number, e.g. 3 is decoded as Integer 3 and passed to db.upgrade.
		registerHandler("/db/upgrade", HttpMethod.POST, (ctx, version) -> {
			return new PathResult(HttpResponseStatus.OK, db.upgrade(version));
		}, Integer.class);
		
		registerHandler("/db/species/add", HttpMethod.POST, (ctx, species) -> {
			return new PathResult(HttpResponseStatus.OK, db.addSpecies(species));
		}, Species.class);

		registerHandler("/db/species/list", HttpMethod.GET, (ctx, content) -> {
			return new PathResult(HttpResponseStatus.OK, db.getAllSpecies());
		}, String.class);

		registerHandler("/db/species/delete", HttpMethod.POST, (ctx, species) -> {
			return new PathResult(HttpResponseStatus.OK, db.deleteSpecies(species));
		}, Species.class);
		
		registerHandler("/db/species/update", HttpMethod.PUT, (ctx, species) -> {
			return new PathResult(HttpResponseStatus.OK, db.updateSpecies(species));
		}, Species.class);

		registerHandler("/db/species/ancestry", HttpMethod.POST, (ctx, species) -> {
			// TODO: Validate species
			return new PathResult(HttpResponseStatus.OK, db.getSpeciesAncestry(species));
		}, Species.class);

		registerHandler("/db/species/ancestry/update", HttpMethod.PUT, (ctx, speciesAncestry) -> {
			// TODO: Validate ancestry chain (cycles, etc.)
			return new PathResult(HttpResponseStatus.OK,
					db.updateSpeciesAncestry(speciesAncestry.species(), speciesAncestry.ancestry()));
		}, SpeciesAncestryData.class);

		registerHandler("/db/user/add", HttpMethod.POST, (ctx, user) -> {
			// TODO: At this point the user object will have a password set (if any), consider zeroing out.
			return new PathResult(HttpResponseStatus.OK, db.addUser(user));
		}, User.class);

		registerHandler("/db/user/list", HttpMethod.GET, (ctx, content) -> {
			return new PathResult(HttpResponseStatus.OK, db.getAllUsers());
		}, String.class);

		registerHandler("/db/user/delete", HttpMethod.POST, (ctx, user) -> {
			boolean result = db.deleteUser(user);
			if (result) {
				invalidateUserReauthCache(user);
			}
			return new PathResult(HttpResponseStatus.OK, result);
		}, User.class);

		registerHandler("/db/user/update", HttpMethod.PUT, (ctx, user) -> {
			// The name must be non-empty and contain no colon: "alice" passes, "a:b" fails. A null
			// name throws here, and Netty passes the exception to exceptionCaught, which sends a
			// 500.
			boolean result = user.getName().matches("^[^:]+$");
			User existingUser = db.getUserByName(user.getName());
			// The name may only be taken by this same user ID. If another user already holds it,
			// the update is refused.
			result = result && (existingUser == null || existingUser.getID() == user.getID());
			// Because of short-circuiting, updateUser runs only if both checks above passed.
			result = result && db.updateUser(loadPasswordFromDbIfNeeded(user));
			if (result) {
				invalidateUserReauthCache(user);
			}
			return new PathResult(HttpResponseStatus.OK, result);
		}, User.class);

		registerHandler("/db/user/by/name", HttpMethod.POST, (ctx, name) -> {
			return new PathResult(HttpResponseStatus.OK, db.getUserByName(name));
		}, String.class);

		registerHandler("/db/user/by/id", HttpMethod.POST, (ctx, id) -> {
			return new PathResult(HttpResponseStatus.OK, db.getUserByID(id));
		}, Integer.class);
	}

	/**
	 * Lets an update that carries no password keep the stored one. It mutates and returns the same
	 * object, and if no stored user exists the password stays null.
	 */
	private User loadPasswordFromDbIfNeeded(User user) {
		if (user != null && user.getPassword() == null) {
			User dbUser = db.getUserByID(user.getID());
			if (dbUser != null){
				user.setPassword(dbUser.getPassword());
			}
		}

		return user;
	}

	/**
	 * Scans the whole cache and matches on user ID only, so every cached login of that user is
	 * found.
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

	private void invalidateUserReauthCache(User user) {
		// Keys are collected first so entries are removed outside the iteration over the cache's
		// entry set.
		for (String key : getUserReauthKeys(user)) {
			zms.getFastReauthCache().remove(key);
		}
	}

	private <T> void registerHandler(
			String path,
			HttpMethod method,
			PathHandler<T> handler,
			Class<T> parameterClass) {
		// A new path gets a fresh inner map, which is stored back below. Registering the same path
		// and method again replaces the earlier handler.
		HashMap<HttpMethod, PathHandlerInfo<?>> pathMethods = handlers.getOrDefault(path, new HashMap<>());
		pathMethods.put(method, new PathHandlerInfo<>(handler, parameterClass));
		handlers.put(path, pathMethods);
	}
	
	@Override
    public void channelReadComplete(ChannelHandlerContext ctx)
    {
        // Flushes all responses written during this batch of reads in one go.
        ctx.flush();
    }
    
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, HttpRequest msg)
	{
		lastRequest = msg;
		// The connection is opened lazily, on the first request that finds it closed.
		if (!db.isConnected()) {
			db.connect();
		}

		String body = "";
		// The default status is 404 for an unknown path. It changes to 405 once the path is known
		// and stays that way if no handler exists for the method.
		HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
		if (handlers.containsKey(msg.uri())) {
			status = HttpResponseStatus.METHOD_NOT_ALLOWED;
			HttpMethod handlerMethod = msg.method();
			// HEAD falls back to the GET handler only when no HEAD handler is registered for the
			// path.
			if (handlerMethod == HttpMethod.HEAD && !handlers.get(msg.uri()).containsKey(handlerMethod)) {
				// HEAD requests can be handled by GET handlers
				handlerMethod = HttpMethod.GET;
			}
			@SuppressWarnings("unchecked")
			PathHandlerInfo<Object> handlerInfo = (PathHandlerInfo<Object>) handlers.get(msg.uri()).get(handlerMethod);
			if (handlerInfo != null) {
				// A request without aggregated content decodes from an empty string, which yields
				// a null parameter.
				String content = msg instanceof FullHttpRequest ? ((FullHttpRequest) msg).content().toString(StandardCharsets.UTF_8) : "";
				// Malformed JSON or a body of the wrong type throws here, and the client receives
				// a 500 through exceptionCaught.
				Object parameter = gson.fromJson(content, handlerInfo.parameterClass);
				PathResult result = handlerInfo.handler.handle(ctx, parameter);
				status = result.status();
				// For HEAD the handler still runs and its status is used, but the body stays
				// empty.
				if (msg.method() != HttpMethod.HEAD) {
					body = gson.toJson(result.result());
				}
			}
		}
		
        // 404 and 405 responses are sent with an empty body but still carry the JSON content type.
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(
                msg.protocolVersion(), status, Unpooled.wrappedBuffer(body.getBytes(StandardCharsets.UTF_8)));

        httpResponse.headers().set(HttpHeaderNames.SERVER, "Dravevo ZMS");
        httpResponse.headers().set("X-Dravevo-ZMS-Version", VersionUtil.getVersion());
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");

        writeResponse(ctx, msg, httpResponse);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
		Log.e(LOG_TAG, "Exception in HTTP handler", cause);

		// The error response reuses lastRequest, so it answers in the protocol version of the most
		// recently read request.
		if (lastRequest == null) {
			// Either this was not a HTTP channel or the exception occured before
			// reading the request. Simply close the connection.
			ctx.close();
			return;
		}

		// Sends a 500 with an empty body. The details only go to the log.
		FullHttpResponse httpResponse = new DefaultFullHttpResponse(
                lastRequest.protocolVersion(), HttpResponseStatus.INTERNAL_SERVER_ERROR);
        writeResponse(ctx, lastRequest, httpResponse);
    }

	private record PathResult(HttpResponseStatus status, Object result) {}
	private interface PathHandler<T> {
		PathResult handle(ChannelHandlerContext ctx, T parameter);
	}
	/**
	 * parameterClass is the type Gson decodes the request body into before the handler is called.
	 */
	private record PathHandlerInfo<T>(PathHandler<T> handler, Class<T> parameterClass) {}

}
