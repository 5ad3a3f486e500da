package com.tapsdk.tapad.internal.net.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Turns response text into objects with Gson. Text that is not JSON of the target's shape is
 * raised as JSONException.
 */
public class ResponseParser {

    private static final Gson GSON = new Gson();

    public static <T> T parse(String text, JsonType<T> type) throws JSONException {
        return parse(text, type.type);
    }

    public static <T> T parse(String text, Class<T> type) throws JSONException {
        return parse(text, (Type) type);
    }

    private static <T> T parse(String text, Type type) throws JSONException {
        try {
            return GSON.fromJson(text, type);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
