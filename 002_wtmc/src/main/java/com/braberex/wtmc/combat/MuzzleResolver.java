package com.braberex.wtmc.combat;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Resolves the world-space firing origin and direction of a gun mount.
 * Pure math — no Minecraft dependencies.
 *
 * <p>The gun node transform is applied first; on top of it come:
 * <ol>
 *   <li><b>Entity-yaw</b> around {@code +Y} by {@code -entityYawDeg}.</li>
 *   <li><b>Body-pitch</b> around the local {@code +X} by
 *       {@code -bodyPitchDeg}, then <b>roll</b> around {@code +Z} by
 *       {@code rollDeg}.</li>
 * </ol>
 * The vehicle's world position is added to the rotated muzzle position.
 */
public final class MuzzleResolver {

    private MuzzleResolver() {}

    /**
     * Result of a muzzle resolve. {@code worldPos} is in world-space
     * coordinates; {@code worldDir} is the gun's line of fire, normalised
     * unless it is zero-length.
     */
    public record Muzzle(Vector3f worldPos, Vector3f worldDir) {}

    /** Resolve without body-pitch or roll. Equivalent to both being 0. */
    public static Muzzle resolve(Matrix4f gunNodeTransform,
                                 Vector3f muzzleTipLocal,
                                 Vector3f vehicleWorldPos,
                                 float vehicleYawDeg) {
        // Zero pitch and roll skip those rotations exactly, so this overload matches the full one
        // called with 0, 0.
        return resolve(gunNodeTransform, muzzleTipLocal, vehicleWorldPos,
                vehicleYawDeg, 0f, 0f);
    }

    /**
     * Resolve a gun-derived muzzle into world-space position + direction,
     * using local {@code +Z} as the gun's rest forward direction.
     *
     * @param gunNodeTransform transform of the gun node
     * @param muzzleTipLocal   muzzle tip in the gun-node's local frame
     * @param vehicleWorldPos  the vehicle's world-space position
     * @param vehicleYawDeg    the vehicle's current yaw in degrees
     * @param vehicleBodyPitchDeg signed hull-pitch in degrees
     * @param vehicleRollDeg   hull roll in degrees
     */
    public static Muzzle resolve(Matrix4f gunNodeTransform,
                                 Vector3f muzzleTipLocal,
                                 Vector3f vehicleWorldPos,
                                 float vehicleYawDeg,
                                 float vehicleBodyPitchDeg,
                                 float vehicleRollDeg) {
        // Local +Z is taken as the barrel's rest forward direction.
        return resolve(gunNodeTransform, muzzleTipLocal,
                new Vector3f(0f, 0f, 1f),
                vehicleWorldPos, vehicleYawDeg, vehicleBodyPitchDeg, vehicleRollDeg);
    }

    /**
     * Most-explicit overload — caller supplies the local-space rest forward
     * direction of the muzzle.
     */
    public static Muzzle resolve(Matrix4f gunNodeTransform,
                                 Vector3f muzzleTipLocal,
                                 Vector3f restForwardLocal,
                                 Vector3f vehicleWorldPos,
                                 float vehicleYawDeg,
                                 float vehicleBodyPitchDeg,
                                 float vehicleRollDeg) {
        // Rotate the node-local muzzle by yaw, pitch and roll, then offset by the vehicle position.
        Vector3f anchor = gunNodeTransform.transformPosition(muzzleTipLocal, new Vector3f());
        // The order is node transform, then yaw, then pitch, then roll, then the vehicle offset.
        // The rotations do not commute, so reordering them moves the muzzle. The add call mutates
        // only the freshly rotated vector.
        Vector3f worldPos = rotatePitchThenRoll(
                rotateYawOnly(anchor, vehicleYawDeg),
                vehicleBodyPitchDeg, vehicleRollDeg).add(new Vector3f(vehicleWorldPos));

        // transformDirection ignores the node's translation. Normalizing afterwards removes any
        // node scale from the direction.
        Vector3f localDirBeforeRot = gunNodeTransform.transformDirection(
                restForwardLocal, new Vector3f());
        // A near-zero direction (length under 1e-6) is left unnormalized to avoid NaN. It then
        // stays zero through the rotations.
        if (localDirBeforeRot.lengthSquared() > 1e-12f) localDirBeforeRot.normalize();
        Vector3f worldDir = rotatePitchThenRoll(
                rotateYawOnly(localDirBeforeRot, vehicleYawDeg),
                vehicleBodyPitchDeg, vehicleRollDeg);

        return new Muzzle(worldPos, worldDir);
    }

    /** Rotates around {@code +Y} by {@code -entityYawDeg}. */
    private static Vector3f rotateYawOnly(Vector3f local, float entityYawDeg) {
        // Example: yaw 90 gives cy = 0 and sy = -1, so the rest forward (0,0,1) becomes (-1,0,0).
        float yr = (float) Math.toRadians(-entityYawDeg);
        float cy = (float) Math.cos(yr), sy = (float) Math.sin(yr);
        float x2 =  local.x * cy + local.z * sy;
        float y2 =  local.y;
        float z2 = -local.x * sy + local.z * cy;
        return new Vector3f(x2, y2, z2);
    }

    /**
     * Rotates around {@code +X} by {@code -bodyPitchDeg}, then around
     * {@code +Z} by {@code rollDeg}. Both rotations are skipped at exactly 0
     * to avoid cos/sin floating-point noise on level ground.
     */
    private static Vector3f rotatePitchThenRoll(Vector3f v,
                                                 float bodyPitchDeg,
                                                 float rollDeg) {
        Vector3f afterPitch;
        // The comparison is exact, so any nonzero pitch, however small, still runs through
        // cos/sin.
        if (bodyPitchDeg == 0f) {
            afterPitch = v;
        } else {
            float pr = (float) Math.toRadians(-bodyPitchDeg);
            float cp = (float) Math.cos(pr), sp = (float) Math.sin(pr);
            // Example: body pitch 90 gives cp = 0 and sp = -1, so (0,0,1) becomes (0,1,0).
            float y3 = v.y * cp - v.z * sp;
            float z3 = v.y * sp + v.z * cp;
            afterPitch = new Vector3f(v.x, y3, z3);
        }
        if (rollDeg == 0f) {
            return afterPitch;
        }
        float rr = (float) Math.toRadians(rollDeg);
        float cr = (float) Math.cos(rr), sr = (float) Math.sin(rr);
        // Roll mixes only x and y, so z after pitch is kept.
        float x4 = afterPitch.x * cr - afterPitch.y * sr;
        float y4 = afterPitch.x * sr + afterPitch.y * cr;
        return new Vector3f(x4, y4, afterPitch.z);
    }
}
