/*
 * Each test boots a game, changes files under its wtmc folder, runs commands, and checks the chat
 * output. Tests that edit part files put them back in finally blocks, and reload where the loaded
 * packs were changed. The checks cover load issues, a rescan that leaves loaded packs alone,
 * reload of a changed part, mesh and texture use at render time, and a blueprint round trip
 * through a share code and a save.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** P2, P3, P8, A3 and A4 from the start: a pack author's and an operator's edits on disk, and what the game makes of them. */
class PackJobsTest {

    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
    }

    static Path parts(Game game) {
        // The wtmc_test pack's part files inside this game's directory.
        return game.gameDir.resolve("wtmc/packs/wtmc_test/parts");
    }

    @Test
    void badPartFilesAreReportedAndTheRestLoads() throws Exception {
        Game game = Game.boot();
        Path parts = parts(game);
        // Two of the three files are bad and are reported; the valid crew part raises the count
        // from 25 to 26.
        Files.writeString(parts.resolve("tank_crew.json"), "{\"id\":\"tank_crew\",\"name\":\"Tank crew\",\"category\":\"crew\",\"mass_kg\":80,\"crew\":{}}");
        Files.writeString(parts.resolve("odd.json"), "{\"id\":\"odd\",\"name\":\"Odd\",\"category\":\"spaceship\",\"mass_kg\":1}");
        Files.writeString(parts.resolve("light.json"), "{\"id\":\"light\",\"name\":\"Light\",\"category\":\"crew\"}");
        try {
            String out = game.run("/wtmc reload", "/wtmc parts");
            has(out, "E010 [odd] unknown category 'spaceship'", "E010 [light] missing required field 'mass_kg'",
                    "packs reloaded: 1 pack(s), 26 part(s), 2 issue(s)", "wtmc_test v1.0.0 (\"WTMC test pack\") -- 26 part(s)");
        } finally {
            // Removes the added files and reloads, so the pack is back to its 25 shipped parts.
            for (String f : new String[] {"tank_crew", "odd", "light"}) Files.delete(parts.resolve(f + ".json"));
            game.run("/wtmc reload");
        }
    }

    @Test
    void issuesRescansWithoutTouchingTheLoadedPacks() throws Exception {
        Game game = Game.boot();
        Path bad = parts(game).resolve("nameless.json");
        // A part file with no name, written after boot and never reloaded.
        Files.writeString(bad, "{\"id\":\"nameless\",\"category\":\"crew\",\"mass_kg\":1}");
        try {
            String before = game.run("/wtmc parts");
            // issues rescans the files and reports the bad part, while parts prints the same as
            // before, so the loaded packs are untouched.
            String out = game.run("/wtmc issues", "/wtmc parts");
            has(out, "[chat] 1 件:", "  E010 [nameless] missing required field 'name'", before);
        } finally {
            Files.delete(bad);
        }
        // With the file gone, the rescan finds nothing.
        has(game.run("/wtmc issues"), "[chat] 0 件");
    }

    @Test
    void reloadAppliesAChangedPartFile() throws Exception {
        Game game = Game.boot();
        Path hull = parts(game).resolve("tank_hull.json");
        String original = Files.readString(hull);
        // Raises the hull mass from 20000 to 70000000 kg; the reload loads cleanly, but the spawn
        // is refused with E005.
        Files.writeString(hull, original.replace("\"mass_kg\": 20000", "\"mass_kg\": 70000000"));
        try {
            String out = game.run("tp 0.5 64 -200", "/wtmc reload", "/wtmc spawn tank");
            has(out, "packs reloaded: 1 pack(s), 25 part(s), 0 issue(s)", "Cannot spawn 'tank'", "E005 [mass] total mass");
        } finally {
            Files.writeString(hull, original);
        }
        // With the file restored and reloaded, the tank spawns again.
        has(game.run("/wtmc reload", "/wtmc spawn tank", "/wtmc despawn"), "Spawned 'tank'");
    }

    @Test
    void partMeshAndPackTextureAreLoadedForRendering() throws Exception {
        String out = Game.boot().run("tp 0.5 64 200.5", "look 0 0", "/wtmc spawn plane", "tick 1", "render", "/wtmc despawn");
        // the plane's parts drawn from their OBJ meshes with the texture read from the pack's PNG
        has(out, "VehicleRenderer:", "wtmc:textures/part/wtmc_test_plane_fuselage", " vertices, ");
        assertFalse(out.contains("wtmc:missing"), out);
    }

    @Test
    void blueprintReadFromFileAndShareCodeAndWrittenBack() throws Exception {
        Game game = Game.boot();
        // The tank is read from its file, encoded as a share code, imported into a new session,
        // saved under a new name and spawned from that save.
        Blueprint tank = BlueprintIO.load(game.gameDir.resolve("wtmc/blueprints/tank.wtbp"));
        String out = game.run("tp -200.5 64 0.5", "clipboard " + BlueprintIO.toShareCode(tank), "/wtmcc import",
                "/wtmc edit save tank_copy", "/wtmc edit end", "/wtmc spawn tank_copy", "/wtmc despawn");
        has(out, "Imported design into a new edit session.", "Saved 'tank_copy'", "Spawned 'tank_copy'");
        Blueprint copy = BlueprintIO.load(game.gameDir.resolve("wtmc/blueprints/tank_copy.wtbp"));
        // The saved copy keeps the same part ids and the same load order in hull/ammo.
        assertEquals(tank.parts().keySet(), copy.parts().keySet());
        assertEquals(tank.modules().get("hull/ammo").load(), copy.modules().get("hull/ammo").load());
    }
}
