// Stand-in host (Minecraft, not to be had here): saved entity data, as JSON.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_11368;
import net.minecraft.class_11372;

/** A write view and read view over one JSON object (the host saves the world's entities as JSON). */
public final class JsonView implements class_11368, class_11372 {
    private final JsonObject json;

    public JsonView(JsonObject json) {
        this.json = json;
    }

    public JsonObject json() {
        return json;
    }

    private JsonElement get(String key, boolean number) {
        JsonElement e = json.get(key);
        boolean ok = e != null && e.isJsonPrimitive()
                && (number ? e.getAsJsonPrimitive().isNumber() : !e.getAsJsonPrimitive().isNumber());
        return ok ? e : null;
    }

    @Override
    public float method_71423(String key, float fallback) {
        JsonElement e = get(key, true);
        return e == null ? fallback : e.getAsFloat();
    }

    @Override
    public int method_71424(String key, int fallback) {
        JsonElement e = get(key, true);
        return e == null ? fallback : e.getAsInt();
    }

    @Override
    public double getDouble(String key, double fallback) {
        JsonElement e = get(key, true);
        return e == null ? fallback : e.getAsDouble();
    }

    @Override
    public String method_71428(String key, String fallback) {
        JsonElement e = get(key, false);
        return e == null || !e.getAsJsonPrimitive().isString() ? fallback : e.getAsString();
    }

    @Override
    public boolean method_71433(String key, boolean fallback) {
        JsonElement e = get(key, false);
        return e == null || !e.getAsJsonPrimitive().isBoolean() ? fallback : e.getAsBoolean();
    }

    @Override
    public void method_71464(String key, float value) {
        json.addProperty(key, value);
    }

    @Override
    public void method_71465(String key, int value) {
        json.addProperty(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        json.addProperty(key, value);
    }

    @Override
    public void method_71469(String key, String value) {
        json.addProperty(key, value);
    }

    @Override
    public void method_71472(String key, boolean value) {
        json.addProperty(key, value);
    }
}
