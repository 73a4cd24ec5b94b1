/*
 * Turns a PartDef into the pack's JSON form and can write it to disk. toJson builds the top-level
 * object field by field and hands each nested record to a private helper, and those helpers share
 * vec3, doubleArray and stringArray for arrays. Most optional values are left out when null,
 * empty, false or at their default, so a written file holds only what differs from the defaults.
 * toJsonString pretty-prints that tree, and write saves the text as UTF-8.
 */
package com.braberex.wtmc.part;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Serializes a {@link PartDef} back to pack JSON. Optional values are only emitted when present.
 */
public final class PartDefWriter {
    /**
     * One shared pretty-printing Gson serves every call; it holds no per-call state.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PartDefWriter() {
    }

    /** Builds the pack-schema {@link JsonObject} for a part definition. */
    public static JsonObject toJson(PartDef def) {
        // Keys go in the order they are added, so the file always starts with format, id, name and
        // category, followed by whichever optional sections are present.
        JsonObject root = new JsonObject();
        root.addProperty("format", def.format());
        root.addProperty("id", def.id());
        root.addProperty("name", def.name());
        root.addProperty("category", def.category());
        // An empty model or texture string is treated like null and leaves the key out.
        if (def.model() != null && !def.model().isEmpty()) root.addProperty("model", def.model());
        if (def.texture() != null && !def.texture().isEmpty()) root.addProperty("texture", def.texture());
        root.addProperty("mass_kg", def.massKg());
        // structure_hp is only written when it differs from the mass-derived default.
        double impliedStructureHp = def.massKg() / 100.0;
        if (Math.abs(def.structureHp() - impliedStructureHp) > 1.0e-9) {
            root.addProperty("structure_hp", def.structureHp());
        }
        if (!def.nodes().isEmpty()) root.add("nodes", nodesToJson(def.nodes()));
        if (!def.slots().isEmpty()) root.add("slots", slotsToJson(def.slots()));
        if (def.armor() != null) root.add("armor", armorToJson(def.armor()));
        // A hitbox marked auto is left out entirely, so only explicit box lists are written.
        if (def.hitbox() != null && !def.hitbox().isAuto()) root.add("hitbox", hitboxToJson(def.hitbox()));
        if (!def.tags().isEmpty()) root.add("tags", stringArray(def.tags()));
        if (def.weapon() != null) root.add("weapon", weaponToJson(def.weapon()));
        if (def.mobility() != null) root.add("mobility", mobilityToJson(def.mobility()));
        if (def.engine() != null) root.add("engine", engineToJson(def.engine()));
        if (def.crew() != null) root.add("crew", crewToJson(def.crew()));
        if (def.ammo() != null) root.add("ammo", ammoToJson(def.ammo()));
        // Fuel is written as an empty object: whether the key is present is the only thing
        // recorded.
        if (def.fuel() != null) root.add("fuel", new JsonObject());
        if (def.wing() != null) root.add("wing", wingToJson(def.wing()));
        if (def.wheel() != null) root.add("wheel", wheelToJson(def.wheel()));
        if (def.buoyancy() != null) {
            // The same key holds either the string "auto" or a number in cubic metres, depending
            // on the buoyancy mode.
            if (def.buoyancy().isAuto()) {
                root.addProperty("buoyancy_m3", "auto");
            } else {
                root.addProperty("buoyancy_m3", def.buoyancy().valueM3());
            }
        }
        // Only true is written; a missing key therefore means not double-sided.
        if (def.doubleSided()) root.addProperty("double_sided", true);
        if (!def.animatedGroups().isEmpty()) root.add("animated_groups", animatedGroupsToJson(def.animatedGroups()));
        if (!def.groupAliases().isEmpty()) root.add("group_aliases", groupAliasesToJson(def.groupAliases()));
        return root;
    }

    /** The pretty-printed JSON text for a part definition (trailing newline included). */
    public static String toJsonString(PartDef def) {
        // The trailing newline is added after Gson's output, which does not end with one.
        return GSON.toJson(toJson(def)) + "\n";
    }

