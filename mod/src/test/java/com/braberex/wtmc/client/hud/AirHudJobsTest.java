/*
 * Boots a game, spawns a tank at z 40 and a plane at the origin, boards the plane, and records HUD
 * and render text at five stages: on the ground, after a radar lock, after climbing and selecting
 * the second weapon, in free look, and after pitching down into a stall. All of this runs once in
 * @BeforeAll and is kept in static strings, because each game.run call carries on from the state
 * the previous call left. The tests then only search those snapshots, while the two radar colour
 * checks render the radar element directly into a fresh context and look for a fill of a given
 * colour.
 */
package com.braberex.wtmc.client.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.battle.BattleTeam;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** U5, U6, U7, U8 (air) and U10 from the pilot's seat of the plane, a tank 40 m ahead: on the ground, locking, flying. */
class AirHudJobsTest {
    static String grounded;
    static String locked;
    static String flying;
    static String freeLook;
    static String stalled;
    static boolean hostileRed;
    static boolean friendlyBlue;

    @BeforeAll
    static void flyThePlane() throws Exception {
        Game game = Game.boot();
        // The tank is spawned first at z 40, then the player moves back to the origin to spawn the
        // plane, and "use" from z 3 boards it.
        game.run("tp 0.5 64 40", "/wtmc spawn tank", "tp 0.5 64 0.5", "/wtmc spawn plane", "tick 60",
                "tp 0.5 64 3", "use", "tick 20");
        grounded = game.run("hud");
        // With no teams set, the contact must appear with the red colour. All vehicles, the plane
        // included, are then put on RED, so the same contact must appear blue, and tick 6 lets the
        // scope update in between.
        hostileRed = radarHas(TacticalHudStyle.TEAM_RED);
        setTeams(BattleTeam.RED);
        game.run("tick 6");
        friendlyBlue = radarHas(TacticalHudStyle.TEAM_BLUE);
        // The teams are cleared again so that the lock and flight stages run with the same team
        // setup as the ground stage.
        setTeams(null);
        // The lock key is held for one tick, followed by 45 ticks before the HUD is read.
        locked = game.run("tick 6", "key key.wtmc.lock 1", "tick 45", "hud");
        // Climbs for 150 ticks, then LEFT_ALT is held together with hotbar key 2, which selects
        // the weapon shown as "WPN BOMB  ALT+2". The render output is captured for the CCIP check.
        flying = game.run("key key.wtmc.air_up 150", "tick 150", "press LEFT_ALT 3", "key key.hotbar.2 1", "tick 3",
                "hud", "render");
        // Pressing LEFT_ALT again enters free look, in which the CCIP overlay draws nothing.
        freeLook = game.run("press LEFT_ALT 2", "tick 1", "hud", "render", "tick 2");
        stalled = game.run("key key.wtmc.air_down 300", "tick 70", "hud");
    }

    private static boolean radarHas(int color) {
        // A fresh 427 by 240 context holds only the radar element's own draws, so other HUD
        // elements cannot produce a false match.
        class_332 context = new class_332(427, 240);
        HudElementRegistry.elements().get(class_2960.method_60655("wtmc", "radar_hud")).render(context, new class_9779(1f));
        return context.draws().stream().anyMatch(d -> d.kind().equals("fill") && d.color() == color);
    }

    private static void setTeams(BattleTeam team) {
        // The box spans ±1000 horizontally and 0 to 400 vertically, which covers both spawned
        // vehicles.
        class_238 all = new class_238(-1000, 0, -1000, 1000, 400, 1000);
        class_310.method_1551().serverPlayer().method_51469().method_8390(VehicleEntity.class, all, v -> true)
                .forEach(v -> v.setTeam(team));
    }

    private static String line(String out, String element) {
        // Takes the first line with the prefix, or an empty string, so a missing element fails the
        // assertion instead of throwing.
        return out.lines().filter(l -> l.startsWith(element)).findFirst().orElse("");
    }

    @Test
    void airHudShowsTapesWeaponPanelLockAndStall() {
        String onGround = line(grounded, "[hud] wtmc:air_hud");
        for (String text : new String[] {"\"SPD  km/h\"", "\"ALT  m\"", "\"64\"", "\"AGL  0\"", "\"WPN MISSILE  ALT+1\"", "\"A3\" | \"RKT\""}) {
            assertTrue(onGround.contains(text), text + " in " + onGround);
        }
        assertTrue(line(locked, "[hud] wtmc:air_hud").endsWith("\"LOCK\""), locked);
        String air = line(flying, "[hud] wtmc:air_hud");
        assertTrue(air.contains("\"WPN BOMB  ALT+2\""), air);
        assertFalse(air.contains("STALL"), air);
        assertTrue(line(stalled, "[hud] wtmc:air_hud").contains("\"STALL\""), stalled);
    }

    @Test
    void radarScopeShowsHostileAndFriendlyContactsAndTheLock() {
        assertTrue(line(grounded, "[hud] wtmc:radar_hud").contains("\"RDR  SRC\" | \"256m\""), grounded);
        assertTrue(hostileRed, "no-team contact drawn hostile");
        assertTrue(friendlyBlue, "same-team contact drawn friendly");
        assertTrue(line(locked, "[hud] wtmc:radar_hud").contains("\"RDR  LOCK\""), locked);
    }

    @Test
    void missileLockCueGoesFromReadyToLocked() {
        assertTrue(line(grounded, "[hud] wtmc:missile_lock_hud").contains("\"SEEKER READY  [F]\""), grounded);
        assertTrue(locked.contains("[actionbar] [WTMC] MISSILE: TARGET ACQUIRED"), locked);
        assertTrue(line(locked, "[hud] wtmc:missile_lock_hud").contains("\"MISSILE LOCK\" | \"TGT "), locked);
    }

    @Test
    void gaugeShowsThrottle() {
        assertTrue(line(grounded, "[hud] wtmc:gauge_hud").contains("\"THROTTLE\" | \"0%\""), grounded);
        assertTrue(line(flying, "[hud] wtmc:gauge_hud").contains("\"THROTTLE\" | \"100%\""), flying);
    }

    @Test
    void ccipMarkerRingsThePredictedImpactAheadOfTheBomber() {
        String marker = line(flying, "[render]   lines:");
        assertTrue(flying.contains("[render] after entities CcipMarkerOverlay:\n" + marker), flying);
        // The regex takes the third camera coordinate, z, and the ring's far z is the upper end of
        // the marker's z range. The ring must lie more than 50 blocks beyond the plane along z.
        double plane = Double.parseDouble(flying.replaceAll("(?s).*\\[render\\] camera at \\S+ \\S+ ([-\\d.]+),.*", "$1"));
        double ringFarZ = Double.parseDouble(marker.replaceAll(".* z [-\\d.]+\\.\\.([-\\d.]+)$", "$1"));
        assertTrue(ringFarZ > plane + 50, marker + " vs plane at z " + plane);
        // The marker's y range starts at 63.97, just below the spawn height of 64.
        assertTrue(marker.contains(" y 63.97.."), marker);
        assertTrue(freeLook.contains("after entities CcipMarkerOverlay: nothing drawn"), freeLook);
    }
}
