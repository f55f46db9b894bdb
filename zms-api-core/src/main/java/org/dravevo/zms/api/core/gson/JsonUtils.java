/*
 * Builds a Gson instance that converts Blob fields through the custom serializer and deserializer,
 * and formats dates in the FULL date and time style.
 */
package org.dravevo.zms.api.core.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Blob;
import java.text.DateFormat;

public class JsonUtils {

    public static Gson createGsonInstance() {
        return new GsonBuilder()
                .registerTypeAdapter(Blob.class, new JsonBlobSerializer())
                .registerTypeAdapter(Blob.class, new JsonBlobDeserializer())
                .setDateFormat(DateFormat.FULL, DateFormat.FULL)
                .create();
    }

}
