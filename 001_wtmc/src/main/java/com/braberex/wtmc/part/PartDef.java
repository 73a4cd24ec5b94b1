/*
 * Holds one part blueprint as read from a part definition: its identity, model and texture, mass,
 * structure points, mount nodes, slots, armour, hitbox and tags, plus optional component sections
 * held in nested types that stay null when the part does not declare them. Every public
 * constructor funnels into the widest one, which copies the incoming lists and maps into
 * unmodifiable snapshots. Thermal, landing gear, jet exhaust, control surfaces, hidden groups,
 * node whitelists, armour plate groups, custom materials and weapon guidance are not constructor
 * arguments; package-private setters fill them afterwards, so a loader in this package must call
 * them before the definition is handed out. Two static helpers sort category strings into exterior
 * and module sets.
 */
package com.braberex.wtmc.part;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A part blueprint. Optional sections (weapon, mobility, engine, ...) are simply {@code null}
 * when the part does not declare them.
 */
public final class PartDef {
    /**
     * Stored exactly as given; nothing in this class checks or interprets the format number.
     */
    private final int format;
    private final String id;
    private final String name;
    private final String category;
    private final String model;
    private final String texture;
    /**
     * Mass and structure points are kept as given with no range check, so zero or negative values
     * pass through to whatever reads them.
     */
    private final double massKg;
    private final double structureHp;
    /**
     * Built with List.copyOf in the widest constructor, so a null list or a null element fails
     * construction with NullPointerException; slots and tags follow the same rule.
     */
    private final List<Node> nodes;
    private final List<Slot> slots;
    private final Armor armor;
    private final Hitbox hitbox;
    private final List<String> tags;
    /**
     * Primary weapon, or null; further weapons live in extraWeapons.
     */
    private final Weapon weapon;
    private final Mobility mobility;
    private final Engine engine;
    private final Crew crew;
    private final Ammo ammo;
    private final Fuel fuel;
    private final Wing wing;
    private final Wheel wheel;
    private final Buoyancy buoyancy;
    // Optional (null) — the part does not declare it.
    private final Gearbox gearbox;
    private final TurretDrive turretDrive;
    private final Rangefinder rangefinder;
    // Set after construction during load; null — the part does not declare it.
    private Thermal thermal;
    private LandingGear landingGear;
    private JetExhaust jetExhaust;
    private ControlSurfaces controlSurfaces;
    // Model groups to hide while the part is fitted. Empty = none.
    private List<String> hiddenGroups = List.of();

    /** Weapons beyond the primary {@code weapon}. */
    private final List<Weapon> extraWeapons;
    /**
     * False unless a constructor that takes the flag is used.
     */
    private final boolean doubleSided;
    /**
     * Never null: a null argument becomes an empty map.
     */
    private final Map<String, AnimatedGroupDef> animatedGroups;
    /** Group name → list of its sub-groups. */
    private final Map<String, List<String>> groupAliases;

