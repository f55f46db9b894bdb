/*
 * Turns a JDBC Blob into a JSON string holding its bytes in Base64, or into JSON null when reading
 * the blob throws an SQLException.
 */
package org.dravevo.zms.api.core.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Base64;

public class JsonBlobSerializer implements JsonSerializer<Blob> {

    @Override
    public JsonElement serialize(Blob src, Type typeOfSrc, JsonSerializationContext context) {
        byte[] bytes;
        try {
            // Blob byte positions start at 1, so this reads from the first byte through the full
            // length.
            bytes = src.getBytes(1, (int) src.length());
        } catch (SQLException e) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(Base64.getEncoder().encodeToString(bytes));
    }
}
