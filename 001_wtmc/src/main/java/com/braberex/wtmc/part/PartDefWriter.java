/*
 * Turns a PartDef into a Gson JSON tree, and from that into pretty-printed text or a UTF-8 file.
 * toJson builds the root object and hands each nested section to a private helper that returns a
 * JsonObject or JsonArray; vec3, doubleArray and stringArray are the shared leaf builders. Many
 * optional fields are left out when they are null, empty or at their default (tracer true,
 * double_sided false, structure_hp equal to mass/100), which keeps the output small. toJsonString
 * and write both go through toJson, so the JSON shape is defined only by toJson and its helpers.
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
 * Serializes a PartDef into a JSON document.
 */
public final class PartDefWriter {
    /**
     * One shared instance configured for indented output; Gson instances are thread-safe, so a
     * single static copy serves every call.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Static utility class; the private constructor prevents instances.
     */
    private PartDefWriter() {}

    /**
     * Keys are added in a fixed order, and JsonObject keeps insertion order, so the written file
     * lists keys in the order of these statements. List and map accessors such as nodes(), slots()
     * and tags() are called without a null check, so they must return non-null values.
     */
    public static JsonObject toJson(PartDef def) {
        JsonObject root = new JsonObject();
        root.addProperty("format", def.format());
        root.addProperty("id", def.id());
        root.addProperty("name", def.name());
        root.addProperty("category", def.category());
        // model and texture are both skipped when null or an empty string, so an empty value and
        // an absent value produce the same output.
        if (def.model() != null && !def.model().isEmpty()) root.addProperty("model", def.model());
        if (def.texture() != null && !def.texture().isEmpty()) root.addProperty("texture", def.texture());

        root.addProperty("mass_kg", def.massKg());
        // structure_hp is only written when it differs from the value implied by the mass
        double impliedStructureHp = def.massKg() / 100.0;
        // Worked example: a mass of 2500 kg implies 25.0 hp, so a structureHp of 25.0 is omitted
        // and 30.0 is written. The 1e-9 tolerance keeps tiny floating-point differences from
        // forcing the key to be written.
        if (Math.abs(def.structureHp() - impliedStructureHp) > 1e-9) {
            root.addProperty("structure_hp", def.structureHp());
        }

        if (!def.nodes().isEmpty()) root.add("nodes", nodesToJson(def.nodes()));
        if (!def.slots().isEmpty()) root.add("slots", slotsToJson(def.slots()));
        if (def.armor() != null) root.add("armor", armorToJson(def.armor()));
        // An auto hitbox is expressed by leaving the key out entirely; only explicit boxes are
        // serialized.
        if (def.hitbox() != null && !def.hitbox().isAuto()) root.add("hitbox", hitboxToJson(def.hitbox()));
        if (!def.tags().isEmpty()) root.add("tags", stringArray(def.tags()));

        if (def.weapon() != null) root.add("weapon", weaponToJson(def.weapon()));
        if (def.mobility() != null) root.add("mobility", mobilityToJson(def.mobility()));
        if (def.engine() != null) root.add("engine", engineToJson(def.engine()));
        if (def.crew() != null) root.add("crew", crewToJson(def.crew()));
        if (def.ammo() != null) root.add("ammo", ammoToJson(def.ammo()));
        // Only the presence of the fuel section is recorded; it is written as an empty object and
        // none of its contents are serialized.
        if (def.fuel() != null) root.add("fuel", new JsonObject());
        if (def.wing() != null) root.add("wing", wingToJson(def.wing()));
        if (def.wheel() != null) root.add("wheel", wheelToJson(def.wheel()));
        if (def.thermal() != null) root.add("thermal", thermalToJson(def.thermal()));

        // The same buoyancy_m3 key holds either the string "auto" or a number, so anything reading
        // the file must accept both types.
        if (def.buoyancy() != null) {
            if (def.buoyancy().isAuto()) {
                root.addProperty("buoyancy_m3", "auto");
            } else {
                root.addProperty("buoyancy_m3", def.buoyancy().valueM3());
            }
        }
        // double_sided appears only when true; leaving it out means false.
        if (def.doubleSided()) root.addProperty("double_sided", true);
        if (!def.animatedGroups().isEmpty()) root.add("animated_groups", animatedGroupsToJson(def.animatedGroups()));
        if (!def.groupAliases().isEmpty()) root.add("group_aliases", groupAliasesToJson(def.groupAliases()));
        return root;
    }

