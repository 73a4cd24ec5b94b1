/*
 * Shares one booted game across its tests. Each test calls board with its own x, so its aircraft
 * and target tank stand apart from those of earlier tests. board spawns the player's vehicle and a
 * tank through commands, seats the player and returns the vehicle. The tests then drive it with
 * keys and ticks and read the text output, the lock state and shell velocities. latest finds the
 * newest missile or bomb so its velocity can be read.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C2 (air weapons), C6, C7, C8 from the start: the player flies the plane or helicopter, a tank is the target. */
class AirCombatJobsTest {
    /**
     * Group 1 is the entity id. board reads only the first match, which is the player's vehicle
     * because it is spawned before the tank.
     */
    private static final Pattern SPAWNED = Pattern.compile("Spawned '[a-z]+' \\(entity #(\\d+)\\)");
    private static Game game;

    @BeforeAll
    static void boot() throws Exception {
        game = Game.boot();
    }

    /** The player's vehicle at (x, 5.5) facing +z, boarded at seat 0; a tank at (tx, tz) facing it. Returns its id. */
    private static VehicleEntity board(int x, String own, double tx, double tz) {
        // Sneaks first so the player leaves any vehicle from an earlier test. It then spawns the
        // player's vehicle facing +z and the tank looking back at yaw 180, walks to z 2, and uses
        // the vehicle while looking slightly down.
        String out = game.run("sneak on", "tick 2", "sneak off", "look 0 0", "tp " + x + ".5 64 0.5", "/wtmc spawn " + own,
                "tp " + tx + " 64 " + (tz + 5), "look 180 0", "/wtmc spawn tank", "tp " + x + ".5 64 2", "tick 20",
                "look 0 5", "use", "tick 2", "look 0 0", "tick 5");
        Matcher m = SPAWNED.matcher(out);
        assertTrue(m.find(), out);
        // The entities listing shows "riding #" only once the use step has seated the player.
        assertTrue(game.run("entities").contains("riding #"));
        return (VehicleEntity) class_310.method_1551().field_1687.method_8469(Integer.parseInt(m.group(1)));
    }

    /** The latest missile (or bomb) in flight. */
    private static ShellEntity latest(boolean bomb) {
        ShellEntity latest = null;
        // The shell with the largest entity id is taken as the latest one.
        for (class_1297 e : class_310.method_1551().field_1687.entities()) {
            if (e instanceof ShellEntity s && (bomb ? s.isBomb() : s.isMissile())
                    && (latest == null || s.method_5628() > latest.method_5628())) latest = s;
        }
        assertTrue(latest != null, "nothing in flight");
        return latest;
    }

    @Test
    void c2RocketsFireFromTheirGroupAndMissilesWaitForALock() {
        board(0, "plane", 0.5, 60);
        // Attack alone plays no missile sound and only shows the lock-required message.
        String out = game.run("key key.attack 3", "tick 3");
        assertTrue(out.contains("[actionbar] [WTMC] MISSILE: LOCK REQUIRED [F]"), out);
        assertFalse(out.contains("weapon.missile"), out);
        // Alt plus hotbar 3 picks the rocket group. Twelve ticks of held attack give two rocket
        // sounds. Splitting with limit -1 turns n matches into n+1 pieces, hence the minus one.
        out = game.run("press LEFT_ALT 2", "key key.hotbar.3 1", "tick 2", "key key.attack 12", "tick 12");
        assertEquals(2, out.split("\\[sound] wtmc:weapon.rocket", -1).length - 1, out); // 0.5 s apart
    }

