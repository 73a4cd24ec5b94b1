package com.braberex.wtmc.combat;

import org.joml.Vector3d;

/**
 * CCIP (Continuously Computed Impact Point). Simulates from a shell's current state and
 * returns the predicted ground-impact point and time-to-impact, or {@code null} if no
 * impact occurs within {@link #MAX_TICKS}.
 */
public final class CcipPredictor {

    public static final int MAX_TICKS = 2000;

    private CcipPredictor() {}

    public record Impact(Vector3d position, int ticks) {}

    public static Impact predict(Vector3d startPos, Vector3d startVelocity, double groundY) {
        // Starting at or below groundY reports no impact, not an impact at tick 0.
        if (startPos.y <= groundY) return null; // already at/below ground
        Vector3d pos = new Vector3d(startPos);
        Vector3d vel = new Vector3d(startVelocity);

        for (int tick = 0; tick < MAX_TICKS; tick++) {
            Vector3d prevPos = new Vector3d(pos);
            // Position advances by the velocity before gravity is taken off, so each step moves by
            // the pre-gravity velocity. The inputs are copied and never changed.
            pos.add(vel);
            vel.y -= 0.005;

            if (pos.y <= groundY) {
                // Linear interpolation of sub-tick crossing fraction.
                double dyTick = pos.y - prevPos.y;
                // Example: prevPos.y 10.4, pos.y 9.6, groundY 10 gives frac 0.5, halfway along the
                // step.
                double frac = (dyTick == 0.0) ? 0.0 : (groundY - prevPos.y) / dyTick;
                frac = Math.max(0.0, Math.min(1.0, frac));
                double ix = prevPos.x + (pos.x - prevPos.x) * frac;
                double iz = prevPos.z + (pos.z - prevPos.z) * frac;
                return new Impact(new Vector3d(ix, groundY, iz), tick + 1);
            }
        }
        return null;
    }
}
