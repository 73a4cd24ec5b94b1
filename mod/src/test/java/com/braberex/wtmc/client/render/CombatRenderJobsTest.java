/*
 * Boots one game before all tests and stores two render outputs: one with the boat's gun turned,
 * and one after a short attack. The tests only search those stored strings for exact render lines.
 */
package com.braberex.wtmc.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** U11 and U12 from the boat's helm: its deck gun turned to the west, then one burst. */
class CombatRenderJobsTest {
    static String aimed;
    static String fired;

    @BeforeAll
    static void turnTheGunAndFire() throws Exception {
        Game game = Game.boot();
        aimed = game.run("/wtmc spawn boat", "tick 40", "tp 0.5 64 3", "use", "look 90 0", "tick 80", "render");
        // Runs in the same session right after the aiming commands, so the burst comes from the
        // already turned gun.
        fired = game.run("key key.attack 3", "tick 2", "render");
    }

    @Test
    void gunAimMarkerSitsWhereTheTurnedGunPoints() {
        assertTrue(aimed.contains("[render] after entities GunAimMarkerOverlay:\n"
                + "[render]   lines: 1 parts, 504 vertices, x -2001.14..-2000.28 y 67.18..79.90 z -24.88..-12.16"), aimed);
    }

    @Test
    void shellTracerTrailsTheShellByOneAndAHalfTicksOfFlight() {
        assertTrue(fired.contains("[sound] wtmc:weapon.mg"), fired);
        assertTrue(fired.contains("ShellRenderer:\n[render]   lines: 1 parts, 24 vertices, x -40.92..19.12 "), fired);
    }
}