    @Test
    void c6LockAcquiresInTheConeLocksAndIsReleasedWhenLostOrRefused() {
        VehicleEntity plane = board(200, "plane", 200.5, 145);
        assertTrue(game.run("key key.wtmc.lock 1", "tick 1").contains("MISSILE: TARGET ACQUIRED - TRACKING"));
        assertEquals(LockManager.State.ACQUIRING, plane.getLockState());
        // Forty ticks in the cone turn ACQUIRING into LOCKED.
        game.run("tick 40");
        assertEquals(LockManager.State.LOCKED, plane.getLockState());
        assertTrue(game.run("key key.wtmc.lock 1", "tick 1").contains("MISSILE: LOCK RELEASED"));
        // Relocks, waits out acquisition, then climbs for 120 ticks. The lock still holds because
        // the target stays inside the cone or within the grace time.
        game.run("key key.wtmc.lock 1", "tick 41", "key key.wtmc.air_up 120", "tick 60");
        assertEquals(LockManager.State.LOCKED, plane.getLockState());
        game.run("tick 60"); // flown over and past the target: out of the cone for longer than the grace
        assertEquals(LockManager.State.NONE, plane.getLockState());
        assertTrue(game.run("key key.wtmc.lock 1", "tick 1").contains("MISSILE: NO TARGET"));

        // With a tank as the player's vehicle, the lock key is refused because it has no seeker.
        board(300, "tank", 300.5, 60);
        assertTrue(game.run("key key.wtmc.lock 1", "tick 1").contains("RADAR / MISSILE SEEKER NOT AVAILABLE"));
    }

    @Test
    void c7LockedAndSaclosMissilesSteerToTheirTargets() {
        board(400, "plane", 400.5, 380); // the plane takes off toward it and locks it about 180 m ahead
        // Holds W, flies for 105 ticks, then presses lock and gives it 45 ticks to lock before
        // firing.
        game.run("press W 50", "tick 105", "key key.wtmc.lock 1", "tick 45");
        String out = game.run("key key.attack 5", "tick 2");
        assertTrue(out.contains("[sound] wtmc:weapon.missile"), out);
        out += game.run("tick 40", "entities");
        assertFalse(out.contains("weapon.bomb"), out); // the same press doesn't go on to the next group
        // Reads the target tank's hp from the entities listing. Anything below the tank's 200 max
        // hp shows that the missile hit.
        Matcher hit = Pattern.compile("wtmc:vehicle at \\(400.50, 64.00, 380.00\\) .* hp ([0-9.]+)").matcher(out);
        assertTrue(out.contains("[sound] wtmc:impact.ap") && hit.find() && Float.parseFloat(hit.group(1)) < 200f, out);

        board(500, "heli", 530.5, 120);
        // Free look is held while the view turns to yaw -15. The missile is fired on that beam,
        // read with latest(false), and after four ticks its x velocity is above 5.
        game.run("key key.wtmc.air_free_look 20", "look -15 0.3", "key key.attack 1", "tick 1");
        ShellEntity ataka = latest(false);
        game.run("tick 4");
        assertTrue(ataka.velocity().field_1352 > 5, "rides the gunner's beam to the right: " + ataka.velocity());
    }

    @Test
    void c8BombLeavesWithTheCarriersVelocity() {
        VehicleEntity plane = board(600, "plane", 600.5, 200);
        // Picks the group on hotbar 2 and climbs for 80 ticks, so the plane has speed at the
        // moment of release.
        game.run("press LEFT_ALT 2", "key key.hotbar.2 1", "tick 1", "key key.wtmc.air_up 80", "tick 80");
        class_243 before = new class_243(plane.method_23317(), plane.method_23318(), plane.method_23321());
        assertTrue(game.run("key key.wtmc.bomb_release 1", "tick 1").contains("[sound] wtmc:weapon.bomb"));
        // The position change over the one release tick is the carrier's velocity in blocks per
        // tick. The bomb's y and z velocities must match it within 0.1.
        class_243 carrier = new class_243(plane.method_23317(), plane.method_23318(), plane.method_23321()).method_1020(before);
        class_243 bomb = latest(true).velocity();
        assertTrue(carrier.field_1350 > 2, carrier.toString());
        assertEquals(carrier.field_1350, bomb.field_1350, 0.1);
        assertEquals(carrier.field_1351, bomb.field_1351, 0.1);
    }
}
