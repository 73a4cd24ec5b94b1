package com.braberex.wtmc.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Lenient Gson helpers for pack, part and blueprint files.
 *
 * None of them throws: a missing key, a JSON {@code null} or a value of another type gives the
 * default, so one bad field is reported by the caller instead of aborting the whole file.
 */
public final class JsonUtils {

    private JsonUtils() {}

    /** True when the key is present and its value is not JSON {@code null}. */
    public static boolean has(JsonObject obj, String key) {
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull();
    }

    public static String getString(JsonObject obj, String key, String def) {
        JsonPrimitive p = primitive(obj, key);
        return p != null ? p.getAsString() : def;
    }

    public static double getDouble(JsonObject obj, String key, double def) {
        JsonPrimitive p = primitive(obj, key);
        return p != null && p.isNumber() ? p.getAsDouble() : def;
    }

    public static int getInt(JsonObject obj, String key, int def) {
        JsonPrimitive p = primitive(obj, key);
        return p != null && p.isNumber() ? p.getAsInt() : def;
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean def) {
        JsonPrimitive p = primitive(obj, key);
        return p != null && p.isBoolean() ? p.getAsBoolean() : def;
    }

    public static JsonObject getJsonObject(JsonObject obj, String key, JsonObject def) {
        JsonElement e = has(obj, key) ? obj.get(key) : null;
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : def;
    }

    public static JsonArray getJsonArray(JsonObject obj, String key, JsonArray def) {
        JsonElement e = has(obj, key) ? obj.get(key) : null;
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : def;
    }

    private static JsonPrimitive primitive(JsonObject obj, String key) {
        JsonElement e = has(obj, key) ? obj.get(key) : null;
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }
}