    public static String toJsonString(PartDef def) {
        // A trailing newline follows the pretty-printed JSON, so the file ends with a line break.
        return GSON.toJson(toJson(def)) + "\n";
    }

    public static void write(PartDef def, Path file) throws IOException {
        // getParent() returns null for a bare file name, and in that case there is no directory to
        // create.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        // newBufferedWriter with no options creates the file or truncates an existing one.
        // try-with-resources closes the writer even if writing throws.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(toJsonString(def));
        }
    }

    /**
     * Each node always gets id, type, pos and dir. pos and dir are passed to vec3, so each needs
     * at least three elements.
     */
    private static JsonArray nodesToJson(List<PartDef.Node> nodes) {
        JsonArray arr = new JsonArray();
        for (PartDef.Node node : nodes) {
            JsonObject o = new JsonObject();
            o.addProperty("id", node.id());
            o.addProperty("type", node.type());
            o.add("pos", vec3(node.pos()));
            o.add("dir", vec3(node.dir()));
            if (node.animatedGroup() != null) o.addProperty("animated_group", node.animatedGroup());
            if (node.traverse() != null) {
                JsonObject t = traverseToJson(node.traverse());
                // The traverse key is added only when the helper produced a key. A Traverse with
                // yawFree false, no yawRange and no pitchRange gives an empty object, which is
                // dropped.
                if (t.size() > 0) o.add("traverse", t);
            }
            if (!node.accepts().isEmpty()) {
                JsonArray accepts = new JsonArray();
                for (String a : node.accepts()) accepts.add(a);
                o.add("accepts", accepts);
            }
            arr.add(o);
        }
        return arr;
    }

    private static JsonObject traverseToJson(PartDef.Traverse traverse) {
        JsonObject t = new JsonObject();
        // yawFree takes precedence: when it is set, yawRange is ignored and "yaw" is the string
        // "free" instead of an array.
        if (traverse.yawFree()) t.addProperty("yaw", "free");
        else if (traverse.yawRange() != null) t.add("yaw", doubleArray(traverse.yawRange()));
        if (traverse.pitchRange() != null) t.add("pitch", doubleArray(traverse.pitchRange()));
        return t;
    }

    /**
     * Each slot always gets id, type and pos; size and role are written only when non-null.
     */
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
        if (armor.defaultMaterial() != null) o.addProperty("default_material", armor.defaultMaterial());
        if (!armor.groups().isEmpty()) {
            JsonObject groups = new JsonObject();
            for (Map.Entry<String, Double> e : armor.groups().entrySet()) {
                // A group becomes an object only when a material is mapped to the same key.
                // Example: groups {hull: 40} with groupMaterials {hull: "cast"} gives "hull":
                // {"mm": 40, "material": "cast"}; without that material it gives "hull": 40.
                // Materials whose key has no entry in groups are never written.
                String material = armor.groupMaterials().get(e.getKey());
                if (material != null) {
                    JsonObject g = new JsonObject();
                    g.addProperty("mm", e.getValue());
                    g.addProperty("material", material);
                    groups.add(e.getKey(), g);
                } else {
                    groups.addProperty(e.getKey(), e.getValue());
                }
            }
            o.add("groups", groups);
        }
        if (armor.era()) o.addProperty("era", true);
        if (!armor.plateGroups().isEmpty()) {
            JsonArray plateGroups = new JsonArray();
            for (String prefix : armor.plateGroups()) plateGroups.add(prefix);
            o.add("plate_groups", plateGroups);
        }
        if (!armor.customMaterials().isEmpty()) {
            JsonObject materials = new JsonObject();
            // Each custom material array is read by position: index 0 becomes ke and index 1
            // becomes ce. An array shorter than two elements throws
            // ArrayIndexOutOfBoundsException, and any extra elements are ignored.
            for (Map.Entry<String, double[]> e : armor.customMaterials().entrySet()) {
                JsonObject m = new JsonObject();
                m.addProperty("ke", e.getValue()[0]);
                m.addProperty("ce", e.getValue()[1]);
                materials.add(e.getKey(), m);
            }
            o.add("materials", materials);
        }
        return o;
    }

    /**
     * Unlike most sections, the hitbox is written as a bare array of boxes rather than an object.
     */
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
        // shells is always written, even as {} when the map is empty, so weapon.shells() must be
        // non-null. Keys follow that map's iteration order.
        JsonObject shells = new JsonObject();
        for (Map.Entry<String, PartDef.Shell> e : weapon.shells().entrySet()) {
            shells.add(e.getKey(), shellToJson(e.getValue()));
        }
        o.add("shells", shells);
        if (weapon.guidance() != null) o.addProperty("guidance", weapon.guidance());
        return o;
    }

    private static JsonObject shellToJson(PartDef.Shell shell) {
        JsonObject o = new JsonObject();
        o.addProperty("type", shell.type());
        if (shell.displayName() != null) o.addProperty("display_name", shell.displayName());
        o.addProperty("velocity_ms", shell.velocityMs());
        // pen_mm and pen_dist_m are copied in full and in order; each is written only when
        // present, independently of the other.
        if (shell.penMm() != null) o.add("pen_mm", doubleArray(shell.penMm()));
        if (shell.penDistM() != null) o.add("pen_dist_m", doubleArray(shell.penDistM()));
        if (shell.heFillerG() != null) o.addProperty("he_filler_g", shell.heFillerG());
        // tracer is written only when false, so a missing key means true.
        if (!shell.tracer()) o.addProperty("tracer", false);
        return o;
    }

    private static JsonObject mobilityToJson(PartDef.Mobility mobility) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", mobility.kind());
        o.addProperty("turn_rate_deg_s", mobility.turnRateDegS());
        o.addProperty("offroad_factor", mobility.offroadFactor());
        o.addProperty("reverse_ratio", mobility.reverseRatio());
        // steer_groups is omitted when the list is empty.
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
        // With a null role this returns {}, and toJson still adds it because it checks only
        // whether wheel is null.
        if (wheel.role() != null) o.addProperty("role", wheel.role());
        return o;
    }

    private static JsonObject thermalToJson(PartDef.Thermal thermal) {
        JsonObject o = new JsonObject();
        o.addProperty("generation", thermal.generation());
        o.addProperty("max_range_m", thermal.maxRangeM());
        o.addProperty("resolution_scale", thermal.resolutionScale());
        o.addProperty("noise_strength", thermal.noiseStrength());
        return o;
    }

    /**
     * The output keys follow the iteration order of the given map.
     */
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
        // Traverse here is controlled by the hasTraverse flag rather than a null check. The range
        // is always a two-element [min, max] array.
        if (def.hasTraverse()) {
            JsonObject traverse = new JsonObject();
            // Only kind "yaw" uses the yaw key; every other kind, for example "pitch" or any
            // unrecognised kind, uses "pitch".
            String rangeKey = "yaw".equals(def.kind()) ? "yaw" : "pitch";
            JsonArray range = new JsonArray();
            range.add(def.traverseMin());
            range.add(def.traverseMax());
            traverse.add(rangeKey, range);
            o.add("traverse", traverse);
        }
        // The muzzle is written only when hasMuzzle is true, and it then goes through vec3, so it
        // needs three elements.
        if (def.hasMuzzle()) o.add("muzzle", vec3(def.muzzle()));
        return o;
    }

    private static JsonObject groupAliasesToJson(Map<String, List<String>> groupAliases) {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, List<String>> e : groupAliases.entrySet()) {
            // Each alias list is written as a string array in list order, and an empty list gives
            // [].
            root.add(e.getKey(), stringArray(e.getValue()));
        }
        return root;
    }

    /**
     * Reads exactly the first three elements: extra elements are ignored, and fewer than three
     * throws ArrayIndexOutOfBoundsException.
     */
    private static JsonArray vec3(double[] v) {
        JsonArray arr = new JsonArray();
        arr.add(v[0]);
        arr.add(v[1]);
        arr.add(v[2]);
        return arr;
    }

    private static JsonArray doubleArray(double[] v) {
        JsonArray arr = new JsonArray();
        // Copies every element in order, for any length; an empty input gives [].
        for (double d : v) arr.add(d);
        return arr;
    }

    private static JsonArray stringArray(List<String> values) {
        JsonArray arr = new JsonArray();
        // Keeps list order, and duplicate values are written as many times as they appear.
        for (String s : values) arr.add(s);
        return arr;
    }
}