    /** Writes a part definition to {@code file}, creating parent directories as needed. */
    public static void write(PartDef def, Path file) throws IOException {
        // getParent is null for a bare file name, and then there is no directory to create.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        // With no open options, newBufferedWriter creates the file or truncates an existing one
        // before writing.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(toJsonString(def));
        }
    }

    private static JsonArray nodesToJson(List<PartDef.Node> nodes) {
        JsonArray arr = new JsonArray();
        for (PartDef.Node node : nodes) {
            JsonObject o = new JsonObject();
            o.addProperty("id", node.id());
            o.addProperty("type", node.type());
            o.add("pos", vec3(node.pos()));
            o.add("dir", vec3(node.dir()));
            // A traverse that turns into an empty object (yaw not free, no yaw range, no pitch
            // range) is dropped rather than written as {}.
            if (node.traverse() != null) {
                JsonObject t = traverseToJson(node.traverse());
                if (t.size() > 0) o.add("traverse", t);
            }
            arr.add(o);
        }
        return arr;
    }

    private static JsonObject traverseToJson(PartDef.Traverse traverse) {
        JsonObject t = new JsonObject();
        // A free yaw takes priority, so a yawRange is ignored whenever yawFree is true.
        if (traverse.yawFree()) {
            t.addProperty("yaw", "free");
        } else if (traverse.yawRange() != null) {
            t.add("yaw", doubleArray(traverse.yawRange()));
        }
        if (traverse.pitchRange() != null) t.add("pitch", doubleArray(traverse.pitchRange()));
        return t;
    }

    private static JsonArray slotsToJson(List<PartDef.Slot> slots) {
        JsonArray arr = new JsonArray();
        for (PartDef.Slot slot : slots) {
            JsonObject o = new JsonObject();
            o.addProperty("id", slot.id());
            o.addProperty("type", slot.type());
            o.add("pos", vec3(slot.pos()));
            if (slot.size() != null) o.addProperty("size", slot.size());
            if (slot.role() != null) o.addProperty("role", slot.role());
            arr.add(o);
        }
        return arr;
    }

    private static JsonObject armorToJson(PartDef.Armor armor) {
        JsonObject o = new JsonObject();
        o.addProperty("default_mm", armor.defaultMm());
        if (!armor.groups().isEmpty()) {
            JsonObject groups = new JsonObject();
            // Group entries are written in the armor map's own iteration order.
            for (Map.Entry<String, Double> e : armor.groups().entrySet()) groups.addProperty(e.getKey(), e.getValue());
            o.add("groups", groups);
        }
        if (armor.era()) o.addProperty("era", true);
        return o;
    }

    private static JsonArray hitboxToJson(PartDef.Hitbox hitbox) {
        JsonArray arr = new JsonArray();
        for (PartDef.Box box : hitbox.boxes()) {
            JsonObject o = new JsonObject();
            o.add("min", vec3(box.min()));
            o.add("max", vec3(box.max()));
            if (box.group() != null) o.addProperty("group", box.group());
            arr.add(o);
        }
        return arr;
    }

    private static JsonObject weaponToJson(PartDef.Weapon weapon) {
        JsonObject o = new JsonObject();
        o.addProperty("type", weapon.type());
        o.addProperty("caliber_mm", weapon.caliberMm());
        o.addProperty("reload_s", weapon.reloadS());
        o.addProperty("dispersion_moa", weapon.dispersionMoa());
        if (weapon.soundFire() != null) o.addProperty("sound_fire", weapon.soundFire());
        JsonObject shells = new JsonObject();
        // The shells object is always written, even when the map is empty, unlike most other
        // optional sections.
        for (Map.Entry<String, PartDef.Shell> e : weapon.shells().entrySet()) shells.add(e.getKey(), shellToJson(e.getValue()));
        o.add("shells", shells);
        return o;
    }

    private static JsonObject shellToJson(PartDef.Shell shell) {
        JsonObject o = new JsonObject();
        o.addProperty("type", shell.type());
        o.addProperty("velocity_ms", shell.velocityMs());
        if (shell.penMm() != null) o.add("pen_mm", doubleArray(shell.penMm()));
        if (shell.penDistM() != null) o.add("pen_dist_m", doubleArray(shell.penDistM()));
        if (shell.heFillerG() != null) o.addProperty("he_filler_g", shell.heFillerG());
        // Tracer is written only when false, so a missing key means the shell has a tracer.
        if (!shell.tracer()) o.addProperty("tracer", false);
        return o;
    }

    private static JsonObject mobilityToJson(PartDef.Mobility mobility) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", mobility.kind());
        o.addProperty("turn_rate_deg_s", mobility.turnRateDegS());
        o.addProperty("offroad_factor", mobility.offroadFactor());
        o.addProperty("reverse_ratio", mobility.reverseRatio());
        if (!mobility.steerGroups().isEmpty()) o.add("steer_groups", stringArray(mobility.steerGroups()));
        return o;
    }

    private static JsonObject engineToJson(PartDef.Engine engine) {
        JsonObject o = new JsonObject();
        o.addProperty("power_hp", engine.powerHp());
        o.addProperty("fuel", engine.fuel());
        return o;
    }

    private static JsonObject crewToJson(PartDef.Crew crew) {
        JsonObject o = new JsonObject();
        o.addProperty("vitality", crew.vitality());
        return o;
    }

    private static JsonObject ammoToJson(PartDef.Ammo ammo) {
        JsonObject o = new JsonObject();
        o.addProperty("caliber_mm", ammo.caliberMm());
        return o;
    }

    private static JsonObject wingToJson(PartDef.Wing wing) {
        JsonObject o = new JsonObject();
        o.addProperty("lift_area_m2", wing.liftAreaM2());
        o.addProperty("control", wing.control());
        return o;
    }

    private static JsonObject wheelToJson(PartDef.Wheel wheel) {
        JsonObject o = new JsonObject();
        if (wheel.role() != null) o.addProperty("role", wheel.role());
        return o;
    }

    private static JsonObject animatedGroupsToJson(Map<String, PartDef.AnimatedGroupDef> animatedGroups) {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, PartDef.AnimatedGroupDef> e : animatedGroups.entrySet()) {
            root.add(e.getKey(), animatedGroupToJson(e.getValue()));
        }
        return root;
    }

    private static JsonObject animatedGroupToJson(PartDef.AnimatedGroupDef def) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", def.kind());
        o.add("pivot", vec3(def.pivot()));
        o.add("axis", vec3(def.axis()));
        if (def.parent() != null) o.addProperty("parent", def.parent());
        if (def.hasTraverse()) {
            // Kind "yaw" stores its range as {"yaw":[min,max]}; every other kind as {"pitch":[min,max]}.
            JsonObject traverse = new JsonObject();
            String rangeKey = "yaw".equals(def.kind()) ? "yaw" : "pitch";
            JsonArray range = new JsonArray();
            // The range is written as [traverseMin, traverseMax], in that order.
            range.add(def.traverseMin());
            range.add(def.traverseMax());
            traverse.add(rangeKey, range);
            o.add("traverse", traverse);
        }
        if (def.hasMuzzle()) o.add("muzzle", vec3(def.muzzle()));
        return o;
    }

    private static JsonObject groupAliasesToJson(Map<String, List<String>> groupAliases) {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, List<String>> e : groupAliases.entrySet()) {
            root.add(e.getKey(), stringArray(e.getValue()));
        }
        return root;
    }

    /**
     * Reads exactly indices 0 to 2. A shorter array throws ArrayIndexOutOfBoundsException, and any
     * extra elements are not written.
     */
    private static JsonArray vec3(double[] v) {
        JsonArray arr = new JsonArray();
        arr.add(v[0]);
        arr.add(v[1]);
        arr.add(v[2]);
        return arr;
    }

    /**
     * Unlike vec3, this writes every element, so the array length carries over unchanged.
     */
    private static JsonArray doubleArray(double[] v) {
        JsonArray arr = new JsonArray();
        for (double d : v) arr.add(d);
        return arr;
    }

    /**
     * Values are added in list order; a null entry is passed straight to JsonArray.add.
     */
    private static JsonArray stringArray(List<String> values) {
        JsonArray arr = new JsonArray();
        for (String v : values) arr.add(v);
        return arr;
    }
}
