package com.braberex.wtmc.combat;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.WTMCSounds;
import com.braberex.wtmc.battle.BattleSession;
import com.braberex.wtmc.battle.BattleTeam;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.core.WTMCPaths;
import com.braberex.wtmc.networking.HitMarkerPayload;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;

import org.joml.Vector3f;

/**
 * A simulated shell projectile. Each server tick:
 *   1. Sweep for a vehicle hit via {@link VehicleSweep}.
 *   2. Raycast for a block hit and sweep for living entities along the same segment.
 *   3. Whichever hit is nearest wins.
 *   4. If no hit, advance position and step the velocity.
 *   5. Despawn after {@link #MAX_LIFE_TICKS} (5 s).
 *
 * <p>Penetration / damage against vehicles is applied inside {@link #onVehicleImpact}. Terrain and
 * entity impacts play effects, apply HE splash damage and carve HE craters.
 */
public class ShellEntity extends class_1297 {

    /** Max in-flight lifetime in ticks (5 s). */
    public static final int MAX_LIFE_TICKS = 100;

    /** Gravity subtracted from the vertical velocity each tick. */
    public static final double GRAVITY_PER_TICK = 0.005;

    private static final class_2940<Float> VEL_X = class_2945.method_12791(ShellEntity.class, class_2943.field_13320);
    private static final class_2940<Float> VEL_Y = class_2945.method_12791(ShellEntity.class, class_2943.field_13320);
    private static final class_2940<Float> VEL_Z = class_2945.method_12791(ShellEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> TRACER = class_2945.method_12791(ShellEntity.class, class_2943.field_13323);
    /** When true, flight is integrated by {@link RocketBallistics} instead of gravity only.
     *  Set by {@link #launchRocket}; {@link #launch} leaves it false. */
    private static final class_2940<Boolean> IS_ROCKET = class_2945.method_12791(ShellEntity.class, class_2943.field_13323);
    /** When true, this entity is an air-dropped bomb (carrier velocity, gravity-bound, no tracer). */
    private static final class_2940<Boolean> IS_BOMB = class_2945.method_12791(ShellEntity.class, class_2943.field_13323);
    /** When true, this entity is a guided missile. Set by {@link #launchMissile}. */
    private static final class_2940<Boolean> IS_MISSILE = class_2945.method_12791(ShellEntity.class, class_2943.field_13323);
    /** Entity id the missile pursues. -1 = unguided flight (hold course). */
    private static final class_2940<Integer> GUIDANCE_TARGET_ID = class_2945.method_12791(ShellEntity.class, class_2943.field_13327);

    /** LOS direction from the previous tick, used by proportional navigation. Null before the
     *  first guided tick. */
    private Vector3f prevLosDir;

    /** How far ahead along the gunner's line of sight a beam-riding missile aims, in blocks. */
    private static final double SACLOS_LEAD_BLOCKS = 14.0;

    /** Whether this missile rides the gunner's beam instead of pursuing
     *  {@code GUIDANCE_TARGET_ID}. */
    private boolean saclosGuided;

    /** Ballistic spec of the fired round; null until launched. */
    private ShellSpec shell;

    /**
     * Defaults to false and is saved as "SaclosGuided". Guidance reads it only on the server.
     */
    public void setSaclosGuided(boolean saclosGuided) {
        this.saclosGuided = saclosGuided;
    }

    /** The player driving the shooter vehicle, or null when the vehicle is gone or not driven
     *  by a player. */
    private class_1657 saclosGunner(class_3218 world) {
        VehicleEntity shooter = resolveShooterVehicle(world);
        if (shooter == null || !shooter.method_5805() || shooter.method_31481()) return null;
        // A non-player driver counts as no gunner, so a beam-riding missile keeps its current
        // heading.
        return shooter.getDriver() instanceof class_1657 p ? p : null;
    }

    /** Decoy retarget seam; currently returns the target unchanged. */
    private class_1297 applyDecoyHook(class_3218 world, class_1297 currentTarget) {
        // Whatever this returns still goes through the liveness check in integrateMissile.
        return currentTarget;
    }

    private int ageTicks = 0;
    /** Set on first hit so we don't double-apply damage on the next tick. */
    private boolean impacted = false;
    /** Distance travelled since the muzzle; fed to the penetration model. */
    private double traveledDistance = 0;
    /** Per-shell RNG for the penetration rolls and module hits. */
    private final Random rng = new Random();

    /** Server-side config cache — loaded on first use via {@link #damageModelConfig}. */
    private static DamageModelConfig cachedDamageModelConfig;

    public ShellEntity(class_1299<? extends ShellEntity> type, class_1937 world) {
        super(type, world);
        this.method_5875(true);
        this.field_5960 = true;
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(VEL_X, 0F);
        builder.method_56912(VEL_Y, 0F);
        builder.method_56912(VEL_Z, 0F);
        builder.method_56912(TRACER, true);
        builder.method_56912(IS_ROCKET, false);
        builder.method_56912(IS_BOMB, false);
        builder.method_56912(IS_MISSILE, false);
        builder.method_56912(GUIDANCE_TARGET_ID, -1);
    }

    /**
     * Place the shell at the muzzle and fire it along {@code directionUnit} at the shell's
     * muzzle velocity.
     */
    public void launch(class_243 muzzleWorldPos, class_243 directionUnit, ShellSpec shell) {
        this.method_5814(muzzleWorldPos.field_1352, muzzleWorldPos.field_1351, muzzleWorldPos.field_1350);
        this.shell = shell;
        // Example: 800 m/s is 40 blocks per tick.
        double speedPerTick = shell.velocityMs() / 20.0; // m/s → blocks/tick
        // The direction is normalized again, so callers may pass a non-unit vector.
        class_243 v = directionUnit.method_1029().method_1021(speedPerTick);
        this.field_6011.method_12778(VEL_X, (float) v.field_1352);
        this.field_6011.method_12778(VEL_Y, (float) v.field_1351);
        this.field_6011.method_12778(VEL_Z, (float) v.field_1350);
        this.field_6011.method_12778(TRACER, shell.tracer());
        // Velocity is kept both in tracked data, which is read each tick, and in the entity's own
        // motion, which playOutcomeFeedback reads.
        this.method_18799(v);
    }

    /**
     * Spawn a rocket. Identical to {@link #launch} but flags the entity so its flight is
     * integrated by {@link RocketBallistics} instead of gravity only.
     */
    public void launchRocket(class_243 muzzleWorldPos, class_243 directionUnit, ShellSpec shell) {
        launch(muzzleWorldPos, directionUnit, shell);
        // launch leaves IS_ROCKET untouched, so the flag is only set here, after launch.
        this.field_6011.method_12778(IS_ROCKET, true);
    }

    public boolean isRocket() { return this.field_6011.method_12789(IS_ROCKET); }

    /**
     * Spawn an air-dropped bomb. A bomb keeps the carrier's velocity and then falls under
     * gravity; it has no tracer. Flags {@link #IS_BOMB}.
     */
    public void launchBomb(class_243 muzzleWorldPos, class_243 carrierVelocity, ShellSpec shell) {
        this.method_5814(muzzleWorldPos.field_1352, muzzleWorldPos.field_1351, muzzleWorldPos.field_1350);
        this.shell = shell;
        this.field_6011.method_12778(VEL_X, (float) carrierVelocity.field_1352);
        this.field_6011.method_12778(VEL_Y, (float) carrierVelocity.field_1351);
        this.field_6011.method_12778(VEL_Z, (float) carrierVelocity.field_1350);
        this.field_6011.method_12778(TRACER, false);
        this.field_6011.method_12778(IS_BOMB, true);
        this.method_18799(carrierVelocity);
    }

    public boolean isBomb() { return this.field_6011.method_12789(IS_BOMB); }

    /**
     * Spawn a guided missile. Like {@link #launch}, but flags {@link #IS_MISSILE} and stores
     * {@code target} (may be null for unguided flight) as the guidance target.
     */
    public void launchMissile(class_243 muzzleWorldPos, class_243 directionUnit, ShellSpec shell, class_1297 target) {
        launch(muzzleWorldPos, directionUnit, shell);
        this.field_6011.method_12778(IS_MISSILE, true);
        // Entity ids are non-negative, so -1 can stand for "no target".
        this.field_6011.method_12778(GUIDANCE_TARGET_ID, target == null ? -1 : target.method_5628());
    }

    public boolean isMissile() { return this.field_6011.method_12789(IS_MISSILE); }

    /** Resolve the guidance target entity from its stored id, or null if absent / unguided. */
    public class_1297 guidanceTarget(class_1937 world) {
        int id = this.field_6011.method_12789(GUIDANCE_TARGET_ID);
        if (id < 0) return null;
        return world.method_8469(id);
    }

    /** Shooter info used by the impact resolver for damage and credit assignment. */
    private double gunCaliberMm;
    private UUID shooterVehicleId;

    public void setShooter(double gunCaliberMm, VehicleEntity shooterVehicle) {
        this.gunCaliberMm = gunCaliberMm;
        this.shooterVehicleId = shooterVehicle == null ? null : shooterVehicle.method_5667();
    }

    public class_243 velocity() {
        return new class_243(this.field_6011.method_12789(VEL_X), this.field_6011.method_12789(VEL_Y),
                this.field_6011.method_12789(VEL_Z));
    }

    public boolean hasTracer() { return this.field_6011.method_12789(TRACER); }

    public ShellSpec shellSpec() { return shell; }

    // ---------------------------------------------------------- movement

    @Override
    public void method_5773() {
        super.method_5773();
        // Removal waits one tick after the hit, so the shell sits at the impact point for that
        // tick. The flag stops that extra tick from sweeping and hitting again.
        if (impacted) {
            this.method_31472();
            return;
        }
        class_243 prevPos = this.method_73189();
        class_243 v = velocity();
        // Position advances with the old velocity, and the new velocity is stepped afterwards.
        class_243 newPos = prevPos.method_1019(v);

        // Sweep vehicles, blocks and living entities along this tick's segment.
        if (this.method_73183() instanceof class_3218 serverWorld) {
            VehicleEntity shooterVehicle = resolveShooterVehicle(serverWorld);
            VehicleSweep.Hit vehicleHit = VehicleSweep.sweep(serverWorld, prevPos, newPos, this, shooterVehicle);
            class_239 blockHit = serverWorld.method_17742(new class_3959(
                prevPos, newPos,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                this
            ));
            boolean hasBlockHit = blockHit.method_17783() == class_239.class_240.field_1332;
            EntityHit entityHit = findEntityHit(serverWorld, prevPos, newPos, shooterVehicle);

            double vehicleDist = vehicleHit != null ? vehicleHit.distance() : Double.MAX_VALUE;
            // Block distance is measured from the start of the segment, the same origin as the
            // vehicle and entity distances.
            double blockDist   = hasBlockHit ? prevPos.method_1022(blockHit.method_17784()) : Double.MAX_VALUE;
            double entityDist  = entityHit != null ? entityHit.dist() : Double.MAX_VALUE;

            // Nearest hit wins; on a tie the vehicle goes first, then the entity, then the block.
            if (vehicleHit != null && vehicleDist <= blockDist && vehicleDist <= entityDist) {
                onVehicleImpact(serverWorld, vehicleHit);
                return;
            }
            if (entityHit != null && entityDist <= blockDist) {
                onEntityImpact(serverWorld, entityHit);
                return;
            }
            if (hasBlockHit) {
                onImpact(serverWorld, blockHit.method_17784());
                return;
            }
        }

        // No impact — advance through the air. Rockets step through RocketBallistics, missiles
        // through their guidance, everything else keeps a gravity-only roll.
        this.method_5814(newPos.field_1352, newPos.field_1351, newPos.field_1350);
        // Distance only builds up on ticks with no hit. The final partial segment up to the impact
        // is not counted in the penetration range.
        traveledDistance += prevPos.method_1022(newPos);
        // Missile exhaust trail.
        if (this.isMissile() && this.method_73183() instanceof class_3218 trailWorld) {
            trailWorld.method_65096(class_2398.field_11251,
                    newPos.field_1352, newPos.field_1351, newPos.field_1350, 1, 0.02, 0.02, 0.02, 0.0);
        }
        class_243 newVel;
        // The rocket flag is checked first, so a shell flagged as both rocket and missile flies as
        // a rocket.
        if (this.isRocket()) {
            Vector3f stepped = RocketBallistics.integrate(
                new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350),
                ageTicks
            ).newVelocity();
            newVel = new class_243(stepped.x, stepped.y, stepped.z);
        } else if (this.isMissile()) {
            newVel = integrateMissile(v, newPos);
        } else {
            // Gravity-only drop is cumulative: after 100 ticks the vertical velocity has fallen by
            // 0.5 blocks/tick and the shell has dropped about 0.005 × (0 + 1 + … + 99) ≈ 24.75
            // blocks below its launch line.
            newVel = new class_243(v.field_1352, v.field_1351 - GRAVITY_PER_TICK, v.field_1350);
        }
        this.field_6011.method_12778(VEL_X, (float) newVel.field_1352);
        this.field_6011.method_12778(VEL_Y, (float) newVel.field_1351);
        this.field_6011.method_12778(VEL_Z, (float) newVel.field_1350);
        this.method_18799(newVel);

        ageTicks++;
        // With ageTicks counting up from 0, the shell is removed after its 100th flight tick. At
        // 40 blocks/tick that is a range of about 4000 blocks.
        if (ageTicks >= MAX_LIFE_TICKS) this.method_31472();
    }

