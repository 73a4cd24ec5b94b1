package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.WTMCSounds;
import com.braberex.wtmc.battle.BattleTeam;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintEditor;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.combat.CombatEffects;
import com.braberex.wtmc.combat.DamageModelConfig;
import com.braberex.wtmc.combat.EraStateCodec;
import com.braberex.wtmc.combat.LockManager;
import com.braberex.wtmc.combat.ModuleDamageLogic;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.combat.ModuleStateCodec;
import com.braberex.wtmc.combat.RadarSystem;
import com.braberex.wtmc.combat.RepairLogic;
import com.braberex.wtmc.combat.SmokeDischarger;
import com.braberex.wtmc.combat.VehicleArmament;
import com.braberex.wtmc.combat.VehicleDamage;
import com.braberex.wtmc.combat.VehicleSounds;
import com.braberex.wtmc.combat.Weapon;
import com.braberex.wtmc.combat.WeaponSpec;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.core.WTMCPaths;
import com.braberex.wtmc.item.BlueprintItem;
import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.networking.OpenLoadUiPayload;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.part.PropRotorSpin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_5575;
import net.minecraft.class_9334;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A vehicle assembled from a {@link Blueprint}. The Blueprint is held as a synced
 * share-code string and decoded (and cached) on demand on both sides.
 */
public class VehicleEntity extends class_1297 {
    private Map<String, Matrix4f> resolvedTransformCache;
    private String resolvedTransformFromCode;
    private String resolvedTransformFromAngleKey;
    private final BlueprintCodeVersionCache<VehicleStats> statsCache = new BlueprintCodeVersionCache<>();
    private final BlueprintCodeVersionCache<ShipSampling.Geometry> shipGeometryCache =
            new BlueprintCodeVersionCache<>();

    /**
     * Cached hull-local ship sample geometry, keyed on the blueprint share code and the
     * part-registry override version.
     */
    public ShipSampling.Geometry getOrResolveShipGeometry(PartRegistry registry) {
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        return shipGeometryCache.getOrCompute(
                code,
                registry.overrideVersion(),
                () -> ShipSampling.hullLocalGeometry(getBlueprint(), registry));
    }

    // Default water scan range for the short findWaterSurfaceY overload.
    private static final int WATER_SCAN_UP_BLOCKS = 3;
    private static final int WATER_SCAN_DOWN_BLOCKS = 4;

    /**
     * Transforms the cached hull-local sample points into world space using the current
     * position and yaw, and samples the water submersion at each point.
     */
    public List<ShipPhysics.SamplePoint> sampleHullWaterPoints(PartRegistry registry) {
        ShipSampling.Geometry geometry = getOrResolveShipGeometry(registry);
        if (geometry.localPoints().isEmpty()) {
            return List.of();
        }
        class_1937 world = method_73183();
        // Scan range grows with the hull's draft.
        int scanRange = (int) Math.ceil(geometry.draftSpanM() / 2.0) + 4;
        List<ShipPhysics.SamplePoint> result = new ArrayList<>(geometry.localPoints().size());
        for (ShipPhysics.SamplePoint local : geometry.localPoints()) {
            double[] worldXYZ = ShipSampling.worldPointFor(
                    local.localPos(), method_23317(), method_23318(), method_23321(), method_36454());
            double waterSurfaceY = findWaterSurfaceY(
                    world,
                    worldXYZ[0],
                    worldXYZ[1],
                    worldXYZ[2],
                    scanRange,
                    scanRange);
            double submersion = ShipSampling.submersionFraction(
                    worldXYZ[1], waterSurfaceY, geometry.draftSpanM());
            result.add(new ShipPhysics.SamplePoint(local.localPos(), submersion));
        }
        return result;
    }

    /**
     * Water surface Y at (x, z) from the fluid's actual fill height, scanning the default
     * range around {@code y}. NaN when there is no fluid in range.
     */
    private static double findWaterSurfaceY(class_1937 world, double x, double y, double z) {
        return findWaterSurfaceY(world, x, y, z, WATER_SCAN_UP_BLOCKS, WATER_SCAN_DOWN_BLOCKS);
    }

