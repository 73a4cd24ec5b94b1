/*
 * Converts blueprints between a Blueprint object and JSON in three transport forms: plain UTF-8
 * JSON, gzip-wrapped JSON, and Base64 share codes. Every load path ends in load(Reader), which
 * parses the text into a JsonObject and passes it to fromJson. Every save path starts from toJson,
 * so these two methods together define the wire format. fromJson reads each section on its own,
 * skips entries of the wrong JSON type, and appends unexpected keys to the blueprint's
 * loadWarnings list instead of failing. toJson always writes format, meta, requires, parts and
 * modules, and leaves out the optional sections when they are null or empty.
 */
package com.braberex.wtmc.blueprint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.braberex.wtmc.core.JsonUtils;
import com.braberex.wtmc.core.ValidationIssue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.joml.Vector3f;

/**
 * Loads and saves {@link Blueprint} JSON documents, including the transport
 * formats:
 * <ul>
 *   <li>raw JSON (UTF-8),</li>
 *   <li>gzip-compressed JSON (detected by magic bytes on input),</li>
 *   <li>share code = plain-text Base64 of gzipped UTF-8 JSON (clipboard).</li>
 * </ul>
 *
 * <p>Parsing is deliberately forgiving: unknown keys are collected as
 * {@link ValidationIssue#unknownKey(String, String)} warnings rather than
 * failing the load. Entries of the wrong JSON type are skipped.
 */
public final class BlueprintIO {

    /**
     * First byte of the gzip header. read() returns 0..255, so it compares directly as an int.
     */
    private static final int GZIP_MAGIC_0 = 0x1F;
    /**
     * Second gzip header byte, 139 as an int. Because read() never returns a negative byte value,
     * the comparison needs no sign masking.
     */
    private static final int GZIP_MAGIC_1 = 0x8B;
    /**
     * Built with default builder settings, so no pretty printing is applied. Saved files and share
     * codes are therefore compact single-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Static-only helper; instances are never created.
     */
    private BlueprintIO() {
    }

    // ========================================================================
    // Load
    // ========================================================================

    /**
     * Loads a blueprint from a file path, auto-detecting gzip vs raw JSON.
     */
    public static Blueprint load(Path path) throws IOException {
        // The whole file is read into memory and the handle is closed before sniffing. The stream
        // overload then works on a fully buffered source.
        byte[] bytes = Files.readAllBytes(path);
        return load(new ByteArrayInputStream(bytes));
    }

    /**
     * Loads a blueprint from a stream. A gzip stream is recognized by its
     * leading magic bytes (0x1F 0x8B); anything else is treated as raw JSON.
     */
    public static Blueprint load(InputStream in) throws IOException {
        // The pushback capacity of 2 matches the two bytes read for format sniffing. Unreading a
        // third byte would throw an IOException.
        PushbackInputStream pb = new PushbackInputStream(in, 2);
        int b0 = pb.read();
        // An empty input fails here with a clear message, rather than later as a JSON parse error.
        if (b0 < 0) {
            throw new IOException("empty blueprint input");
        }
        // b1 is -1 for a one-byte input. That case falls into the raw branch and only b0 is pushed
        // back.
        int b1 = pb.read();
        final InputStream effective;
        // For example, input starting 0x1F 0x8B is decompressed, while input starting with '{'
        // (0x7B) goes straight to the JSON reader.
        if (b1 >= 0 && b0 == GZIP_MAGIC_0 && b1 == GZIP_MAGIC_1) {
            // Gzip magic detected: rewind and decompress.
            pb.unread(b1);
            // Pushback is last-in-first-out, so b1 is unread before b0 to restore the original
            // order. Swapping the two would hand the decoder a corrupted header.
            pb.unread(b0);
            // The GZIPInputStream constructor reads and checks the header immediately. A truncated
            // or invalid header raises an IOException here.
            effective = new GZIPInputStream(pb);
        } else {
            // Raw JSON: rewind both bytes.
            if (b1 >= 0) {
                pb.unread(b1);
            }
            pb.unread(b0);
            effective = pb;
        }
        // Closing the reader closes the whole chain beneath it, including the caller's stream, so
        // callers must not reuse that stream afterwards.
        try (Reader reader = new InputStreamReader(effective, StandardCharsets.UTF_8)) {
            return load(reader);
        }
    }

