/*
 * Turns one part-definition JSON object into a PartDef and collects every problem as a
 * ValidationIssue in the caller's list. parse runs the required checks in a fixed order: format,
 * id, name, category, mass, then model and texture, with pack lookups when a PackSource is given.
 * It returns null at the first failure. After that, each optional section goes to its own helper,
 * which fills in defaults for absent values and only appends issues. Every helper reports keys
 * outside its known-key set through warnUnknownKeys, and shared readers turn JSON arrays into
 * double vectors.
 */
package com.braberex.wtmc.part;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.braberex.wtmc.core.JsonUtils;
import com.braberex.wtmc.core.ValidationIssue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses {@link JsonObject} documents into {@link PartDef} instances.
 *
 * <p>Problems are reported as {@link ValidationIssue}s; missing required fields and broken
 * references make {@link #parse} return {@code null}, unknown keys are only reported.</p>
 */
public final class PartDefParser {

    /**
     * Used with matcher().matches(), so the whole id must fit: "t34_hull" passes, while "T34",
     * "34hull" and "hull-1" fail.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z][a-z0-9_]*");

    /**
     * Top-level keys accepted without an unknown-key issue. A new root field must be listed here,
     * or every file using it gets a report even though the field is still parsed.
     */
    private static final Set<String> ROOT_KNOWN_KEYS = Set.of(
            "format", "id", "name", "category", "model", "texture", "mass_kg",
            "structure_hp", "nodes", "slots", "armor", "hitbox", "tags", "weapon",
            "mobility", "engine", "crew", "ammo", "fuel", "wing", "wheel",
            "buoyancy_m3", "double_sided", "animated_groups", "group_aliases", "gearbox",
            "turret_drive", "rangefinder", "thermal", "weapons", "landing_gear",
            "jet_exhaust", "control_surfaces", "hidden_groups"
    );
    /**
     * Each known-key set belongs to one nested object and is checked by warnUnknownKeys only at
     * that level. Keys inside child objects are checked against their own set.
     */
    private static final Set<String> TURRET_DRIVE_KNOWN_KEYS = Set.of(
            "yaw_rate_deg_s", "pitch_rate_deg_s"
    );
    private static final Set<String> RANGEFINDER_KNOWN_KEYS = Set.of("max_range_m");
    private static final Set<String> THERMAL_KNOWN_KEYS = Set.of(
            "generation", "max_range_m", "resolution_scale", "noise_strength"
    );
    private static final Set<String> LANDING_GEAR_KNOWN_KEYS = Set.of(
            "groups", "retract_time_s", "extend_below_altitude_m"
    );
    /**
     * Checked against each entry under landing_gear.groups, not against the groups object itself,
     * whose keys are free group names.
     */
    private static final Set<String> LANDING_GEAR_GROUP_KNOWN_KEYS = Set.of(
            "retract_offset", "hide_when_retracted", "rotate_deg", "axis", "pivot", "phase"
    );
    private static final Set<String> CONTROL_SURFACE_KNOWN_KEYS = Set.of(
            "axis", "pivot", "max_deg", "source"
    );
    private static final Set<String> JET_EXHAUST_KNOWN_KEYS = Set.of(
            "groups", "color", "particles_per_tick"
    );
    private static final Set<String> GEARBOX_KNOWN_KEYS = Set.of("reverse_ratio");
    /**
     * Roles that group_aliases accepts silently. Keys starting with module_ or armor_ are also
     * accepted, through isKnownGroupAliasRole.
     */
    private static final Set<String> GROUP_ALIAS_KNOWN_ROLES = Set.of(
            "track_left", "track_right", "sprocket_l", "sprocket_r",
            "idler_l", "idler_r", "roller_l", "roller_r", "return_l", "return_r", "wheel"
    );
    private static final Set<String> NODE_KNOWN_KEYS = Set.of(
            "id", "type", "pos", "dir", "traverse", "animated_group", "accepts"
    );
    private static final Set<String> TRAVERSE_KNOWN_KEYS = Set.of("yaw", "pitch");
    private static final Set<String> SLOT_KNOWN_KEYS = Set.of(
            "id", "type", "pos", "size", "role", "show_player"
    );
    private static final Set<String> ARMOR_KNOWN_KEYS = Set.of(
            "default_mm", "groups", "era", "default_material", "plate_groups",
            "materials"
    );
    /**
     * Keys allowed in each hitbox box object when hitbox is an array.
     */
    private static final Set<String> BOX_KNOWN_KEYS = Set.of("min", "max", "group");
    private static final Set<String> WEAPON_KNOWN_KEYS = Set.of(
            "type", "caliber_mm", "reload_s", "shells", "dispersion_moa",
            "sound_fire", "muzzle_group", "fire_group", "guidance"
    );
    private static final Set<String> SHELL_KNOWN_KEYS = Set.of(
            "type", "display_name", "velocity_ms", "pen_mm", "pen_dist_m", "he_filler_g", "tracer"
    );
    private static final Set<String> MOBILITY_KNOWN_KEYS = Set.of(
            "kind", "turn_rate_deg_s", "offroad_factor", "reverse_ratio", "steer_groups", "track",
            "track_left", "track_right"
    );
    private static final Set<String> MOBILITY_TRACK_KNOWN_KEYS = Set.of(
            "width", "thickness", "offset_x", "texture", "uv_per_meter", "margin_m"
    );
    private static final Set<String> ENGINE_KNOWN_KEYS = Set.of("power_hp", "fuel");
    private static final Set<String> CREW_KNOWN_KEYS = Set.of("vitality");
    private static final Set<String> AMMO_KNOWN_KEYS = Set.of("caliber_mm");
    private static final Set<String> FUEL_KNOWN_KEYS = Set.of("type");
    private static final Set<String> WING_KNOWN_KEYS = Set.of("lift_area_m2", "control");
    private static final Set<String> WHEEL_KNOWN_KEYS = Set.of("role");
    /**
     * Checked only to raise a warning in parseWheel. An unlisted role is still stored on the
     * Wheel.
     */
    private static final Set<String> WHEEL_KNOWN_ROLES = Set.of(
            "sprocket", "roller", "idler", "return", "tire"
    );
    private static final Set<String> ANIMATED_GROUP_KNOWN_KEYS = Set.of(
            "kind", "pivot", "axis", "parent", "traverse", "muzzle", "offset", "aim_follow",
            "rest_yaw_deg", "yaw_rate_deg_s"
    );
    private static final Set<String> ANIMATED_GROUP_TRAVERSE_KNOWN_KEYS = Set.of("yaw", "pitch");
    /**
     * Unlike wheel roles, a kind outside this set makes parseOneAnimatedGroup drop the whole group
     * entry with an E013 issue.
     */
    private static final Set<String> ANIMATED_GROUP_KNOWN_KINDS = Set.of("yaw", "pitch");

    /**
     * Holds only static helpers, so instances are never created.
     */
    private PartDefParser() {
    }

    /**
     * Parses one JSON document.
     *
     * @param json the parsed JSON root object
     * @param fileBaseId file name without extension; the internal "id" must equal it
     * @param packSource used for model/texture existence checks; may be null to skip them
     * @param issues validation issues are appended here
     * @return the parsed definition, or null when a required field or reference check fails
     */
    public static PartDef parse(JsonObject json, String fileBaseId, PackSource packSource,
                                List<ValidationIssue> issues) {
        // The file base id is the subject of every issue raised while parsing this document.
        String target = fileBaseId;
        // An absent format counts as 1. Only values above 1 are rejected, so 0 or negative formats
        // continue.
        int format = JsonUtils.getInt(json, "format", 1);
        if (format > 1) {
            issues.add(new ValidationIssue("E007",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "format " + format + " is newer than supported (max 1); skipping file"));
            return null;
        }
        // Unknown root keys are reported before any required-field check, so even a file rejected
        // below still lists them.
        warnUnknownKeys(json, ROOT_KNOWN_KEYS, target, issues);

        String id = JsonUtils.has(json, "id") ? JsonUtils.getString(json, "id", null) : null;
        if (id == null || id.isEmpty()) {
            issues.add(ValidationIssue.e010(target, "missing required field 'id'"));
            return null;
        }
        // The match with the file name is checked before the naming rule. "Tank" in Tank.json
        // therefore passes this step and then fails the pattern, while "tank" in hull.json fails
        // here.
        if (!id.equals(fileBaseId)) {
            issues.add(ValidationIssue.e010(target,
                    "file name '" + fileBaseId + "' does not match internal id '" + id + "'"));
            return null;
        }
        if (!ID_PATTERN.matcher(id).matches()) {
            issues.add(ValidationIssue.e010(target, "id '" + id + "' violates naming rule [a-z][a-z0-9_]*"));
            return null;
        }

        String name = JsonUtils.has(json, "name") ? JsonUtils.getString(json, "name", null) : null;
        if (name == null || name.isEmpty()) {
            issues.add(ValidationIssue.e010(target, "missing required field 'name'"));
            return null;
        }

        String category = JsonUtils.has(json, "category") ? JsonUtils.getString(json, "category", null) : null;
        if (category == null || category.isEmpty()) {
            issues.add(ValidationIssue.e010(target, "missing required field 'category'"));
            return null;
        }
        // A category must be known as exterior or module. Exterior categories additionally need a
        // model below.
        boolean exterior = PartDef.isExteriorCategory(category);
        boolean module = PartDef.isModuleCategory(category);
        if (!exterior && !module) {
            issues.add(ValidationIssue.e010(target, "unknown category '" + category + "'"));
            return null;
        }

        // Only presence is required. The value itself is not range-checked, so 0 or negative
        // masses are accepted.
        if (!JsonUtils.has(json, "mass_kg")) {
            issues.add(ValidationIssue.e010(target, "missing required field 'mass_kg'"));
            return null;
        }
        double massKg = JsonUtils.getDouble(json, "mass_kg", 0.0);

        String model = JsonUtils.has(json, "model") ? JsonUtils.getString(json, "model", null) : null;
        // Module categories may leave model out. When a model is given for any category, the pack
        // and texture checks below still apply.
        if (exterior && (model == null || model.isEmpty())) {
            issues.add(ValidationIssue.e010(target, "category '" + category + "' requires 'model'"));
            return null;
        }
        // When packSource is null, the model and texture existence checks are both skipped.
        if (model != null && !model.isEmpty() && packSource != null && !packSource.exists(model)) {
            issues.add(ValidationIssue.e010(target, "referenced model '" + model + "' does not exist in pack"));
            return null;
        }
        String texture = JsonUtils.has(json, "texture") ? JsonUtils.getString(json, "texture", null) : null;
        // A texture is mandatory whenever a model is set. A texture without a model is allowed and
        // is still existence-checked.
        if (model != null && !model.isEmpty() && (texture == null || texture.isEmpty())) {
            issues.add(ValidationIssue.e010(target, "'model' is set but 'texture' is missing"));
            return null;
        }
        if (texture != null && !texture.isEmpty() && packSource != null && !packSource.exists(texture)) {
            issues.add(ValidationIssue.e010(target, "referenced texture '" + texture + "' does not exist in pack"));
            return null;
        }

        // Defaults to one hundredth of the mass, so a 3500 kg part without structure_hp gets 35.0.
        double structureHp = JsonUtils.has(json, "structure_hp")
                ? JsonUtils.getDouble(json, "structure_hp", massKg / 100.0)
                : massKg / 100.0;

        // No check after this point returns null. Problems found in the sections below, including
        // SPAWN_BLOCK ones from animated_groups, are only appended to issues, and the definition
        // is still built.
        List<PartDef.Node> nodes = parseNodes(json, target, issues);
        List<PartDef.Slot> slots = parseSlots(json, target, issues);
        PartDef.Armor armor = parseArmor(json, target, issues);
        PartDef.Hitbox hitbox = parseHitbox(json, target, issues);
        List<String> tags = parseStringArray(json, "tags");

        // Runs after parseSlots because it compares the model's module_ group names against the
        // parsed slot ids.
        checkModuleGroupSlotIds(model, packSource, slots, target, issues);

        PartDef.Weapon weapon = parseWeapon(json, target, issues);
        PartDef.Mobility mobility = parseMobility(json, target, issues);
        PartDef.Engine engine = parseEngine(json, target, issues);
        PartDef.Crew crew = parseCrew(json, target, issues);
        PartDef.Ammo ammo = parseAmmo(json, target, issues);
        PartDef.Fuel fuel = parseFuel(json, target, issues);
        PartDef.Wing wing = parseWing(json, target, issues);
        PartDef.Wheel wheel = parseWheel(json, target, issues);
        PartDef.Buoyancy buoyancy = parseBuoyancy(json, target, issues);
        boolean doubleSided = JsonUtils.getBoolean(json, "double_sided", false);
        java.util.Map<String, PartDef.AnimatedGroupDef> animatedGroups = parseAnimatedGroups(json, target, issues);

        java.util.Map<String, java.util.List<String>> groupAliases = parseGroupAliases(json, target, issues);
        PartDef.Gearbox gearbox = parseGearbox(json, target, issues);
        PartDef.TurretDrive turretDrive = parseTurretDrive(json, target, issues);
        PartDef.Rangefinder rangefinder = parseRangefinder(json, target, issues);
        PartDef.Thermal thermal = parseThermal(json, target, issues);
        PartDef.LandingGear landingGear = parseLandingGear(json, target, issues);
        PartDef.JetExhaust jetExhaust = parseJetExhaust(json, target, issues);
        PartDef.ControlSurfaces controlSurfaces = parseControlSurfaces(json, target, issues);
        java.util.List<PartDef.Weapon> extraWeapons = parseExtraWeapons(json, target, issues);
        // The constructor takes most sections. Landing gear, jet exhaust, control surfaces,
        // thermal and hidden groups are attached afterwards through setters.
        PartDef def = new PartDef(format, id, name, category, model, texture, massKg, structureHp,
                nodes, slots, armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel,
                wing, wheel, buoyancy, doubleSided, animatedGroups, groupAliases, gearbox, extraWeapons,
                turretDrive, rangefinder);
        def.setLandingGear(landingGear);
        def.setJetExhaust(jetExhaust);
        def.setControlSurfaces(controlSurfaces);
        def.setThermal(thermal);
        // hidden_groups is applied only when it is an array. Any other value leaves
        // setHiddenGroups uncalled.
        if (JsonUtils.has(json, "hidden_groups") && json.get("hidden_groups").isJsonArray()) {
            java.util.List<String> hidden = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement el : json.getAsJsonArray("hidden_groups")) {
                hidden.add(el.getAsString());
            }
            def.setHiddenGroups(hidden);
        }
        return def;
    }

    private static PartDef.Gearbox parseGearbox(JsonObject json, String target, List<ValidationIssue> issues) {
        // Absent gearbox yields null, and an absent reverse_ratio falls back to 0.3.
        JsonObject g = JsonUtils.getJsonObject(json, "gearbox", null);
        if (g == null) {
            return null;
        }
        warnUnknownKeys(g, GEARBOX_KNOWN_KEYS, target, issues);
        return new PartDef.Gearbox(JsonUtils.getDouble(g, "reverse_ratio", 0.3));
    }

    private static PartDef.LandingGear parseLandingGear(JsonObject json, String target,
                                                       List<ValidationIssue> issues) {
        JsonObject g = JsonUtils.getJsonObject(json, "landing_gear", null);
        if (g == null) {
            return null;
        }
        warnUnknownKeys(g, LANDING_GEAR_KNOWN_KEYS, target, issues);
        // LinkedHashMap keeps gear groups in the order the JSON object lists them, keyed by the
        // JSON key.
        Map<String, PartDef.LandingGear.GearGroup> groups = new LinkedHashMap<>();
        JsonObject groupsObj = JsonUtils.getJsonObject(g, "groups", null);
        if (groupsObj != null) {
            for (Map.Entry<String, JsonElement> e : groupsObj.entrySet()) {
                // Non-object group entries are skipped without an issue.
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject go = e.getValue().getAsJsonObject();
                warnUnknownKeys(go, LANDING_GEAR_GROUP_KNOWN_KEYS, target, issues);
                // Absent retract_offset means no translation. Absent axis or pivot stay null
                // rather than zero vectors.
                double[] offset = JsonUtils.has(go, "retract_offset")
                        ? readVec3(go, "retract_offset") : new double[] {0, 0, 0};
                boolean hide = JsonUtils.getBoolean(go, "hide_when_retracted", false);
                double rotateDeg = JsonUtils.getDouble(go, "rotate_deg", 0.0);
                double[] axis = JsonUtils.has(go, "axis") ? readVec3(go, "axis") : null;
                double[] pivot = JsonUtils.has(go, "pivot") ? readVec3(go, "pivot") : null;
                double phaseStart = 0.0;
                double phaseEnd = 1.0;
                // The phase window defaults to the whole motion 0..1 and is replaced only by an
                // array of exactly two numbers: [0.2, 0.8] gives start 0.2 and end 0.8, while
                // [0.5] keeps 0..1.
                if (JsonUtils.has(go, "phase") && go.get("phase").isJsonArray()) {
                    double[] ph = readDoubleArray(go.getAsJsonArray("phase"));
                    if (ph.length == 2) {
                        phaseStart = ph[0];
                        phaseEnd = ph[1];
                    }
                }
                groups.put(e.getKey(), new PartDef.LandingGear.GearGroup(offset, hide, rotateDeg, axis, pivot, phaseStart, phaseEnd));
            }
        }
        // Defaults are 2.5 seconds to retract and extension below 20 metres.
        double time = JsonUtils.getDouble(g, "retract_time_s", 2.5);
        double alt = JsonUtils.getDouble(g, "extend_below_altitude_m", 20.0);
        return new PartDef.LandingGear(groups, time, alt);
    }

    private static PartDef.ControlSurfaces parseControlSurfaces(JsonObject json, String target,
                                                                List<ValidationIssue> issues) {
        JsonObject c = JsonUtils.getJsonObject(json, "control_surfaces", null);
        if (c == null) {
            return null;
        }
        // The control_surfaces object itself is not key-checked, because its keys are surface
        // names. Each surface object is checked instead, and non-object values are skipped.
        Map<String, PartDef.ControlSurfaces.Surface> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject so = e.getValue().getAsJsonObject();
            warnUnknownKeys(so, CONTROL_SURFACE_KNOWN_KEYS, target, issues);
            // Missing fields default to rotation about the x axis, a pivot at the origin, 20
            // degrees of travel and the pitch input as source.
            double[] axis = JsonUtils.has(so, "axis") ? readVec3(so, "axis") : new double[] {1, 0, 0};
            double[] pivot = JsonUtils.has(so, "pivot") ? readVec3(so, "pivot") : new double[] {0, 0, 0};
            double maxDeg = JsonUtils.getDouble(so, "max_deg", 20.0);
            String source = JsonUtils.getString(so, "source", "pitch");
            out.put(e.getKey(), new PartDef.ControlSurfaces.Surface(axis, pivot, maxDeg, source));
        }
        return new PartDef.ControlSurfaces(out);
    }

    private static PartDef.JetExhaust parseJetExhaust(JsonObject json, String target,
                                                      List<ValidationIssue> issues) {
        JsonObject j = JsonUtils.getJsonObject(json, "jet_exhaust", null);
        if (j == null) {
            return null;
        }
        warnUnknownKeys(j, JET_EXHAUST_KNOWN_KEYS, target, issues);
        List<String> groups = new java.util.ArrayList<>();
        if (JsonUtils.has(j, "groups")) {
            // groups is read as an array of strings, one group name per element.
            for (JsonElement el : j.getAsJsonArray("groups")) {
                groups.add(el.getAsString());
            }
        }
        // The default colour is (1.0, 0.6, 0.2). An explicit color replaces it only when it has
        // exactly three entries, which are cast to float without clamping.
        float red = 1.0f;
        float green = 0.6f;
        float blue = 0.2f;
        if (JsonUtils.has(j, "color") && j.get("color").isJsonArray()) {
            double[] c = readDoubleArray(j.getAsJsonArray("color"));
            if (c.length == 3) {
                red = (float) c[0];
                green = (float) c[1];
                blue = (float) c[2];
            }
        }
        // Defaults to 3 particles per tick when absent.
        int particlesPerTick = JsonUtils.getInt(j, "particles_per_tick", 3);
        return new PartDef.JetExhaust(groups, red, green, blue, particlesPerTick);
    }

    private static PartDef.Rangefinder parseRangefinder(JsonObject json, String target,
                                                        List<ValidationIssue> issues) {
        JsonObject r = JsonUtils.getJsonObject(json, "rangefinder", null);
        if (r == null) {
            return null;
        }
        warnUnknownKeys(r, RANGEFINDER_KNOWN_KEYS, target, issues);
        // Absent max_range_m falls back to 2000 metres.
        return new PartDef.Rangefinder(JsonUtils.getDouble(r, "max_range_m", 2000.0));
    }

    private static PartDef.Thermal parseThermal(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject t = JsonUtils.getJsonObject(json, "thermal", null);
        if (t == null) {
            return null;
        }
        warnUnknownKeys(t, THERMAL_KNOWN_KEYS, target, issues);
        // Generation is clamped into 1..3 before the defaults are chosen, so 0 becomes 1 and 5
        // becomes 3.
        int generation = Math.max(1, Math.min(3, JsonUtils.getInt(t, "generation", 1)));
        // Higher generations get longer default range, finer resolution and less noise: generation
        // 2 without overrides yields 1500 m, 0.5 and 0.06.
        double defaultRange = switch (generation) {
            case 1 -> 750.0;
            case 2 -> 1500.0;
            default -> 3000.0;
        };
        double defaultResolution = switch (generation) {
            case 1 -> 0.25;
            case 2 -> 0.5;
            default -> 1.0;
        };
        double defaultNoise = switch (generation) {
            case 1 -> 0.12;
            case 2 -> 0.06;
            default -> 0.025;
        };
        // Explicit values are clamped as well: range has a floor of 1 m, resolution_scale is held
        // in 0.05..1 and noise_strength in 0..1, so resolution_scale 2.0 becomes 1.0.
        double range = Math.max(1.0, JsonUtils.getDouble(t, "max_range_m", defaultRange));
        double resolution = Math.max(0.05, Math.min(1.0, JsonUtils.getDouble(t, "resolution_scale", defaultResolution)));
        double noise = Math.max(0.0, Math.min(1.0, JsonUtils.getDouble(t, "noise_strength", defaultNoise)));
        return new PartDef.Thermal(generation, range, resolution, noise);
    }

    private static PartDef.TurretDrive parseTurretDrive(JsonObject json, String target,
                                                        List<ValidationIssue> issues) {
        JsonObject t = JsonUtils.getJsonObject(json, "turret_drive", null);
        if (t == null) {
            return null;
        }
        warnUnknownKeys(t, TURRET_DRIVE_KNOWN_KEYS, target, issues);
        // Defaults are 30 degrees per second for yaw and 10 for pitch.
        return new PartDef.TurretDrive(
                JsonUtils.getDouble(t, "yaw_rate_deg_s", 30.0),
                JsonUtils.getDouble(t, "pitch_rate_deg_s", 10.0));
    }

    private static void checkModuleGroupSlotIds(String model, PackSource packSource,
                                                List<PartDef.Slot> slots, String target, List<ValidationIssue> issues) {
        // Without a model or a pack to open it from, there is nothing to compare, so no issues are
        // added.
        if (model == null || model.isEmpty() || packSource == null) {
            return;
        }
        // Slots without an id are left out of the set, so they never satisfy a group name.
        java.util.Set<String> slotIds = new java.util.HashSet<>();
        for (PartDef.Slot s : slots) {
            if (s.id() != null) {
                slotIds.add(s.id());
            }
        }
        java.util.Set<String> groupNames;
        // The model is parsed only for its group names. The stream is closed by
        // try-with-resources.
        try (java.io.InputStream in = packSource.open(model)) {
            groupNames = ObjParser.parse(in).groups.keySet();
        } catch (Exception e) {
            return;
        }
        String prefix = "module_";
        for (String groupName : groupNames) {
            if (groupName == null || !groupName.startsWith(prefix)) {
                continue;
            }
            // Stripping the prefix maps group "module_ammo_rack" to slot id "ammo_rack", which
            // must exist among this part's slots.
            String slotId = groupName.substring(prefix.length());
            // Groups whose stripped id starts with smoke, such as "module_smoke_l", are exempt and
            // never need a slot.
            if (slotId.startsWith("smoke")) {
                continue;
            }
            if (!slotIds.contains(slotId)) {
                // Reported only as a warning; the part is still returned by parse.
                issues.add(new ValidationIssue("W101",
                        ValidationIssue.Severity.WARN, target,
                        "OBJ group '" + groupName + "' names slot id '" + slotId
                                + "', but this part has no such slot; group ignored"));
            }
        }
    }

    private static List<PartDef.Node> parseNodes(JsonObject json, String target, List<ValidationIssue> issues) {
        List<PartDef.Node> out = new ArrayList<>();
        // An absent nodes array yields an empty list rather than null, and non-object entries are
        // skipped without an issue.
        JsonArray arr = JsonUtils.getJsonArray(json, "nodes", null);
        if (arr == null) {
            return out;
        }
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject o = el.getAsJsonObject();
            warnUnknownKeys(o, NODE_KNOWN_KEYS, target, issues);
            String id = JsonUtils.getString(o, "id", null);
            String type = JsonUtils.getString(o, "type", null);
            // pos and dir go through readVec3, so a missing vector becomes (0,0,0) and short
            // arrays are zero-padded.
            double[] pos = readVec3(o, "pos");
            double[] dir = readVec3(o, "dir");
            PartDef.Traverse traverse = parseTraverse(o, target, issues);
            String animatedGroup = JsonUtils.has(o, "animated_group")
                    ? JsonUtils.getString(o, "animated_group", null) : null;
            PartDef.Node node = new PartDef.Node(id, type, pos, dir, traverse, animatedGroup);
            // accepts is attached after construction and only when it is an array. Otherwise the
            // node keeps whatever the Node constructor sets.
            if (JsonUtils.has(o, "accepts") && o.get("accepts").isJsonArray()) {
                java.util.List<String> accepts = new java.util.ArrayList<>();
                for (JsonElement accept : o.getAsJsonArray("accepts")) {
                    accepts.add(accept.getAsString());
                }
                node.setAccepts(accepts);
            }
            out.add(node);
        }
        return out;
    }

    private static PartDef.Traverse parseTraverse(JsonObject nodeObj, String target, List<ValidationIssue> issues) {
        JsonObject t = JsonUtils.getJsonObject(nodeObj, "traverse", null);
        if (t == null) {
            return null;
        }
        warnUnknownKeys(t, TRAVERSE_KNOWN_KEYS, target, issues);
        boolean yawFree = false;
        double[] yawRange = null;
        // yaw is either the string "free" or an array range. Any other string, such as "locked",
        // leaves yaw neither free nor limited.
        if (t.has("yaw")) {
            JsonElement yawEl = t.get("yaw");
            if (yawEl.isJsonPrimitive() && yawEl.getAsJsonPrimitive().isString()
                    && "free".equals(yawEl.getAsString())) {
                yawFree = true;
            } else if (yawEl.isJsonArray()) {
                // Range arrays are stored as read, with no length or order check at this level.
                yawRange = readDoubleArray(yawEl.getAsJsonArray());
            }
        }
        double[] pitchRange = null;
        if (t.has("pitch") && t.get("pitch").isJsonArray()) {
            pitchRange = readDoubleArray(t.getAsJsonArray("pitch"));
        }
        return new PartDef.Traverse(yawFree, yawRange, pitchRange);
    }

    private static List<PartDef.Slot> parseSlots(JsonObject json, String target, List<ValidationIssue> issues) {
        List<PartDef.Slot> out = new ArrayList<>();
        JsonArray arr = JsonUtils.getJsonArray(json, "slots", null);
        if (arr == null) {
            return out;
        }
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject o = el.getAsJsonObject();
            warnUnknownKeys(o, SLOT_KNOWN_KEYS, target, issues);
            String id = JsonUtils.getString(o, "id", null);
            String type = JsonUtils.getString(o, "type", null);
            double[] pos = readVec3(o, "pos");
            // size, role and show_player are boxed and stay null when absent, so later code can
            // tell an unset value from an explicit 0 or false.
            Double size = JsonUtils.has(o, "size")
                    ? JsonUtils.getDouble(o, "size", 0.0) : null;
            String role = JsonUtils.has(o, "role") ? JsonUtils.getString(o, "role", null) : null;
            Boolean showPlayer = JsonUtils.has(o, "show_player")
                    ? JsonUtils.getBoolean(o, "show_player", false) : null;
            out.add(new PartDef.Slot(id, type, pos, size, role, showPlayer));
        }
        return out;
    }

    private static PartDef.Armor parseArmor(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject a = JsonUtils.getJsonObject(json, "armor", null);
        if (a == null) {
            return null;
        }
        warnUnknownKeys(a, ARMOR_KNOWN_KEYS, target, issues);
        // Plates not named in groups fall back to default_mm, which is 0.0 when absent.
        double defaultMm = JsonUtils.getDouble(a, "default_mm", 0.0);
        boolean era = JsonUtils.getBoolean(a, "era", false);
        String defaultMaterial = JsonUtils.getString(a, "default_material", null);
        Map<String, Double> groups = new LinkedHashMap<>();
        Map<String, String> groupMaterials = new LinkedHashMap<>();
        JsonObject groupsObj = JsonUtils.getJsonObject(a, "groups", null);
        if (groupsObj != null) {
            for (Map.Entry<String, JsonElement> e : groupsObj.entrySet()) {
                // A group value may be a plain number of millimetres, or an object with mm and an
                // optional material. "mantlet": 80 gives 80.0 with no material; {"mm": 45,
                // "material": "rha"} gives 45.0 and records rha.
                if (e.getValue().isJsonPrimitive()) {
                    groups.put(e.getKey(), e.getValue().getAsDouble());
                } else if (e.getValue().isJsonObject()) {
                    JsonObject g = e.getValue().getAsJsonObject();
                    groups.put(e.getKey(), JsonUtils.getDouble(g, "mm", 0.0));
                    String material = JsonUtils.getString(g, "material", null);
                    if (material != null) {
                        groupMaterials.put(e.getKey(), material);
                    }
                }
            }
        }
        PartDef.Armor armor = new PartDef.Armor(defaultMm, groups, era, defaultMaterial, groupMaterials);
        // plate_groups is applied only when it is an array, through a setter after the Armor is
        // built.
        if (JsonUtils.has(a, "plate_groups") && a.get("plate_groups").isJsonArray()) {
            java.util.List<String> plateGroups = new java.util.ArrayList<>();
            for (JsonElement el : a.getAsJsonArray("plate_groups")) {
                plateGroups.add(el.getAsString());
            }
            armor.setPlateGroups(plateGroups);
        }
        JsonObject materialsObj = JsonUtils.getJsonObject(a, "materials", null);
        if (materialsObj != null) {
            Map<String, double[]> custom = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : materialsObj.entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject m = e.getValue().getAsJsonObject();
                // Each custom material is stored as a two-element array in the fixed order ke then
                // ce, each defaulting to 1.0, so readers must index 0 for ke and 1 for ce.
                custom.put(e.getKey(), new double[] {
                        JsonUtils.getDouble(m, "ke", 1.0),
                        JsonUtils.getDouble(m, "ce", 1.0),
                });
            }
            armor.setCustomMaterials(custom);
        }
        return armor;
    }

    private static PartDef.Hitbox parseHitbox(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonElement el = json.get("hitbox");
        // An absent or null hitbox, any string, and any value other than an array all fall back to
        // the automatic hitbox.
        if (el == null || el.isJsonNull()) {
            return PartDef.Hitbox.auto();
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return PartDef.Hitbox.auto();
        }
        if (el.isJsonArray()) {
            List<PartDef.Box> boxes = new ArrayList<>();
            for (JsonElement boxEl : el.getAsJsonArray()) {
                if (!boxEl.isJsonObject()) {
                    continue;
                }
                JsonObject bo = boxEl.getAsJsonObject();
                warnUnknownKeys(bo, BOX_KNOWN_KEYS, target, issues);
                double[] min = readVec3(bo, "min");
                double[] max = readVec3(bo, "max");
                String group = JsonUtils.has(bo, "group") ? JsonUtils.getString(bo, "group", null) : null;
                boxes.add(new PartDef.Box(min, max, group));
            }
            // An array, even an empty one or one whose entries were all skipped, yields an
            // explicit box list rather than the automatic hitbox.
            return PartDef.Hitbox.boxes(boxes);
        }
        return PartDef.Hitbox.auto();
    }

    /**
     * The single weapon object and each entry of the weapons array go through parseWeaponObject,
     * so both get the same defaults and key checks.
     */
    private static PartDef.Weapon parseWeapon(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject w = JsonUtils.getJsonObject(json, "weapon", null);
        if (w == null) {
            return null;
        }
        return parseWeaponObject(w, target, issues);
    }

    /**
     * Parses the optional array "weapons": [obj, obj, ...]. Each entry is a full weapon object
     * with the same shape as "weapon". Returns an empty list when the array is absent.
     */
    private static java.util.List<PartDef.Weapon> parseExtraWeapons(JsonObject json, String target,
                                                                     List<ValidationIssue> issues) {
        JsonArray arr = JsonUtils.getJsonArray(json, "weapons", null);
        if (arr == null) {
            // An absent array yields an immutable empty list. Non-object entries are skipped
            // without an issue.
            return java.util.List.of();
        }
        java.util.List<PartDef.Weapon> out = new java.util.ArrayList<>();
        for (JsonElement el : arr) {
            if (el.isJsonObject()) {
                out.add(parseWeaponObject(el.getAsJsonObject(), target, issues));
            }
        }
        return out;
    }

    private static PartDef.Weapon parseWeaponObject(JsonObject w, String target,
                                                     List<ValidationIssue> issues) {
        warnUnknownKeys(w, WEAPON_KNOWN_KEYS, target, issues);
        String type = JsonUtils.getString(w, "type", null);
        double caliberMm = JsonUtils.getDouble(w, "caliber_mm", 0.0);
        double reloadS = JsonUtils.getDouble(w, "reload_s", 0.0);
        // caliber_mm and reload_s default to 0.0, and dispersion to 1.0 MOA when absent.
        double dispersionMoa = JsonUtils.getDouble(w, "dispersion_moa", 1.0);
        String soundFire = JsonUtils.has(w, "sound_fire") ? JsonUtils.getString(w, "sound_fire", null) : null;
        String muzzleGroup = JsonUtils.getString(w, "muzzle_group", null);
        String fireGroup = JsonUtils.getString(w, "fire_group", null);
        Map<String, PartDef.Shell> shells = new LinkedHashMap<>();
        JsonObject shellsObj = JsonUtils.getJsonObject(w, "shells", null);
        if (shellsObj != null) {
            // Shells are keyed by their JSON key, in JSON order. Non-object entries are dropped
            // without an issue.
            for (Map.Entry<String, JsonElement> e : shellsObj.entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject so = e.getValue().getAsJsonObject();
                warnUnknownKeys(so, SHELL_KNOWN_KEYS, target, issues);
                String shellType = JsonUtils.getString(so, "type", null);
                String displayName = JsonUtils.getString(so, "display_name", null);
                double velocityMs = JsonUtils.getDouble(so, "velocity_ms", 0.0);
                // pen_mm and pen_dist_m are read independently, and their lengths are not compared
                // here.
                double[] penMm = JsonUtils.has(so, "pen_mm")
                        ? readDoubleArray(so.getAsJsonArray("pen_mm")) : null;
                double[] penDistM = JsonUtils.has(so, "pen_dist_m")
                        ? readDoubleArray(so.getAsJsonArray("pen_dist_m")) : null;
                // he_filler_g stays null when absent, so a shell without filler differs from one
                // with 0 g. tracer defaults to true.
                Double heFillerG = JsonUtils.has(so, "he_filler_g")
                        ? JsonUtils.getDouble(so, "he_filler_g", 0.0) : null;
                boolean tracer = JsonUtils.getBoolean(so, "tracer", true);
                shells.put(e.getKey(), new PartDef.Shell(shellType, velocityMs, penMm, penDistM,
                        heFillerG, tracer, displayName));
            }
        }
        PartDef.Weapon weapon = new PartDef.Weapon(type, caliberMm, reloadS, shells, dispersionMoa,
                soundFire, muzzleGroup, fireGroup);
        // Guidance is set only when the key exists, otherwise the Weapon keeps its constructor
        // default.
        if (JsonUtils.has(w, "guidance")) {
            weapon.setGuidance(JsonUtils.getString(w, "guidance", null));
        }
        return weapon;
    }

    private static PartDef.Mobility parseMobility(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject m = JsonUtils.getJsonObject(json, "mobility", null);
        if (m == null) {
            return null;
        }
        warnUnknownKeys(m, MOBILITY_KNOWN_KEYS, target, issues);
        String kind = JsonUtils.getString(m, "kind", null);
        // turn_rate_deg_s defaults to 0, offroad_factor to 0.7 and reverse_ratio to 0.3.
        double turnRate = JsonUtils.getDouble(m, "turn_rate_deg_s", 0.0);
        double offroad = JsonUtils.getDouble(m, "offroad_factor", 0.7);
        double reverseRatio = JsonUtils.getDouble(m, "reverse_ratio", 0.3);
        List<String> steerGroups = new ArrayList<>();
        if (JsonUtils.has(m, "steer_groups")) {
            for (JsonElement el : m.getAsJsonArray("steer_groups")) {
                steerGroups.add(el.getAsString());
            }
        }
        // track is parsed first with no base, then serves as the base for each side. With track
        // {width 0.5, texture "t"} and track_left {offset_x -1.2}, the left track gets width 0.5,
        // texture "t" and offset -1.2. An absent track_left stays null rather than copying track.
        PartDef.Track track = parseMobilityTrack(m, "track", null, target, issues);
        PartDef.Track trackLeft = parseMobilityTrack(m, "track_left", track, target, issues);
        PartDef.Track trackRight = parseMobilityTrack(m, "track_right", track, target, issues);
        return new PartDef.Mobility(kind, turnRate, offroad, reverseRatio, steerGroups, track, trackLeft, trackRight);
    }

    private static PartDef.Track parseMobilityTrack(JsonObject m, String key, PartDef.Track base,
                                                    String target, List<ValidationIssue> issues) {
        JsonObject t = JsonUtils.getJsonObject(m, key, null);
        if (t == null) {
            return null;
        }
        warnUnknownKeys(t, MOBILITY_TRACK_KNOWN_KEYS, target, issues);
        // Width, thickness and uv_per_meter are boxed, so they stay null when neither this object
        // nor the base sets them. Offset and margin fall back to 0.0 instead.
        Double width = JsonUtils.has(t, "width") ? Double.valueOf(JsonUtils.getDouble(t, "width", 0.0))
                : (base == null ? null : base.widthM());
        Double thickness = JsonUtils.has(t, "thickness") ? Double.valueOf(JsonUtils.getDouble(t, "thickness", 0.0))
                : (base == null ? null : base.thicknessM());
        double offsetX = JsonUtils.has(t, "offset_x") ? JsonUtils.getDouble(t, "offset_x", 0.0)
                : (base == null ? 0.0 : base.offsetXM());
        String texture = JsonUtils.getString(t, "texture", base == null ? null : base.texture());
        Double uvPerMeter = JsonUtils.has(t, "uv_per_meter")
                ? Double.valueOf(JsonUtils.getDouble(t, "uv_per_meter", 0.0))
                : (base == null ? null : base.uvPerMeter());
        double marginM = JsonUtils.has(t, "margin_m") ? JsonUtils.getDouble(t, "margin_m", 0.0)
                : (base == null ? 0.0 : base.marginM());
        return new PartDef.Track(width, thickness, offsetX, texture, uvPerMeter, marginM);
    }

    private static PartDef.Engine parseEngine(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject e = JsonUtils.getJsonObject(json, "engine", null);
        if (e == null) {
            return null;
        }
        warnUnknownKeys(e, ENGINE_KNOWN_KEYS, target, issues);
        double powerHp = JsonUtils.getDouble(e, "power_hp", 0.0);
        // Engine fuel defaults to diesel, the same default as the fuel section's type.
        String fuel = JsonUtils.getString(e, "fuel", "diesel");
        return new PartDef.Engine(powerHp, fuel);
    }

    private static PartDef.Crew parseCrew(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject c = JsonUtils.getJsonObject(json, "crew", null);
        if (c == null) {
            return null;
        }
        warnUnknownKeys(c, CREW_KNOWN_KEYS, target, issues);
        // Absent vitality counts as 1.0.
        double vitality = JsonUtils.getDouble(c, "vitality", 1.0);
        return new PartDef.Crew(vitality);
    }

    private static PartDef.Ammo parseAmmo(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject a = JsonUtils.getJsonObject(json, "ammo", null);
        if (a == null) {
            return null;
        }
        warnUnknownKeys(a, AMMO_KNOWN_KEYS, target, issues);
        // An absent caliber_mm reads as 0.0.
        double caliberMm = JsonUtils.getDouble(a, "caliber_mm", 0.0);
        return new PartDef.Ammo(caliberMm);
    }

    private static PartDef.Fuel parseFuel(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject f = JsonUtils.getJsonObject(json, "fuel", null);
        if (f == null) {
            return null;
        }
        warnUnknownKeys(f, FUEL_KNOWN_KEYS, target, issues);
        return new PartDef.Fuel(JsonUtils.getString(f, "type", "diesel"));
    }

    private static PartDef.Wing parseWing(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject w = JsonUtils.getJsonObject(json, "wing", null);
        if (w == null) {
            return null;
        }
        warnUnknownKeys(w, WING_KNOWN_KEYS, target, issues);
        double liftArea = JsonUtils.getDouble(w, "lift_area_m2", 0.0);
        // control defaults to the string none when absent.
        String control = JsonUtils.getString(w, "control", "none");
        return new PartDef.Wing(liftArea, control);
    }

    private static PartDef.Wheel parseWheel(JsonObject json, String target, List<ValidationIssue> issues) {
        JsonObject w = JsonUtils.getJsonObject(json, "wheel", null);
        if (w == null) {
            return null;
        }
        warnUnknownKeys(w, WHEEL_KNOWN_KEYS, target, issues);
        String role = JsonUtils.getString(w, "role", null);
        // An unknown role only raises a warning; the Wheel still keeps it.
        if (role != null && !WHEEL_KNOWN_ROLES.contains(role)) {
            issues.add(new ValidationIssue("W101", ValidationIssue.Severity.WARN,
                    target, "wheel.role '" + role + "' is not one of " + WHEEL_KNOWN_ROLES));
        }
        return new PartDef.Wheel(role);
    }

    private static PartDef.Buoyancy parseBuoyancy(JsonObject json, String target, List<ValidationIssue> issues) {
        // Absent buoyancy_m3 yields null, not a zero volume.
        if (!JsonUtils.has(json, "buoyancy_m3")) {
            return null;
        }
        JsonElement el = json.get("buoyancy_m3");
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            // Only the exact string auto selects automatic volume. Any other string is warned
            // about and becomes a fixed 0.
            if ("auto".equals(el.getAsString())) {
                return PartDef.Buoyancy.auto();
            }
            issues.add(new ValidationIssue("W101", ValidationIssue.Severity.WARN,
                    target, "buoyancy_m3 string value '" + el.getAsString() + "' is not 'auto'; treated as 0"));
            return PartDef.Buoyancy.fixed(0.0);
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
            return PartDef.Buoyancy.fixed(el.getAsDouble());
        }
        // Arrays, objects, booleans and null also land here and yield null, without any issue.
        return null;
    }

    private static Map<String, PartDef.AnimatedGroupDef> parseAnimatedGroups(JsonObject json, String target,
                                                                            List<ValidationIssue> issues) {
        JsonObject groupsObj = JsonUtils.getJsonObject(json, "animated_groups", null);
        if (groupsObj == null) {
            // Absence yields an immutable empty map. A present object yields a mutable
            // LinkedHashMap in JSON order.
            return Map.of();
        }
        Map<String, PartDef.AnimatedGroupDef> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : groupsObj.entrySet()) {
            String groupName = e.getKey();
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            PartDef.AnimatedGroupDef def = parseOneAnimatedGroup(e.getValue().getAsJsonObject(), groupName,
                    target, issues);
            // Groups that fail their required checks are left out, having already reported why.
            if (def != null) {
                out.put(groupName, def);
            }
        }
        // Parents are checked only against groups that survived parsing, so naming a group dropped
        // for an error also raises E011.
        for (Map.Entry<String, PartDef.AnimatedGroupDef> e : out.entrySet()) {
            String groupName = e.getKey();
            String parent = e.getValue().parent();
            if (parent == null || out.containsKey(parent)) {
                continue;
            }
            issues.add(new ValidationIssue("E011",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'].parent '" + parent
                            + "' does not name another animated_groups entry on this part"));
        }
        // Every group on or leading into a loop is reported separately: with a→b→a both a and b
        // get E012, and a group c whose parent is a gets one as well.
        for (String groupName : out.keySet()) {
            if (hasCycle(groupName, out)) {
                issues.add(new ValidationIssue("E012",
                        ValidationIssue.Severity.SPAWN_BLOCK, target,
                        "animated_groups['" + groupName + "'] has a circular parent chain"));
            }
        }
        return out;
    }

    /**
     * Follows the parent chain from start and returns true as soon as a name repeats. A
     * self-parent a→a is caught on the second step.
     */
    private static boolean hasCycle(String start, Map<String, PartDef.AnimatedGroupDef> groups) {
        java.util.Set<String> visited = new java.util.HashSet<>();
        String current = start;
        while (current != null) {
            if (!visited.add(current)) {
                return true;
            }
            PartDef.AnimatedGroupDef def = groups.get(current);
            // A parent missing from the map ends the walk with no cycle. That case was already
            // reported as E011.
            if (def == null) {
                return false;
            }
            current = def.parent();
        }
        return false;
    }

    private static PartDef.AnimatedGroupDef parseOneAnimatedGroup(JsonObject o, String groupName,
                                                                 String target, List<ValidationIssue> issues) {
        warnUnknownKeys(o, ANIMATED_GROUP_KNOWN_KEYS, target, issues);
        String kind = JsonUtils.getString(o, "kind", null);
        if (kind == null || kind.isEmpty()) {
            issues.add(new ValidationIssue("E013",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'] missing required field 'kind'"));
            return null;
        }
        if (!ANIMATED_GROUP_KNOWN_KINDS.contains(kind)) {
            issues.add(new ValidationIssue("E013",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'].kind '" + kind + "' is not one of "
                            + ANIMATED_GROUP_KNOWN_KINDS));
            return null;
        }
        // Checks run in a fixed order: kind present, kind known, pivot, axis, non-zero axis. The
        // first failure returns null and later problems in the same group go unreported.
        if (!JsonUtils.has(o, "pivot")) {
            issues.add(new ValidationIssue("E014",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'] missing required field 'pivot'"));
            return null;
        }
        // Unlike readVec3, pivot and axis get no padding or truncation. A non-array value counts
        // as length 0, so [1, 2] or a number both fail with E014.
        double[] pivot = o.get("pivot").isJsonArray() ? readDoubleArray(o.getAsJsonArray("pivot")) : new double[0];
        if (pivot.length != 3) {
            issues.add(new ValidationIssue("E014",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'].pivot must have exactly 3 elements"));
            return null;
        }
        if (!JsonUtils.has(o, "axis")) {
            issues.add(new ValidationIssue("E014",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'] missing required field 'axis'"));
            return null;
        }
        double[] axis = o.get("axis").isJsonArray() ? readDoubleArray(o.getAsJsonArray("axis")) : new double[0];
        if (axis.length != 3) {
            issues.add(new ValidationIssue("E014",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'].axis must have exactly 3 elements"));
            return null;
        }
        // Only an exact zero vector is rejected. A very small axis such as (0, 0, 1e-9) passes.
        if (axis[0] == 0.0 && axis[1] == 0.0 && axis[2] == 0.0) {
            issues.add(new ValidationIssue("E014",
                    ValidationIssue.Severity.SPAWN_BLOCK, target,
                    "animated_groups['" + groupName + "'].axis must not be a zero vector"));
            return null;
        }
        String parent = JsonUtils.has(o, "parent") ? JsonUtils.getString(o, "parent", null) : null;
        Double traverseMin = null;
        Double traverseMax = null;
        JsonObject traverseObj = JsonUtils.getJsonObject(o, "traverse", null);
        if (traverseObj != null) {
            warnUnknownKeys(traverseObj, ANIMATED_GROUP_TRAVERSE_KNOWN_KEYS, target, issues);
            // The kind selects which range is read: a yaw group reads traverse.yaw and ignores
            // traverse.pitch, and a pitch group does the reverse.
            String rangeKey = "yaw".equals(kind) ? "yaw" : "pitch";
            if (traverseObj.has(rangeKey) && traverseObj.get(rangeKey).isJsonArray()) {
                double[] range = readDoubleArray(traverseObj.getAsJsonArray(rangeKey));
                // Limits stay null unless the array has exactly two entries.
                if (range.length == 2) {
                    traverseMin = range[0];
                    traverseMax = range[1];
                    // A reversed range such as [30, -30] raises E015 but is still stored, and the
                    // group is returned.
                    if (traverseMin > traverseMax) {
                        issues.add(new ValidationIssue("E015",
                                ValidationIssue.Severity.SPAWN_BLOCK, target,
                                "animated_groups['" + groupName + "'].traverse." + rangeKey
                                        + " min (" + traverseMin + ") must be <= max (" + traverseMax + ")"));
                    }
                }
            }
        }
        double[] muzzle = JsonUtils.has(o, "muzzle") ? readVec3(o, "muzzle") : null;
        double[] offset = JsonUtils.has(o, "offset") ? readVec3(o, "offset") : null;
        boolean aimFollow = JsonUtils.getBoolean(o, "aim_follow", false);
        double restYawDeg = JsonUtils.getDouble(o, "rest_yaw_deg", 0.0);
        // yaw_rate_deg_s stays null when absent, so an unset rate differs from an explicit 0.
        Double yawRateDegS = JsonUtils.has(o, "yaw_rate_deg_s")
                ? JsonUtils.getDouble(o, "yaw_rate_deg_s", 0.0) : null;
        return new PartDef.AnimatedGroupDef(kind, pivot, axis, parent, traverseMin, traverseMax, muzzle,
                offset, aimFollow, restYawDeg, yawRateDegS);
    }

    private static Map<String, List<String>> parseGroupAliases(JsonObject json, String target,
                                                               List<ValidationIssue> issues) {
        JsonObject g = JsonUtils.getJsonObject(json, "group_aliases", null);
        if (g == null) {
            return Map.of();
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : g.entrySet()) {
            String role = e.getKey();
            // An unrecognised role is warned about first, yet its prefixes are still kept if any
            // are valid.
            if (!isKnownGroupAliasRole(role)) {
                issues.add(new ValidationIssue("W101", ValidationIssue.Severity.WARN,
                        target, "group_aliases key '" + role + "' is not a recognized mobility role"
                        + " or module_<slotId>/armor_<name> name; kept but unused"));
            }
            List<String> prefixes = new ArrayList<>();
            JsonElement value = e.getValue();
            // A value may be one string or an array of strings. Empty strings and non-string
            // elements are dropped, so "wheel": "road_wheel" gives ["road_wheel"].
            if (value.isJsonArray()) {
                for (JsonElement el : value.getAsJsonArray()) {
                    if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                        String p = el.getAsString();
                        if (p != null && !p.isEmpty()) {
                            prefixes.add(p);
                        }
                    }
                }
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String p = value.getAsString();
                if (p != null && !p.isEmpty()) {
                    prefixes.add(p);
                }
            }
            // Roles left with no usable prefix, such as "track_left": ["", 5], are omitted from
            // the result entirely.
            if (!prefixes.isEmpty()) {
                out.put(role, prefixes);
            }
        }
        return out;
    }

    private static boolean isKnownGroupAliasRole(String role) {
        // The prefix checks are literal, so module_ or armor_ alone is accepted as a known role.
        return GROUP_ALIAS_KNOWN_ROLES.contains(role)
                || role.startsWith("module_")
                || role.startsWith("armor_");
    }

    /**
     * Always returns a new three-element array. A missing key gives (0,0,0), longer arrays are cut
     * to three, and [1, 2] is padded to (1, 2, 0).
     */
    private static double[] readVec3(JsonObject obj, String key) {
        JsonArray arr = JsonUtils.getJsonArray(obj, key, null);
        if (arr == null) {
            return new double[] {0.0, 0.0, 0.0};
        }
        double[] v = readDoubleArray(arr);
        if (v.length >= 3) {
            return new double[] {v[0], v[1], v[2]};
        }
        double[] padded = new double[3];
        System.arraycopy(v, 0, padded, 0, v.length);
        return padded;
    }

    private static double[] readDoubleArray(JsonArray arr) {
        double[] out = new double[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            JsonElement el = arr.get(i);
            // Non-primitive elements become 0.0 while keeping their position, so [1, [2], 3] reads
            // as (1, 0, 3).
            out[i] = el.isJsonPrimitive() ? el.getAsDouble() : 0.0;
        }
        return out;
    }

    private static List<String> parseStringArray(JsonObject json, String key) {
        List<String> out = new ArrayList<>();
        JsonArray arr = JsonUtils.getJsonArray(json, key, null);
        if (arr == null) {
            return out;
        }
        for (JsonElement el : arr) {
            // Primitive values are kept as their text, so 5 becomes "5". Objects, arrays and null
            // elements are skipped.
            if (el.isJsonPrimitive()) {
                out.add(el.getAsString());
            }
        }
        return out;
    }

    private static void warnUnknownKeys(JsonObject obj, Set<String> knownKeys, String target,
                                        List<ValidationIssue> issues) {
        // Produces one issue per unknown key. The comparison is case-sensitive and does not
        // descend into nested objects.
        for (String key : obj.keySet()) {
            if (!knownKeys.contains(key)) {
                issues.add(ValidationIssue.unknownKey(target, key));
            }
        }
    }
}