    /** Advance a guided missile one tick. For the first 200 ticks a beam-riding missile turns
     *  toward a point {@link #SACLOS_LEAD_BLOCKS} ahead on its gunner's line of sight, and any
     *  other missile steers by proportional navigation onto its live guidance target. Speed is
     *  kept, a small boost is added during the first 20 ticks, and gravity applies. */
    private class_243 integrateMissile(class_243 v, class_243 newPos) {
        Vector3f missileVel = new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350);
        // A zero velocity has no direction, so +Z is the fallback heading.
        Vector3f turnedDir = missileVel.lengthSquared() > 1e-12f
                ? new Vector3f(missileVel).normalize()
                : new Vector3f(0f, 0f, 1f);
        float speed = missileVel.length();

        // Guidance needs the server world to resolve the gunner or target. On the client the
        // missile holds its heading.
        if (ageTicks < 200 && this.method_73183() instanceof class_3218 serverWorld) {
            if (saclosGuided) {
                class_1657 gunner = saclosGunner(serverWorld);
                if (gunner != null) {
                    class_243 eye = gunner.method_33571();
                    class_243 look = gunner.method_5828(1.0f);
                    Vector3f missilePos = new Vector3f((float) newPos.field_1352, (float) newPos.field_1351,
                            (float) newPos.field_1350);
                    Vector3f beamOrigin = new Vector3f((float) eye.field_1352, (float) eye.field_1351,
                            (float) eye.field_1350);
                    Vector3f beamDir = new Vector3f((float) look.field_1352, (float) look.field_1351,
                            (float) look.field_1350);
                    if (beamDir.lengthSquared() > 1e-12f) {
                        beamDir.normalize();
                        // Project the missile onto the beam, then aim a fixed lead further along it.
                        Vector3f toMissile = new Vector3f(missilePos).sub(beamOrigin);
                        // Clamping at zero means a missile behind the gunner's eye aims at a point
                        // measured from the eye, never at one behind it.
                        float along = Math.max(0f, toMissile.dot(beamDir));
                        Vector3f beamPoint = new Vector3f(beamOrigin)
                                .add(new Vector3f(beamDir).mul(along + (float) SACLOS_LEAD_BLOCKS));
                        Vector3f desired = beamPoint.sub(missilePos);
                        turnedDir = GuidanceMath.turnToward(turnedDir, desired);
                    }
                }
            } else {
                class_1297 target = guidanceTarget(serverWorld);
                target = applyDecoyHook(serverWorld, target);
                if (target != null && target.method_5805() && !target.method_31481()) {
                    Vector3f missilePos = new Vector3f((float) newPos.field_1352, (float) newPos.field_1351,
                            (float) newPos.field_1350);
                    class_243 targetPosVec = target.method_73189();
                    Vector3f targetPos = new Vector3f((float) targetPosVec.field_1352,
                            (float) targetPosVec.field_1351, (float) targetPosVec.field_1350);
                    class_243 targetVelVec = target.method_18798();
                    Vector3f targetVel = new Vector3f((float) targetVelVec.field_1352,
                            (float) targetVelVec.field_1351, (float) targetVelVec.field_1350);
                    Vector3f losDir = new Vector3f(targetPos).sub(missilePos);
                    if (losDir.lengthSquared() > 1e-12f) {
                        losDir.normalize();
                        // First guided tick has no prior LOS — use the current one.
                        Vector3f prevLos = prevLosDir != null ? prevLosDir : losDir;
                        double closingSpeed = GuidanceMath.closingSpeed(missilePos, missileVel, targetPos, targetVel);
                        turnedDir = GuidanceMath.proportionalNavigation(missilePos, missileVel, prevLos, targetPos,
                                closingSpeed);
                        // History is only updated when the LOS is usable. A target sitting on the
                        // missile keeps the older direction.
                        prevLosDir = losDir;
                    }
                } else {
                    // Dropping the history on a lost or dead target means a reacquired target
                    // starts fresh, not from a stale LOS.
                    prevLosDir = null;
                }
            }
        }

