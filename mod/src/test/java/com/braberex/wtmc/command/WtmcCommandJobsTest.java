/*
 * Types /wtmc spawn, axis, despawn and bench as an operator, plus one check without operator
 * rights, and inspects the chat together with the entities or render listing. Each test calls
 * Game.boot itself and works at its own coordinates, so vehicles from one test stay far outside
 * another's search radius.
 */
package com.braberex.wtmc.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A1, A5, A6, A7 and the operator gate, typed as an operator would (each job in its own corner of the world). */
class WtmcCommandJobsTest {

    /**
     * Checks every expected piece and reports the first one missing together with the whole
     * output.
     */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
    }

    @Test
    void spawnPutsGoodBlueprintFiveBlocksAheadAndRefusesMissingOrBlocked() throws Exception {
        String out = Game.boot().run("tp 0.5 64 0.5", "look 100 0", "/wtmc spawn tank", "/wtmc spawn tank_no_engine",
                "/wtmc spawn nope", "tick 40", "entities");
        // eye + 5 x look at yaw 100 (x -4.42, z -0.37), yaw snapped to the axis, landed on the ground
        has(out, "Spawned 'tank'", "wtmc:vehicle at (-4.42, 64.00, -0.37) yaw 90.0 pitch 0.0 blueprint \"Test tank\" hp 200.0",
                "Cannot spawn 'tank_no_engine': 1 blocking issue(s):", "  E006 [engine] no engine module occupies an engine slot",
                "No such blueprint: ", "nope.wtbp");
        // A spawn refused for blocking issues must not also report success.
        assertFalse(out.contains("Spawned 'tank_no_engine'"), out);
    }

    @Test
    void axisSpawnsTheSinglePartSpinningOrRefuses() throws Exception {
        Game game = Game.boot();
        // A valid part and axis spawn the debug entity. An unknown part and an unknown axis are
        // refused.
        String out = game.run("tp 100.5 64 -99.5", "look 0 0", "/wtmc axis wtmc_test:tank_turret yaw",
                "/wtmc axis wtmc_test:nothing", "/wtmc axis wtmc_test:tank_turret spin", "tick 1", "render");
        has(out, "Spawned axis debug for 'wtmc_test:tank_turret' (spinning yaw).", "Unknown part id: wtmc_test:nothing",
                "spin must be 'yaw', 'pitch', or 'roll' (got 'spin')");
        String later = game.run("tick 5", "render");
        // Two render frames five ticks apart must show different x extents for the turret, which
        // shows that it turns.
        assertNotEquals(turret(out), turret(later), "the part turns between frames");
    }

    /** The x extent of the debug entity's single turret part in a render frame. */
    static String turret(String render) {
        // Captures the x-extent text that follows the turret's vertex count.
        Matcher m = Pattern.compile("wtmc_test_tank_turret\\): 1 parts, 24 vertices, (x \\S+)").matcher(render);
        assertTrue(m.find(), render);
        return m.group(1);
    }

    @Test
    void despawnRemovesVehiclesAroundThePlayerAndTheirSeatsFollow() throws Exception {
        Game game = Game.boot();
        // A tank and the axis debug entity are placed near 200, 200, and despawn removes both. The
        // 62 ticks let their seats go as well.
        String out = game.run("tp 200.5 64 200.5", "look 0 0", "/wtmc spawn tank", "/wtmc axis wtmc_test:tank_turret", "tick 2",
                "/wtmc despawn", "tick 62", "entities");
        has(out, "Despawned 2 vehicle(s) within 32m.");
        // Every wtmc entity still listed must lie more than 50 blocks from x 200.
        Matcher at = Pattern.compile("wtmc:\\w+ at \\((-?[\\d.]+),").matcher(out);
        while (at.find()) assertTrue(Math.abs(Double.parseDouble(at.group(1)) - 200) > 50, out);
    }

    @Test
    void benchSpawnsAGridOrRefuses() throws Exception {
        // The plane request spawns all 4, tank_no_engine is refused, and the 101-tank request
        // produces no 'tank' line at all.
        String out = Game.boot().run("tp -99.5 64 99.5", "look 0 0", "/wtmc bench plane 4", "/wtmc bench tank_no_engine 2",
                "/wtmc bench tank 101", "tick 1", "entities");
        has(out, "Bench-spawned 4/4 of 'plane'.",
                "Cannot bench-spawn 'tank_no_engine': 1 blocking issue(s). Run '/wtmc spawn tank_no_engine' for details.");
        assertFalse(out.contains("'tank'"), out);
        // Facing yaw 0 from -99.5, 99.5, the four planes form a 2 by 2 grid spaced 8 apart,
        // starting 5 ahead at z 104.5.
        for (String at : new String[] {"(-99.50", "(-91.50"}) {
            for (String z : new String[] {"104.50) yaw 0.0", "112.50) yaw 0.0"}) {
                assertTrue(Pattern.compile("wtmc:vehicle at \\Q" + at + "\\E, [\\d.]+, \\Q" + z + "\\E pitch 0.0 blueprint \"Test plane\"")
                        .matcher(out).find(), at + " " + z + " in:\n" + out);
            }
        }
    }

    @Test
    void nonOperatorIsRefused() throws Exception {
        Game game = Game.boot();
        try {
            // At op level 0 neither the listing nor the spawn may answer.
            String out = game.run("op 0", "/wtmc parts", "/wtmc spawn tank");
            assertFalse(out.contains("pack(s) loaded") || out.contains("Spawned"), out);
        } finally {
            // Restoring op level in finally keeps a failed assertion from leaving the player
            // without rights.
            game.run("op 4");
        }
    }
}