    /**
     * Narrowest public constructor. Each constructor in this chain adds one parameter and forwards
     * to the next with a default for the rest: null for optional sections, false for doubleSided,
     * an empty map or list for collections, until the widest one stores everything.
     */
    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing) {
        // Wheel and buoyancy default to null here.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, null, null);
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel) {
        // Buoyancy defaults to null here.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, null);
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy) {
        // doubleSided defaults to false here.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, buoyancy, false);
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy,
                   boolean doubleSided) {
        // An empty animatedGroups map is passed on; the widest constructor would also turn null
        // into empty.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, buoyancy,
                doubleSided, Map.of());
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy,
                   boolean doubleSided, Map<String, AnimatedGroupDef> animatedGroups) {
        // groupAliases defaults to an empty map.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, buoyancy,
                doubleSided, animatedGroups, Map.of());
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy,
                   boolean doubleSided, Map<String, AnimatedGroupDef> animatedGroups,
                   Map<String, List<String>> groupAliases) {
        // Gearbox defaults to null.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, buoyancy,
                doubleSided, animatedGroups, groupAliases, null);
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy,
                   boolean doubleSided, Map<String, AnimatedGroupDef> animatedGroups,
                   Map<String, List<String>> groupAliases, Gearbox gearbox) {
        // extraWeapons defaults to an empty list.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, buoyancy,
                doubleSided, animatedGroups, groupAliases, gearbox, List.of());
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy,
                   boolean doubleSided, Map<String, AnimatedGroupDef> animatedGroups,
                   Map<String, List<String>> groupAliases, Gearbox gearbox, List<Weapon> extraWeapons) {
        // turretDrive defaults to null.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, buoyancy,
                doubleSided, animatedGroups, groupAliases, gearbox, extraWeapons, null);
    }

    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy,
                   boolean doubleSided, Map<String, AnimatedGroupDef> animatedGroups,
                   Map<String, List<String>> groupAliases, Gearbox gearbox, List<Weapon> extraWeapons,
                   TurretDrive turretDrive) {
        // rangefinder defaults to null.
        this(format, id, name, category, model, texture, massKg, structureHp, nodes, slots,
                armor, hitbox, tags, weapon, mobility, engine, crew, ammo, fuel, wing, wheel, buoyancy,
                doubleSided, animatedGroups, groupAliases, gearbox, extraWeapons, turretDrive, null);
    }

    /**
     * Widest constructor, where every other one ends up. Field assignment order does not matter
     * since each final field is set exactly once; only the collection copies can throw. nodes,
     * slots and tags must be non-null with no null elements, while extraWeapons, animatedGroups
     * and groupAliases accept null and become empty.
     */
    public PartDef(int format, String id, String name, String category, String model, String texture,
                   double massKg, double structureHp, List<Node> nodes, List<Slot> slots,
                   Armor armor, Hitbox hitbox, List<String> tags,
                   Weapon weapon, Mobility mobility, Engine engine, Crew crew,
                   Ammo ammo, Fuel fuel, Wing wing, Wheel wheel, Buoyancy buoyancy,
                   boolean doubleSided, Map<String, AnimatedGroupDef> animatedGroups,
                   Map<String, List<String>> groupAliases,
                   Gearbox gearbox, List<Weapon> extraWeapons, TurretDrive turretDrive,
                   Rangefinder rangefinder) {
        this.gearbox = gearbox; this.turretDrive = turretDrive;
        this.rangefinder = rangefinder;
        // A null list means no extra weapons; a list holding a null weapon makes List.copyOf
        // throw.
        this.extraWeapons = extraWeapons == null ? List.of() : List.copyOf(extraWeapons);
        this.format = format; this.id = id; this.name = name; this.category = category;
        this.model = model; this.texture = texture;
        this.massKg = massKg; this.structureHp = structureHp;
        // Only the lists are copied; the Node objects inside are shared with the caller, so later
        // setAccepts calls on them show through this definition.
        this.nodes = List.copyOf(nodes);
        this.slots = List.copyOf(slots);
        this.armor = armor; this.hitbox = hitbox; this.tags = List.copyOf(tags);
        this.weapon = weapon; this.mobility = mobility; this.engine = engine;
        this.crew = crew; this.ammo = ammo; this.fuel = fuel;
        this.wing = wing;
        this.wheel = wheel;
        this.buoyancy = buoyancy;
        this.doubleSided = doubleSided;
        // Map.copyOf rejects null keys or values, and its iteration order is unspecified, so code
        // must not depend on the order groups were declared in.
        this.animatedGroups = animatedGroups == null ? Map.of() : Map.copyOf(animatedGroups);
        // Immutable snapshot: both the map and every alias list are copied.
        Map<String, List<String>> ga = new LinkedHashMap<>();
        if (groupAliases != null) {
            // A null alias list under some key makes List.copyOf throw, failing the whole
            // construction.
            for (Map.Entry<String, List<String>> e : groupAliases.entrySet()) ga.put(e.getKey(), List.copyOf(e.getValue()));
        }
        // Iteration order of the LinkedHashMap is not carried over, because Map.copyOf gives no
        // ordering guarantee.
        this.groupAliases = Map.copyOf(ga);
    }

    /**
     * Accessors below return the stored references; the lists and maps are unmodifiable snapshots,
     * while the nested objects they return are shared.
     */
    public int format() { return format; }
    public String id() { return id; }
    public String name() { return name; }
    public String category() { return category; }
    public String model() { return model; }
    public String texture() { return texture; }
    public double massKg() { return massKg; }
    public double structureHp() { return structureHp; }
    public List<Node> nodes() { return nodes; }
    public List<Slot> slots() { return slots; }
    public Armor armor() { return armor; }
    public Hitbox hitbox() { return hitbox; }
    public List<String> tags() { return tags; }
    public Weapon weapon() { return weapon; }
    public Mobility mobility() { return mobility; }
    public Engine engine() { return engine; }
    public Crew crew() { return crew; }
    public Ammo ammo() { return ammo; }
    public Fuel fuel() { return fuel; }
    public Wing wing() { return wing; }
    public Wheel wheel() { return wheel; }
    public Gearbox gearbox() { return gearbox; }
    public TurretDrive turretDrive() { return turretDrive; }
    public Rangefinder rangefinder() { return rangefinder; }

    /**
     * Null until setThermal runs, and stays null for parts without a thermal section.
     */
    public Thermal thermal() { return thermal; }

    /** Sets the thermal parameters once on load. */
    void setThermal(Thermal thermal) { this.thermal = thermal; }

    /**
     * Null until setLandingGear runs.
     */
    public LandingGear landingGear() { return landingGear; }

    /** Sets the landing gear once on load. */
    void setLandingGear(LandingGear landingGear) { this.landingGear = landingGear; }

    /**
     * Null until setJetExhaust runs.
     */
    public JetExhaust jetExhaust() { return jetExhaust; }
    /** Sets the jet exhaust once on load. */
    void setJetExhaust(JetExhaust jetExhaust) { this.jetExhaust = jetExhaust; }

    /**
     * Null until setControlSurfaces runs.
     */
    public ControlSurfaces controlSurfaces() { return controlSurfaces; }

    /** Sets the control surfaces once on load. */
    void setControlSurfaces(ControlSurfaces controlSurfaces) { this.controlSurfaces = controlSurfaces; }

    /**
     * Never null: empty by default, and setHiddenGroups turns null into empty.
     */
    public List<String> hiddenGroups() { return hiddenGroups; }

    /** Sets the hidden groups once on load. */
    void setHiddenGroups(List<String> hiddenGroups) {
        // The copy rejects null entries, and later edits to the caller's list do not show through.
        this.hiddenGroups = hiddenGroups == null ? List.of() : List.copyOf(hiddenGroups);
    }

    /**
     * Never null; empty when no extra weapons were given.
     */
    public List<Weapon> extraWeapons() { return extraWeapons; }

    /**
     * Null unless one of the constructors taking buoyancy received a value.
     */
    public Buoyancy buoyancy() { return buoyancy; }

    public boolean doubleSided() { return doubleSided; }

    /**
     * Never null; empty when the part declares no animated groups.
     */
    public Map<String, AnimatedGroupDef> animatedGroups() { return animatedGroups; }

    /**
     * Never null; each value list is an unmodifiable copy.
     */
    public Map<String, List<String>> groupAliases() { return groupAliases; }

    /**
     * Exact, case-sensitive match against a fixed set, e.g. "hull" gives true and "Hull" or
     * "engine" give false. A switch on a null String throws NullPointerException, so callers must
     * pass a non-null category.
     */
    public static boolean isExteriorCategory(String c) {
        return switch (c) {
            // None of these names appears in the module list below, so no category is both
            // exterior and module; a category in neither list makes both helpers return false.
            case "hull", "turret", "gun", "mobility", "wheel", "armor_plate", "equipment", "decoration", "wing", "tail" -> true;
            default -> false;
        };
    }

    /**
     * Same matching rules as isExteriorCategory: "thermal" or "fuel_tank" give true, "fuel" gives
     * false, and null throws.
     */
    public static boolean isModuleCategory(String c) {
        return switch (c) {
            case "engine", "crew", "ammo", "fuel_tank", "radio", "optics", "fire_ext",
                 "gearbox", "turret_drive", "rangefinder", "thermal" -> true;
            default -> false;
        };
    }

    /**
     * Mount point on a part: an id, a type string, a position and direction vector, optional
     * traverse limits, an optional animated group name, and a whitelist of part ids it will take.
     */
    public static final class Node {
        private final String id;
        private final String type;
        private final double[] pos;
        private final double[] dir;
        private final Traverse traverse;
        private final String animatedGroup;

        public Node(String id, String type, double[] pos, double[] dir, Traverse traverse) {
            // The five-argument form leaves animatedGroup null.
            this(id, type, pos, dir, traverse, null);
        }

        public Node(String id, String type, double[] pos, double[] dir, Traverse traverse, String animatedGroup) {
            this.id = id;
            this.type = type;
            // pos and dir are cloned on the way in, and a null array throws NullPointerException
            // here.
            this.pos = pos.clone();
            this.dir = dir.clone();
            this.traverse = traverse;
            this.animatedGroup = animatedGroup;
        }

        /**
         * Set to an empty list during construction, so every node accepts any part until the
         * loader calls setAccepts with a non-empty list.
         */
        private List<String> accepts = List.of(); // [] = accepts all; non-empty = whitelist

        public String id() { return id; }
        public String type() { return type; }
        /**
         * Returns a fresh clone each call, so writing into the result cannot move the node.
         */
        public double[] pos() { return pos.clone(); }
        public double[] dir() { return dir.clone(); }
        public Traverse traverse() { return traverse; }
        public String animatedGroup() { return animatedGroup; }
        public List<String> accepts() { return accepts; }

        void setAccepts(List<String> accepts) {
            // Null becomes empty, which means accepting everything, not nothing.
            this.accepts = accepts == null ? List.of() : List.copyOf(accepts);
        }

        /** Matches either the full id or the id without its {@code namespace:} prefix. */
        public boolean acceptsPart(String partFullId) {
            // An empty whitelist lets any id through, even null; null is only turned away once a
            // whitelist exists.
            if (accepts.isEmpty()) return true;
            if (partFullId == null) return false;
            // Splits on the first colon only, so "a:b:c" is compared both as itself and as "b:c".
            int colon = partFullId.indexOf(':');
            String bare = colon >= 0 ? partFullId.substring(colon + 1) : partFullId;
            for (String a : accepts) {
                // Example: accepts ["cannon"] with "mod:cannon" gives bare "cannon" and a match.
                // Accepts ["mod:cannon"] with "cannon" finds no colon, so neither form equals the
                // entry and the result is false.
                if (a.equals(partFullId) || a.equals(bare)) return true;
            }
            return false;
        }
    }

    /**
     * Aiming limits for a node: yaw is either free or bounded by yawRange, and pitch is bounded by
     * pitchRange. A null range means that axis is not declared.
     */
    public static final class Traverse {
        private final boolean yawFree;
        private final double[] yawRange;
        private final double[] pitchRange;

        public Traverse(boolean yawFree, double[] yawRange, double[] pitchRange) {
            this.yawFree = yawFree;
            // Null ranges stay null; non-null ones are cloned so the caller's array cannot change
            // the limits later.
            this.yawRange = yawRange == null ? null : yawRange.clone();
            this.pitchRange = pitchRange == null ? null : pitchRange.clone();
        }

        public boolean yawFree() { return yawFree; }
        /**
         * Each call returns a new clone, or null when the range is absent.
         */
        public double[] yawRange() { return yawRange == null ? null : yawRange.clone(); }
        public double[] pitchRange() { return pitchRange == null ? null : pitchRange.clone(); }
        /**
         * Example: yawFree false with yawRange null gives no yaw, while yawFree true counts as yaw
         * even without a range.
         */
        public boolean hasYaw() { return yawFree || yawRange != null; }
        public boolean hasPitch() { return pitchRange != null; }
    }

    /**
     * Named position on a part with a type, an optional size and role, and an optional show-player
     * flag; size and showPlayer are boxed so null can mean unset.
     */
    public static final class Slot {
        private final String id;
        private final String type;
        private final double[] pos;
        private final Double size;
        private final String role;
        private final Boolean showPlayer;

        public Slot(String id, String type, double[] pos, Double size, String role) {
            // showPlayer stays null, not false, when this shorter constructor is used.
            this(id, type, pos, size, role, null);
        }

        public Slot(String id, String type, double[] pos, Double size, String role, Boolean showPlayer) {
            this.id = id;
            this.type = type;
            // A null pos throws NullPointerException; the array is cloned in and cloned again on
            // every read.
            this.pos = pos.clone();
            this.size = size;
            this.role = role;
            this.showPlayer = showPlayer;
        }

        public String id() { return id; }
        public String type() { return type; }
        public double[] pos() { return pos.clone(); }
        public Double size() { return size; }
        public String role() { return role; }
        public Boolean showPlayer() { return showPlayer; }
    }

    /**
     * Armour values for a part: a default thickness in millimetres, per-group thickness overrides,
     * an era flag, a default material and per-group materials. Plate groups and custom material
     * values are filled later by package-private setters.
     */
    public static final class Armor {
        private final double defaultMm;
        /** Per-group thickness override. */
        private final Map<String, Double> groups;
        private final boolean era;
        private final String defaultMaterial;
        /** group → material; missing — {@link #defaultMaterial}. */
        private final Map<String, String> groupMaterials;

        public Armor(double defaultMm, Map<String, Double> groups, boolean era) {
            // This form leaves defaultMaterial null, so materialFor returns null for every group
            // unless groupMaterials names it.
            this(defaultMm, groups, era, null, Map.of());
        }

        public Armor(double defaultMm, Map<String, Double> groups, boolean era, String defaultMaterial,
                     Map<String, String> groupMaterials) {
            // groups must be non-null with no null keys or values, or Map.copyOf throws;
            // groupMaterials may be null and then becomes empty.
            this.defaultMm = defaultMm; this.groups = Map.copyOf(groups); this.era = era;
            this.defaultMaterial = defaultMaterial;
            this.groupMaterials = Map.copyOf(groupMaterials == null ? Map.of() : groupMaterials);
        }

        /**
         * Empty until setPlateGroups runs.
         */
        private List<String> plateGroups = List.of();

        public double defaultMm() { return defaultMm; }
        public Map<String, Double> groups() { return groups; }
        public boolean era() { return era; }
        public List<String> plateGroups() { return plateGroups; }

        void setPlateGroups(List<String> plateGroups) {
            this.plateGroups = plateGroups == null ? List.of() : List.copyOf(plateGroups);
        }

        /** Material id → custom armour material values (keys trimmed/lowercased). */
        private Map<String, double[]> customMaterials = Map.of();

        /**
         * Normalises the lookup key the same way the setter stores keys, so " Steel " and "steel"
         * find the same entry; a null id or unknown id gives null. The array handed back is the
         * stored one itself, not a copy.
         */
        public double[] customMaterial(String materialId) {
            return materialId == null ? null : customMaterials.get(materialId.trim().toLowerCase(Locale.ROOT));
        }

        public Map<String, double[]> customMaterials() { return customMaterials; }

        void setCustomMaterials(Map<String, double[]> customMaterials) {
            // Null or empty input leaves an empty map.
            if (customMaterials != null && !customMaterials.isEmpty()) {
                Map<String, double[]> normalized = new LinkedHashMap<>();
                for (Map.Entry<String, double[]> e : customMaterials.entrySet()) {
                    // Entries with a null key or null value are skipped silently rather than
                    // failing.
                    if (e.getKey() != null && e.getValue() != null) {
                        // Keys that normalise to the same string collapse into one entry, and the
                        // later entry in the input's iteration order wins, e.g. "Steel" then
                        // "steel " keeps the second array. Values are cloned when stored.
                        normalized.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue().clone());
                    }
                }
                // Wrapping the LinkedHashMap keeps input order, unlike Map.copyOf.
                this.customMaterials = Collections.unmodifiableMap(normalized);
                return;
            }
            this.customMaterials = Map.of();
        }

        public String defaultMaterial() { return defaultMaterial; }
        public Map<String, String> groupMaterials() { return groupMaterials; }

        /**
         * Exact lookup with no trimming or lowercasing, unlike customMaterial. A null or unmapped
         * group falls back to defaultMaterial, which can itself be null.
         */
        public String materialFor(String groupName) {
            String m = groupName == null ? null : groupMaterials.get(groupName);
            return m != null ? m : defaultMaterial;
        }
    }

    /**
     * Either automatic, with no boxes, or an explicit list of boxes; the private constructor means
     * only the two factories create one.
     */
    public static final class Hitbox {
        private final boolean auto;
        private final List<Box> boxes;

        /**
         * A null box list becomes empty, so boxes() is never null.
         */
        private Hitbox(boolean auto, List<Box> boxes) { this.auto = auto; this.boxes = boxes == null ? List.of() : List.copyOf(boxes); }

        /**
         * Auto hitboxes always carry an empty box list.
         */
        public static Hitbox auto() { return new Hitbox(true, null); }

        public static Hitbox boxes(List<Box> boxes) { return new Hitbox(false, boxes); }

        public boolean isAuto() { return auto; }
        public List<Box> boxes() { return boxes; }
    }

    /**
     * Axis-aligned box given by two corner arrays and an optional group name; both corners are
     * cloned in and out, and a null corner throws here.
     */
    public static final class Box {
        private final double[] min;
        private final double[] max;
        private final String group;

        public Box(double[] min, double[] max, String group) {
            this.min = min.clone(); this.max = max.clone();
            this.group = group;
        }

        public double[] min() { return min.clone(); }
        public double[] max() { return max.clone(); }
        public String group() { return group; }
    }

    /**
     * Weapon stats: type, calibre, reload time, shells by key, dispersion, fire sound, and
     * optional muzzle and fire group names. guidance is the one mutable field, set afterwards
     * through setGuidance.
     */
    public static final class Weapon {
        private final String type;
        private final double caliberMm;
        private final double reloadS;
        private final Map<String, Shell> shells;
        private final double dispersionMoa;
        private final String soundFire;
        private final String muzzleGroup;
        private final String fireGroup;
        private String guidance;

        public Weapon(String type, double caliberMm, double reloadS, Map<String, Shell> shells, double dispersionMoa,
                      String soundFire) {
            // muzzleGroup and fireGroup stay null in the shorter forms.
            this(type, caliberMm, reloadS, shells, dispersionMoa, soundFire, null);
        }

        public Weapon(String type, double caliberMm, double reloadS, Map<String, Shell> shells, double dispersionMoa,
                      String soundFire, String muzzleGroup) {
            this(type, caliberMm, reloadS, shells, dispersionMoa, soundFire, muzzleGroup, null);
        }

        public Weapon(String type, double caliberMm, double reloadS, Map<String, Shell> shells, double dispersionMoa,
                      String soundFire, String muzzleGroup, String fireGroup) {
            this.fireGroup = fireGroup;
            this.type = type;
            this.caliberMm = caliberMm;
            this.reloadS = reloadS;
            // shells must be non-null, with no null keys or values. guidance is not set by any
            // constructor and stays null until setGuidance runs. The kept copy keeps the file's order.
            Map.copyOf(shells);
            // The unmodifiable LinkedHashMap view keeps the order of the copied map while blocking
            // writes through shells().
            this.shells = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(shells));
            this.dispersionMoa = dispersionMoa;
            this.soundFire = soundFire;
            this.muzzleGroup = muzzleGroup;
        }

        public String muzzleGroup() { return muzzleGroup; }
        public String fireGroup() { return fireGroup; }
        public String guidance() { return guidance; }
        void setGuidance(String guidance) { this.guidance = guidance; }
        public String type() { return type; }
        public double caliberMm() { return caliberMm; }
        public double reloadS() { return reloadS; }
        public Map<String, Shell> shells() { return shells; }
        public double dispersionMoa() { return dispersionMoa; }
        public String soundFire() { return soundFire; }
    }

    /**
     * One ammunition type for a weapon: muzzle velocity, optional penetration and distance arrays,
     * optional HE filler mass, a tracer flag and an optional display name.
     */
    public static final class Shell {
        private final String type;
        private final String displayName;
        private final double velocityMs;
        private final double[] penMm;
        private final double[] penDistM;
        private final Double heFillerG;
        private final boolean tracer;

        public Shell(String type, double velocityMs, double[] penMm, double[] penDistM, Double heFillerG,
                     boolean tracer) {
            // displayName stays null in this form.
            this(type, velocityMs, penMm, penDistM, heFillerG, tracer, null);
        }

        public Shell(String type, double velocityMs, double[] penMm, double[] penDistM, Double heFillerG,
                     boolean tracer, String displayName) {
            this.type = type;
            this.displayName = displayName;
            this.velocityMs = velocityMs;
            // Either penetration array may be null and stays null; non-null arrays are cloned here
            // and on each read.
            this.penMm = penMm == null ? null : penMm.clone();
            this.penDistM = penDistM == null ? null : penDistM.clone();
            this.heFillerG = heFillerG;
            this.tracer = tracer;
        }

        public String type() { return type; }
        public String displayName() { return displayName; }
        public double velocityMs() { return velocityMs; }
        public double[] penMm() { return penMm == null ? null : penMm.clone(); }
        public double[] penDistM() { return penDistM == null ? null : penDistM.clone(); }
        public Double heFillerG() { return heFillerG; }
        public boolean tracer() { return tracer; }
    }

    /**
     * Movement settings for a part: kind, turn rate, off-road factor, reverse ratio, steerable
     * group names and track geometry, with optional separate left and right tracks.
     */
    public static final class Mobility {
        private final String kind;
        private final double turnRateDegS;
        private final double offroadFactor;
        private final double reverseRatio;
        private final List<String> steerGroups;
        private final Track track;
        /** Per-side track overrides; null = use {@link #track}. */
        private final Track trackLeft;
        private final Track trackRight;

        public Mobility(String kind, double turnRateDegS, double offroadFactor, double reverseRatio) {
            // Shorter forms default steerGroups to empty and every track to null.
            this(kind, turnRateDegS, offroadFactor, reverseRatio, List.of());
        }

        public Mobility(String kind, double turnRateDegS, double offroadFactor, double reverseRatio, List<String> steerGroups) {
            this(kind, turnRateDegS, offroadFactor, reverseRatio, steerGroups, null);
        }

        public Mobility(String kind, double turnRateDegS, double offroadFactor, double reverseRatio, List<String> steerGroups, Track track) {
            this(kind, turnRateDegS, offroadFactor, reverseRatio, steerGroups, track, null, null);
        }

        public Mobility(String kind, double turnRateDegS, double offroadFactor, double reverseRatio,
                        List<String> steerGroups, Track track, Track trackLeft, Track trackRight) {
            this.kind = kind; this.turnRateDegS = turnRateDegS;
            this.offroadFactor = offroadFactor; this.reverseRatio = reverseRatio;
            // A null steerGroups list becomes empty; a list with null elements makes List.copyOf
            // throw.
            this.steerGroups = steerGroups == null ? List.of() : List.copyOf(steerGroups); this.track = track;
            this.trackLeft = trackLeft; this.trackRight = trackRight;
        }

        public String kind() { return kind; }
        public double turnRateDegS() { return turnRateDegS; }
        public double offroadFactor() { return offroadFactor; }
        public double reverseRatio() { return reverseRatio; }
        public List<String> steerGroups() { return steerGroups; }
        public Track track() { return track; }
        /**
         * Each side falls back to the shared track when no override is given. Example: built with
         * track T and no overrides, trackLeft() and trackRight() both return T; with no tracks at
         * all both return null.
         */
        public Track trackLeft() { return trackLeft != null ? trackLeft : track; }
        public Track trackRight() { return trackRight != null ? trackRight : track; }
    }

    /**
     * Track strip geometry and texture mapping; widthM, thicknessM and uvPerMeter are boxed so
     * null can mean unset, while offsetXM and marginM are plain numbers.
     */
    public static final class Track {
        private final Double widthM;
        private final Double thicknessM;
        private final double offsetXM;
        private final String texture;
        private final Double uvPerMeter;
        private final double marginM;

        /**
         * Texture and uvPerMeter default to null and marginM to 0.0 in the shorter forms.
         */
        public Track(Double widthM, Double thicknessM, double offsetXM) { this(widthM, thicknessM, offsetXM, null, null, 0.0); }
        public Track(Double widthM, Double thicknessM, double offsetXM, String texture, Double uvPerMeter) {
            this(widthM, thicknessM, offsetXM, texture, uvPerMeter, 0.0);
        }
        public Track(Double widthM, Double thicknessM, double offsetXM, String texture, Double uvPerMeter, double marginM) {
            this.widthM = widthM; this.thicknessM = thicknessM; this.offsetXM = offsetXM;
            this.texture = texture; this.uvPerMeter = uvPerMeter;
            this.marginM = marginM;
        }

        public Double widthM() { return widthM; }
        public Double thicknessM() { return thicknessM; }
        public double offsetXM() { return offsetXM; }
        public String texture() { return texture; }
        public Double uvPerMeter() { return uvPerMeter; }
        public double marginM() { return marginM; }
    }

    /**
     * Engine power in horsepower and a fuel name, both stored as given.
     */
    public static final class Engine {
        private final double powerHp;
        private final String fuel;

        public Engine(double powerHp, String fuel) { this.powerHp = powerHp; this.fuel = fuel; }

        public double powerHp() { return powerHp; }
        public String fuel() { return fuel; }
    }

    /**
     * Single vitality value, stored without checks.
     */
    public static final class Crew {
        private final double vitality;

        public Crew(double vitality) { this.vitality = vitality; }

        public double vitality() { return vitality; }
    }

    /**
     * Ammunition store keyed only by calibre in millimetres.
     */
    public static final class Ammo {
        private final double caliberMm;

        public Ammo(double caliberMm) { this.caliberMm = caliberMm; }

        public double caliberMm() { return caliberMm; }
    }

    /**
     * Fuel type name, falling back to "diesel".
     */
    public static final class Fuel {
        private final String type;
        public Fuel() { this("diesel"); }
        public Fuel(String type) { this.type = type; }
        /**
         * The fallback also covers an explicit null, so new Fuel(null).type() returns "diesel".
         */
        public String type() { return type == null ? "diesel" : type; }
    }

    /**
     * A reverse ratio held separately from Mobility.reverseRatio; nothing in this class combines
     * the two.
     */
    public static final class Gearbox {
        private final double reverseRatio;
        public Gearbox(double reverseRatio) { this.reverseRatio = reverseRatio; }
        public double reverseRatio() { return reverseRatio; }
    }

    /**
     * Turret traverse rates in degrees per second for yaw and pitch, stored as given.
     */
    public static final class TurretDrive {
        private final double yawRateDegS;
        private final double pitchRateDegS;
        public TurretDrive(double yawRateDegS, double pitchRateDegS) {
            this.yawRateDegS = yawRateDegS; this.pitchRateDegS = pitchRateDegS;
        }
        public double yawRateDegS() { return yawRateDegS; }
        public double pitchRateDegS() { return pitchRateDegS; }
    }

    /**
     * Maximum range in metres, stored as given.
     */
    public static final class Rangefinder {
        private final double maxRangeM;
        public Rangefinder(double maxRangeM) { this.maxRangeM = maxRangeM; }
        public double maxRangeM() { return maxRangeM; }
    }

    /**
     * Thermal imaging settings: generation, maximum range, resolution scale and noise strength.
     * Attached to a PartDef only through setThermal.
     */
    public static final class Thermal {
        private final int generation;
        private final double maxRangeM;
        private final double resolutionScale;
        private final double noiseStrength;

        public Thermal(int generation, double maxRangeM, double resolutionScale, double noiseStrength) {
            this.generation = generation; this.maxRangeM = maxRangeM;
            this.resolutionScale = resolutionScale; this.noiseStrength = noiseStrength;
        }

        public int generation() { return generation; }
        public double maxRangeM() { return maxRangeM; }
        public double resolutionScale() { return resolutionScale; }
        public double noiseStrength() { return noiseStrength; }
    }

    /**
     * Retractable gear: named groups with their own motion, a retract time and an altitude in
     * metres below which gear is extended.
     */
    public static final class LandingGear {
        private final Map<String, GearGroup> groups;
        private final double retractTimeS;
        private final double extendBelowAltitudeM;

        /**
         * Per-group gear motion: an offset, a hide flag, an optional rotation about axis through
         * pivot, and a phase window inside the overall gear travel.
         */
        public record GearGroup(double[] retractOffset, boolean hideWhenRetracted, double rotateDeg, double[] axis,
                                double[] pivot, double phaseStart, double phaseEnd) {
            public GearGroup(double[] retractOffset, boolean hideWhenRetracted) {
                // Shortest form: no rotation, and a full 0..1 phase window so the group moves over
                // the whole travel.
                this(retractOffset, hideWhenRetracted, 0.0, null, null, 0.0, 1.0);
            }

            public GearGroup(double[] retractOffset, boolean hideWhenRetracted, double rotateDeg, double[] axis,
                             double[] pivot) {
                // Keeps the full 0..1 phase window.
                this(retractOffset, hideWhenRetracted, rotateDeg, axis, pivot, 0.0, 1.0);
            }

            /** Maps the overall gear position onto this group's [phaseStart, phaseEnd] window, clamped to 0..1. */
            public double localFraction(double gearPos) {
                // Example: phaseStart 0.2, phaseEnd 0.6, span 0.4. A gearPos of 0.4 gives 0.5, 0.1
                // gives a negative value clamped to 0.0, and 0.8 clamps to 1.0.
                double span = phaseEnd - phaseStart;
                // A zero or reversed window cannot be divided by, so it becomes a step: with both
                // bounds 0.5, gearPos 0.5 gives 1.0 and 0.49 gives 0.0.
                if (span <= 1e-06) {
                    return gearPos >= phaseEnd ? 1.0 : 0.0;
                }
                return Math.max(0.0, Math.min(1.0, (gearPos - phaseStart) / span));
            }

            public boolean hasRotation() {
                // All three are required; a zero angle counts as no rotation even when axis and
                // pivot are set.
                return rotateDeg != 0.0 && axis != null && pivot != null;
            }
        }

        public LandingGear(Map<String, GearGroup> groups, double retractTimeS, double extendBelowAltitudeM) {
            // A null map, or null keys or values, make Map.copyOf throw; iteration order of groups
            // is unspecified afterwards.
            this.groups = Map.copyOf(groups);
            this.retractTimeS = retractTimeS;
            this.extendBelowAltitudeM = extendBelowAltitudeM;
        }

        public Map<String, GearGroup> groups() { return groups; }
        public double retractTimeS() { return retractTimeS; }
        public double extendBelowAltitudeM() { return extendBelowAltitudeM; }
    }

    /**
     * Named movable surfaces, each with an axis, pivot, maximum deflection in degrees and a source
     * string.
     */
    public static final class ControlSurfaces {
        private final Map<String, Surface> surfaces;

        public record Surface(double[] axis, double[] pivot, double maxDeg, String source) {}

        /**
         * A null map, or null keys or values, make Map.copyOf throw.
         */
        public ControlSurfaces(Map<String, Surface> surfaces) { this.surfaces = Map.copyOf(surfaces); }

        public Map<String, Surface> surfaces() { return surfaces; }
    }

    /**
     * Exhaust effect settings: the model groups it comes from, an RGB colour held as floats, and a
     * particle count per tick.
     */
    public static final class JetExhaust {
        private final List<String> groups;
        private final float red;
        private final float green;
        private final float blue;
        private final int particlesPerTick;

        public JetExhaust(List<String> groups, float red, float green, float blue, int particlesPerTick) {
            // groups must be non-null with no null elements.
            this.groups = List.copyOf(groups);
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.particlesPerTick = particlesPerTick;
        }

        public List<String> groups() { return groups; }
        public float red() { return red; }
        public float green() { return green; }
        public float blue() { return blue; }
        public int particlesPerTick() { return particlesPerTick; }

        /** Packs the clamped colour as {@code 0xRRGGBB}. */
        public int rgb() {
            // Each channel is clamped to 0..1, scaled to 255 and truncated. Example: red 1.0,
            // green 0.5, blue -0.2 give 255, 127 and 0, packed as 0xFF7F00. A NaN channel passes
            // through the clamp as NaN and casts to 0.
            int r = (int) (Math.max(0.0F, Math.min(1.0F, red)) * 255.0F);
            int g = (int) (Math.max(0.0F, Math.min(1.0F, green)) * 255.0F);
            int b = (int) (Math.max(0.0F, Math.min(1.0F, blue)) * 255.0F);
            // Clamping keeps each channel within 0..255, so the three shifted values never
            // overlap.
            return r << 16 | g << 8 | b;
        }
    }

    /**
     * Lift area in square metres and a control name, stored as given.
     */
    public static final class Wing {
        private final double liftAreaM2;
        private final String control;

        public Wing(double liftAreaM2, String control) { this.liftAreaM2 = liftAreaM2; this.control = control; }

        public double liftAreaM2() { return liftAreaM2; }
        public String control() { return control; }
    }

    /**
     * Role name for a wheel part, stored as given.
     */
    public static final class Wheel {
        private final String role;
        public Wheel(String role) { this.role = role; }
        public String role() { return role; }
    }

    /**
     * Buoyancy either computed automatically or fixed at a volume; only the two factories can
     * build one.
     */
    public static final class Buoyancy {
        private final boolean auto;
        /** The buoyancy volume m³; with {@link #auto} — ignored. */
        private final double valueM3;

        private Buoyancy(boolean auto, double valueM3) { this.auto = auto; this.valueM3 = valueM3; }

        /**
         * The auto factory stores 0.0, which callers should not read as a real volume.
         */
        public static Buoyancy auto() { return new Buoyancy(true, 0.0); }
        public static Buoyancy fixed(double valueM3) { return new Buoyancy(false, valueM3); }

        public boolean isAuto() { return auto; }
        public double valueM3() { return valueM3; }
    }

    /**
     * Settings for an animated model group: kind, pivot and axis, a parent group name, optional
     * traverse bounds, optional muzzle point and offset, an aim-follow flag, a rest yaw in degrees
     * and an optional yaw rate.
     */
    public static final class AnimatedGroupDef {
        private final String kind;
        private final double[] pivot;
        private final double[] axis;
        private final String parent;
        private final Double traverseMin;
        private final Double traverseMax;
        private final double[] muzzle;
        private final double[] offset;
        private final boolean aimFollow;
        private final Double yawRateDegS;
        private final double restYawDeg;

        public AnimatedGroupDef(String kind,
                                double[] pivot, double[] axis,
                                String parent,
                                Double traverseMin, Double traverseMax,
                                double[] muzzle) {
            // Each shorter form forwards with defaults: offset null, aimFollow false, restYawDeg
            // 0.0 and yawRateDegS null.
            this(kind, pivot, axis, parent, traverseMin, traverseMax, muzzle, null);
        }

        public AnimatedGroupDef(String kind,
                                double[] pivot, double[] axis,
                                String parent,
                                Double traverseMin, Double traverseMax,
                                double[] muzzle, double[] offset) {
            this(kind, pivot, axis, parent, traverseMin, traverseMax, muzzle, offset, false, 0.0);
        }

        public AnimatedGroupDef(String kind,
                                double[] pivot, double[] axis,
                                String parent,
                                Double traverseMin, Double traverseMax,
                                double[] muzzle, double[] offset,
                                boolean aimFollow, double restYawDeg) {
            this(kind, pivot, axis, parent, traverseMin, traverseMax, muzzle, offset, aimFollow, restYawDeg, null);
        }

        public AnimatedGroupDef(String kind,
                                double[] pivot, double[] axis,
                                String parent,
                                Double traverseMin, Double traverseMax,
                                double[] muzzle, double[] offset,
                                boolean aimFollow, double restYawDeg, Double yawRateDegS) {
            this.aimFollow = aimFollow;
            this.restYawDeg = restYawDeg;
            this.yawRateDegS = yawRateDegS;
            this.kind = kind;
            // Every array may be null and stays null; non-null ones are cloned here and again on
            // each read.
            this.pivot = pivot == null ? null : pivot.clone();
            this.axis = axis == null ? null : axis.clone();
            this.parent = parent;
            this.traverseMin = traverseMin;
            this.traverseMax = traverseMax;
            this.muzzle = muzzle == null ? null : muzzle.clone();
            this.offset = offset == null ? null : offset.clone();
        }

        public double[] offset() { return offset == null ? null : offset.clone(); }
        public String kind() { return kind; }
        public double[] pivot() { return pivot == null ? null : pivot.clone(); }
        public double[] axis()  { return axis == null ? null : axis.clone(); }
        public String parent() { return parent; }
        public Double traverseMin() { return traverseMin; }
        public Double traverseMax() { return traverseMax; }
        /**
         * Both bounds are needed; a group with only a minimum or only a maximum reports no
         * traverse.
         */
        public boolean hasTraverse() { return traverseMin != null && traverseMax != null; }
        public double[] muzzle() { return muzzle == null ? null : muzzle.clone(); }
        /**
         * Only checks presence; a muzzle array of any length counts.
         */
        public boolean hasMuzzle() { return muzzle != null; }
        public boolean aimFollow() { return aimFollow; }
        public double restYawDeg() { return restYawDeg; }
        public Double yawRateDegS() { return yawRateDegS; }
    }
}
