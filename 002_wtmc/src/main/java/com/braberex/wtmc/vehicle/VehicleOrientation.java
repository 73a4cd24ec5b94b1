/*
 * Turns a vehicle-local vector into the entity frame by rotating a copy about Z by roll, then
 * about X by negated pitch, then about Y by negated yaw, so the order of these three steps fixes
 * the result.
 */
package com.braberex.wtmc.vehicle;

import org.joml.Vector3f;

public final class VehicleOrientation {
    private VehicleOrientation() {}

    public static Vector3f rotate(Vector3f local, float entityYawDeg, float entityPitchDeg) {
        return rotate(local, entityYawDeg, entityPitchDeg, 0f);
    }

    /** Local-space Z-roll, then pitch and yaw into the entity frame. */
    public static Vector3f rotate(
            Vector3f local, float entityYawDeg, float entityPitchDeg, float entityRollDeg) {
        Vector3f rotated = new Vector3f(local);
        float rollRad = (float) Math.toRadians(entityRollDeg);
        float rollCos = (float) Math.cos(rollRad);
        float rollSin = (float) Math.sin(rollRad);
        // Both new components are computed into temporaries before either is written back, because
        // each formula reads the old x and y.
        float rollX = rotated.x * rollCos - rotated.y * rollSin;
        float rollY = rotated.x * rollSin + rotated.y * rollCos;
        rotated.x = rollX;
        rotated.y = rollY;

        // With pitch 90, the vector (0,0,1) becomes (0,1,0).
        float pitchRad = (float) Math.toRadians(-entityPitchDeg);
        float pitchCos = (float) Math.cos(pitchRad);
        float pitchSin = (float) Math.sin(pitchRad);
        float pitchY = rotated.y * pitchCos - rotated.z * pitchSin;
        float pitchZ = rotated.y * pitchSin + rotated.z * pitchCos;
        rotated.y = pitchY;
        rotated.z = pitchZ;

        // With yaw 90, the vector (0,0,1) becomes (-1,0,0).
        float yawRad = (float) Math.toRadians(-entityYawDeg);
        float yawCos = (float) Math.cos(yawRad);
        float yawSin = (float) Math.sin(yawRad);
        float yawX = rotated.x * yawCos + rotated.z * yawSin;
        float yawZ = -rotated.x * yawSin + rotated.z * yawCos;
        rotated.x = yawX;
        rotated.z = yawZ;
        return rotated;
    }
}
