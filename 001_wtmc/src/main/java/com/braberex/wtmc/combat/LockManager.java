package com.braberex.wtmc.combat;

import java.util.List;

import org.joml.Vector3f;

/**
 * Lock-to-target state machine (PURE — no MC classes; IFF via callback).
 *
 * States: NONE → ACQUIRING (cone dwell) → LOCKED.
 *  - +/-30° forward cone, 192-block range, lockTime 40 ticks (~2 s) by default,
 *  - release on target loss / friendly / grace ticks continuously out of cone,
 *  - toggling the same held target = manual release.
 */
public final class LockManager {

    /**
     * The constants are plain degrees, blocks and ticks. A 30° half-angle gives a cosine threshold
     * of about 0.866 in inLockCone.
     */
    public static final float DEFAULT_CONE_HALF_ANGLE_DEG = 30f;
    public static final float DEFAULT_MAX_RANGE_BLOCKS = 192f;
    public static final int DEFAULT_LOCK_TIME_TICKS = 40;
    /** 1 s grace outside the cone before the lock drops. */
    public static final int DEFAULT_GRACE_TICKS = 20;

    /** Per-entity IFF check supplied by the caller. */
    @FunctionalInterface
    public interface IffCheck { boolean isEnemy(Object ownerId, Object candidateId); }

    /** Candidate snapshot: entity id + world position. */
    public record Candidate(Object id, Vector3f pos) {}

    /**
     * NONE always goes with a null target. Every path that sets NONE also clears the target,
     * progress and the grace counter.
     */
    public enum State { NONE, ACQUIRING, LOCKED }

    private final float coneHalfAngleDeg;
    private final float maxRangeBlocks;
    private final int lockTimeTicks;
    private final int graceTicks;

    private State state = State.NONE;
    private Object target;          // entity id (server-side identity)
    private int progress = 0;       // dwell ticks accumulated
    /**
     * This counter only counts consecutive ticks. Any in-cone tick resets it to 0.
     */
    private int graceCounter = 0;   // ticks outside cone while a lock is held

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
     * Lock toggle. Re-pressing the same held target releases it. If the newly targeted entity
     * differs (or nothing was held), start acquiring the new one.
     *
     * @param newTargetId entity the caller found under the cone (may be null → release).
     */
    public void toggleLock(Object newTargetId) {
        if (newTargetId == null) {
            release();
            return;
        }
        // Pressing again on the same id releases it. Pressing on a different id, even while
        // LOCKED, restarts acquisition from zero progress.
        if (newTargetId.equals(target) && state != State.NONE) {
            // Same target pressed again → manual release.
            release();
            return;
        }
        // Fresh acquisition on the newly found target.
        target = newTargetId;
        state = State.ACQUIRING;
        progress = 0;
        graceCounter = 0;
    }

    /** Explicitly drop any held target. */
    public void release() {
        target = null;
        state = State.NONE;
        progress = 0;
        graceCounter = 0;
    }

    /**
     * One server tick. Advances dwell/grace for the held target.
     *
     * @param ownerId       shooter identity (IFF owner).
     * @param candidateId   entity currently seen by the caller; must match the held target.
     * @param candidatePos  world position of that entity.
     * @param iff           owner→target enemy check (null ⇒ no IFF filtering).
     * @return true if the lock state or progress changed this tick.
     */
    public boolean tick(Object ownerId,
                        Vector3f ownerPos,
                        Vector3f aimDir,
                        Object candidateId,
                        Vector3f candidatePos,
                        IffCheck iff) {
        // There is nothing to advance without a held target, so this reports no change.
        if (state == State.NONE || target == null) return false;

        State prevState = state;
        int prevProgress = progress;

        // A null or different candidate id counts as losing the target. The caller must pass the
        // held id every tick to keep the lock.
        if (candidateId == null || !candidateId.equals(target)) {
            // Held target vanished/changed → drop.
            release();
            return true;
        }

        // Friendly/owner → hard release.
        if (iff != null && !iff.isEnemy(ownerId, candidateId)) {
            release();
            return true;
        }

        // The IFF check runs before the cone test, so a friendly target is dropped even when it is
        // in view.
        boolean inCone = inLockCone(ownerPos, aimDir, candidatePos);
        if (inCone) {
            graceCounter = 0;
            // Progress only grows while ACQUIRING. Once LOCKED it stays at lockTimeTicks. Default
            // 40 means 40 in-cone ticks, about 2 s.
            if (state == State.ACQUIRING) {
                progress++;
                if (progress >= lockTimeTicks) {
                    state = State.LOCKED;
                }
            }
        } else {
            // Out of cone → grace countdown.
            graceCounter++;
            // The strict comparison means that with graceTicks 20, the release happens on the 21st
            // consecutive out-of-cone tick.
            if (graceCounter > graceTicks) {
                release();
                return true;
            }
        }
        // A change in the grace counter alone is not reported as a change.
        return state != prevState || progress != prevProgress;
    }

    /** Pure cone test: candidate within maxRange + within coneHalfAngleDeg of aim. */
    public boolean inLockCone(Vector3f ownerPos, Vector3f aimDir, Vector3f candidatePos) {
        if (candidatePos == null || aimDir == null) return false;
        Vector3f toT = new Vector3f(candidatePos).sub(ownerPos);
        float dist = toT.length();
        // A target at the owner's own position has no direction, so it is never in the cone.
        if (dist <= 1e-4f) return false;
        if (dist > maxRangeBlocks) return false;
        Vector3f d = new Vector3f(aimDir);
        // A zero aim vector cannot be normalized, so it rejects every candidate.
        if (d.lengthSquared() < 1e-12f) return false;
        d.normalize();
        Vector3f toTNorm = toT.mul(1f / dist);
        float cosAngle = toTNorm.dot(d);
        double cosThreshold = Math.cos(Math.toRadians(coneHalfAngleDeg));
        return cosAngle >= cosThreshold;
    }

    /**
     * Pick the candidate (pure): among enemies in range + cone, the nearest one. Returns null if none.
     */
    public Object findBestCandidate(Object ownerId, Vector3f ownerPos, Vector3f aimDir,
                                    List<Candidate> candidates, IffCheck iff) {
        Object best = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (Candidate c : candidates) {
            if (iff != null && !iff.isEnemy(ownerId, c.id())) continue;
            if (!inLockCone(ownerPos, aimDir, c.pos())) continue;
            double dSq = ownerPos.distanceSquared(c.pos());
            // The strict less-than keeps the first candidate on equal distance. An empty list
            // returns null.
            if (dSq < bestDistSq) {
                bestDistSq = dSq;
                best = c.id();
            }
        }
        return best;
    }
}
