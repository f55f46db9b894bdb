/*
 * Lets Gson read java.sql.Blob values from JSON strings holding standard Base64 text, decoding
 * them into a Blob backed by a byte array.
 */
package org.dravevo.zms.api.core.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.sql.Blob;
import java.util.Base64;

import org.dravevo.zms.db.core.model.ByteArrayBlob;

public class JsonBlobDeserializer
implements JsonDeserializer<Blob>
{
    @Override
    public Blob deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    throws JsonParseException
    {
        // A JSON null maps to a null Blob; malformed Base64 makes the decoder throw
        // IllegalArgumentException.
        return json.isJsonNull()
            ? null
            : new ByteArrayBlob(Base64.getDecoder().decode(json.getAsString()));
    }
}
