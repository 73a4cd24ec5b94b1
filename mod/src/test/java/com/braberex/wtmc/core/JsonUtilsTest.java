/*
 * Reads one parsed object holding a value of each JSON kind through JsonUtils' typed getters. A
 * present value of the right type comes back; a missing key, JSON null or a wrong type gives the
 * caller's default.
 */
package com.braberex.wtmc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The lenient readers that pack, part and blueprint files go through: a present value, or the default. */
class JsonUtilsTest {

    @Test
    void presentValuesAreReadAndMissingNullOrWrongTypedOnesGiveTheDefault() {
        JsonObject o = JsonParser.parseString("{\"s\":\"x\",\"n\":2.5,\"i\":7,\"b\":true,\"o\":{},\"a\":[1],\"nul\":null,"
                + "\"text\":\"heavy\"}").getAsJsonObject();
        JsonObject def = new JsonObject();
        JsonArray defArr = new JsonArray();
        assertTrue(JsonUtils.has(o, "s") && JsonUtils.has(o, "o"));
        assertFalse(JsonUtils.has(o, "nul") || JsonUtils.has(o, "missing") || JsonUtils.has(null, "s"));
        assertEquals("x", JsonUtils.getString(o, "s", "d"));
        // A number read as a string comes back in its text form, "2.5".
        assertEquals("2.5", JsonUtils.getString(o, "n", "d"));
        assertEquals(2.5, JsonUtils.getDouble(o, "n", 0));
        assertEquals(7, JsonUtils.getInt(o, "i", 0));
        assertTrue(JsonUtils.getBoolean(o, "b", false));
        assertEquals(1, JsonUtils.getJsonArray(o, "a", null).size());
        assertEquals(0, JsonUtils.getJsonObject(o, "o", null).size());
        // Missing keys, JSON null, objects and arrays all give the default for every scalar
        // getter.
        for (String key : new String[] {"missing", "nul", "o", "a"}) {
            assertEquals("d", JsonUtils.getString(o, key, "d"), key);
            assertEquals(-1.0, JsonUtils.getDouble(o, key, -1), key);
            assertEquals(-1, JsonUtils.getInt(o, key, -1), key);
            assertFalse(JsonUtils.getBoolean(o, key, false), key);
        }
        // A non-numeric string gives the double default, a boolean gives the int default, and the
        // string "x" gives the boolean default of true.
        assertEquals(-1.0, JsonUtils.getDouble(o, "text", -1));
        assertEquals(-1, JsonUtils.getInt(o, "b", -1));
        assertTrue(JsonUtils.getBoolean(o, "s", true));
        // A container of the wrong type returns the very default instance that was passed in.
        assertSame(def, JsonUtils.getJsonObject(o, "a", def));
        assertSame(defArr, JsonUtils.getJsonArray(o, "o", defArr));
        // A null default is returned as null for both JSON null and missing keys.
        assertNull(JsonUtils.getJsonObject(o, "nul", null));
        assertNull(JsonUtils.getJsonArray(o, "missing", null));
    }
}
