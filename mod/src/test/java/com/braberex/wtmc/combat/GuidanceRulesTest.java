/*
 * Checks the guidance rules directly, without booting a game. A LockManager is ticked by hand with
 * the shooter at the origin facing +z, and the IFF check counts only "friend" as not an enemy.
 * GuidanceMath's turn cap, proportional navigation and closing speed, one RocketBallistics step
 * and CcipPredictor's drop point are each checked against exact numbers.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The rules under C6, C7 and C8: LockManager, GuidanceMath, RocketBallistics, CcipPredictor. */
class GuidanceRulesTest {
    private static final Vector3f ORIGIN = new Vector3f();
    private static final Vector3f NOSE = new Vector3f(0, 0, 1);
    private static final Vector3f AHEAD = new Vector3f(0, 0, 100);
    private static final Vector3f ABEAM = new Vector3f(100, 0, 0);
    private static final LockManager.IffCheck ENEMY = (owner, id) -> !"friend".equals(id);

    @Test
    void lockAcquiresForFortyTicksInTheConeAndIsReleasedByPressOrLoss() {
        LockManager lock = new LockManager();
        lock.toggleLock(7);
        assertEquals(LockManager.State.ACQUIRING, lock.state());
        // Thirty-nine ticks leave the lock acquiring. The 40th tick returns true and locks.
        for (int i = 0; i < 39; i++) lock.tick("me", ORIGIN, NOSE, 7, AHEAD, ENEMY);
        assertEquals(LockManager.State.ACQUIRING, lock.state());
        assertTrue(lock.tick("me", ORIGIN, NOSE, 7, AHEAD, ENEMY));
        assertTrue(lock.isLocked());
        // ABEAM is 90 degrees off the nose. Twenty ticks of grace keep the lock, and the 21st
        // drops it and clears the target.
        for (int i = 0; i < 20; i++) lock.tick("me", ORIGIN, NOSE, 7, ABEAM, ENEMY); // the 1 s grace
        assertTrue(lock.isLocked());
        lock.tick("me", ORIGIN, NOSE, 7, ABEAM, ENEMY);
        assertEquals(LockManager.State.NONE, lock.state());
        assertNull(lock.target());

        // Toggling twice on the same id releases the lock.
        lock.toggleLock(7);
        lock.toggleLock(7); // the same target again: released by hand
        assertEquals(LockManager.State.NONE, lock.state());
        lock.toggleLock(7);
        // A null target position ends the acquisition at once.
        lock.tick("me", ORIGIN, NOSE, null, null, ENEMY); // the target is gone
        assertEquals(LockManager.State.NONE, lock.state());
        // A friend fails the IFF check on the first tick.
        lock.toggleLock("friend");
        lock.tick("me", ORIGIN, NOSE, "friend", AHEAD, ENEMY);
        assertEquals(LockManager.State.NONE, lock.state());
    }

    @Test
    void bestCandidateIsTheNearestEnemyWithinRangeAndThirtyDegrees() {
        LockManager lock = new LockManager();
        // far lies beyond range, wide is 32 degrees off and friend fails IFF. near, about 44.7 m
        // away and 26.6 degrees off, is closer than mid at 150 m.
        List<LockManager.Candidate> candidates = List.of(
                new LockManager.Candidate("far", new Vector3f(0, 0, 193)),
                new LockManager.Candidate("wide", new Vector3f(10, 0, 16)), // 32 degrees off
                new LockManager.Candidate("friend", new Vector3f(0, 0, 20)),
                new LockManager.Candidate("mid", new Vector3f(0, 0, 150)),
                new LockManager.Candidate("near", new Vector3f(20, 0, 40)));
        assertEquals("near", lock.findBestCandidate("me", ORIGIN, NOSE, candidates, ENEMY));
        // With a null IFF check, the nearest candidate in range and cone wins, even friend at 20
        // m.
        assertEquals("friend", lock.findBestCandidate("me", ORIGIN, NOSE, candidates, null));
        // A zero nose vector yields no candidate.
        assertNull(lock.findBestCandidate("me", ORIGIN, new Vector3f(), candidates, ENEMY));
    }

    @Test
    void missilesTurnTowardTheTargetAtMostEightAndAHalfDegreesATick() {
        // A 90-degree turn is capped at 8.5 degrees, so x becomes sin 8.5, about 0.148.
        Vector3f turned = GuidanceMath.turnToward(NOSE, new Vector3f(1, 0, 0));
        assertEquals(Math.sin(Math.toRadians(8.5)), turned.x, 1e-5);
        Vector3f near = new Vector3f(0.05f, 0, 1);
        // A turn of about 2.9 degrees is under the cap and ends exactly on the normalized target
        // direction.
        assertEquals(new Vector3f(near).normalize(), GuidanceMath.turnToward(NOSE, near));

        Vector3f missile = new Vector3f(0, 0, 0);
        Vector3f velocity = new Vector3f(0, 0, 10);
        Vector3f target = new Vector3f(10, 0, 100);
        Vector3f los = new Vector3f(target).normalize();
        // The previous line of sight equals the current one, so its rate is zero and the missile
        // keeps its heading.
        assertEquals(NOSE, GuidanceMath.proportionalNavigation(missile, velocity, los, target, 10)); // no LOS rate
        Vector3f earlier = new Vector3f(5, 0, 100).normalize(); // the LOS swung toward +x since
        Vector3f pn = GuidanceMath.proportionalNavigation(missile, velocity, earlier, target, 10);
        assertTrue(pn.x > 0 && pn.x <= Math.sin(Math.toRadians(8.5)) + 1e-5, pn.toString());
        // A negative closing speed means the target is opening, and the heading is returned
        // unchanged.
        assertEquals(NOSE, GuidanceMath.proportionalNavigation(missile, velocity, earlier, target, -1)); // opening
        // A missile moving at 10 toward a target that moves away at 1 closes at 10 - 1 = 9.
        assertEquals(9, GuidanceMath.closingSpeed(missile, velocity, AHEAD, new Vector3f(0, 0, 1)), 1e-5);
    }

    @Test
    void rocketsBoostForTwentyTicksAndBombsFallToTheCcipPoint() {
        // At age 0 the boost adds 0.05 to z and gravity takes 0.005 from y. At age 20 only gravity
        // acts.
        Vector3f boosted = RocketBallistics.integrate(new Vector3f(0, 0, 25), 0).newVelocity();
        assertEquals(new Vector3f(0, -0.005f, 25.05f), boosted);
        assertEquals(new Vector3f(0, -0.005f, 25), RocketBallistics.integrate(new Vector3f(0, 0, 25), 20).newVelocity());
        // From rest, z gains nothing and only gravity acts.
        assertEquals(new Vector3f(0, -0.005f, 0), RocketBallistics.integrate(new Vector3f(), 0).newVelocity());

        // Dropped from 100 up at 1 a tick forward with no vertical speed, it impacts on tick 201
        // at x 200.5, with y at 0.
        CcipPredictor.Impact impact = CcipPredictor.predict(new Vector3d(0, 100, 0), new Vector3d(1, 0, 0), 0);
        assertEquals(201, impact.ticks());
        assertEquals(200.5, impact.position().x, 1e-6);
        assertEquals(0, impact.position().y);
        // Starting at height 0 gives no impact, so predict returns null.
        assertNull(CcipPredictor.predict(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0), 0));
    }
}
