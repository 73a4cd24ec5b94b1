package com.braberex.wtmc.combat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tunable parameters of the armour-damage model.
 *
 * <p>All values are mutable Gson-friendly fields so they round-trip through JSON. The
 * {@code types} table is keyed by shell type only.
 */
public final class DamageModelConfig {

    /** Per-shell-type penetration tuning. */
    public static final class TypeParams {
        /** Exponent on the slope factor: 1.0 = standard, >1 sharper, <1 milder. */
        public double slopeExponent;
        /** Angle (degrees) at which ricochet becomes possible. */
        public double ricochetStartDeg;
        /** Angle (degrees) at or beyond which ricochet is certain. */
        public double ricochetCertainDeg;

        public TypeParams() {}

        public TypeParams(double slopeExponent, double ricochetStartDeg, double ricochetCertainDeg) {
            this.slopeExponent = slopeExponent;
            this.ricochetStartDeg = ricochetStartDeg;
            this.ricochetCertainDeg = ricochetCertainDeg;
        }
    }

    /**
     * Keys are matched exactly and case-sensitively in paramsFor. A types object in the JSON
     * replaces the whole default map, so any type it omits gets the neutral fallback.
     */
    public Map<String, TypeParams> types;

    /** Random variation applied to penetration. */
    public double penRandomness;

    /** Damage factor for non-penetrating rounds. */
    public double nonPenDamageFactor;
    /** Damage factor for non-penetrating explosive shells. */
    public double heNonPenDamageFactor;

    /** Explosive penetration model: effective pen = base + coeff * cbrt(fillerGrams). */
    public double hePenBase;
    /**
     * Example: 1000 g of filler gives 4.0 + 3.2 × cbrt(1000) = 4.0 + 32 = 36.
     */
    public double hePenCbrtCoeff;

    /** Internal-ray: reach (metres) of internal rays. */
    public double internalRayLengthM;
    /** Internal-ray: how much armour thickness (mm) one hit consumes. */
    public double internalHitCostMm;

    /** Post-penetration fragmentation cone: half-angle (degrees). */
    public double fragmentConeHalfAngleDeg;
    /** Post-penetration fragmentation cone: number of rays. */
    public int fragmentConeCount;
    /** Post-penetration fragmentation cone: length (metres) of each fragment ray. */
    public double fragmentConeLengthM;

    /** Spall cone: half-angle (degrees). */
    public double spallConeHalfAngleDeg;
    /** Spall cone: number of rays. */
    public int spallConeCount;
    /** Spall cone: length (metres) of each spall ray. */
    public double spallConeLengthM;
    /** Spall cone: minimum spare penetration (mm) required to throw spall. */
    public double spallMinSparePenMm;

    /** Whether HE blasts destroy terrain. */
    public boolean heTerrainDestruction;
    /** Multiplier for terrain blast radius. */
    public double heTerrainRadiusScale;
    /** Upper limit on a block's resistance for HE terrain destruction. */
    public double heTerrainMaxResistance;
    /** Whether blocks destroyed by HE drop items. */
    public boolean heTerrainDropItems;

    /** Base value for ammo detonation. */
    public double ammoDetonationBase;

    /** Chance that an engine hit starts a fire. */
    public double engineFireChance;

    /** Chance that a fuel hit starts a fire. */
    public double fuelFireChance;

    /** Structure damage dealt on penetration. */
    public double penStructureDamage;

    /** Fire damage per second while burning. */
    public double fireDps;
    /**
     * 40 ticks is 2 s at 20 tps.
     */
    public int fireTickIntervalTicks;
    /** Default fire duration in ticks — 30 s at 20 tps. */
    public int fireDurationTicks;
    /** Fire duration in ticks when an extinguisher is available. */
    public int fireDurationTicksWithExtinguisher;

    /** Wrecks despawn after this many ticks. */
    public int wreckDespawnTicks;
    /** Repair time per module, in ticks. */
    public int repairTicksPerModule;

    /**
     * Gson builds instances through this no-arg constructor, so a field missing from the JSON
     * keeps the value set here.
     */
    public DamageModelConfig() {
        types = defaultTypes();
        penRandomness = 0.05;
        nonPenDamageFactor = 0.1;
        heNonPenDamageFactor = 0.3;
        hePenBase = 4.0;
        hePenCbrtCoeff = 3.2;
        internalRayLengthM = 6.0;
        internalHitCostMm = 30.0;
        fragmentConeHalfAngleDeg = 25.0;
        fragmentConeCount = 8;
        fragmentConeLengthM = 4.0;
        spallConeHalfAngleDeg = 18.0;
        spallConeCount = 8;
        spallConeLengthM = 3.5;
        spallMinSparePenMm = 20.0;
        heTerrainDestruction = true;
        heTerrainRadiusScale = 1.0;
        heTerrainMaxResistance = 9.0;
        heTerrainDropItems = false;
        ammoDetonationBase = 0.5;
        engineFireChance = 0.3;
        fuelFireChance = 0.5;
        penStructureDamage = 10.0;
        fireDps = 5.0;
        fireTickIntervalTicks = 40;
        fireDurationTicks = 600;
        fireDurationTicksWithExtinguisher = 200;
        // 2400 ticks is 120 s at 20 tps; the 200-tick values are 10 s.
        wreckDespawnTicks = 2400;
        repairTicksPerModule = 200;
    }

    private static Map<String, TypeParams> defaultTypes() {
        Map<String, TypeParams> m = new LinkedHashMap<>();
        m.put("ap", new TypeParams(1.00, 70, 82));
        m.put("aphe", new TypeParams(1.00, 70, 82));
        m.put("apcr", new TypeParams(1.30, 66, 78));
        m.put("apfsds", new TypeParams(0.90, 81, 88));
        m.put("heat", new TypeParams(1.00, 90, 90));
        m.put("he", new TypeParams(1.00, 90, 90));
        // mg: flat default profile.
        m.put("mg", new TypeParams(1.00, 90, 90));
        return m;
    }

    /** Params for a shell-type key; unknown types fall back to a neutral default. */
    public TypeParams paramsFor(String type) {
        // A known key returns the live map entry, so changing it changes the config. An unknown
        // key gets a fresh object each call. The fallback 1.00/90/90 equals the heat, he and mg
        // entries.
        TypeParams p = types.get(type);
        return p != null ? p : new TypeParams(1.00, 90, 90);
    }

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    /** Loads the config, or creates it with defaults on first run. */
    public static DamageModelConfig loadOrCreateDefault(Path configDir) throws IOException {
        Path file = configDir.resolve("damage_model.json");
        if (!Files.exists(file)) {
            DamageModelConfig defaults = new DamageModelConfig();
            save(defaults, file);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            DamageModelConfig cfg = GSON.fromJson(reader, DamageModelConfig.class);
            // fromJson yields null for an empty file, so an empty file loads as defaults.
            return cfg != null ? cfg : new DamageModelConfig();
        } catch (JsonSyntaxException e) {
            // Malformed JSON also yields in-memory defaults and leaves the bad file on disk as is.
            // I/O errors still propagate.
            return new DamageModelConfig();
        }
    }

    public static void save(DamageModelConfig config, Path file) throws IOException {
        // A bare file name has no parent, so directory creation is skipped.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        // The writer uses default open options, which truncate an existing file.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
