/*
 * Converts between JSON text and objects for the routes. It uses one shared Gson instance
 * configured by JsonUtils, and UTF-8 for every buffer read and write.
 */
package org.dravevo.zms.server.route.util;

import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpRequest;

import java.nio.charset.StandardCharsets;

import org.dravevo.zms.api.core.gson.JsonUtils;

public class RouteUtil {

    private static final Gson GSON = JsonUtils.createGsonInstance();

    public static void writeJson (ByteBuf buf, Object obj)
    {
        buf.writeCharSequence(GSON.toJson(obj), StandardCharsets.UTF_8);
    }

    public static <T> T readJson (ByteBuf buf, Class<T> clazz)
    {
        return GSON.fromJson(buf.toString(StandardCharsets.UTF_8), clazz);
    }

    /**
     * Only a FullHttpRequest carries an aggregated body. Any other request yields null rather than
     * an exception, so callers must handle a null result.
     */
    public static <T> T readJson (HttpRequest request, Class<T> clazz)
    {
        if (request instanceof FullHttpRequest fullRequest) {
            return RouteUtil.readJson(fullRequest.content(), clazz);
        } else {
            return null;
        }
    }
}