        // Guidance only changes direction. Speed is carried over unchanged before the boost and
        // gravity are applied.
        Vector3f result = new Vector3f(turnedDir).mul(speed);
        // Acceleration boost — first ticks only.
        if (ageTicks < 20 && speed > 1e-9f) {
            // The boost adds 0.08 blocks/tick of speed each tick for ticks 0–19, up to 1.6
            // blocks/tick in total. A missile with no speed gets no boost and keeps its fallback
            // direction.
            result.add(new Vector3f(turnedDir).mul(0.08f));
        }
        result.y -= (float) GRAVITY_PER_TICK;
        return new class_243(result.x, result.y, result.z);
    }

    /** Entity-sweep hit: the nearest living entity, the entry point on its box and the distance
     *  from the segment start. */
    private record EntityHit(class_1309 entity, class_243 pos, double dist) {}

    /** Entity-sweep — find living entities whose inflated bounding box the flight segment
     *  crosses, skipping anyone seated in the shooter's own vehicle. Closest entry wins. */
    private EntityHit findEntityHit(
            class_3218 world, class_243 from, class_243 to,
            VehicleEntity shooterVehicle
    ) {
        // The query box covers the whole segment plus 1 block. Exact hits are then tested per
        // entity.
        class_238 searchBox = new class_238(from, to).method_1014(1.0);
        EntityHit best = null;
        for (class_1297 e : world.method_8333(this, searchBox, c ->
                c instanceof class_1309 && c.method_5805())) {
            // Seat-self-exclusion — occupants of the firing vehicle would otherwise be hit first.
            if (e.method_5854() instanceof SeatEntity seat
                    && seat.getParentVehicle() == shooterVehicle) continue;
            // The 0.15-block inflation widens each target box so a fast segment still catches thin
            // targets. The hit point is where the segment enters the inflated box.
            Optional<class_243> hit = e.method_5829().method_1014(0.15).method_992(from, to);
            if (hit.isEmpty()) continue;
            double d = from.method_1022(hit.get());
            // Using strict less-than, an equally near entity keeps the one found first.
            if (best != null && !(d < best.dist())) continue;
            best = new EntityHit((class_1309) e, hit.get(), d);
        }
        return best;
    }

    /** Entity-sweep impact handler. Applies caliber-scaled direct damage to the entity; HE
     *  shells additionally deal splash damage, and HE rounds carve a crater. */
    private void onEntityImpact(
            class_3218 world, EntityHit hit
    ) {
        ShellSpec s = this.shell;
        boolean explosive = s != null && s.heFillerG() != null && s.heFillerG() > 0;

        class_1309 attacker = shooterDriver(world);

        // Direct damage scales with the square of the gun caliber.
        float direct = (float) (gunCaliberMm * gunCaliberMm * 0.1);
        hit.entity().field_6008 = 0;
        hit.entity().method_64397(world, world.method_48963().method_48819(this, attacker), direct);

        if (explosive) splashDamage(world, hit.pos());
        // This runs for every shell type. heTerrainCrater itself limits craters to type "he" with
        // positive filler.
        heTerrainCrater(world, hit.pos());
        CombatEffects.groundImpact(world, hit.pos(), explosive,
            world.field_9229, explosive && s.heFillerG() != null ? s.heFillerG().doubleValue() : 0.0);
        world.method_43128(null, hit.pos().field_1352, hit.pos().field_1351, hit.pos().field_1350,
            explosive ? WTMCSounds.IMPACT_HE : WTMCSounds.IMPACT_AP,
            class_3419.field_15248, 0.6f, 1.1f);
        this.method_5814(hit.pos().field_1352, hit.pos().field_1351, hit.pos().field_1350);
        this.impacted = true;
    }

    /** Apply blast damage to all living entities within a filler-derived radius. Damage falls
     *  off quadratically to zero at the radius; hits of 1 or less are dropped. Only called for
     *  explosive shells. */
    private void splashDamage(class_3218 world, class_243 center) {
        // Unboxed without a null check. Callers only reach this when filler is non-null and
        // positive.
        double filler = shell.heFillerG();
        // cbrt scaling: 1 kg of filler gives a 5 m radius, capped at 30 m.
        double radius = Math.min(5.0 * Math.cbrt(filler / 1000.0), 30.0);
        // Example: 1000 g of filler gives a peak of 30 damage at the centre.
        float maxDamage = (float) (20.0 + filler / 100.0);

        class_1309 attacker = shooterDriver(world);
        class_238 box = class_238.method_30048(
            center, radius * 2, radius * 2, radius * 2);
        for (class_1297 e : world.method_8333(this, box,
                target -> target instanceof class_1309
                    && target.method_5805())) {
            // Distance is measured to the entity's position, not to the nearest point of its box.
            double d = Math.sqrt(e.method_5707(center));
            if (d > radius) continue;
            // 1.0 at the centre, 0.0 at the radius edge; squared below.
            double falloff = 1.0 - (d / radius);
            float dmg = (float) (maxDamage * falloff * falloff);
            // Example: with 1000 g of filler, the point halfway to the edge takes 30 × 0.5² = 7.5.
            // Nothing past about 4.1 m is hit, because there 30 × falloff² drops to 1.
            if (dmg <= 1.0F) continue;
            ((class_1309) e).field_6008 = 0;
            ((class_1309) e).method_64397(world, world.method_48963().method_48819(this, attacker), dmg);
        }
    }

    /** Break blocks inside the HE blast radius (tunables from {@code damage_model.json}).
     *  No-op outside HE shells and when {@code heTerrainDestruction} is off. Radius scales with
     *  cbrt(filler) times {@code heTerrainRadiusScale}; air, fluid-filled and unbreakable blocks
     *  and blocks with blast resistance above {@code heTerrainMaxResistance} are left intact. */
    private void heTerrainCrater(class_3218 world, class_243 center) {
        if (shell == null || !"he".equals(shell.type())) return;
        DamageModelConfig config = damageModelConfig();
        if (!config.heTerrainDestruction) return;
        double filler = shell.heFillerG() == null ? 0.0 : shell.heFillerG();
        if (filler <= 0) return;
        // Example: 1000 g of filler with a scale of 1.0 gives a radius of 2.2, so r = 3 and 343
        // block positions are checked against r² = 4.84.
        double radius = (1.0 + Math.cbrt(filler / 1000.0) * 1.2) * config.heTerrainRadiusScale;
        // Below 0.8 the sphere would barely reach past the centre block, so no crater is carved.
        if (radius < 0.8) return;
        int r = (int) Math.ceil(radius);
        double r2 = radius * radius;
        // The crater is centred on the block that contains the impact point, and one mutable
        // position is reused for every offset.
        class_2338 base = class_2338.method_49638(center);
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            // Cube offsets outside the sphere are skipped. Cost grows with (2r + 1)³.
            if (dx * dx + dy * dy + dz * dz > r2) continue;
            pos.method_10103(base.method_10263() + dx, base.method_10264() + dy, base.method_10260() + dz);
            class_2680 state = world.method_8320(pos);
            if (state.method_26215() || !state.method_26227().method_15769()) continue;
            if (state.method_26214(world, pos) < 0F) continue;  // unbreakable, e.g. bedrock
            if (state.method_26204().method_9520() > config.heTerrainMaxResistance) continue;
            if (config.heTerrainDropItems) {
                world.method_8651(pos, true, this);
            } else {
                // Flag 3 notifies neighbours and sends the change to clients.
                world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            }
        }
    }

    /** Shared helper — the shooter vehicle's controlling passenger is the credited attacker. */
    private class_1309 shooterDriver(
            class_3218 world) {
        VehicleEntity shooter = resolveShooterVehicle(world);
        // This may be null, and then the damage source carries no attacker.
        return shooter != null ? shooter.method_5642() : null;
    }

    private void onImpact(class_3218 world, class_243 impactPos) {
        // Terrain impact: ground effects scaled by HE filler, splash damage for explosive shells,
        // crater for HE rounds.
        ShellSpec s = this.shell;
        boolean explosive = s != null && s.heFillerG() != null && s.heFillerG() > 0;
        CombatEffects.groundImpact(world, impactPos, explosive,
            world.field_9229, explosive && s.heFillerG() != null ? s.heFillerG().doubleValue() : 0.0);
        if (explosive) splashDamage(world, impactPos);
        heTerrainCrater(world, impactPos);
        world.method_43128(null, impactPos.field_1352, impactPos.field_1351, impactPos.field_1350,
            WTMCSounds.IMPACT_HE, class_3419.field_15248, 0.5f, 1.2f);
        this.method_5814(impactPos.field_1352, impactPos.field_1351, impactPos.field_1350);
        this.impacted = true;
    }

    /** Resolve a vehicle hit: friendly-fire check, penetration, damage, feedback and the
     *  shooter's hit marker. */
    private void onVehicleImpact(
            class_3218 world,
            VehicleSweep.Hit hit
    ) {
        class_243 impactPos = hit.worldPos();
        // The shell is placed and marked spent before the friendly-fire check. A friendly hit
        // still ends its flight.
        this.method_5814(impactPos.field_1352, impactPos.field_1351, impactPos.field_1350);
        this.impacted = true;

        // Friendly fire disabled: the shell is spent without damage, effects or hit marker.
        if (isFriendlyFire(world, hit)) {
            return;
        }
        // Credit the shooter on the victim before resolving damage.
        noteAttackerFromShooter(world, hit.vehicle());

        PenetrationCalc.Outcome outcome =
            PenetrationCalc.Outcome.NON_PEN;
        // This stays empty unless the shell penetrates and some module's state changes.
        List<String> damageLabels = List.of();
        if (shell != null) {
            PenetrationCalc.Result result = resolvePenetration(world, hit);
            // Reactive (ERA) armour on the struck part is consumed by any resolved hit.
            consumeReactiveArmor(hit);
            outcome = result.outcome();
            applyOutcomeDamage(world, hit, result);
            // Only a shell that penetrated damages the modules behind the armour.
            if (outcome == PenetrationCalc.Outcome.PEN) {
                damageLabels = applyAfterArmorDamage(world, hit, result);
            }
            playOutcomeFeedback(world, impactPos, outcome);
        } else {
            // No shell spec → no penetration model available; play the non-pen feedback.
            playOutcomeFeedback(world, impactPos, outcome);
        }
        // The marker is sent for every vehicle hit that is not friendly fire, including NON_PEN
        // with no labels when there is no shell spec.
        notifyShooterOfHit(world, outcome, damageLabels);
    }

    /** Module damage behind the armour after a penetration. A main ray carries the spare
     *  penetration into the vehicle; explosive shells add fragment rays, kinetic rounds add a
     *  spall cone when enough penetration is left over. Each module is hit at most once, until
     *  the vehicle is destroyed. Returns labels of the modules whose state changed, for the
     *  shooter's hit marker. */
    private List<String> applyAfterArmorDamage(
            class_3218 world,
            VehicleSweep.Hit hit,
            PenetrationCalc.Result result
    ) {
        VehicleEntity vehicle = hit.vehicle();
        DamageModelConfig config = damageModelConfig();
        List<ModuleMap.Module> modules = vehicle.getModuleMap();
        // A vehicle with no module map takes no after-armour damage and produces no labels.
        if (modules.isEmpty()) return List.of();

        // Rays run in the vehicle-local frame, from the impact point along the flight direction.
        Vector3f localFrom = VehicleSweep
            .worldPointToVehicleLocal(vehicle, hit.worldPos());
        class_243 v = velocity();
        // With no velocity there is no ray direction, so no modules are hit.
        if (v.method_1027() < 1e-12) return List.of();
        Vector3f worldDir = new Vector3f(
            (float) v.field_1352, (float) v.field_1351, (float) v.field_1350).normalize();
        Vector3f localDir = VehicleSweep
            .rotateYawInverse(worldDir, vehicle.method_36454());
        // Spare penetration is what the main ray carries past the plate. Example: 150 mm of
        // penetration against 100 mm effective leaves 50 mm.
        double sparePenMm = result.penMm() - result.effMm();

        List<AfterArmorRay.ModuleHit> hits =
            new ArrayList<>(
                AfterArmorRay.mainRay(
                    localFrom, localDir, sparePenMm, modules, config));
        // Explosive rounds always get fragment rays, whatever penetration is left over. Kinetic
        // rounds get the spall cone only at or above spallMinSparePenMm.
        if (shell.heFillerG() != null && shell.heFillerG() > 0) {
            hits.addAll(AfterArmorRay.fragmentRays(
                localFrom, localDir, modules, config));
        } else if (sparePenMm >= config.spallMinSparePenMm) {
            hits.addAll(AfterArmorRay.fragmentRays(
                localFrom, localDir, modules, config.spallConeCount,
                config.spallConeHalfAngleDeg, config.spallConeLengthM));
        }
        // Each module is hit at most once, with the first ray to reach it winning. LinkedHashMap
        // keeps that order, so main-ray hits come before fragment or spall hits.
        LinkedHashMap<String, ModuleMap.Module> unique = new LinkedHashMap<>();
        for (AfterArmorRay.ModuleHit h : hits)
            unique.putIfAbsent(h.module().key(), h.module());
        List<String> labels = new ArrayList<>();
        for (ModuleMap.Module module : unique.values()) {
            boolean changed = vehicle.applyModuleHit(world, module, rng.nextDouble());
            if (changed) labels.add(damageLabelOf(module));
            // Stopping here means modules later in the order take no hit and add no label once the
            // vehicle is destroyed.
            if (vehicle.isDestroyed()) break;
        }
        return labels;
    }

    /** Player-facing damage label for the hit-marker overlay. Crew with a role carry their role
     *  name ("Driver KO" / "Loader KO"); crew without one get a generic "Crew KO". The switch has
     *  no default arm, so adding a new {@link ModuleMap.ModuleKind} surfaces a compile error at
     *  this site. */
    private static String damageLabelOf(ModuleMap.Module module) {
        return switch (module.kind()) {
            // An empty role string falls back to "Crew KO" just like a null one.
            case CREW -> module.crewRole() != null && !module.crewRole().isEmpty()
                ? Character.toUpperCase(module.crewRole().charAt(0)) + module.crewRole().substring(1) + " KO"
                : "Crew KO";
            case AMMO -> "Ammo";
            case ENGINE -> "Engine";
            case FUEL -> "Fuel";
        };
    }

    /** Consume reactive (ERA) armour on the struck part. With a plate group hit, only groups the
     *  part's {@code plate_groups} declare (by exact name or "." / "_" prefix) are consumed — an
     *  empty list means every group is reactive. Without a plate group the whole part's ERA is
     *  consumed. No-op for non-reactive parts. */
    private void consumeReactiveArmor(VehicleSweep.Hit hit) {
        VehicleEntity vehicle = hit.vehicle();
        Blueprint bp = vehicle.getBlueprint();
        if (bp == null) return;
        var struckEntry = bp.parts().get(hit.nodeKey());
        var struckDef = struckEntry == null
            ? null
            : WTMCMod.partRegistry().resolve(struckEntry.part());
        if (struckDef == null || struckDef.armor() == null || !struckDef.armor().era()) return;
        if (hit.armorGroupName() != null) {
            List<String> explicitEraGroups = struckDef.armor().plateGroups();
            // Example: a declared group "front" matches "front", "front.upper" and "front_left",
            // but not "frontal".
            boolean isReactiveGroup = explicitEraGroups.isEmpty()
                || explicitEraGroups.stream().anyMatch(prefix ->
                    hit.armorGroupName().equals(prefix)
                    || hit.armorGroupName().startsWith(prefix + ".")
                    || hit.armorGroupName().startsWith(prefix + "_"));
            if (isReactiveGroup) vehicle.consumeEraPlate(hit.nodeKey(), hit.armorGroupName());
        } else {
            vehicle.consumeEraPart(hit.nodeKey());
        }
    }

    /** Resolve armour thickness + material at the hit (plate group, then typed face, then local
     *  normal), scale by the material multiplier, compute the impact angle and roll the
     *  penetration outcome via {@link PenetrationCalc}. */
    private PenetrationCalc.Result resolvePenetration(
            class_3218 world,
            VehicleSweep.Hit hit
    ) {
        DamageModelConfig config = damageModelConfig();
        // Struck part definition; null when the blueprint or registry isn't available.
        VehicleEntity vehicle = hit.vehicle();
        Blueprint bp = vehicle.getBlueprint();
        PartRegistry registry = WTMCMod.partRegistry();
        PartDef struckDef = null;
        if (bp != null && registry != null) {
            var entry = bp.parts().get(hit.nodeKey());
            if (entry != null) struckDef = registry.resolve(entry.part());
        }
        double nominalMm;
        String material;
        if (hit.armorGroupName() != null) {
            nominalMm = ArmorResolver.resolveArmorPlateThicknessMm(struckDef, hit.armorGroupName());
            material  = ArmorResolver.resolveArmorPlateMaterial(struckDef, hit.armorGroupName());
        } else if (hit.canonicalFace() != null) {
            nominalMm = ArmorResolver.resolveThicknessMmForFace(struckDef, hit.canonicalFace(), hit.animatedGroupName());
            material  = ArmorResolver.resolveMaterialForFace(struckDef, hit.canonicalFace(), hit.animatedGroupName());
        } else {
            nominalMm = ArmorResolver.resolveThicknessMm(struckDef, hit.localNormal());
            material  = ArmorResolver.resolveMaterial(struckDef, hit.localNormal());
        }
        // The material multiplier depends on the shell type as well as the material. A null type
        // is passed when there is no spec.
        nominalMm *= ArmorResolver.materialMultiplier(struckDef, material,
            shell != null ? shell.type() : null);
        // Impact angle between the flight direction and the hit normal rotated into the world
        // frame by the vehicle's yaw; 0 when there is no normal or no velocity.
        double angleDeg = 0.0;
        if (hit.localNormal() != null) {
            Vector3f worldNormal = VehicleSweep.rotateYawForward(
                hit.localNormal(), vehicle.method_36454());
            Vector3f velocityDir = new Vector3f(
                (float) velocity().field_1352, (float) velocity().field_1351, (float) velocity().field_1350);
            if (velocityDir.lengthSquared() > 1e-12f) {
                angleDeg = PenetrationCalc
                    .incidenceAngleDeg(velocityDir, worldNormal);
            }
        }
        // Both rolls are always drawn, in this order, whatever the outcome.
        double rand1 = rng.nextDouble();
        double rand2 = rng.nextDouble();
        return PenetrationCalc.resolve(
            shell, traveledDistance, angleDeg, nominalMm, rand1, rand2, config);
    }

    /** Structure damage to the struck vehicle: a flat configured amount on a penetration, the
     *  base damage scaled by the non-pen factor (HE or kinetic) on a non-pen, none on a
     *  ricochet. */
    private void applyOutcomeDamage(class_3218 world,
                                     VehicleSweep.Hit hit,
                                     PenetrationCalc.Result result) {
        // The shell is non-null here; its only caller runs this inside the shell != null branch.
        double baseDamage = VehicleDamage.damageOf(
            gunCaliberMm, shell.heFillerG());
        DamageModelConfig config = damageModelConfig();
        final double damage = switch (result.outcome()) {
            // A penetration deals a flat configured amount whatever the caliber. Module damage
            // comes separately through applyAfterArmorDamage.
            case PEN -> config.penStructureDamage;
            case NON_PEN -> baseDamage
                * ("he".equals(shell.type()) ? config.heNonPenDamageFactor : config.nonPenDamageFactor);
            case RICOCHET -> 0.0;
        };
        if (damage > 0) {
            hit.vehicle().applyShellDamage(world, damage);
        }
    }

    /** Visual/audio feedback per round outcome — sparks + soft ding for ricochet, brighter
     *  flash + crunch for penetration. Non-pen plays the ricochet feedback. */
    private void playOutcomeFeedback(class_3218 world, class_243 impactPos,
                                      PenetrationCalc.Outcome outcome) {
        // Effect direction: the shell's travel direction, straight down if it has none.
        class_243 dir = this.method_18798();
        // The tiny-length cutoff avoids normalizing a near-zero vector.
        dir = dir.method_1027() > 1e-6 ? dir.method_1029() : new class_243(0, -1, 0);
        switch (outcome) {
            case PEN -> {
                CombatEffects.penetration(
                    world, impactPos, dir, world.field_9229);
                world.method_43128(null, impactPos.field_1352, impactPos.field_1351, impactPos.field_1350,
                    WTMCSounds.IMPACT_HE,
                    class_3419.field_15248, 0.5f, 1.2f);
            }
            case RICOCHET, NON_PEN -> {
                CombatEffects.ricochet(
                    world, impactPos, dir, world.field_9229);
                world.method_43128(null, impactPos.field_1352, impactPos.field_1351, impactPos.field_1350,
                    WTMCSounds.IMPACT_AP,
                    class_3419.field_15248, 0.6f, 1.6f);
            }
        }
    }

    /** Lazily resolve the shell tunables from disk, falling back to in-memory defaults on error
     *  (e.g. read-only filesystem). Loaded once per JVM; restart picks up an edited file. */
    private static synchronized DamageModelConfig damageModelConfig() {
        // Whatever is cached, including the in-memory fallback after a failed load, stays for the
        // life of the JVM. A failed load is not retried.
        if (cachedDamageModelConfig == null) {
            try {
                cachedDamageModelConfig = DamageModelConfig.loadOrCreateDefault(
                    WTMCPaths.configDir());
            } catch (IOException e) {
                WTMCMod.LOGGER.warn(
                    "[wtmc] failed to load/create damage_model.json, using in-memory defaults", e);
                cachedDamageModelConfig = new DamageModelConfig();
            }
        }
        return cachedDamageModelConfig;
    }

    private VehicleEntity resolveShooterVehicle(class_3218 world) {
        if (shooterVehicleId == null) return null;
        // The shooter is looked up by UUID on every call. The result is null once that vehicle is
        // removed or not loaded in this world.
        class_1297 e = world.method_66347(shooterVehicleId);
        return e instanceof VehicleEntity v ? v : null;
    }

    private void noteAttackerFromShooter(class_3218 world,
                                         VehicleEntity victim) {
        VehicleEntity shooterVehicle = resolveShooterVehicle(world);
        if (shooterVehicle == null) return;
        // Only a server-player driver is credited. AI or empty vehicles leave no attacker note.
        if (shooterVehicle.getDriver() instanceof class_3222 shooter) {
            victim.noteAttacker(shooter.method_5667(), world.method_75260());
        }
    }

    /** Friendly-fire short-circuit — true when the shooter and struck vehicle belong to the
     *  same {@link BattleTeam} and the battle config disables friendly fire. Unassigned vehicles
     *  ({@code team == null}) are never treated as friendly. */
    private boolean isFriendlyFire(class_3218 world,
                                   VehicleSweep.Hit hit) {
        VehicleEntity shooterVehicle = resolveShooterVehicle(world);
        if (shooterVehicle == null) return false;

        BattleTeam shooterTeam = shooterVehicle.getTeam();
        BattleTeam victimTeam = hit.vehicle().getTeam();
        // Teams are compared by reference. A null team on either side never counts as friendly.
        if (shooterTeam == null || victimTeam == null || shooterTeam != victimTeam) return false;
        return !BattleSession.battleConfig().friendlyFire;
    }

    private void notifyShooterOfHit(class_3218 world,
                                    PenetrationCalc.Outcome outcome,
                                    List<String> damageLabels) {
        VehicleEntity shooterVehicle = resolveShooterVehicle(world);
        if (shooterVehicle == null) return;
        // Only a player driver receives the hit marker.
        if (shooterVehicle.getDriver() instanceof class_3222 driver) {
            ServerPlayNetworking.send(
                driver, new HitMarkerPayload(outcome, damageLabels));
        }
    }

    /** Shells ignore damage and are neither collidable nor pickable. */
    @Override public boolean method_64397(class_3218 world, class_1282 source, float amount) { return false; }
    @Override public boolean method_30948(class_1297 other) { return false; }
    @Override public boolean method_5810() { return false; }

    // ---------------------------------------------------------- saving / loading

    @Override
    protected void method_5652(class_11372 view) {
        // Velocity and the flight flags live in synced tracked data, so they are written by hand
        // here. The shell spec, shooter, travelled distance, guidance history and impacted flag
        // are not written. After a reload, shell is null, so a vehicle hit takes the non-pen path
        // and HE splash and craters are skipped.
        view.method_71464("VelX", this.field_6011.method_12789(VEL_X));
        view.method_71464("VelY", this.field_6011.method_12789(VEL_Y));
        view.method_71464("VelZ", this.field_6011.method_12789(VEL_Z));
        view.method_71472("Tracer", this.field_6011.method_12789(TRACER));
        view.method_71472("IsRocket", isRocket());
        view.method_71472("IsBomb", isBomb());
        view.method_71472("IsMissile", isMissile());
        view.method_71465("GuidanceTargetId", this.field_6011.method_12789(GUIDANCE_TARGET_ID));
        view.method_71472("SaclosGuided", saclosGuided);
        view.method_71465("Age", ageTicks);
    }

    @Override
    protected void method_5749(class_11368 view) {
        // The fallbacks match the defaults registered in method_5693, so a missing key behaves
        // like a freshly spawned shell.
        this.field_6011.method_12778(VEL_X, view.method_71423("VelX", 0F));
        this.field_6011.method_12778(VEL_Y, view.method_71423("VelY", 0F));
        this.field_6011.method_12778(VEL_Z, view.method_71423("VelZ", 0F));
        this.field_6011.method_12778(TRACER, view.method_71433("Tracer", true));
        this.field_6011.method_12778(IS_ROCKET, view.method_71433("IsRocket", false));
        this.field_6011.method_12778(IS_BOMB, view.method_71433("IsBomb", false));
        this.field_6011.method_12778(IS_MISSILE, view.method_71433("IsMissile", false));
        this.field_6011.method_12778(GUIDANCE_TARGET_ID, view.method_71424("GuidanceTargetId", -1));
        this.saclosGuided = view.method_71433("SaclosGuided", false);
        ageTicks = view.method_71424("Age", 0);
    }
}