    /**
     * Loads a blueprint from an already-decoded JSON reader.
     */
    public static Blueprint load(Reader reader) throws IOException {
        final JsonObject root;
        try {
            // getAsJsonObject throws when the top-level value is an array or primitive. Such
            // documents are therefore rejected together with syntax errors.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            // Unchecked parser exceptions are wrapped so callers only need to handle IOException.
            // The original exception is kept as the cause.
            throw new IOException("failed to parse blueprint JSON: " + e.getMessage(), e);
        }
        return fromJson(root);
    }

    // ========================================================================
    // Save
    // ========================================================================

    /**
     * Saves a blueprint as UTF-8 JSON to a file.
     */
    public static void save(Blueprint bp, Path path) throws IOException {
        // getParent() is null for a bare relative file name. createDirectories does nothing when
        // the directories already exist.
        if (path.getParent() != null) {
            java.nio.file.Files.createDirectories(path.getParent());
        }
        // With no open options, the file is created or truncated before the JSON is written.
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            save(bp, writer);
        }
    }

    /**
     * Saves a blueprint as JSON to a writer.
     */
    public static void save(Blueprint bp, Writer writer) throws IOException {
        JsonObject root = toJson(bp);
        // The writer remains owned by the caller. Only the Path overload closes it, through
        // try-with-resources.
        GSON.toJson(root, writer);
    }

    // ========================================================================
    // Share codes
    // ========================================================================

    /**
     * Encodes a blueprint to a clipboard-safe share code: gzip-compressed UTF-8
     * JSON, then Base64 (RFC 4648, no padding stripped).
     */
    public static String toShareCode(Blueprint bp) throws IOException {
        JsonObject root = toJson(bp);
        String json = GSON.toJson(root);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The gzip stream must be closed before toByteArray is called, because closing writes the
        // trailer. Reading the buffer inside the block would yield a truncated archive.
        try (GZIPOutputStream gz = new GZIPOutputStream(baos)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Uses the basic Base64 alphabet with padding and no line breaks, so the code is a single
        // line of text.
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    /**
     * Decodes a share code back into a blueprint.
     */
    public static Blueprint fromShareCode(String code) throws IOException {
        // trim() drops surrounding whitespace, such as a trailing newline from a clipboard paste.
        // Characters outside the Base64 alphabet cause the decoder to throw
        // IllegalArgumentException.
        byte[] gzBytes = Base64.getDecoder().decode(code.trim());
        // Unlike load(InputStream), nothing is sniffed here: a share code must be gzip. Raw JSON
        // bytes make GZIPInputStream throw a ZipException.
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(gzBytes));
             Reader reader = new InputStreamReader(gz, StandardCharsets.UTF_8)) {
            // Reuses load(Reader), so share codes go through the same parse and error handling as
            // files.
            return load(reader);
        }
    }

    // ========================================================================
    // Parse (JSON -> Blueprint)
    // ========================================================================

    private static final Set<String> TOP_KNOWN_KEYS =
            Set.of("format", "meta", "requires", "root", "parts", "modules", "paint", "belts", "view", "sounds");

    /**
     * Keys outside these sets only produce warnings. fromJson keeps nothing from them, so they are
     * lost when the blueprint is saved again.
     */
    private static final Set<String> VIEW_KNOWN_KEYS = Set.of("pos", "dist");

    private static final Set<String> META_KNOWN_KEYS =
            Set.of("name", "author", "created", "class", "description");

    private static final Set<String> PART_ENTRY_KNOWN_KEYS =
            Set.of("part", "at", "id", "mirror");

    private static final Set<String> MODULE_ENTRY_KNOWN_KEYS =
            Set.of("module", "load");

    private static final Set<String> BELT_ENTRY_KNOWN_KEYS =
            Set.of("wheels", "offset_x", "width", "thickness");

    /**
     * Each section is read separately with a fallback default, so a missing section leaves the
     * Blueprint's own initial value or an empty collection. Warnings collect in bp.loadWarnings()
     * in the order they are found.
     */
    static Blueprint fromJson(JsonObject root) {
        Blueprint bp = new Blueprint();

        // The format defaults to 1 when absent. It is stored but does not change how the rest of
        // the document is parsed.
        int format = JsonUtils.getInt(root, "format", 1);
        bp.setFormat(format);
        // Top-level unknown keys are labelled with the target "blueprint".
        warnUnknownKeys(root, TOP_KNOWN_KEYS, "blueprint", bp.loadWarnings());

        // meta
        JsonObject metaObj = JsonUtils.getJsonObject(root, "meta", null);
        // A Meta is always created, even without a "meta" object, so a loaded blueprint has a
        // non-null Meta whose fields may all be null.
        Blueprint.Meta meta = new Blueprint.Meta();
        if (metaObj != null) {
            warnUnknownKeys(metaObj, META_KNOWN_KEYS, "meta", bp.loadWarnings());
            meta.setName(JsonUtils.getString(metaObj, "name", null));
            meta.setAuthor(JsonUtils.getString(metaObj, "author", null));
            meta.setCreated(JsonUtils.getString(metaObj, "created", null));
            meta.setVehicleClass(JsonUtils.getString(metaObj, "class", null));
            meta.setDescription(JsonUtils.getString(metaObj, "description", null));
        }
        bp.setMeta(meta);

        // requires
        Map<String, String> requires = new LinkedHashMap<>();
        JsonObject requiresObj = JsonUtils.getJsonObject(root, "requires", null);
        if (requiresObj != null) {
            for (Map.Entry<String, JsonElement> e : requiresObj.entrySet()) {
                // Objects, arrays and JSON null values are dropped without a warning. Numbers and
                // booleans are stored as their text, for example 2 becomes "2".
                if (e.getValue().isJsonPrimitive()) {
                    requires.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        bp.setRequires(requires);

        // root
        bp.setRoot(JsonUtils.getString(root, "root", null));

        // parts
        JsonObject partsObj = JsonUtils.getJsonObject(root, "parts", null);
        if (partsObj != null) {
            for (Map.Entry<String, JsonElement> e : partsObj.entrySet()) {
                // A non-object entry is skipped without a warning and gets no PartEntry.
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject po = e.getValue().getAsJsonObject();
                warnUnknownKeys(po, PART_ENTRY_KNOWN_KEYS, "parts/" + e.getKey(), bp.loadWarnings());
                String part = JsonUtils.getString(po, "part", null);
                String[] at = null;
                JsonArray atArr = JsonUtils.getJsonArray(po, "at", null);
                // "at" needs at least two primitive elements, and any extras are ignored:
                // ["a","b","c"] gives {"a","b"}. A shorter array leaves at as null, and toJson
                // then omits the key.
                if (atArr != null && atArr.size() >= 2
                        && atArr.get(0).isJsonPrimitive() && atArr.get(1).isJsonPrimitive()) {
                    at = new String[]{atArr.get(0).getAsString(), atArr.get(1).getAsString()};
                }
                String id = JsonUtils.has(po, "id") ? JsonUtils.getString(po, "id", null) : null;
                // A missing mirror flag reads as false, which matches toJson writing the flag only
                // when it is true.
                boolean mirror = JsonUtils.getBoolean(po, "mirror", false);
                bp.parts().put(e.getKey(), new Blueprint.PartEntry(part, at, id, mirror));
            }
        }

        // modules
        JsonObject modulesObj = JsonUtils.getJsonObject(root, "modules", null);
        if (modulesObj != null) {
            for (Map.Entry<String, JsonElement> e : modulesObj.entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject mo = e.getValue().getAsJsonObject();
                warnUnknownKeys(mo, MODULE_ENTRY_KNOWN_KEYS, "modules/" + e.getKey(), bp.loadWarnings());
                String module = JsonUtils.getString(mo, "module", null);
                List<String> load = null;
                JsonArray loadArr = JsonUtils.getJsonArray(mo, "load", null);
                // load stays null when the key is absent but becomes a list when an array is
                // present, even an empty one. toJson relies on this difference to decide whether
                // to write "load".
                if (loadArr != null) {
                    load = new ArrayList<>();
                    for (JsonElement le : loadArr) {
                        if (le.isJsonPrimitive()) {
                            load.add(le.getAsString());
                        }
                    }
                }
                bp.modules().put(e.getKey(), new Blueprint.ModuleEntry(module, load));
            }
        }

        // paint — opaque JSON value
        if (root.has("paint") && !root.get("paint").isJsonNull()) {
            bp.setPaint(root.get("paint"));
        }

        // belts
        JsonArray beltsArr = JsonUtils.getJsonArray(root, "belts", null);
        if (beltsArr != null) {
            for (JsonElement be : beltsArr) {
                if (!be.isJsonObject()) {
                    continue;
                }
                JsonObject beltObj = be.getAsJsonObject();
                // Every belt reports under the same target "belts", so warnings do not say which
                // belt they came from.
                warnUnknownKeys(beltObj, BELT_ENTRY_KNOWN_KEYS, "belts", bp.loadWarnings());
                List<String> wheels = new ArrayList<>();
                JsonArray wheelsArr = JsonUtils.getJsonArray(beltObj, "wheels", null);
                if (wheelsArr != null) {
                    for (JsonElement we : wheelsArr) {
                        if (we.isJsonPrimitive()) {
                            wheels.add(we.getAsString());
                        }
                    }
                }
                // These defaults (0.0, 0.5, 0.0) are the same values toJson compares against when
                // leaving fields out. A belt with default parameters therefore reads back the
                // same.
                double offsetX = JsonUtils.getDouble(beltObj, "offset_x", 0.0);
                double width = JsonUtils.getDouble(beltObj, "width", 0.5);
                double thickness = JsonUtils.getDouble(beltObj, "thickness", 0.0);
                bp.belts().add(new Blueprint.BeltEntry(wheels, offsetX, width, thickness));
            }
        }

        // view — single {pos, dist} OR an ARRAY of such objects; non-object
        // array elements are skipped.
        JsonElement viewEl = root.get("view");
        // An array always goes to setViews, even an empty one: [] gives zero views. A primitive
        // "view" value matches neither branch and is ignored.
        if (viewEl != null && viewEl.isJsonArray()) {
            List<Blueprint.View> views = new ArrayList<>();
            for (JsonElement el : viewEl.getAsJsonArray()) {
                if (el.isJsonObject()) {
                    views.add(parseViewObject(el.getAsJsonObject(), bp));
                }
            }
            bp.setViews(views);
        } else {
            JsonObject viewObj = JsonUtils.getJsonObject(root, "view", null);
            if (viewObj != null) {
                bp.setView(parseViewObject(viewObj, bp));
            }
        }

        // sounds
        JsonObject soundsObj = JsonUtils.getJsonObject(root, "sounds", null);
        if (soundsObj != null) {
            Map<String, String> sounds = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : soundsObj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    sounds.put(e.getKey(), e.getValue().getAsString());
                }
            }
            // setSounds is called only when a sounds object is present. Otherwise the Blueprint
            // keeps its initial sounds value.
            bp.setSounds(sounds);
        }

        return bp;
    }

    /**
     * Parses one view object ({@code {pos, dist}}), warning on unknown keys.
     */
    private static Blueprint.View parseViewObject(JsonObject viewObj, Blueprint bp) {
        // Views from an array all report under the same "view" target.
        warnUnknownKeys(viewObj, VIEW_KNOWN_KEYS, "view", bp.loadWarnings());
        JsonArray posArr = JsonUtils.getJsonArray(viewObj, "pos", null);
        // pos falls back to the origin when it is missing or has fewer than three elements.
        // Elements after the third are ignored.
        Vector3f pos = new Vector3f(0f, 0f, 0f);
        if (posArr != null && posArr.size() >= 3) {
            pos = new Vector3f(
                    posArr.get(0).getAsFloat(),
                    posArr.get(1).getAsFloat(),
                    posArr.get(2).getAsFloat());
        }
        // dist defaults to 4.0 and is narrowed from double to float.
        float dist = (float) JsonUtils.getDouble(viewObj, "dist", 4.0);
        return new Blueprint.View(pos, dist);
    }

    // ========================================================================
    // Serialize (Blueprint -> JSON)
    // ========================================================================

    /**
     * The wire format of one view object ({@code {pos:[x,y,z], dist}}).
     */
    private static JsonObject viewToJson(Blueprint.View view) {
        // Writes the same {pos, dist} shape that parseViewObject reads, with pos as a three-number
        // array.
        JsonObject viewObj = new JsonObject();
        JsonArray posArr = new JsonArray();
        Vector3f pos = view.pos();
        posArr.add(pos.x);
        posArr.add(pos.y);
        posArr.add(pos.z);
        viewObj.add("pos", posArr);
        viewObj.addProperty("dist", view.dist());
        return viewObj;
    }

    /**
     * Always emits format, meta, requires, parts and modules. root, paint, belts, view and sounds
     * appear only when set or non-empty.
     */
    static JsonObject toJson(Blueprint bp) {
        JsonObject root = new JsonObject();
        root.addProperty("format", bp.format());

        // meta
        JsonObject metaObj = new JsonObject();
        Blueprint.Meta meta = bp.meta();
        // A null Meta, or one with all fields null, is still written as an empty "meta" object.
        if (meta != null) {
            putStringIfPresent(metaObj, "name", meta.name());
            putStringIfPresent(metaObj, "author", meta.author());
            putStringIfPresent(metaObj, "created", meta.created());
            putStringIfPresent(metaObj, "class", meta.vehicleClass());
            putStringIfPresent(metaObj, "description", meta.description());
        }
        root.add("meta", metaObj);

        // requires
        JsonObject requiresObj = new JsonObject();
        for (Map.Entry<String, String> e : bp.requires().entrySet()) {
            requiresObj.addProperty(e.getKey(), e.getValue());
        }
        root.add("requires", requiresObj);

        // root
        if (bp.root() != null) {
            root.addProperty("root", bp.root());
        }

        // parts
        JsonObject partsObj = new JsonObject();
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            Blueprint.PartEntry pe = e.getValue();
            JsonObject po = new JsonObject();
            po.addProperty("part", pe.part());
            if (pe.at() != null) {
                JsonArray atArr = new JsonArray();
                // Only the first two entries are written, matching the two-element form that
                // fromJson builds.
                atArr.add(pe.at()[0]);
                atArr.add(pe.at()[1]);
                po.add("at", atArr);
            }
            if (pe.id() != null) {
                po.addProperty("id", pe.id());
            }
            // mirror is written only when true, because a missing key already reads back as false.
            if (pe.mirror()) {
                po.addProperty("mirror", true);
            }
            partsObj.add(e.getKey(), po);
        }
        root.add("parts", partsObj);

        // modules
        JsonObject modulesObj = new JsonObject();
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            Blueprint.ModuleEntry me = e.getValue();
            JsonObject mo = new JsonObject();
            mo.addProperty("module", me.module());
            // A null load list omits the key, while an empty list writes "load": []. This mirrors
            // the null-versus-list distinction in fromJson.
            if (me.load() != null) {
                JsonArray loadArr = new JsonArray();
                for (String s : me.load()) {
                    loadArr.add(s);
                }
                mo.add("load", loadArr);
            }
            modulesObj.add(e.getKey(), mo);
        }
        root.add("modules", modulesObj);

        // paint
        if (bp.paint() != null) {
            root.add("paint", bp.paint());
        }

        // belts (omitted when empty)
        if (!bp.belts().isEmpty()) {
            JsonArray beltsArr = new JsonArray();
            for (Blueprint.BeltEntry belt : bp.belts()) {
                JsonObject beltObj = new JsonObject();
                JsonArray wheelsArr = new JsonArray();
                for (String wheelKey : belt.wheels()) {
                    wheelsArr.add(wheelKey);
                }
                beltObj.add("wheels", wheelsArr);
                // Non-default track parameters only.
                if (belt.offsetX() != 0.0) {
                    beltObj.addProperty("offset_x", belt.offsetX());
                }
                if (belt.width() != 0.5) {
                    beltObj.addProperty("width", belt.width());
                }
                if (belt.thickness() != 0.0) {
                    beltObj.addProperty("thickness", belt.thickness());
                }
                beltsArr.add(beltObj);
            }
            root.add("belts", beltsArr);
        }

        // view — a single view stays a single object; several views
        // serialize as an array.
        List<Blueprint.View> views = bp.views();
        // The shape depends on the count: one view gives an object, three views give an array of
        // three objects, and zero views omit the "view" key.
        if (views.size() == 1) {
            root.add("view", viewToJson(views.get(0)));
        } else if (views.size() > 1) {
            JsonArray viewsArr = new JsonArray();
            for (Blueprint.View v : views) {
                viewsArr.add(viewToJson(v));
            }
            root.add("view", viewsArr);
        }

        // sounds
        if (!bp.sounds().isEmpty()) {
            JsonObject soundsObj = new JsonObject();
            for (Map.Entry<String, String> e : bp.sounds().entrySet()) {
                soundsObj.addProperty(e.getKey(), e.getValue());
            }
            root.add("sounds", soundsObj);
        }

        return root;
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    private static void putStringIfPresent(JsonObject obj, String key, String value) {
        if (value != null) {
            obj.addProperty(key, value);
        }
    }

    /**
     * Adds one issue per unknown key, in the object's key order. For example, part entry "hull"
     * with key "rot" yields unknownKey("parts/hull", "rot").
     */
    private static void warnUnknownKeys(JsonObject obj, Set<String> knownKeys,
                                        String target, List<ValidationIssue> out) {
        for (String key : obj.keySet()) {
            if (!knownKeys.contains(key)) {
                out.add(ValidationIssue.unknownKey(target, key));
            }
        }
    }
}
