package com.braberex.wtmc.combat;

import java.util.List;

import org.joml.Vector3f;

/**
 * Seeker lock state machine: {@code NONE -> ACQUIRING -> LOCKED}. The
 * manager owns only the lock dance — cone membership, progress, grace-drop — and
 * delegates friendly/enemy classification to an injected {@link IffCheck}, with no
 * world access.
 */
public final class LockManager {

    /** Defaults: ±30° cone, 64-block max range, ~2 s build at 20 tps,
     *  1 s grace on a blip out of the cone. */
    public static final float DEFAULT_CONE_HALF_ANGLE_DEG = 30.0f;
    public static final float DEFAULT_MAX_RANGE_BLOCKS = 64.0f;
    public static final int DEFAULT_LOCK_TIME_TICKS = 40;
    public static final int DEFAULT_GRACE_TICKS = 20;

    /** Friendly/enemy classifier injected into {@link #tick}; returns true = enemy. */
    @FunctionalInterface
    public interface IffCheck {
        boolean isEnemy(Object owner, Object candidate);
    }

    /** A lock scan candidate: id + world position. */
    public record Candidate(Object id, Vector3f pos) {}

    public enum State { NONE, ACQUIRING, LOCKED }

    private final float coneHalfAngleDeg;
    private final float maxRangeBlocks;
    private final int lockTimeTicks;
    private final int graceTicks;

    private State state = State.NONE;
    private Object target;
    private int progress = 0;
    private int graceCounter = 0;

    public LockManager() {
        this(DEFAULT_CONE_HALF_ANGLE_DEG, DEFAULT_MAX_RANGE_BLOCKS,
                DEFAULT_LOCK_TIME_TICKS, DEFAULT_GRACE_TICKS);
    }

    public LockManager(float coneHalfAngleDeg, float maxRangeBlocks,
                       int lockTimeTicks, int graceTicks) {
        this.coneHalfAngleDeg = coneHalfAngleDeg;
        this.maxRangeBlocks = maxRangeBlocks;
        this.lockTimeTicks = lockTimeTicks;
        this.graceTicks = graceTicks;
    }

    public State state() { return state; }
    public Object target() { return target; }
    public int progress() { return progress; }
    public int lockTimeTicks() { return lockTimeTicks; }
    public boolean isLocked() { return state == State.LOCKED; }

    /**
     * Toggle target. null id = cone scan came up empty.
     * - same id, not NONE -> release (acquiring or locked)
     * - null id -> release
     * - else -> switch: a new target always restarts acquisition from zero
     */
    public void toggleLock(Object newTargetId) {
        if (newTargetId == null) {
            release();
            return;
        }
        // Toggling the held target again releases it, whether acquiring or locked.
        if (newTargetId.equals(target) && state != State.NONE) {
            release();
            return;
        }
        target = newTargetId;
        state = State.ACQUIRING;
        // Switching targets discards all progress, even from a completed lock.
        progress = 0;
        graceCounter = 0;
    }

    public void release() {
        target = null;
        state = State.NONE;
        progress = 0;
        graceCounter = 0;
    }

    /**
     * Per-tick update. Re-validates the held target (missing candidate or IFF
     * failure releases), then advances acquisition or spends the grace budget.
     * Returns true when state/progress changed.
     */
    public boolean tick(Object ownerId, Vector3f ownerPos, Vector3f aimDir,
                        Object candidateId, Vector3f candidatePos, IffCheck iff) {
        if (state == State.NONE || target == null) return false;
        State prevState = state;
        int prevProgress = progress;

        // A missing or different candidate releases at once. The grace budget covers only leaving
        // the cone, not dropping out of the scan.
        if (candidateId == null || !candidateId.equals(target)) {
            release(); // target not present this tick
            return true;
        }
        if (iff != null && !iff.isEnemy(ownerId, candidateId)) {
            release(); // not an enemy: never lock it
            return true;
        }

        boolean inCone = inLockCone(ownerPos, aimDir, candidatePos);
        if (inCone) {
            graceCounter = 0;
            // Progress counts in-cone ticks and is kept through out-of-cone ticks, so a lock needs
            // lockTimeTicks in-cone ticks, not consecutive ones. A lockTimeTicks of 0 or less
            // locks on the first in-cone tick.
            if (state == State.ACQUIRING
                    && ++progress >= lockTimeTicks) {
                state = State.LOCKED;
            }
        } else if (++graceCounter > graceTicks) {
            release();
            return true;
        }
        // Changes to the grace counter alone report false.
        return state != prevState || progress != prevProgress;
    }

    // --- Cone membership ------------------------------------------------------

    /** True when {@code candidatePos} is inside the aim cone: range <= max and the
     *  angle between {@code aimDir} and the shooter->target ray <= half-angle. */
    public boolean inLockCone(Vector3f ownerPos, Vector3f aimDir, Vector3f candidatePos) {
        if (candidatePos == null || aimDir == null) return false;
        Vector3f delta = new Vector3f(candidatePos).sub(ownerPos);
        float dist = delta.length();
        // A distance of exactly maxRangeBlocks still counts as in range.
        if (dist <= 1e-4f) return false; // on top of the shooter: no aim geometry
        if (dist > maxRangeBlocks) return false;
        Vector3f aimUnit = new Vector3f(aimDir);
        if (aimUnit.lengthSquared() < 1e-12f) return false;
        aimUnit.normalize();
        Vector3f deltaUnit = delta.mul(1.0f / dist);
        float cosAngle = deltaUnit.dot(aimUnit);
        double cosLimit = Math.cos(Math.toRadians(coneHalfAngleDeg));
        // Example: the default 30° half-angle gives cosLimit 0.866.
        return cosAngle >= cosLimit; // cos monotone: inside cone <=> cos >= cos(half)
    }

    /** The scan: among {@code candidates} that pass IFF and are inside the cone,
     *  the closest one, or null. */
    public Object findBestCandidate(Object ownerId, Vector3f ownerPos, Vector3f aimDir,
                                    List<Candidate> candidates, IffCheck iff) {
        Object best = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (Candidate c : candidates) {
            if (iff != null && !iff.isEnemy(ownerId, c.id())) continue;
            // inLockCone rejects a null pos before distanceSquared reads it. Ties keep the earlier
            // candidate, a null iff skips filtering, and an empty list yields null.
            if (!inLockCone(ownerPos, aimDir, c.pos())) continue;
            double distSq = ownerPos.distanceSquared(c.pos());
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = c.id();
            }
        }
        return best;
    }
}