    /** Overload taking an explicit scan range above and below {@code y}. */
    private static double findWaterSurfaceY(class_1937 world, double x, double y, double z, int upBlocks, int downBlocks) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        int topY = (int) Math.floor(y) + upBlocks;
        int bottomY = (int) Math.floor(y) - downBlocks;
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int blockY = topY; blockY >= bottomY; blockY--) {
            pos.method_10103(ix, blockY, iz);
            class_3610 fluid = world.method_8316(pos);
            if (!fluid.method_15769()) {
                return blockY + fluid.method_15763(world, pos);
            }
        }
        return Double.NaN; // not over water (land/airborne)
    }

    /** Test-only: how many times the stats have been recomputed for this entity. */
    public int getStatsComputeCountForTest() {
        return statsComputeCount;
    }

    private int statsComputeCount;

    /** Cached seat transform map — invalidated with the same code+version key as stats. */
    private final BlueprintCodeVersionCache<Map<String, Matrix4f>> seatTransformCache =
            new BlueprintCodeVersionCache<>();

    /**
     * Seat transform map resolved without turret/gun angles. Not cached while editing.
     */
    public Map<String, Matrix4f> getOrResolveSeatTransforms(PartRegistry registry) {
        Blueprint bp = getBlueprint();
        if (this.isEditing()) return PartTransformResolver.resolve(bp, registry);
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        return seatTransformCache.getOrCompute(code, registry.overrideVersion(),
                () -> PartTransformResolver.resolve(bp, registry));
    }

    /** Cached seat list — same key as above, avoids repeated resolve calls. */
    private final BlueprintCodeVersionCache<List<SeatLayout.Seat>> seatListCache =
            new BlueprintCodeVersionCache<>();

    /** Cached resolved seat list, same key as {@link #getOrResolveSeatTransforms}. */
    public List<SeatLayout.Seat> getOrResolveSeatList(PartRegistry registry) {
        Blueprint bp = getBlueprint();
        if (this.isEditing()) return SeatLayout.resolve(bp, registry, getOrResolveSeatTransforms(registry));
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        return seatListCache.getOrCompute(code, registry.overrideVersion(),
                () -> SeatLayout.resolve(bp, registry, getOrResolveSeatTransforms(registry)));
    }

    /**
     * The seat entities, indexed in the same order as {@link SeatLayout#resolve}. Maintained
     * server-side by {@link #tickSeats}.
     */
    private final List<SeatEntity> seats = new ArrayList<>();

    /** The synced Blueprint share code. */
    private static final class_2940<String> BLUEPRINT_CODE =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13326);
    /** Debug part id; empty means none. */
    private static final class_2940<String> DEBUG_PART_ID =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13326);
    /** Debug spin axis or empty. */
    private static final class_2940<String> DEBUG_SPIN =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13326);
    /** True while the vehicle is being edited: no seats, no server ticking. */
    private static final class_2940<Boolean> EDITING =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13323);
    /** Speed, blocks/tick. */
    private static final class_2940<Float> SPEED =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    /** Body pitch (deg). */
    private static final class_2940<Float> BODY_PITCH =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    /** Bank angle (deg). */
    private static final class_2940<Float> ROLL =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    private static final class_2940<Float> THROTTLE_DISPLAY =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    /** Rotor angular velocity, degrees per tick. */
    private static final class_2940<Float> ROTOR_SPIN_DEG_PER_TICK =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> STALLED =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13323);
    /** Max allowed air-class body pitch. */
    public static final float MAX_AIR_PITCH_DEG = 180f;
    public static final float MAX_ROLL_DEG = 180f;

    /** Synced steer. */
    private static final class_2940<Float> STEER =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    /** Turret yaw / barrel pitch. */
    private static final class_2940<Float> TURRET_YAW =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    private static final class_2940<Float> GUN_PITCH =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);

    /** Hull-frame aim position. NaN = no explicit aim. */
    private static final class_2940<Float> AIM_HULL_X =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    private static final class_2940<Float> AIM_HULL_Z =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);


    /** Primary weapon reload progress (1 = ready). Synced for the HUD. */
    private static final class_2940<Float> WEAPON_RELOAD =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);

    private static final class_2940<String> WEAPON_SHELL =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13326);

    private static final class_2940<String> SELECTED_MISSILE_TYPE =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13326);
    /** Primary weapon selected-shell rounds + total rounds, for the HUD. */
    private static final class_2940<Integer> WEAPON_AMMO =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> WEAPON_AMMO_TOTAL =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13327);
    /** Remaining MG rounds for the HUD (-1 = no MG). */
    private static final class_2940<Integer> MG_AMMO =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13327);
    /** Smoke salvos remaining for the HUD (-1 = no launcher). */
    private static final class_2940<Integer> SMOKE_LEFT =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13327);
    /**
     * Landing-gear position: 0 = extended, 1 = retracted. Driven by
     * {@link #tickGearAndExhaust}.
     */
    private static final class_2940<Float> GEAR_POS =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    /** Currently selected weapon-type index for primary fire / HUD. */
    private static final class_2940<Integer> SELECTED_WEAPON_GROUP =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13327);

    // ---- Combat (damage) ----
    private static final class_2940<Float> HP =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> DESTROYED =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13323);
    /** Per-module status as an encoded string. */
    private static final class_2940<String> MODULE_STATES =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13326);
    /**
     * Spent reactive-armor plates as an encoded string (see {@link EraStateCodec}); always read
     * directly, never mirrored into an in-memory set.
     */
    private static final class_2940<String> SPENT_ERA =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13326);
    /** True while the vehicle is burning. */
    private static final class_2940<Boolean> FIRE =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13323);

    /** Team wire id (0 = none). */
    private static final class_2940<Byte> TEAM =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13319);

    /** Missile lock state (synced for client HUD). */
    private static final class_2940<Byte> LOCK_STATE =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13319);
    /** Locked target entity ID (-1 = none). */
    private static final class_2940<Integer> LOCK_TARGET_ID =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13327);
    /** Lock-on progress (synced for HUD). */
    private static final class_2940<Integer> LOCK_PROGRESS =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13327);
    /** Server-side lock manager — not synced. */
    private LockManager lockManager;

    /** Lazily-constructed lock manager. */
    private LockManager lockManager() {
        if (lockManager == null) lockManager = new LockManager();
        return lockManager;
    }

    private String radarCapabilityCode;
    private boolean radarCapability;

    /** Radar capability only changes with the blueprint, so cache the part scan per code. */
    public boolean hasRadar() {
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        if (!code.equals(radarCapabilityCode)) {
            radarCapabilityCode = code;
            radarCapability = RadarSystem.hasRadar(getBlueprint(), WTMCMod.partRegistry());
        }
        return radarCapability;
    }

    public boolean canAcquireMissileLock() {
        return hasRadar() || this.getWeaponTypeNames().contains("missile");
    }

    /**
     * When positive, the server trusts the client's position/rotation instead of running its
     * own movement. Set by {@link #applyClientState}; decremented each server tick.
     */
    private int clientDrivenTicks = 0;
    /**
     * Heading used by the server-side coast once the client stops driving.
     * {@code coastStarted} seeds it from the body yaw on first use.
     */
    private float coastYaw;
    private boolean coastStarted = false;
    /** The most recent attacker's id and the world time it was noted. */
    private UUID lastAttackerId;
    private long lastAttackerTick = Long.MIN_VALUE;
    /** An attacker record expires after 5 minutes. */
    private static final long LAST_ATTACKER_VALID_TICKS = 20L * 60 * 5;

    /** Records {@code shooterId} at {@code worldTime}; {@code null} leaves the earlier record intact. */
    public void noteAttacker(java.util.UUID shooterId, long worldTime) {
        if (shooterId == null) return;
        this.lastAttackerId = shooterId;
        this.lastAttackerTick = worldTime;
    }

    /** The still-valid last attacker's id, else {@code null}. */
    public UUID lastAttackerId(long worldTime) {
        if (lastAttackerId == null) return null;
        return worldTime - lastAttackerTick <= LAST_ATTACKER_VALID_TICKS ? lastAttackerId : null;
    }

    // The Blueprint decoded from the synced share code; only re-decoded when the code changes.
    private Blueprint decodedBlueprintCache;
    private String decodedFromCode;

    public VehicleEntity(class_1299<? extends VehicleEntity> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(BLUEPRINT_CODE, "");
        builder.method_56912(DEBUG_PART_ID, "");
        builder.method_56912(DEBUG_SPIN, "");
        builder.method_56912(EDITING, false);
        builder.method_56912(SPEED, 0.0f);
        builder.method_56912(BODY_PITCH, 0.0f);
        builder.method_56912(ROLL, 0.0f);
        builder.method_56912(THROTTLE_DISPLAY, 0.0f);
        builder.method_56912(ROTOR_SPIN_DEG_PER_TICK, 0.0f);
        builder.method_56912(STALLED, false);
        builder.method_56912(STEER, 0.0f);
        builder.method_56912(TURRET_YAW, 0.0f);
        builder.method_56912(GUN_PITCH, 0.0f);
        // NaN = "no explicit aim".
        builder.method_56912(AIM_HULL_X, Float.NaN);
        builder.method_56912(AIM_HULL_Z, Float.NaN);
        builder.method_56912(WEAPON_RELOAD, 1.0f);
        builder.method_56912(WEAPON_SHELL, "");
        builder.method_56912(SELECTED_MISSILE_TYPE, "");
        builder.method_56912(WEAPON_AMMO, 0);
        builder.method_56912(WEAPON_AMMO_TOTAL, 0);
        builder.method_56912(MG_AMMO, -1);
        builder.method_56912(SMOKE_LEFT, -1);
        builder.method_56912(GEAR_POS, 0.0f);
        builder.method_56912(SELECTED_WEAPON_GROUP, 0);
        builder.method_56912(HP, 100.0f);
        builder.method_56912(DESTROYED, false);
        builder.method_56912(MODULE_STATES, "");
        builder.method_56912(SPENT_ERA, "");
        builder.method_56912(FIRE, false);
        builder.method_56912(REPAIR_PROGRESS, 0.0f);
        builder.method_56912(TEAM, (byte) 0);
        builder.method_56912(LOCK_STATE, (byte) LockManager.State.NONE.ordinal());
        builder.method_56912(LOCK_TARGET_ID, -1);
        builder.method_56912(LOCK_PROGRESS, 0);
    }

    public void setBlueprint(Blueprint bp) {
        if (bp == null) {
            this.field_6011.method_12778(BLUEPRINT_CODE, "");
            return;
        }
        try {
            String code = BlueprintIO.toShareCode(bp);
            this.field_6011.method_12778(BLUEPRINT_CODE, code);
        } catch (IOException e) {
            WTMCMod.LOGGER.warn("[wtmc] failed to encode blueprint share code for entity {}: {}", this.method_5628(), e.getMessage());
        }
        // fresh assembly: full HP, not destroyed.
        this.field_6011.method_12778(HP, (float) VehicleDamage.maxHp(bp, WTMCMod.partRegistry()));
        this.field_6011.method_12778(DESTROYED, false);
        // fresh assembly: no damaged modules, no spent plates, nothing burning.
        this.field_6011.method_12778(MODULE_STATES, "");
        this.field_6011.method_12778(SPENT_ERA, "");
        this.field_6011.method_12778(FIRE, false);
        this.fireTicksRemaining = 0;
        this.moduleMapCache = null;
        this.moduleMapBuiltFromCode = null;
        this.wreckTicksRemaining = -1;
        this.repairKeyHeld = false;
        this.repairTicksHeld = 0;
        this.repairTargetKey = null;
        this.field_6011.method_12778(REPAIR_PROGRESS, 0f);
    }

    /**
     * In-place Blueprint update that keeps the running state — unlike {@link #setBlueprint}.
     * HP is only capped to the new max; module damage, fire and spent armor survive.
     */
    public void setBlueprintKeepState(Blueprint bp) {
        if (bp == null) return;
        try {
            this.field_6011.method_12778(BLUEPRINT_CODE, BlueprintIO.toShareCode(bp));
        } catch (IOException e) {
            WTMCMod.LOGGER.warn("[wtmc] failed to encode blueprint share code (keep-state) for entity {}: {}", this.method_5628(), e.getMessage());
            return;
        }
        float maxHp = (float) VehicleDamage.maxHp(bp, WTMCMod.partRegistry());
        if (getHp() > maxHp) this.field_6011.method_12778(HP, maxHp);
        this.moduleMapCache = null;
        this.moduleMapBuiltFromCode = null; // force rebuild from the new code
    }

    /** Missile node keys fired this tick, detached in {@link #consumeFiredMissiles}. */
    private final java.util.Set<String> pendingMissileConsumption =
            new java.util.HashSet<>();

    /** Marks {@code partNodeKey} to be detached at the end of the tick. */
    public void queueMissileConsumption(String partNodeKey) {
        if (partNodeKey != null) pendingMissileConsumption.add(partNodeKey);
    }

    /**
     * Detaches every queued missile node from the live Blueprint and writes the result back
     * once via the keep-state path.
     */
    private void consumeFiredMissiles() {
        if (pendingMissileConsumption.isEmpty()) return;
        Blueprint bp = getBlueprint();
        if (bp == null) {
            pendingMissileConsumption.clear();
            return;
        }
        com.braberex.wtmc.blueprint.BlueprintEditor editor =
                com.braberex.wtmc.blueprint.BlueprintEditor.forExisting(bp, WTMCMod.partRegistry());
        boolean any = false;
        for (String nodeKey : pendingMissileConsumption) {
            if (bp.parts().containsKey(nodeKey)) {
                if (editor.detach(nodeKey).isEmpty()) any = true;
            }
        }
        pendingMissileConsumption.clear();
        if (any) {
            Blueprint.Meta m = bp.meta();
            setBlueprintKeepState(editor.toBlueprint(m.name(), m.author(), m.vehicleClass(), m.description()));
        }
    }

    /** The Blueprint decoded from the synced share code. Null if empty or undecodable. */
    public Blueprint getBlueprint() {
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        if (code == null || code.isEmpty()) {
            decodedBlueprintCache = null;
            decodedFromCode = code;
            return null;
        }
        if (code.equals(decodedFromCode)) return decodedBlueprintCache;
        try {
            decodedBlueprintCache = BlueprintIO.fromShareCode(code);
        } catch (IOException e) {
            WTMCMod.LOGGER.warn("[wtmc] failed to decode blueprint share code for entity {}: {}", this.method_5628(), e.getMessage());
            decodedBlueprintCache = null;
        }
        decodedFromCode = code;
        return decodedBlueprintCache;
    }

    /**
     * The resolved part matrices for the decoded Blueprint, with turret yaw and gun pitch
     * applied. Re-resolved only when the code, the rounded angles or the registry version change.
     */
    public Map<String, Matrix4f> getOrResolveTransforms(PartRegistry registry) {
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        String angleKey = angleCacheKey(registry);
        if (resolvedTransformCache != null
                && code.equals(resolvedTransformFromCode)
                && angleKey.equals(resolvedTransformFromAngleKey)) {
            return resolvedTransformCache;
        }
        Blueprint bp = getBlueprint();
        resolvedTransformCache = PartTransformResolver.resolve(bp, registry, traverseRotationMap(bp, registry), getTurretYaw(), getGunPitch(), java.util.Map.of());
        resolvedTransformFromCode = code;
        resolvedTransformFromAngleKey = angleKey;
        return resolvedTransformCache;
    }

    /**
     * Stats with the same code + registry-version cache key.
     */
    public VehicleStats getOrComputeStats(PartRegistry registry) {
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        return statsCache.getOrCompute(code, registry.overrideVersion(),
                () -> {
                    statsComputeCount++;
                    return VehicleStats.compute(getBlueprint(), registry);
                });
    }

    /**
     * Cache key for the resolved transforms: turret/gun angles rounded to whole degrees plus
     * the registry version.
     */
    private String angleCacheKey(PartRegistry registry) {
        long yaw = Math.round(getTurretYaw());
        long pitch = Math.round(getGunPitch());
        return yaw + ":" + pitch + ":" + registry.overrideVersion();
    }

    /**
     * Node-key to angle map for {@link PartTransformResolver#resolve}: the turret and gun
     * mounts are rotated so their attached subtrees turn with them.
     */
    private Map<String, Float> traverseRotationMap(Blueprint bp, PartRegistry registry) {
        TurretAim.Mounts mounts = TurretAim.findMounts(bp, registry);
        if (!mounts.hasTurret() && !mounts.hasGun()) return Map.of();
        Map<String, Float> map = new HashMap<>();
        if (mounts.hasTurret()) map.put(mounts.turretNodeKey(), getTurretYaw());
        if (mounts.hasGun()) map.put(mounts.gunNodeKey(), getGunPitch());
        return map;
    }


    /**
     * Local aim override: once a local aim setter is used, the getters return the local values
     * instead of the synced ones until {@link #clearLocalAimOverride} is called.
     */
    private boolean localAimOverrideActive = false;
    private float localTurretYaw = 0f, localGunPitch = 0f;
    private float localAimHullX = Float.NaN;
    private float localAimHullZ = Float.NaN;

    public void clearLocalAimOverride() {
        localAimOverrideActive = false;
    }

    public float getTurretYaw() {
        return localAimOverrideActive ? localTurretYaw : this.field_6011.method_12789(TURRET_YAW);
    }

    public float getGunPitch() {
        return localAimOverrideActive ? localGunPitch : this.field_6011.method_12789(GUN_PITCH);
    }

    public void setTurretYawLocal(float turretYawDeg) {
        this.field_6011.method_12778(TURRET_YAW, turretYawDeg);
        localAimOverrideActive = true;
        localTurretYaw = turretYawDeg;
    }

    public void setGunPitchLocal(float gunPitchDeg) {
        this.field_6011.method_12778(GUN_PITCH, gunPitchDeg);
        localAimOverrideActive = true;
        localGunPitch = gunPitchDeg;
    }

    public void setAimHullLocal(float hullX, float hullZ) {
        this.field_6011.method_12778(AIM_HULL_X, hullX);
        this.field_6011.method_12778(AIM_HULL_Z, hullZ);
        localAimOverrideActive = true;
        localAimHullX = hullX;
        localAimHullZ = hullZ;
    }

    public float getAimHullX() {
        return localAimOverrideActive ? localAimHullX : this.field_6011.method_12789(AIM_HULL_X);
    }

    public float getAimHullZ() {
        return localAimOverrideActive ? localAimHullZ : this.field_6011.method_12789(AIM_HULL_Z);
    }


    private com.braberex.wtmc.combat.VehicleArmament armament;
    private String armamentBuiltFromCode;
    private final BlueprintCodeVersionCache<com.braberex.wtmc.combat.VehicleArmament> clientArmamentCache =
            new BlueprintCodeVersionCache<>();

    /** The ticked armament; {@code null} until the first server tick. */
    public com.braberex.wtmc.combat.VehicleArmament getArmament() { return armament; }

    /** Armament for reads: the live one, else a build from the synced Blueprint cached per
     * (code, registry version). */
    private com.braberex.wtmc.combat.VehicleArmament armamentForDisplay() {
        if (armament != null) return armament;
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        PartRegistry registry = WTMCMod.partRegistry();
        return clientArmamentCache.getOrCompute(code, registry.overrideVersion(),
                () -> com.braberex.wtmc.combat.VehicleArmament.build(getBlueprint(), registry));
    }
    private void tickArmament() {
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        if (armament == null || !code.equals(armamentBuiltFromCode)) {
            armament = com.braberex.wtmc.combat.VehicleArmament.build(getBlueprint(), WTMCMod.partRegistry());
            armamentBuiltFromCode = code;
        }
        for (com.braberex.wtmc.combat.VehicleArmament.Mount m : armament.mounts()) {
            m.weapon().tick();
        }
        int types = armament.weaponTypes().size();
        int selected = this.field_6011.method_12789(SELECTED_WEAPON_GROUP);
        if (types == 0) {
            if (selected != 0) this.field_6011.method_12778(SELECTED_WEAPON_GROUP, 0);
        } else if (selected < 0 || selected >= types) {
            this.field_6011.method_12778(SELECTED_WEAPON_GROUP, 0);
        }
        clampSelectedMissileType();
        syncWeaponState();
    }

    // ---- smoke dischargers (server-side) ----
    private int smokeCooldownTicks;

    private boolean smokeInitialized;
    private static final long LOCK_DIAG_COOLDOWN_TICKS = 100L;

    /** Smoke fire readiness gate. */
    public boolean smokeReady() { return smokeCooldownTicks <= 0; }

    /** Remaining smoke salvos for the HUD (-1 = no launcher). */
    public int getSmokeLeft() { return this.field_6011.method_12789(SMOKE_LEFT); }

    /** Records a fired salvo: starts the cooldown and consumes one salvo. */
    public void noteSmokeFired(int cooldownTicks) {
        smokeCooldownTicks = cooldownTicks;
        int left = this.field_6011.method_12789(SMOKE_LEFT);
        if (left > 0) this.field_6011.method_12778(SMOKE_LEFT, left - 1);
    }

    /** Per-tick HUD sync (server): smoke count, MG ammo and the selected group's reload/ammo. */
    private void syncWeaponState() {
        if (!smokeInitialized && this.getBlueprint() != null) {
            smokeInitialized = true;
            boolean hasLaunchers = !SmokeDischarger.launcherPositions(this.getBlueprint(), WTMCMod.partRegistry()).isEmpty();
            this.field_6011.method_12778(SMOKE_LEFT, hasLaunchers ? SmokeDischarger.DEFAULT_SALVOS : -1);
        }
        if (smokeCooldownTicks > 0) smokeCooldownTicks--;
        int mgAmmo = -1; // -1 = no MG
        if (armament != null) {
            java.util.List<com.braberex.wtmc.combat.VehicleArmament.Mount> mgMounts =
                    armament.mountsOfType("mg");
            if (!mgMounts.isEmpty()) {
                mgAmmo = mgMounts.get(0).weapon().ammo().selectedRemaining();
            }
        }
        if (this.field_6011.method_12789(MG_AMMO) != mgAmmo) this.field_6011.method_12778(MG_AMMO, mgAmmo);
        // The selected weapon-type group drives the reload / ammo the HUD shows.
        Weapon primary = primaryDisplayWeapon(armament);
        if (primary == null) {
            this.field_6011.method_12778(WEAPON_RELOAD, 1f);
            this.field_6011.method_12778(WEAPON_SHELL, "");
            this.field_6011.method_12778(WEAPON_AMMO, 0);
            this.field_6011.method_12778(WEAPON_AMMO_TOTAL, 0);
            return;
        }
        if (primary.spec().isMissile()) {
            // Missiles: sum the selected missile type over all launchers of the group, and show
            // the reload of a loaded launcher, preferring a ready one.
            String groupKey = selectedWeaponGroupKey(armament);
            String selectedMissile = getSelectedMissileType();
            int selectedAmmo = 0;
            int totalAmmo = 0;
            Weapon display = null;
            for (com.braberex.wtmc.combat.VehicleArmament.Mount m : armament.mountsOfType(groupKey)) {
                com.braberex.wtmc.combat.Weapon w = m.weapon();
                if (!w.spec().isMissile()) continue;
                totalAmmo += w.ammo().totalRemaining();
                if (w.spec().shell(selectedMissile) == null) continue;
                int remaining = w.ammo().remainingOf(selectedMissile);
                selectedAmmo += remaining;
                if (remaining > 0 && (display == null || !display.isReady() && w.isReady())) display = w;
            }
            if (display == null) display = primary;
            this.field_6011.method_12778(WEAPON_RELOAD, quantizeReload(display.reloadProgress()));
            this.field_6011.method_12778(WEAPON_SHELL, selectedMissile);
            this.field_6011.method_12778(WEAPON_AMMO, selectedAmmo);
            this.field_6011.method_12778(WEAPON_AMMO_TOTAL, totalAmmo);
            return;
        }
        String shell = primary.selectedShell();
        this.field_6011.method_12778(WEAPON_RELOAD, quantizeReload(primary.reloadProgress()));
        this.field_6011.method_12778(WEAPON_SHELL, shell == null ? "" : shell);
        this.field_6011.method_12778(WEAPON_AMMO, primary.ammo().selectedRemaining());
        this.field_6011.method_12778(WEAPON_AMMO_TOTAL, primary.ammo().totalRemaining());
    }

    /** Remaining MG rounds for the HUD ({@code -1} = no MG). */
    public int getMgAmmo() { return this.field_6011.method_12789(MG_AMMO); }

    /**
     * The HUD's primary weapon: the first mount of the selected weapon type, else the first
     * mount overall.
     */
    private Weapon primaryDisplayWeapon(com.braberex.wtmc.combat.VehicleArmament a) {
        if (a == null || a.mounts().isEmpty()) return null;
        java.util.List<String> types = a.weaponTypes();
        int selected = getSelectedWeaponGroup();
        if (selected < 0 || selected >= types.size()) return a.mounts().get(0).weapon();
        java.util.List<com.braberex.wtmc.combat.VehicleArmament.Mount> group =
                a.mountsOfType(types.get(selected));
        return group.isEmpty() ? a.mounts().get(0).weapon() : group.get(0).weapon();
    }

    private String selectedWeaponGroupKey(com.braberex.wtmc.combat.VehicleArmament source) {
        if (source == null) return null;
        java.util.List<String> groups = source.weaponTypes();
        int selected = getSelectedWeaponGroup();
        return selected >= 0 && selected < groups.size() ? groups.get(selected) : null;
    }

    private void clampSelectedMissileType() {
        if (armament == null) return;
        java.util.List<String> available = armament.missileTypes();
        String selected = this.field_6011.method_12789(SELECTED_MISSILE_TYPE);
        if (available.isEmpty()) {
            if (!selected.isEmpty()) this.field_6011.method_12778(SELECTED_MISSILE_TYPE, "");
            return;
        }
        if (!available.contains(selected)) {
            selected = available.get(0);
            this.field_6011.method_12778(SELECTED_MISSILE_TYPE, selected);
        }
        applyMissileSelection(selected);
    }

    private void applyMissileSelection(String missileType) {
        if (armament == null || missileType == null) return;
        for (com.braberex.wtmc.combat.VehicleArmament.Mount mount : armament.mounts()) {
            com.braberex.wtmc.combat.Weapon weapon = mount.weapon();
            if (weapon.spec().isMissile() && weapon.spec().shell(missileType) != null) {
                weapon.ammo().selectShell(missileType);
            }
        }
    }


    public String getSelectedMissileType() { return this.field_6011.method_12789(SELECTED_MISSILE_TYPE); }

    public void setSelectedMissileType(String missileType) {
        if (armament == null || !armament.missileTypes().contains(missileType)) return;
        this.field_6011.method_12778(SELECTED_MISSILE_TYPE, missileType);
        applyMissileSelection(missileType);
    }

    public void cycleSelectedMissileType() {
        if (armament == null) return;
        String groupKey = selectedWeaponGroupKey(armament);
        java.util.List<String> choices = armament.isMissileGroup(groupKey)
                ? armament.munitionTypesOfGroup(groupKey) : armament.missileTypes();
        if (choices.size() < 2) return;
        int current = choices.indexOf(getSelectedMissileType());
        setSelectedMissileType(choices.get(((current < 0 ? 0 : current + 1) % choices.size())));
    }

    public int getSelectedWeaponGroup() { return this.field_6011.method_12789(SELECTED_WEAPON_GROUP); }

    public void setSelectedWeaponGroup(int index) {
        if (armament == null) return;
        int types = armament.weaponTypes().size();
        if (index < 0 || index >= types) return;
        this.field_6011.method_12778(SELECTED_WEAPON_GROUP, index);
    }

    public void cycleSelectedWeaponGroup() {
        if (armament == null) return;
        int types = armament.weaponTypes().size();
        if (types < 2) return;
        int current = getSelectedWeaponGroup();
        int next = current < 0 || current >= types ? 0 : (current + 1) % types;
        this.field_6011.method_12778(SELECTED_WEAPON_GROUP, next);
    }

    // ---- missile lock-on (server-side) ----

    private void tickLock(class_3218 world) {
        Vector3f aimDir = noseDirection();
        Vector3f ownerPos = new Vector3f((float) this.method_23317(), (float) this.method_23318(), (float) this.method_23321());
        LockManager manager = lockManager();
        if (!canAcquireMissileLock()) {
            manager.release();
            syncLockState();
            return;
        }
        Object targetId = manager.target();
        class_1297 targetEntity = null;
        if (targetId instanceof Integer id) {
            class_1297 e = world.method_8469(id);
            if (e instanceof VehicleEntity) targetEntity = e;
        }
        Vector3f targetPos = targetEntity != null ? entityPos(targetEntity) : null;
        manager.tick(this.method_5667(), ownerPos, aimDir,
                targetEntity != null ? targetEntity.method_5628() : null,
                targetPos, lockIffCheck());
        syncLockState();
    }

    /** Rate-limit for the lock-on diagnostic log. */
    private long lastLockDiagTick = Long.MIN_VALUE;

    /** Player-triggered lock-on toggle (server-side). */
    public void toggleLock(class_3218 world) {
        LockManager manager = lockManager();
        if (!canAcquireMissileLock()) {
            manager.release();
            syncLockState();
            return;
        }
        Vector3f aimDir = noseDirection();
        Vector3f ownerPos = new Vector3f((float) this.method_23317(), (float) this.method_23318(), (float) this.method_23321());
        double range = RadarSystem.LOCK_RANGE_BLOCKS;
        class_238 region = this.method_5829().method_1014(range);
        List<LockManager.Candidate> candidates = new ArrayList<>();
        int otherVehiclesInRange = 0;
        for (class_1297 e : world.method_8335(this, region)) {
            if (e instanceof VehicleEntity other && other.method_5805() && !other.method_31481() && !other.isEditing()) {
                otherVehiclesInRange++;
                // IFF is enforced inside LockManager.findBestCandidate via lockIffCheck().
                candidates.add(new LockManager.Candidate(other.method_5628(), entityPos(other)));
            }
        }
        Object prevTarget = manager.target();
        LockManager.State prevState = manager.state();
        Object best = manager.findBestCandidate(this.method_5667(),ownerPos,aimDir,candidates, lockIffCheck());
        manager.toggleLock(best);
        syncLockState();
        long nowTick = field_6012;
        if (nowTick - lastLockDiagTick >= LOCK_DIAG_COOLDOWN_TICKS) {
            lastLockDiagTick = nowTick;
            int inCone = 0;
            for (LockManager.Candidate c : candidates) {
                if (manager.inLockCone(ownerPos, aimDir, c.pos())
                        && lockIffCheck().isEnemy(this.method_5667(), c.id())) {
                    inCone++;
                }
            }
            WTMCMod.LOGGER.info(
                    "[wtmc] toggleLock: entity #{} pressed F -- {} other VehicleEntity in {}-block range, {} candidate(s) passed IFF+cone, best={}, prevState={}/target={} -> newState={}/target={}",
                    method_5628(), otherVehiclesInRange, range, inCone, best, prevState, prevTarget, manager.state(), manager.target());
        }
    }

    private LockManager.IffCheck lockIffCheck() {
        return (ownerId, candidateId) -> {
            if (!(candidateId instanceof Integer id)) return false;
            class_1937 w = method_73183();
            class_1297 e = w.method_8469(id);
            if (!(e instanceof VehicleEntity other)) return false;
            if (other.method_5667().equals(this.method_5667())) return false; // no self-lock
            com.braberex.wtmc.battle.BattleTeam myTeam = this.getTeam();
            com.braberex.wtmc.battle.BattleTeam otherTeam = other.getTeam();
            // Same team -> friendly, cannot lock. A missing team on either side counts as enemy.
            if (myTeam != null && otherTeam != null && myTeam == otherTeam) return false;
            return true;
        };
    }

    private static Vector3f entityPos(class_1297 e) {
        class_243 p = e.method_73189();
        return new Vector3f((float) p.field_1352, (float) p.field_1351, (float) p.field_1350);
    }

    private Vector3f noseDirection() {
        return com.braberex.wtmc.combat.RadarSystem.forwardDirection(this.method_36454(), getBodyPitch());
    }

    private void syncLockState() {
        LockManager manager = lockManager();
        this.field_6011.method_12778(LOCK_STATE, (byte) manager.state().ordinal());
        Object target = manager.target();
        this.field_6011.method_12778(LOCK_TARGET_ID, target instanceof Integer id ? id : -1);
        this.field_6011.method_12778(LOCK_PROGRESS, manager.progress());
    }

    /** The current lock state (client-readable via synced data). */
    public LockManager.State getLockState() {
        byte ordinal = this.field_6011.method_12789(LOCK_STATE);
        LockManager.State[] values = LockManager.State.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : LockManager.State.NONE;
    }

    /** The locked target entity ID (-1 = none). */
    public int getLockTargetId() {
        return this.field_6011.method_12789(LOCK_TARGET_ID);
    }

    /** Lock-on progress (synced). */
    public int getLockProgress() {
        return this.field_6011.method_12789(LOCK_PROGRESS);
    }

    /** Whether a missile lock is active (server-side). */
    public boolean isMissileLocked() {
        return lockManager().isLocked();
    }

    /** The locked target as a {@link VehicleEntity}, if it is loaded in {@code world}. */
    public VehicleEntity getLockTargetVehicle(class_1937 world) {
        int id = getLockTargetId();
        if (id < 0) return null;
        class_1297 e = world.method_8469(id);
        return e instanceof VehicleEntity v ? v : null;
    }

    /** Weapon-type names for HUD group rows. */
    public java.util.List<String> getWeaponTypeNames() {
        return armamentForDisplay().weaponTypes();
    }

    /** Rounds reload progress to steps of 0.05 so the synced value doesn't change every tick. */
    private static float quantizeReload(double progress) {
        return Math.round(progress * 20.0) / 20.0f;
    }

    /** HUD: selected shell / missile type of the displayed weapon. */
    public String getWeaponShell() { return this.field_6011.method_12789(WEAPON_SHELL); }
    /** HUD: rounds of the selected shell. */
    public int getWeaponAmmo() { return this.field_6011.method_12789(WEAPON_AMMO); }
    /** HUD: total rounds. */
    public int getWeaponAmmoTotal() { return this.field_6011.method_12789(WEAPON_AMMO_TOTAL); }
    /** HUD: reload progress 0..1 for the displayed primary weapon. */
    public float getWeaponReload() { return this.field_6011.method_12789(WEAPON_RELOAD); }

    /** Shell names of the selected weapon group. */
    public java.util.List<String> getWeaponShellNames() {
        return getWeaponShellNamesForGroup(getSelectedWeaponGroup());
    }

    /** Shell names of one weapon group; empty for an invalid index. */
    public java.util.List<String> getWeaponShellNamesForGroup(int groupIndex) {
        com.braberex.wtmc.combat.VehicleArmament a = armamentForDisplay();
        java.util.List<String> types = a.weaponTypes();
        if (groupIndex < 0 || groupIndex >= types.size()) return java.util.List.of();
        return a.munitionTypesOfGroup(types.get(groupIndex));
    }

    public String getWeaponShellDisplayNameForGroup(int groupIndex, String shellName) {
        if (shellName == null){
            return "";
        }
        com.braberex.wtmc.combat.VehicleArmament a = armamentForDisplay();
        java.util.List<String> types = a.weaponTypes();
        if (groupIndex < 0 || groupIndex >= types.size()) return shellName;
        java.util.List<com.braberex.wtmc.combat.VehicleArmament.Mount> mounts =
                a.mountsOfType(types.get(groupIndex));
        for (com.braberex.wtmc.combat.VehicleArmament.Mount m : mounts) {
            com.braberex.wtmc.combat.ShellSpec shell = m.weapon().spec().shell(shellName);
            if (shell != null) {
                return shell.displayName();
            }
        }
        return shellName;
    }

    /** Current hit points (synced for HUD). */
    public float getHp() { return this.field_6011.method_12789(HP); }

    /** Max HP computed from the decoded Blueprint. */
    public float getMaxHp() { return (float) VehicleDamage.maxHp(getBlueprint(), WTMCMod.partRegistry()); }

    /** True once destroyed (wreck until it despawns). */
    public boolean isDestroyed() { return this.field_6011.method_12789(DESTROYED); }

    /** True while the vehicle is burning. */
    public boolean method_5809() { return this.field_6011.method_12789(FIRE); }

    public BattleTeam getTeam() {
        return BattleTeam.fromWireId(field_6011.method_12789(TEAM));
    }

    public void setTeam(BattleTeam team) {
        field_6011.method_12778(TEAM, (byte) (team == null ? 0 : team.wireId()));
    }

    /**
     * Deducts {@code damage} from the vehicle's HP (server-side) and checks for destruction.
     * No-op while editing or destroyed.
     */
    public void applyShellDamage(class_3218 world, double damage) {
        if (isEditing() || isDestroyed()) return;
        float newHp = (float) (getHp() - damage);
        this.field_6011.method_12778(HP, Math.max(0f, newHp));
        world.method_43128(null, method_23317(), method_23318(), method_23321(), class_3417.field_14940, class_3419.field_15248, 1f, 1f);
        checkDestroyed(world);
    }

    /**
     * The module list built from the Blueprint, cached until {@code BLUEPRINT_CODE} changes.
     */
    private List<ModuleMap.Module> moduleMapCache;
    private String moduleMapBuiltFromCode;

    public List<ModuleMap.Module> getModuleMap() {
        String code = this.field_6011.method_12789(BLUEPRINT_CODE);
        if (moduleMapCache == null || !code.equals(moduleMapBuiltFromCode)) {
            moduleMapCache = ModuleMap.build(getBlueprint(), WTMCMod.partRegistry());
            moduleMapBuiltFromCode = code;
        }
        return moduleMapCache;
    }

    /** Per-module status decoded from {@link #MODULE_STATES}. */
    public Map<String, ModuleDamageLogic.ModuleState> moduleStates() {
        return com.braberex.wtmc.combat.ModuleStateCodec.decode(this.field_6011.method_12789(MODULE_STATES));
    }

    /** Spent reactive-armor plates (from {@link #SPENT_ERA}). */
    public Set<EraStateCodec.Plate> spentEraPlates() {
        return EraStateCodec.decode(this.field_6011.method_12789(SPENT_ERA));
    }

    /**
     * Marks {@code (nodeKey, armorGroupName)} as spent. Server-only.
     *
     * @return {@code true} if newly spent; {@code false} if already spent or not applicable.
     */
    public boolean consumeEraPlate(String nodeKey, String armorGroupName) {
        if (method_73183().method_8608()) return false;
        if (nodeKey == null || armorGroupName == null) return false;
        Set<EraStateCodec.Plate> spent = spentEraPlates();
        if (!spent.add(new EraStateCodec.Plate(nodeKey, armorGroupName))) return false; // already spent
        this.field_6011.method_12778(SPENT_ERA, EraStateCodec.encode(spent));
        return true;
    }

    /**
     * Detaches a non-root part node from the live Blueprint, keeping the running state.
     * Server-only; returns false for the root, unknown nodes or a failed detach.
     */
    public boolean consumeEraPart(String nodeKey) {
        Blueprint bp = getBlueprint();
        if (method_73183().method_8608() || bp == null
                || nodeKey == null || nodeKey.equals(bp.root())
                || !bp.parts().containsKey(nodeKey)) return false;
        BlueprintEditor editor = BlueprintEditor.forExisting(bp, WTMCMod.partRegistry());
        if (!editor.detach(nodeKey).isEmpty()) return false;
        Blueprint.Meta meta = bp.meta();
        setBlueprintKeepState(editor.toBlueprint(
                meta.name(), meta.author(), meta.vehicleClass(), meta.description()));
        return true;
    }

    /** Status of one module. */
    public ModuleDamageLogic.ModuleState moduleState(String moduleKey) {
        return ModuleStateCodec.stateOf(moduleStates(), moduleKey);
    }

    /**
     * Applies a hit on {@code module} (server-side): escalates its state, may ignite a fire,
     * runs an ammo detonation (destroys the vehicle) and re-checks destruction.
     * {@code rand} is the roll passed to the damage logic.
     *
     * @return {@code true} if the module state changed, {@code false} on no-op.
     */
    public boolean applyModuleHit(class_3218 world, ModuleMap.Module module, double rand) {
        if (isEditing() || isDestroyed()) return false;
        DamageModelConfig config = damageModelConfig();
        Map<String, ModuleDamageLogic.ModuleState> states = moduleStates();
        ModuleDamageLogic.ModuleState current = ModuleStateCodec.stateOf(states, module.key());
        // Ammo racks pass their live fill fraction to the damage logic.
        double ammoFraction = module.kind() == ModuleMap.ModuleKind.AMMO
                ? ammoFractionRemaining(module.key()) : 0.0;
        ModuleDamageLogic.HitOutcome outcome = ModuleDamageLogic.resolveHit(module.kind(), current, ammoFraction, rand, config);
        if (!outcome.changed()) return false;
        states.put(module.key(), outcome.newState());
        this.field_6011.method_12778(MODULE_STATES, ModuleStateCodec.encode(states));
        if (outcome.ignites()) {
            igniteFire(world);
        }
        if (outcome.detonated()) {
            CombatEffects.ammoDetonation(world, method_23317(), method_23318() + 0.5, method_23321());
            destroyVehicle(world);
            return true;
        }
        checkDestroyed(world);
        return true;
    }

    /**
     * Fraction of an ammo rack's slot capacity still loaded, in [0,1]. Any unresolvable input
     * yields 0.
     *
     * @param moduleKey {@code nodeKey/slotId} in the current Blueprint
     */
    private double ammoFractionRemaining(String moduleKey) {
        Blueprint bp = getBlueprint();
        if (bp == null) return 0.0;
        Blueprint.ModuleEntry entry = bp.modules().get(moduleKey);
        if (entry == null) return 0.0;
        int slash = moduleKey.indexOf('/');
        if (slash < 0) return 0.0;
        String nodeKey = moduleKey.substring(0, slash);
        String slotId = moduleKey.substring(slash + 1);
        Blueprint.PartEntry nodeEntry = bp.parts().get(nodeKey);
        PartRegistry registry = WTMCMod.partRegistry();
        PartDef nodeDef = nodeEntry == null ? null : registry.resolve(nodeEntry.part());
        double capacity = 0;
        if (nodeDef != null) {
            for (PartDef.Slot slot : nodeDef.slots()) {
                if (slot.id().equals(slotId) && slot.size() != null) {
                    capacity = slot.size();
                    break;
                }
            }
        }
        if (capacity <= 0) return 0.0; // slot absent/unknown
        int remaining = liveAmmoRackRemaining(moduleKey, entry, registry);
        return Math.max(0.0, Math.min(1.0, remaining / capacity));
    }

    /**
     * Live round count of an ammo rack: the rack's static load, capped by how many rounds of
     * those shell types the armament still holds across all mounts.
     */
    private int liveAmmoRackRemaining(String moduleKey, Blueprint.ModuleEntry entry, PartRegistry registry) {
        java.util.List<String> staticLoad = entry.load();
        int staticCount = staticLoad == null ? 0 : staticLoad.size();
        if (armament == null || staticLoad == null || staticLoad.isEmpty()) {
            return staticCount;
        }
        java.util.Set<String> shellNames = new java.util.LinkedHashSet<>(staticLoad);
        int remaining = 0;
        for (com.braberex.wtmc.combat.VehicleArmament.Mount mount : armament.mounts()) {
            com.braberex.wtmc.combat.AmmoSupply supply = mount.weapon().ammo();
            for (String shellName : shellNames) {
                remaining += supply.remainingOf(shellName);
            }
        }
        return Math.min(staticCount, remaining);
    }


    /** Ticks left until the fire burns out. */
    private int fireTicksRemaining = 0;

    /** Damage-interval accumulator (ticks). */
    private int fireDamageTickAccumulator = 0;

    /**
     * Starts a fire. The burn duration depends on whether an intact fire extinguisher is
     * installed at ignition time.
     */
    private void igniteFire(class_3218 world) {
        DamageModelConfig config = damageModelConfig();
        boolean hasExtinguisher = hasAvailableFireExtinguisher();
        this.field_6011.method_12778(FIRE, true);
        this.fireTicksRemaining = hasExtinguisher
                ? config.fireDurationTicksWithExtinguisher
                : config.fireDurationTicks;
        this.fireDamageTickAccumulator = 0;
    }

    /**
     * The installed fire extinguisher's module key, or null if this blueprint has none.
     */
    private String fireExtinguisherModuleKey() {
        Blueprint bp = getBlueprint();
        if (bp == null) return null;
        PartRegistry registry = WTMCMod.partRegistry();
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            PartDef def = registry.resolve(e.getValue().module());
            if (def != null && "fire_ext".equals(def.category())) {
                return e.getKey();
            }
        }
        return null;
    }

    private boolean hasAvailableFireExtinguisher() {
        String key = fireExtinguisherModuleKey();
        if (key == null) return false;
        return ModuleStateCodec.stateOf(moduleStates(), key) != ModuleDamageLogic.ModuleState.DESTROYED;
    }

    /** While burning: smoke, periodic HP damage, burn out after the duration. */
    private void tickFire(class_3218 world) {
        if (!method_5809()) return;
        world.method_65096(class_2398.field_11240, method_23317(), method_23318() + 0.7, method_23321(),3, 0.4, 0.3, 0.4, 0.01);
        DamageModelConfig config = damageModelConfig();
        fireDamageTickAccumulator++;
        if (fireDamageTickAccumulator >= Math.max(1, config.fireTickIntervalTicks)) {
            fireDamageTickAccumulator = 0;
            float newHp = (float) (getHp() - config.fireDps);
            this.field_6011.method_12778(HP, Math.max(0f, newHp));
            checkDestroyed(world);
            if (isDestroyed()) return;
        }
        fireTicksRemaining--;
        if (fireTicksRemaining <= 0) {
            this.field_6011.method_12778(FIRE, false);
        }
    }

    /**
     * Lets the driver put out the fire with an intact fire extinguisher, which is used up
     * (its module is marked destroyed). No-op otherwise.
     */
    public void extinguish(class_1657 player) {
        if (isDestroyed() || !method_5809()) return;
        if (!(this.getDriver() instanceof class_1657 driver) || !driver.method_5667().equals(player.method_5667())) {
            return; // only the driver can use the extinguisher
        }
        String extinguisherKey = fireExtinguisherModuleKey();
        if (extinguisherKey == null || !hasAvailableFireExtinguisher()) return;
        this.field_6011.method_12778(FIRE, false);
        fireTicksRemaining = 0;
        fireDamageTickAccumulator = 0;
        Map<String, ModuleDamageLogic.ModuleState> states = moduleStates();
        states.put(extinguisherKey, ModuleDamageLogic.ModuleState.DESTROYED);
        this.field_6011.method_12778(MODULE_STATES, ModuleStateCodec.encode(states));
    }

    public boolean hasUsableFireExtinguisher() {
        return hasAvailableFireExtinguisher();
    }

    // ---- Field repair ----

    /** Ticks the repair key has been held for the current target. */
    private int repairTicksHeld = 0;

    /** Module key currently being repaired, null = none. */
    private String repairTargetKey;

    /** Repair progress 0.0 to 1.0. Synced for the HUD. */
    private static final class_2940<Float> REPAIR_PROGRESS =
            class_2945.method_12791(VehicleEntity.class, class_2943.field_13320);

    /** Current repair progress (0.0 to 1.0). */
    public float getRepairProgress() { return this.field_6011.method_12789(REPAIR_PROGRESS); }

    /** Repair-key held state, set by the driver via {@link #setRepairKeyHeld}. */
    private boolean repairKeyHeld = false;

    /** Updates the repair-key state; ignored unless {@code player} is the driver. */
    public void setRepairKeyHeld(class_1657 player, boolean holding) {
        if (!(getDriver() instanceof class_1657 driver) || !driver.method_5667().equals(player.method_5667())) return;
        repairKeyHeld = holding;
    }

    /** Eligibility: not destroyed, not burning, and stationary. */
    public boolean canRepair() {
        return !isDestroyed()
                && !method_5809()
                && Math.abs(getSpeed()) < 0.01f;
    }

    /**
     * Accumulates repair progress on the next repair target while the key is held; resets on
     * release, ineligibility or a target change.
     */
    private void tickRepair(class_3218 world) {
        // Release the key when there is no live driver.
        if (!(getDriver() instanceof class_1657 driver) || !driver.method_5805()) repairKeyHeld = false;
        if (!repairKeyHeld || !canRepair()) {
            resetRepairGauge();
            return;
        }
        List<ModuleMap.Module> modules = getModuleMap();
        Map<String, ModuleDamageLogic.ModuleState> states = moduleStates();
        String target = RepairLogic.pickNextRepairTarget(modules, states, fireExtinguisherModuleKey());
        if (target == null) {
            resetRepairGauge();
            return;
        }
        if (!target.equals(repairTargetKey)) {
            repairTargetKey = target;
            repairTicksHeld = 0;
        }
        repairTicksHeld++;
        DamageModelConfig config = damageModelConfig();
        int required = Math.max(1, config.repairTicksPerModule);
        this.field_6011.method_12778(REPAIR_PROGRESS, Math.min(1.0f, (float) repairTicksHeld / required));
        if (repairTicksHeld >= required) {
            states.put(target, ModuleDamageLogic.ModuleState.OK);
            this.field_6011.method_12778(MODULE_STATES, ModuleStateCodec.encode(states));
            repairTicksHeld = 0;
            repairTargetKey = null;
            this.field_6011.method_12778(REPAIR_PROGRESS, 0f);
        }
    }

    private void resetRepairGauge() {
        if (repairTicksHeld != 0 || repairTargetKey != null) {
            repairTicksHeld = 0;
            repairTargetKey = null;
            this.field_6011.method_12778(REPAIR_PROGRESS, 0f);
        }
    }

    /** Recompute destruction from crew modules and HP. */
    private void checkDestroyed(class_3218 world) {
        if (isDestroyed()) return;
        Map<String, ModuleDamageLogic.ModuleState> states = moduleStates();
        Map<String, ModuleDamageLogic.ModuleState> crewStates = new LinkedHashMap<>();
        for (ModuleMap.Module m : getModuleMap()) {
            if (m.kind() == ModuleMap.ModuleKind.CREW) crewStates.put(m.key(), ModuleStateCodec.stateOf(states, m.key()));
        }
        if (ModuleDamageLogic.isDestroyed(crewStates, /*depopulationDestroys*/ false, getHp())) {
            destroyVehicle(world);
        }
    }

    // ---- Destruction / wreck ----
    /** Server ticks left as a wreck; -1 = still intact. */
    private int wreckTicksRemaining = -1;

    /** Damage model config, loaded once. */
    private static DamageModelConfig cachedDamageModelConfig;

    private static synchronized DamageModelConfig damageModelConfig() {
        if (cachedDamageModelConfig == null) {
            try {
                cachedDamageModelConfig = DamageModelConfig.loadOrCreateDefault(WTMCPaths.configDir());
            } catch (IOException e) {
                WTMCMod.LOGGER.warn("[wtmc] failed to load/create damage_model.json, using in-memory defaults", e);
                cachedDamageModelConfig = new DamageModelConfig();
            }
        }
        return cachedDamageModelConfig;
    }

    private void destroyVehicle(class_3218 world) {
        this.field_6011.method_12778(DESTROYED, true);
        this.field_6011.method_12778(FIRE, false);
        this.field_6011.method_12778(SPEED, 0f);
        this.field_6011.method_12778(STEER, 0f);
        this.wreckTicksRemaining = damageModelConfig().wreckDespawnTicks;
        this.repairKeyHeld = false;
        this.repairTicksHeld = 0;
        this.repairTargetKey = null;
        this.field_6011.method_12778(REPAIR_PROGRESS, 0f);

        CombatEffects.destruction(world, method_23317(), method_23318(), method_23321());
        Blueprint destroyBp = getBlueprint();
        class_3414 destroySound = WTMCSounds.get(
                VehicleSounds.destroyKey(destroyBp == null ? null : destroyBp.sounds()));
        world.method_43128(null, method_23317(), method_23318(), method_23321(), destroySound, class_3419.field_15248, 1.5f, 0.9f);

        // occupants: dismount and take damage; seats are removed.
        for (SeatEntity seat : List.copyOf(seats)) {
            class_1297 rider = seat.method_31483();
            if (rider != null) {
                rider.method_5848();
                if (rider instanceof class_1309 living) living.method_64397(world, world.method_48963().method_48830(), 10f);
            }
            if (seat.method_5805()) seat.method_31472();
        }
        seats.clear();
    }

    /** Removes the wreck after {@link DamageModelConfig#wreckDespawnTicks}. */
    private void tickWreck(class_3218 world) {
        if (!isDestroyed()) return;
        world.method_65096(class_2398.field_11237, method_23317(), method_23318() + 0.7, method_23321(),2, 0.4, 0.3, 0.4, 0.01);
        if (wreckTicksRemaining > 0) wreckTicksRemaining--;
        if (wreckTicksRemaining <= 0) method_31472();
    }


    // ---- Gameplay-effect queries ----

    /**
     * Whether the vehicle can't move, from the driver crew state and destroyed engines.
     */
    public boolean isMobilityDisabled() {
        Map<String, ModuleDamageLogic.ModuleState> states = moduleStates();
        ModuleDamageLogic.ModuleState driverState = ModuleDamageLogic.ModuleState.OK;
        boolean anyEngineDestroyed = false;
        for (ModuleMap.Module m : getModuleMap()) {
            if (m.kind() == ModuleMap.ModuleKind.CREW && "driver".equals(m.crewRole())) {
                driverState = ModuleStateCodec.stateOf(states, m.key());
            } else if (m.kind() == ModuleMap.ModuleKind.ENGINE
                    && ModuleStateCodec.stateOf(states, m.key()) == ModuleDamageLogic.ModuleState.DESTROYED) {
                anyEngineDestroyed = true;
            }
        }
        return ModuleDamageLogic.isMobilityDisabled(driverState, anyEngineDestroyed);
    }

    /**
     * True if any engine is damaged; speed is then capped to half of max.
     */
    public boolean isEnginePowerHalved() {
        Map<String, ModuleDamageLogic.ModuleState> states = moduleStates();
        for (ModuleMap.Module m : getModuleMap()) {
            if (m.kind() == ModuleMap.ModuleKind.ENGINE
                    && ModuleStateCodec.stateOf(states, m.key()) == ModuleDamageLogic.ModuleState.DAMAGED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a gunner crew module's state disables gunnery; aiming input is then ignored.
     */
    public boolean isGunneryDisabled() {
        Map<String, ModuleDamageLogic.ModuleState> states = moduleStates();
        for (ModuleMap.Module m : getModuleMap()) {
            if (m.kind() == ModuleMap.ModuleKind.CREW && "gunner".equals(m.crewRole())
                    && ModuleDamageLogic.isGunneryDisabled(ModuleStateCodec.stateOf(states, m.key()))) {
                return true;
            }
        }
        return false;
    }

    /** Debug part id; {@code null} clears. */
    public void setDebugPartId(String fullPartId) {
        this.field_6011.method_12778(DEBUG_PART_ID, fullPartId == null ? "" : fullPartId);
    }
    public String getDebugPartId() { return this.field_6011.method_12789(DEBUG_PART_ID); }

    /** Debug spin axis; {@code null} clears. */
    public void setDebugSpin(String axis) { this.field_6011.method_12778(DEBUG_SPIN, axis == null ? "" : axis); }
    public String getDebugSpin() { return this.field_6011.method_12789(DEBUG_SPIN); }

    /** Switch into (true) / out of (false) editing; entering removes all seats. */
    public void setEditing(boolean editing) {
        this.field_6011.method_12778(EDITING, editing);
        if (editing) {
            for (SeatEntity seat : seats) {
                if (seat.method_5805()) seat.method_31472();
            }
            seats.clear();
            driverCache = null;
        }
    }
    public boolean isEditing() { return this.field_6011.method_12789(EDITING); }

    /** Read-only view of the seat entities, indexed by seat position. */
    public List<SeatEntity> getSeats() {
        return Collections.unmodifiableList(seats);
    }

    // ---- Rider ----

    /** The rider of the first seat, or null. */
    public class_1297 getDriver() {
        if (seats.isEmpty()) return null;
        return seats.get(0).method_31483();
    }

    /** The cached controlling passenger, set via {@link #setDriverCache}. */
    @Nullable
    private class_1309 driverCache;

    void setDriverCache(@Nullable class_1309 rider) { this.driverCache = rider; }

    @Nullable
    public class_1309 method_5642() { return driverCache; }

    /** True while a player is driving and the client's state is being trusted. */
    public boolean isClientDriven() {
        return clientDrivenTicks > 0 && getDriver() instanceof class_1657;
    }

    private static final int CLIENT_DRIVEN_REFRESH_TICKS = 10;

    /**
     * Server-side: adopt the rider's position/rotation and controls.
     */
    public void applyClientState(double posX, double posY, double posZ, float yaw, float pitch, float speed, float steer, float turretYaw, float gunPitch) {
        applyClientState(posX, posY, posZ, yaw, pitch, speed, steer, turretYaw, gunPitch, 0f, 0f, 0f, false);
    }

    public void applyClientState(double posX, double posY, double posZ,
                                  float yaw, float pitch, float speed,
                                  float steer,
                                  float turretYaw, float gunPitch,
                                  float roll,
                                  float throttleOrCollective, float rotorSpinDegPerTick, boolean stalled) {
        applyClientState(posX, posY, posZ, yaw, pitch, speed, steer,
                turretYaw, gunPitch, roll, throttleOrCollective, rotorSpinDegPerTick, stalled,
                Float.NaN, Float.NaN);
    }

    /**
     * Full form; {@code aimHullX/Z} is the hull-frame aim position synced to
     * {@link #AIM_HULL_X}/{@link #AIM_HULL_Z}.
     */
    public void applyClientState(double posX, double posY, double posZ,
                                  float yaw, float pitch, float speed,
                                  float steer,
                                  float turretYaw, float gunPitch,
                                  float roll,
                                  float throttleOrCollective, float rotorSpinDegPerTick, boolean stalled,
                                  float aimHullX, float aimHullZ) {
        if (isDestroyed()) return;
        // Mobility loss ignores the driver's motion; aiming below still applies.
        boolean mobilityDisabled = isMobilityDisabled();
        if (!mobilityDisabled) {
            // The server keeps the rider's motion as velocity (bomb release, coast seed below).
            this.method_18799(new class_243(posX - this.method_23317(), posY - this.method_23318(), posZ - this.method_23321()));
            this.method_5814(posX, posY, posZ);
            this.method_36456(yaw);
            this.method_5636(yaw);
            float pitchLimit = isAirClass() ? MAX_AIR_PITCH_DEG : 35f;
            pitch = Math.max(-pitchLimit, Math.min(pitchLimit, pitch));
            this.field_6011.method_12778(BODY_PITCH, pitch);
            roll = AirClassification.clampRoll(roll);
            this.field_6011.method_12778(ROLL, roll);
            this.field_6011.method_12778(THROTTLE_DISPLAY, throttleOrCollective);
            this.field_6011.method_12778(ROTOR_SPIN_DEG_PER_TICK, Math.max(0f, rotorSpinDegPerTick));
            this.field_6011.method_12778(STALLED, stalled);
            if (isEnginePowerHalved()) {
                VehicleStats stats = getOrComputeStats(WTMCMod.partRegistry());
                float capBlocksPerTick = (float) ((stats.maxSpeedMs() / 20.0) * 0.5);
                speed = Math.max(-capBlocksPerTick, Math.min(capBlocksPerTick, speed));
            }
            this.field_6011.method_12778(SPEED, speed);
            this.field_6011.method_12778(STEER, steer);
        }
        // Mirror the driver's turret/gun aim, clamped to the mount ranges.
        TurretAim.Mounts mounts = TurretAim.findMounts(getBlueprint(), WTMCMod.partRegistry());
        if (!isGunneryDisabled()) {
            if (mounts.hasTurret()) this.field_6011.method_12778(TURRET_YAW, TurretAim.clamp(turretYaw, mounts.yawRange()));
            if (mounts.hasGun()) this.field_6011.method_12778(GUN_PITCH, TurretAim.clamp(gunPitch, mounts.pitchRange()));
            // Without mount nodes, fall back to the animated-aim ranges.
            if (!mounts.hasTurret() || !mounts.hasGun()) {
                TurretAim.AnimatedAim anim = TurretAim.resolveAnimatedAim(getBlueprint(), WTMCMod.partRegistry());
                if (!mounts.hasTurret() && anim.hasYaw()) {
                    this.field_6011.method_12778(TURRET_YAW, TurretAim.clamp(turretYaw, anim.yawRange()));
                }
                if (!mounts.hasGun() && anim.hasPitch()) {
                    this.field_6011.method_12778(GUN_PITCH, TurretAim.clamp(gunPitch, anim.pitchRange()));
                }
            }
            this.field_6011.method_12778(AIM_HULL_X, aimHullX);
            this.field_6011.method_12778(AIM_HULL_Z, aimHullZ);
        }
        // Keep trusting the rider's motion while packets arrive; seed the coast from this state.
        if (!mobilityDisabled) {
            this.clientDrivenTicks = CLIENT_DRIVEN_REFRESH_TICKS;
            this.coastYaw = yaw;
            this.coastStarted = true;
            this.coastVelocity = new org.joml.Vector3f(
                    (float) this.method_18798().field_1352, (float) this.method_18798().field_1351,
                    (float) this.method_18798().field_1350);
            this.coastAccumulatedThrottle = Math.max(0, Math.min(1, throttleOrCollective));
            this.coastRotorSpinDegPerTick = Math.max(0f, rotorSpinDegPerTick);
            this.coastEffectivePitchStick = 0;
            this.coastEffectiveRollStick = 0;
            this.coastTurningRoll = getRoll();
            this.coastAdRoll = 0;
        }
    }

    public float getSpeed() { return this.field_6011.method_12789(SPEED); }

    /**
     * Local attitude override: once a local pitch/roll setter is used, the getters return the
     * local values until {@link #clearLocalAttitudeOverride} is called.
     */
    private boolean localAttitudeOverrideActive = false;
    private float localBodyPitch = 0f;
    private float prevLocalBodyPitch = 0f;

    public void clearLocalAttitudeOverride() {
        localAttitudeOverrideActive = false;
    }

    /** Body pitch (deg): the local value while overridden, else the synced one. */
    public float getBodyPitch() {
        return localAttitudeOverrideActive ? localBodyPitch : this.field_6011.method_12789(BODY_PITCH);
    }

    /** Synced BODY_PITCH value exactly. */
    public float getSyncedBodyPitch() {
        return this.field_6011.method_12789(BODY_PITCH);
    }
    private float localRoll = 0f;

    /** Bank angle (deg): the local value while overridden, else the synced one. */
    public float getRoll() {
        return localAttitudeOverrideActive ? localRoll : this.field_6011.method_12789(ROLL);
    }


    // Client-side per-tick history of roll / pitch for render interpolation.
    private float prevRoll = 0f;

    private float prevBodyPitch = 0f;

    private void tickRollInterp() {
        prevRoll = currentTickRoll;
        currentTickRoll = getRoll();
        prevBodyPitch = currentTickBodyPitch;
        currentTickBodyPitch = getBodyPitch();
    }

    private float currentTickRoll = 0f;
    private float currentTickBodyPitch = 0f;

    public float getRoll(float tickDelta) {
        return prevRoll + wrapDegreesDelta(currentTickRoll - prevRoll) * tickDelta;
    }


    public float getBodyPitch(float tickDelta) {
        return prevBodyPitch + wrapDegreesDelta(currentTickBodyPitch - prevBodyPitch) * tickDelta;
    }


    private static float wrapDegreesDelta(float deltaDeg) {
        float d = deltaDeg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    // Client-side per-tick history of position / yaw for render interpolation.
    private double prevRenderX = Double.NaN;

    private double currentTickRenderX = Double.NaN;
    private double prevRenderY = Double.NaN;
    private double currentTickRenderY = Double.NaN;

    private double prevRenderZ = Double.NaN;
    private double currentTickRenderZ = Double.NaN;
    private float prevRenderYaw = 0f;
    private float currentTickRenderYaw = 0f;

    private void tickRenderPosInterp() {
        if (Double.isNaN(currentTickRenderX)) {
            currentTickRenderX = this.method_23317();
            currentTickRenderY = this.method_23318();
            currentTickRenderZ = this.method_23321();
            currentTickRenderYaw = this.method_36454();
        }
        prevRenderX = currentTickRenderX;
        prevRenderY = currentTickRenderY;
        prevRenderZ = currentTickRenderZ;
        prevRenderYaw = currentTickRenderYaw;
        currentTickRenderX = this.method_23317();
        currentTickRenderY = this.method_23318();
        currentTickRenderZ = this.method_23321();
        currentTickRenderYaw = this.method_36454();
    }

    public double getRenderX(float tickDelta) {
        return Double.isNaN(prevRenderX) ? method_23317() : prevRenderX + (currentTickRenderX - prevRenderX) * tickDelta;
    }

    public double getRenderY(float tickDelta) {
        return Double.isNaN(prevRenderY) ? method_23318() : prevRenderY + (currentTickRenderY - prevRenderY) * tickDelta;
    }

    public double getRenderZ(float tickDelta) {
        return Double.isNaN(prevRenderZ) ? method_23321() : prevRenderZ + (currentTickRenderZ - prevRenderZ) * tickDelta;
    }

    public float getRenderYaw(float tickDelta) {
        return prevRenderYaw + wrapDegreesDelta(currentTickRenderYaw - prevRenderYaw) * tickDelta;
    }

    public float getThrottleDisplay() {
        return this.field_6011.method_12789(THROTTLE_DISPLAY);
    }

    public float getRotorSpinDegPerTick() {
        return this.field_6011.method_12789(ROTOR_SPIN_DEG_PER_TICK);
    }

    public boolean isStalled() {
        return this.field_6011.method_12789(STALLED);
    }

    public void setStalledLocal(boolean stalled) {
        this.field_6011.method_12778(STALLED, stalled);
    }

    public float getSteer() {
        return this.field_6011.method_12789(STEER);
    }

    public void setSteerLocal(float s) {
        this.field_6011.method_12778(STEER, s);
    }

    public void setRollLocal(float roll) {
        this.field_6011.method_12778(ROLL, roll);
        localAttitudeOverrideActive = true;
        localRoll = roll;
    }

    public void setBodyPitchLocal(float pitch) {
        this.field_6011.method_12778(BODY_PITCH, pitch);
        localAttitudeOverrideActive = true;
        localBodyPitch = pitch;
    }

    public void setThrottleDisplayLocal(float throttleOrCollective) {
        this.field_6011.method_12778(THROTTLE_DISPLAY, throttleOrCollective);
    }

    public void setRotorSpinLocal(float rotorSpinDegPerTick) {
        this.field_6011.method_12778(ROTOR_SPIN_DEG_PER_TICK, Math.max(0f, rotorSpinDegPerTick));
    }

    public boolean isAirClass() {
        return AirClassification.isAirClass(getBlueprint());
    }

    public boolean hasRotorMobility() {
        return AirClassification.hasRotorMobility(getBlueprint(), WTMCMod.partRegistry());
    }

    public boolean isSeaClass() {
        return SeaClassification.isSeaClass(getBlueprint());
    }

    /** True once seats saved with this vehicle have been re-linked. */
    private boolean reloadRelinkDone = false;

    /** Keeps one {@link SeatEntity} per resolved {@link SeatLayout.Seat} (server-side). */
    private void tickSeats(class_3218 world) {
        if (!reloadRelinkDone) {
            relinkReloadedSeats(world);
            reloadRelinkDone = true;
        }
        List<SeatLayout.Seat> layout = getOrResolveSeatList(WTMCMod.partRegistry());
        // Shrink the roster when the layout lost seats (e.g. after a part change).
        while (seats.size() > layout.size()) {
            SeatEntity extra = seats.remove(seats.size() - 1);
            if (extra.method_5805()) extra.method_31472();
        }
        while (seats.size() < layout.size()) {
            int index = seats.size();
            SeatEntity seat = new SeatEntity(WTMCEntities.SEAT, world);
            seat.method_5808(this.method_23317(), this.method_23318(), this.method_23321(), 0f, 0f);
            seat.setParent(this, index);
            world.method_8649(seat);
            seats.add(seat);
        }
    }

    /**
     * Once per vehicle: re-attaches nearby seat entities whose stored parent UUID is this
     * vehicle, ordered by their saved seat index.
     */
    private void relinkReloadedSeats(class_3218 world) {
        double reach = 32.0;
        class_238 box = class_238.method_30048(
                this.method_73189(), reach, reach, reach);
        java.util.List<SeatEntity> found = world.method_18023(
                class_5575.method_31795(SeatEntity.class), box,
                s -> this.method_5667().equals(s.getParentUuid()));
        found.sort(java.util.Comparator.comparingInt(SeatEntity::getSeatIndex));
        for (SeatEntity seat : found) {
            seat.relinkParent(this, seat.getSeatIndex());
            seats.add(seat);
        }
    }

    // ---- Right-click interaction ----

    public class_1269 method_5688(@NotNull class_1657 player, @NotNull class_1268 hand) {
        // Sneak + wrench recovers the vehicle as a blueprint item.
        if (player.method_21823() && player.method_5998(hand).method_31574(WTMCItems.WRENCH)) {
            return recoverWithWrench(player);
        }
        if (isEditing()) return class_1269.field_5811;
        if (isDestroyed()) return class_1269.field_5811;
        // Sneaking opens the load UI.
        if (player.method_21823()) {
            if (player instanceof class_3222 sp) {
                ServerPlayNetworking.send(sp, new OpenLoadUiPayload(method_5628()));
                return class_1269.field_21466;
            }
            return class_1269.field_5812;
        }
        if (player.method_5765()) return class_1269.field_5811;
        // The seat roster lives on the server only; the client answers SUCCESS so the held item is not used too.
        if (!(method_73183() instanceof class_3218)) return class_1269.field_5812;
        for (SeatEntity seat : seats) {
            if (seat.method_5782()) continue;
            if (method_73183() instanceof class_3218) {
                return player.method_5804(seat)
                        ? class_1269.field_21466
                        : class_1269.field_5811;
            }
            return class_1269.field_5812;
        }
        return class_1269.field_5811;
    }

    /**
     * Converts the vehicle back into a blueprint item and removes it. Refused while editing,
     * destroyed, occupied or without a Blueprint.
     */
    private class_1269 recoverWithWrench(class_1657 player) {
        if (!(player instanceof class_3222 serverPlayer)) return class_1269.field_5812;
        if (isEditing()) {
            serverPlayer.method_7353(class_2561.method_43471("message.wtmc.recover.editing"), true);
            return class_1269.field_21466;
        }
        if (isDestroyed()) {
            serverPlayer.method_7353(class_2561.method_43471("message.wtmc.recover.destroyed"), true);
            return class_1269.field_21466;
        }
        if (seats.stream().anyMatch(class_1297::method_5782)) {
            serverPlayer.method_7353(class_2561.method_43471("message.wtmc.recover.occupied"), true);
            return class_1269.field_21466;
        }
        Blueprint blueprint = getBlueprint();
        if (blueprint == null) {
            serverPlayer.method_7353(class_2561.method_43471("message.wtmc.recover.no_blueprint"), true);
            return class_1269.field_21466;
        }

        class_1799 recovered = new class_1799(WTMCItems.BLUEPRINT);
        try {
            BlueprintItem.writeBlueprint(recovered, blueprint);
        } catch (IOException e) {
            // Don't remove the vehicle without a blueprint to give back.
            WTMCMod.LOGGER.error("[wtmc] Failed to encode recovered vehicle blueprint", e);
            serverPlayer.method_7353(class_2561.method_43471("message.wtmc.recover.encode_failed"), true);
            return class_1269.field_21466;
        }
        Blueprint.Meta meta = blueprint.meta();
        String name = meta == null || meta.name() == null || meta.name().isBlank() ? "Vehicle" : meta.name();
        recovered.method_57379(
                class_9334.field_49631,
                class_2561.method_43469("item.wtmc.recovered_vehicle", name)
                        .method_27694(style -> style.method_10978(false)));
        serverPlayer.method_31548().method_7394(recovered);
        if (!recovered.method_7960()) serverPlayer.method_7328(recovered, false);

        for (SeatEntity seat : seats) {
            if (seat.method_5805()) seat.method_31472();
        }
        seats.clear();
        method_73183().method_43128(null, method_23317(), method_23318(), method_23321(),
                class_3417.field_14559, class_3419.field_15248, 0.65f, 1.35f);
        method_31472();
        serverPlayer.method_7353(class_2561.method_43469("message.wtmc.recover.success", name), true);
        return class_1269.field_21466;
    }

    /**
     * Attaches a missile part to a root pylon node, consuming one missile item unless the
     * player is in creative mode.
     *
     * @return {@code null} on success (or off the server), otherwise a human-readable reason
     */
    public String equipMissile(class_1657 player, String pylonNodeId, String missilePartId) {
        if (!(method_73183() instanceof class_3218)) return null;
        Blueprint bp = getBlueprint();
        PartDef hull = rootPartDef();
        if (bp == null || hull == null) return "機体が無効です";
        String rootKey = bp.root();
        if (!isPylonNode(hull, pylonNodeId)) return "パイロンがありません";
        for (PartDef.Node n : hull.nodes()) {
            if (pylonNodeId.equals(n.id()) && "pylon".equals(n.type()) && !n.acceptsPart(missilePartId)) {
                return "このパイロンには搭載できないミサイルです";
            }
        }

        if (isPylonOccupied(bp, rootKey, pylonNodeId)) {
            return "そのパイロンは既に使用中です";
        }
        class_1799 src = findMissileStack(player, missilePartId);
        if (src == null) return "ミサイルの在庫がありません";

        BlueprintEditor editor = BlueprintEditor.forExisting(bp, WTMCMod.partRegistry());
        List<ValidationIssue> issues = editor.attach(rootKey, pylonNodeId, missilePartId);
        if (!issues.isEmpty()) return "搭載できません: " + issues.get(0).message();
        Blueprint.Meta m = bp.meta();
        // Keep-state path so damage, fire and HP survive the edit.
        this.setBlueprintKeepState(editor.toBlueprint(m.name(), m.author(), m.vehicleClass(), m.description()));
        if (!player.method_31549().field_7477) src.method_7934(1);
        return null;
    }

    /**
     * Detaches the part on a root pylon node and gives it back to the player as a missile item.
     *
     * @return {@code null} on success (or off the server), otherwise a human-readable reason
     */
    public String unequipMissile(class_1657 player, String pylonNodeId) {
        if (!(method_73183() instanceof class_3218)) return null;
        Blueprint bp = getBlueprint();
        if (bp == null) return "機体が無効です";
        String rootKey = bp.root();
        String occupantKey = null;
        String occupantPart = null;
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            Blueprint.PartEntry pe = e.getValue();
            if (pe.at() != null
                    && rootKey.equals(pe.parentNodeKey())
                    && pylonNodeId.equals(pe.parentNodeId())) {
                occupantKey = e.getKey();
                occupantPart = pe.part();
                break;
            }
        }
        if (occupantKey == null) return "そのパイロンは空です";

        BlueprintEditor editor = BlueprintEditor.forExisting(bp, WTMCMod.partRegistry());
        List<ValidationIssue> issues = editor.detach(occupantKey);
        if (!issues.isEmpty()) return "取り外せません: " + issues.get(0).message();
        Blueprint.Meta m = bp.meta();
        this.setBlueprintKeepState(editor.toBlueprint(m.name(), m.author(), m.vehicleClass(), m.description()));

        PartDef def = WTMCMod.partRegistry().resolve(occupantPart);
        String name = def != null && def.name() != null ? def.name() : occupantPart;
        class_1799 give = WTMCItems.missileStack(occupantPart, name, 1);
        player.method_31548().method_7394(give);
        if (!give.method_7960()) player.method_7328(give, false);
        return null;
    }

    private static class_1799 findMissileStack(class_1657 player, String partId) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (WTMCItems.matchesMissile(s, partId)) return s;
        }
        return null;
    }

    private static boolean isPylonNode(PartDef hull, String pylonNodeId) {
        for (PartDef.Node n : hull.nodes()) {
            if ("pylon".equals(n.type()) && n.id().equals(pylonNodeId)) return true;
        }
        return false;
    }

    private static boolean isPylonOccupied(Blueprint bp, String rootKey, String pylonNodeId) {
        for (Blueprint.PartEntry e : bp.parts().values()) {
            if (e.at() != null
                    && rootKey.equals(e.parentNodeKey())
                    && pylonNodeId.equals(e.parentNodeId())) return true;
        }
        return false;
    }

    // ---- Tick ----

    @Override
    public void method_5773() {
        super.method_5773();
        if (!isEditing() && this.method_73183() instanceof class_3218 world) {
            if (isDestroyed()) {
                tickWreck(world);
                return;
            }
            tickSeats(world);
            tickMovement(world);
            tickRunOver(world);
            tickRamBlocks(world);
            tickGearAndExhaust(world);
            advanceAndGetSmoothedYaw();
            tickArmament();
            tickLock(world);
            tickFire(world);
            consumeFiredMissiles();
            tickRepair(world);
        } else if (this.method_73183().method_8608()) {
            tickTrackDistance();
            // Accumulate the rotor angle locally from the synced spin rate.
            tickPropRotorSpinAngle();
            tickRollInterp();
            tickRenderPosInterp();
        }
    }

    private void tickTrackDistance() {
        prevDistL = distL;
        prevDistR = distR;
        TrackDistanceIntegrator.Delta delta = TrackDistanceIntegrator.tick(getSpeed(), getSteer());
        distL += delta.left();
        distR += delta.right();
    }

    public double getDistL() { return distL; }

    public double getDistR() { return distR; }

    public double getDistL(float tickDelta) {
        return prevDistL + (distL - prevDistL) * tickDelta;
    }

    public double getDistR(float tickDelta) {
        return prevDistR + (distR - prevDistR) * tickDelta;
    }

    private void tickPropRotorSpinAngle() {
        prevPropRotorSpinAngle = propRotorSpinAngle;
        propRotorSpinAngle = PropRotorSpin.accumulate(propRotorSpinAngle, getRotorSpinDegPerTick());
    }

    public float getPropRotorSpinAngleLocal() { return propRotorSpinAngle; }

    public float getPropRotorSpinAngle(float tickDelta) {
        return prevPropRotorSpinAngle + (propRotorSpinAngle - prevPropRotorSpinAngle) * tickDelta;
    }

    /** Sets the locally accumulated rotor angle directly. */
    public void setPropRotorSpinAngleLocal(float angleDeg) {
        propRotorSpinAngle = angleDeg;
    }
    private double distL;

    private double distR;
    private double prevDistL, prevDistR;

    private float propRotorSpinAngle;
    private float prevPropRotorSpinAngle;
    private static final float RUNOVER_MIN_SPEED = 0.07f; // ~5 km/h

    // ---- Ground ram (breaks configured blocks in front of a tracked ground vehicle) ----
    private void tickRamBlocks(class_3218 world) {
        if (isSeaClass() || isAirClass()) return;
        RamBlocksConfig cfg = RamBlocksConfig.get();
        if (!cfg.enabled) return;
        float speed = Math.abs(getSpeed());
        if (speed * 72f < cfg.min_speed_kmh) return;
        if (!isRamCapableTracked()) return; // only tracked vehicles ram
        float sign = getSpeed() >= 0 ? 1f : -1f;
        double yawRad = Math.toRadians(this.method_36454());
        double fx = -Math.sin(yawRad) * sign;
        double fz = Math.cos(yawRad) * sign;
        class_238 box = this.method_5829().method_1009(0.05, 0.0, 0.05);
        class_238 swept = box.method_991(box.method_989(fx, 0, fz));
        int broken = 0;
        for (class_2338 pos : class_2338.method_10094(
                (int) Math.floor(swept.field_1323), (int) Math.floor(swept.field_1322), (int) Math.floor(swept.field_1321),
                (int) Math.floor(swept.field_1320), (int) Math.floor(swept.field_1325), (int) Math.floor(swept.field_1324))) {
            class_2680 state = world.method_8320(pos);
            if (state.method_26215() || !cfg.matches(state)) continue;
            if (state.method_26214(world, pos) < 0) continue; // unbreakable (bedrock)
            world.method_8651(pos, cfg.drop_items, this);
            if (++broken >= cfg.max_blocks_per_tick) break;
        }
    }

    private boolean isRamCapableTracked() {
        Blueprint bp = getBlueprint();
        if (bp == null) return false;
        for (Blueprint.PartEntry e : bp.parts().values()) {
            PartDef def = WTMCMod.partRegistry().resolve(e.part());
            if (def != null && def.mobility() != null && "tracks".equals(def.mobility().kind())) return true;
        }
        return false;
    }

    private void tickRunOver(class_3218 world) {
        float speed = Math.abs(getSpeed());
        if (speed < RUNOVER_MIN_SPEED) return;
        List<class_1297> victims = world.method_8333(this, this.method_5829().method_1009(0.25, 0.0, 0.25),
                entity -> {
                    if (!(entity instanceof net.minecraft.class_1309) || !entity.method_5805()) return false;
                    class_1297 mount = entity.method_5854();
                    // Riders of this vehicle's own seats are not run over.
                    if (mount instanceof SeatEntity seat && seat.getParentVehicle() == this) return false;
                    return true;
                });
        if (victims.isEmpty()) return;
        // Speed-scaled damage, capped at 40.
        float speedKmh = speed * 72f;
        float damage = Math.min(4f + speedKmh * 0.4f, 40f);
        net.minecraft.class_1309 driver = this.method_5642();
        net.minecraft.class_1282 source = driver != null
                ? world.method_48963().method_48812(driver)
                : world.method_48963().method_48830();
        float sign = getSpeed() >= 0 ? 1f : -1f;
        double yawRad = Math.toRadians(this.method_36454());
        double fx = -Math.sin(yawRad) * sign;
        double fz = Math.cos(yawRad) * sign;
        double push = 0.35 + speed * 0.8;
        for (class_1297 e : victims) {
            net.minecraft.class_1309 living = (net.minecraft.class_1309) e;
            living.method_64397(world, source, damage);
            double rx = e.method_23317() - this.method_23317();
            double rz = e.method_23321() - this.method_23321();
            double rLen = Math.max(0.001, Math.hypot(rx, rz));
            living.method_5762(fx * push + rx / rLen * 0.2, 0.25 + speed * 0.2, fz * push + rz / rLen * 0.2);
            living.field_64356 = true;
        }
    }

    /**
     * Server-side movement when no client is driving: air and sea classes coast through their
     * own physics, ground vehicles through {@link GroundPhysics} with zero input.
     */
    private void tickMovement(class_3218 world) {
        if (isClientDriven()) {
            // A rider is driving; their local sim owns motion, skip ours.
            clientDrivenTicks--;

            return;
        }
        if (isAirClass()) {
            tickAirCoast();
            return;
        }
        if (isSeaClass()) {
            tickSeaCoast();
            return;
        }
        VehicleStats stats = getOrComputeStats(WTMCMod.partRegistry());
        double speed = this.getSpeed();
        float yaw = coastStarted ? coastYaw : this.method_36454();
        coastStarted = true;
        GroundPhysics.Result result = GroundPhysics.integrate(speed, yaw, 0.0, 0.0, stats, this.method_24828());
        coastYaw = result.yaw();
        this.field_6011.method_12778(SPEED, (float)  result.speed());
        this.method_36456(result.yaw());
        this.method_5636(result.yaw());
        // Steer decays toward zero.
        float coastedSteer = this.field_6011.method_12789(STEER) * 0.9f;
        if (Math.abs(coastedSteer) < 0.001f) coastedSteer = 0f;
        this.field_6011.method_12778(STEER, coastedSteer);
        double gravityY = Math.max(-1.0, (this.method_18798().field_1351 - 0.08) * 0.98);
        class_243 move = new class_243(result.movement().x, gravityY, result.movement().z);
        this.method_18799(move);
        this.method_5784(net.minecraft.class_1313.field_6308, move);
        if (this.method_24828()) {
            // Drop vertical velocity while grounded.
            this.method_18800(move.field_1352, 0.0, move.field_1350);
        }

        integrateTerrainPitch();
    }

    // --- air coast (no input) ---

    private void tickAirCoast() {
        VehicleStats stats = getOrComputeStats(WTMCMod.partRegistry());
        float yaw = coastStarted ? coastYaw : this.method_36454();
        float pitch = -getBodyPitch();
        float roll = getRoll();
        org.joml.Vector3f velocity = coastStarted ? coastVelocity : new org.joml.Vector3f(0, 0, 0);
        boolean freshCoast = !coastStarted;
        coastStarted = true;
        boolean isHeli = hasRotorMobility();
        FlightPhysics.Result result;
        if (isHeli) {
            result = FlightPhysics.integrateHeli(velocity, yaw, pitch, roll,
                    0.0, 0.0, 0.0, 0.0, coastEffectivePitchStick,
                    coastEffectiveRollStick, stats, this.method_24828());
        } else {
            if (freshCoast) {
                coastTurningRoll = roll;
                coastAdRoll = 0;
            }
            coastAccumulatedThrottle = FlightPhysics.decayCoastThrottle(coastAccumulatedThrottle);
            FlightPhysics.PlaneResult planeResult = FlightPhysics.integratePlane(velocity, yaw, pitch,
                    (float) coastTurningRoll, 0, coastAccumulatedThrottle,
                    0, 0, 0,
                    coastEffectivePitchStick, coastEffectiveRollStick, coastAdRoll,
                    stats, this.method_24828(), isStalled());
            coastAccumulatedThrottle = planeResult.newAccumulatedThrottle();
            result = planeResult.result();
            coastTurningRoll = result.turningRoll();
            coastAdRoll = result.adRoll();
        }
        coastEffectivePitchStick = result.effectivePitchStick();
        coastEffectiveRollStick = result.effectiveRollStick();
        coastYaw = result.yaw();
        coastVelocity = result.velocity();

        this.field_6011.method_12778(SPEED, (float) result.velocity().length());
        this.field_6011.method_12778(BODY_PITCH, -result.pitch());
        this.field_6011.method_12778(ROLL, AirClassification.clampRoll(result.roll()));
        if (isHeli) {
            // Decay from the last coasted spin if there is one, else from the physics result.
            double seed = coastRotorSpinDegPerTick > 0 ? coastRotorSpinDegPerTick : result.rotorSpinDegPerTick();
            coastRotorSpinDegPerTick = FlightPhysics.decayCoastRotorSpin(seed);
        } else {
            coastRotorSpinDegPerTick = FlightPhysics.decayCoastRotorSpin(result.rotorSpinDegPerTick());
        }
        this.field_6011.method_12778(ROTOR_SPIN_DEG_PER_TICK, (float) coastRotorSpinDegPerTick);
        this.field_6011.method_12778(STALLED, result.stalled());
        this.method_36456(result.yaw());
        this.method_5636(result.yaw());
        double moveY = result.movement().y;
        if (this.method_24828() && moveY == 0) moveY = -0.0784; // re-settle onto the ground
        class_243 move = new class_243(result.movement().x, moveY, result.movement().z);
        this.method_18799(move);
        this.method_5784(net.minecraft.class_1313.field_6308, move);
    }

    private Vector3f coastVelocity = new org.joml.Vector3f(0, 0, 0);
    private double coastAccumulatedThrottle = 0;
    private double coastEffectivePitchStick = 0;
    private double coastEffectiveRollStick = 0;
    private double coastTurningRoll = 0;
    private double coastAdRoll = 0;
    private double coastRotorSpinDegPerTick = 0;

    /**
     * Moves the hull toward the waterline implied by its mass and buoyancy and zeroes vertical
     * velocity. Returns false if there is no hull geometry or no water in range.
     */
    public boolean applyBoatFloat() {
        ShipSampling.Geometry geom = getOrResolveShipGeometry(WTMCMod.partRegistry());
        if (geom.localPoints().isEmpty()) return false;
        double draft = geom.draftSpanM();
        int range = (int) Math.ceil(draft / 2.0) + 4;
        double surfaceY = findWaterSurfaceY(method_73183(), method_23317(), method_23318(), method_23321(), range, range);
        if (Double.isNaN(surfaceY)) return false;
        VehicleStats stats = getOrComputeStats(WTMCMod.partRegistry());
        // Submerged fraction at equilibrium (water density 1000 kg/m3), clamped.
        double submergedFractionEq = stats.buoyancyM3() > 0.0
                ? Math.max(0.05, Math.min(0.95, stats.massKg() / (1000.0 * stats.buoyancyM3()))) : 0.5;
        double centerLocalY = geom.localPoints().get(0).localPos().y;
        double waterlineLocalY = centerLocalY - draft / 2.0 + draft * submergedFractionEq;
        double targetY = surfaceY - waterlineLocalY;
        double dy = Math.max(-0.5, Math.min(0.5, (targetY - method_23318()) * 0.2));
        method_5814(method_23317(), method_23318() + dy, method_23321());
        class_243 v = method_18798();
        method_18800(v.field_1352, 0.0, v.field_1350);
        return true;
    }

    private final Map<String, Float> smoothedYawAngles = new HashMap<>();
    private long smoothedYawLastTick = Long.MIN_VALUE;
    public static final int SMOKE_SALVO_CAP = 12;
    private boolean gearManualUp;

    /**
     * Advances the rate-limited yaw of the root part's animated yaw groups toward their target
     * (once per game tick) and returns the smoothed angles by group name.
     */
    public Map<String, Float> advanceAndGetSmoothedYaw() {
        Blueprint bp = getBlueprint();
        if (bp == null) return Map.of();
        Blueprint.PartEntry rootEntry = bp.parts().get(bp.root());
        PartDef rootDef = rootEntry == null ? null : WTMCMod.partRegistry().resolve(rootEntry.part());
        if (rootDef == null || rootDef.animatedGroups().isEmpty()) return Map.of();
        long now = method_73183().method_75260();
        if (now != smoothedYawLastTick) {
            float dtTicks = smoothedYawLastTick == Long.MIN_VALUE ? 1.0f
                    : Math.max(1.0f, Math.min(10.0f, now - smoothedYawLastTick));
            smoothedYawLastTick = now;
            Optional<String> primary = AnimatedGroupPose.primaryYawGroup(rootDef.animatedGroups());
            float turretYaw = getTurretYaw();
            for (Map.Entry<String, PartDef.AnimatedGroupDef> e : rootDef.animatedGroups().entrySet()) {
                PartDef.AnimatedGroupDef g = e.getValue();
                if (!"yaw".equals(g.kind()) || g.yawRateDegS() == null) continue;
                boolean isPrimary = primary.isPresent() && primary.get().equals(e.getKey());
                if (!isPrimary && !g.aimFollow()) continue;
                float target;
                if (isPrimary) {
                    target = turretYaw;
                } else {
                    double[] piv = g.pivot();
                    double pivX = piv != null ? piv[0] : 0.0;
                    double pivZ = piv != null && piv.length >= 3 ? piv[2] : 0.0;
                    target = AnimatedGroupPose.followerAimTarget(g.restYawDeg(), pivX, pivZ, getAimHullX(),
                            getAimHullZ(), turretYaw);
                }
                if (g.hasTraverse()) {
                    target = (float) Math.max(g.traverseMin(), Math.min(g.traverseMax(), target));
                }
                float cur = smoothedYawAngles.getOrDefault(e.getKey(), 0.0f);
                float step = (float) (g.yawRateDegS() / 20.0) * dtTicks;
                float delta = class_3532.method_15393(target - cur);
                cur += Math.max(-step, Math.min(step, delta));
                smoothedYawAngles.put(e.getKey(), cur);
            }
        }
        return smoothedYawAngles;
    }

    /**
     * Adds rounds of {@code shellName} to every mount of the given caliber that accepts it.
     * Every matching mount gets the amount the first one accepted.
     *
     * @return rounds accepted by the first matching mount, 0 if none
     */
    public int loadShellRounds(double caliberMm, String shellName, int count) {
        VehicleArmament arm = getArmament();
        if (arm == null || count <= 0) return 0;
        Integer added = null;
        for (VehicleArmament.Mount m : arm.mounts()) {
            WeaponSpec spec = m.weapon().spec();
            if (Double.compare(spec.caliberMm(), caliberMm) != 0 || spec.shell(shellName) == null) continue;
            int a = m.weapon().ammo().addRounds(shellName, added == null ? count : added);
            if (added == null) added = a;
        }
        return added == null ? 0 : added;
    }

    /** Adds up to {@code n} smoke salvos, capped at {@link #SMOKE_SALVO_CAP}; returns how many were added. */
    public int addSmokeSalvos(int n) {
        int cur = getSmokeLeft();
        if (cur < 0 || n <= 0) return 0;
        int add = Math.min(Math.max(0, SMOKE_SALVO_CAP - cur), n);
        if (add > 0) this.field_6011.method_12778(SMOKE_LEFT, cur + add);
        return add;
    }

    public float getGearPos() {
        return this.field_6011.method_12789(GEAR_POS);
    }

    /** Toggles manual gear retraction; returns a status message, or null if not applicable. */
    public String toggleGearManual() {
        PartDef def = rootPartDef();
        if (def == null || def.landingGear() == null || !isAirClass()) return null;
        gearManualUp = !gearManualUp;
        return gearManualUp ? "[wtmc] ギア格納" : "[wtmc] ギア展開";
    }

    private PartDef rootPartDef() {
        Blueprint bp = getBlueprint();
        if (bp == null) return null;
        Blueprint.PartEntry rootEntry = bp.parts().get(bp.root());
        return rootEntry == null ? null : WTMCMod.partRegistry().resolve(rootEntry.part());
    }

    /** Moves the gear position toward its target; the gear is forced down near the ground. */
    private void tickGearAndExhaust(class_3218 world) {
        if (!isAirClass()) return;
        PartDef def = rootPartDef();
        if (def == null) return;
        PartDef.LandingGear gear = def.landingGear();
        if (gear != null) {
            double alt = altitudeAboveGround(world, 64);
            boolean forceDown = alt < gear.extendBelowAltitudeM();
            if (forceDown) gearManualUp = false;
            float target = !forceDown && gearManualUp ? 1.0f : 0.0f;
            float cur = this.field_6011.method_12789(GEAR_POS);
            float step = (float) (1.0 / Math.max(1.0, gear.retractTimeS() * 20.0));
            float next = cur + Math.max(-step, Math.min(step, target - cur));
            if (next != cur) this.field_6011.method_12778(GEAR_POS, next);
        }
    }

    /** Height above the first non-air block below, scanning at most {@code maxScan} blocks. */
    private double altitudeAboveGround(class_3218 world, int maxScan) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        int x = (int) Math.floor(method_23317());
        int z = (int) Math.floor(method_23321());
        int startY = (int) Math.floor(method_23318());
        for (int dy = 0; dy <= maxScan; dy++) {
            pos.method_10103(x, startY - dy, z);
            if (!world.method_8320(pos).method_26215()) {
                return method_23318() - (startY - dy + 1);
            }
        }
        return maxScan;
    }

    // --- sea coast (no input) ---

    private void tickSeaCoast() {
        VehicleStats stats = getOrComputeStats(WTMCMod.partRegistry());
        float yaw = coastStarted ? coastYaw : this.method_36454();
        float pitch = getBodyPitch();
        float roll = getRoll();
        org.joml.Vector3f velocity = coastStarted ? coastVelocity : new org.joml.Vector3f(0, 0, 0);
        coastStarted = true;
        java.util.List<ShipPhysics.SamplePoint> samples = sampleHullWaterPoints(WTMCMod.partRegistry());
        ShipPhysics.Result result = ShipPhysics.integrate(velocity, yaw, roll, pitch, coastRollRateDegPerTick, coastPitchRateDegPerTick, 0, 0, stats, samples);
        coastRollRateDegPerTick = result.rollRateDegPerTick();
        coastPitchRateDegPerTick = result.pitchRateDegPerTick();
        coastYaw = result.yaw();
        coastVelocity = result.velocity();
        this.field_6011.method_12778(BODY_PITCH, result.pitch());
        this.field_6011.method_12778(ROLL, AirClassification.clampRoll(result.roll()));
        this.method_36456(result.yaw());
        this.method_5636(result.yaw());
        class_243 move = new class_243(result.movement().x, result.movement().y, result.movement().z);
        this.method_18799(move);
        this.method_5784(net.minecraft.class_1313.field_6308, move);
        if (applyBoatFloat() || this.method_24828()) {
            // Floating zeroes vertical speed, as resting on the ground does; do the same for the coast velocity.
            coastVelocity = new org.joml.Vector3f(coastVelocity.x, 0, coastVelocity.z);
        }
        // Resting on the ground, the dropped vertical speed isn't shown either.
        this.field_6011.method_12778(SPEED, (float) (this.method_24828() ? coastVelocity : result.velocity()).length());
    }

    private double coastRollRateDegPerTick = 0;
    private double coastPitchRateDegPerTick = 0;

    /** Cap on terrain-following body pitch (deg). */
    public static final float MAX_TERRAIN_PITCH_DEG = 35f;

    /**
     * Eases the body pitch toward the terrain slope sampled ahead of and behind the vehicle;
     * eases back to level while airborne.
     */
    public void integrateTerrainPitch() {
        net.minecraft.class_1937 world = this.method_73183();
        float current = getSyncedBodyPitch();
        if (!this.method_24828()) {
            float target = 0f;
            current += (target - current) * 0.1f;
            this.field_6011.method_12778(BODY_PITCH, current);
            return;
        }
        double yawRad = Math.toRadians(this.method_36454());
        double fx = -Math.sin(yawRad) * 2.0; // 2 blocks ahead/behind along the heading
        double fz = Math.cos(yawRad) * 2.0;
        int yAhead = sampleGroundY(world, this.method_23317() + fx, this.method_23321() + fz);
        int yBehind = sampleGroundY(world, this.method_23317() - fx, this.method_23321() - fz);
        // rise over the 4-block run between the samples
        float target = (float) Math.toDegrees(Math.atan2(yAhead - yBehind, 4.0));
        target = Math.max(-MAX_TERRAIN_PITCH_DEG, Math.min(MAX_TERRAIN_PITCH_DEG, target));
        current += (target - current) * 0.2f;
        this.field_6011.method_12778(BODY_PITCH, current);
    }

    /** Y of the topmost block with a collision shape at (x, z), scanning down from 2 blocks
     * above the vehicle; the world's bottom Y if none. */
    private int sampleGroundY(net.minecraft.class_1937 world, double x, double z) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        int startY = (int) Math.floor(this.method_23318()) + 2;
        int minY = world.method_31607();
        net.minecraft.class_2338.class_2339 pos = new net.minecraft.class_2338.class_2339();
        for (int y = startY; y >= minY; y--) {
            pos.method_10103(ix, y, iz);
            net.minecraft.class_2680 state = world.method_8320(pos);
            if (state.method_26215()) continue;
            if (!state.method_26220(world, pos).method_1110()) return y;
        }
        return minY;
    }

    // ---- Entity overrides ----

    public float method_49476() {
        return 1.1f;
    }

    public boolean method_30948(class_1297 passenger) {
        return false;
    }

    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_5863() {
        return true;
    }

    @Override
    public float method_5871() {
        return isEditing() ? 4.0f : super.method_5871();
    }

    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    // ---- Persistence ----
    public boolean method_5655() {
        return true;
    }

    protected void method_5652(class_11372 view) {
        view.method_71469("BlueprintCode", this.field_6011.method_12789(BLUEPRINT_CODE));
        view.method_71469("DebugPartId", this.field_6011.method_12789(DEBUG_PART_ID));
        view.method_71469("DebugSpin", this.field_6011.method_12789(DEBUG_SPIN));
        view.method_71472("Editing", this.field_6011.method_12789(EDITING));
        view.method_71464("Speed", this.field_6011.method_12789(SPEED));
        view.method_71464("BodyPitch", this.field_6011.method_12789(BODY_PITCH));
        view.method_71464("Roll", this.field_6011.method_12789(ROLL));
        view.method_71464("Steer", this.field_6011.method_12789(STEER));
        view.method_71464("TurretYaw", this.field_6011.method_12789(TURRET_YAW));
        view.method_71464("GunPitch", this.field_6011.method_12789(GUN_PITCH));
        view.method_71464("Hp", this.field_6011.method_12789(HP));
        view.method_71472("Destroyed", this.field_6011.method_12789(DESTROYED));
        view.method_71469("ModuleStates", this.field_6011.method_12789(MODULE_STATES));
        view.method_71469("SpentEra", this.field_6011.method_12789(SPENT_ERA));
        view.method_71472("Fire", this.field_6011.method_12789(FIRE));
        view.method_71465("FireTicks", fireTicksRemaining);
        view.method_71465("WreckTicks", wreckTicksRemaining);
    }

    protected void method_5749(class_11368 view) {
        this.field_6011.method_12778(BLUEPRINT_CODE, view.method_71428("BlueprintCode", ""));
        this.field_6011.method_12778(DEBUG_PART_ID, view.method_71428("DebugPartId", ""));
        this.field_6011.method_12778(DEBUG_SPIN, view.method_71428("DebugSpin", ""));
        this.field_6011.method_12778(EDITING, view.method_71433("Editing", false));
        this.field_6011.method_12778(SPEED, view.method_71423("Speed", 0f));
        this.field_6011.method_12778(BODY_PITCH, view.method_71423("BodyPitch", 0f));
        this.field_6011.method_12778(ROLL, view.method_71423("Roll", 0f));
        this.field_6011.method_12778(STEER, view.method_71423("Steer", 0f));
        this.field_6011.method_12778(TURRET_YAW, view.method_71423("TurretYaw", 0f));
        this.field_6011.method_12778(GUN_PITCH, view.method_71423("GunPitch", 0f));
        this.field_6011.method_12778(HP, view.method_71423("Hp", (float) VehicleDamage.maxHp(getBlueprint(), WTMCMod.partRegistry())));
        this.field_6011.method_12778(DESTROYED, view.method_71433("Destroyed", false));
        this.field_6011.method_12778(MODULE_STATES, view.method_71428("ModuleStates", ""));
        this.field_6011.method_12778(SPENT_ERA, view.method_71428("SpentEra", ""));
        this.field_6011.method_12778(FIRE, view.method_71433("Fire", false));
        fireTicksRemaining = view.method_71424("FireTicks", 0);
        wreckTicksRemaining = view.method_71424("WreckTicks", -1);
    }
}
