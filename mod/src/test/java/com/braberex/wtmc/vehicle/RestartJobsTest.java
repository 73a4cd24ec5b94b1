/*
 * Plays a scripted session in one game folder and quits, then edits saves and configs on disk. It
 * then starts the game again as a separate java process and checks both outputs and both saves.
 * All the work happens once in playQuitEditAndStartAgain, and the tests only read the shared
 * static fields, so they can run in any order. The first run goes through Game.boot and Game.run;
 * the second feeds its command lines to the launcher on standard input and waits for it to exit.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V5, P4, P6 and P7 across two starts in one game folder: the first here, ended by {@code quit}; then the player's
 * edits on disk; then the second start as the README's start command runs it, in a new JVM.
 * First start: tank A (0.5, 64, 5.5) facing +Z, tank B (5.5, 64, 0.5) facing +X; from A's driver seat one shot at B.
 */
class RestartJobsTest {

    /**
     * Game folder from the first boot, used by both runs and by every file read.
     */
    static Path dir;
    /**
     * Console output of the first and second runs.
     */
    static String first;
    static String second;
    /**
     * Vehicle entities keyed by UUID, read from world/world.json after each run.
     */
    static Map<String, JsonObject> save1;
    static Map<String, JsonObject> save2;
    /**
     * Edited blueprint text written before the second run and compared with the file afterward.
     */
    static String userTank;

    @BeforeAll
    static void playQuitEditAndStartAgain() throws Exception {
        Game game = Game.boot();
        dir = game.gameDir;
        // The second tank is spawned after looking to yaw -90, which is how tankB finds it; the
        // script then mounts tank A, aims, attacks and quits.
        first = game.run("/wtmc spawn tank", "look -90 0", "/wtmc spawn tank", "look 0 0", "tick 40", "tp 0.5 64 2.5", "use",
                "look -148 0", "tick 150", "key key.attack 3", "tick 30", "hud", "render", "sneak on", "tick 1", "sneak off", "/wtmc battle create", "quit");
        save1 = vehicles();
        Path tank = dir.resolve("wtmc/blueprints/tank.wtbp");
        // Renaming the tank blueprint makes it a user edit that extraction must leave alone, and
        // deleting boat.wtbp leaves extraction exactly one file to restore.
        userTank = Files.readString(tank).replace("Test tank", "My tank");
        Files.writeString(tank, userTank);
        Files.delete(dir.resolve("wtmc/blueprints/boat.wtbp"));
        // Each edit first asserts that its original text is present, so a changed default fails
        // here instead of silently skipping the edit.
        edit("client_hud.json", "\"show_gauge_hud\": true", "\"show_gauge_hud\": false");
        edit("client_perf.json", "\"gpu_resident_static_mesh\": true", "\"gpu_resident_static_mesh\": false");
        edit("ram_blocks.json", "\"blocks\": [", "\"blocks\": [\"wtmc:hangar\",");
        edit("battle.json", "\"startTickets\": 100", "\"startTickets\": 7");
        // The second run lists entities before and after one tick, places hangar blocks ahead of
        // tank A, mounts it and drives forward for 40 ticks.
        second = start("entities", "tick 1", "entities", "setblock 0 64 9 wtmc:hangar", "setblock 0 65 9 wtmc:hangar",
                "setblock 1 64 9 wtmc:hangar", "setblock 1 65 9 wtmc:hangar", "tp 0.5 64 2.5", "look 0 0", "use", "tick 1", "hud",
                "render", "key key.forward 40", "tick 40", "/wtmc battle create", "/wtmc battle status", "quit");
        save2 = vehicles();
    }

    /**
     * Replaces text in a file under wtmc/config, failing with the file's text if the original is
     * absent.
     */
    static void edit(String config, String from, String to) throws Exception {
        Path file = dir.resolve("wtmc/config/" + config);
        String text = Files.readString(file);
        assertTrue(text.contains(from), text);
        Files.writeString(file, text.replace(from, to));
    }

    /**
     * Collects entities whose id is wtmc:vehicle, keyed by UUID; other entities are skipped.
     */
    static Map<String, JsonObject> vehicles() throws Exception {
        Map<String, JsonObject> out = new HashMap<>();
        for (JsonElement e : world().getAsJsonArray("entities")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsString().equals("wtmc:vehicle")) out.put(o.get("UUID").getAsString(), o);
        }
        return out;
    }

    static JsonObject world() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("world/world.json"))).getAsJsonObject();
    }

    /**
     * Runs standin.Launcher in a new JVM with this test's class path and merges errors into the
     * output. Standard input is closed once the commands are written, and a nonzero exit fails
     * with the whole output.
     */
    static String start(String... lines) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "standin.Launcher", "--gameDir", dir.toString()).redirectErrorStream(true).start();
        try (var in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /**
     * Picks the first vehicle saved with yaw -90; orElseThrow fails if there is none.
     */
    static JsonObject tankB(Map<String, JsonObject> save) {
        return save.values().stream().filter(o -> o.get("Yaw").getAsFloat() == -90f).findFirst().orElseThrow();
    }

    @Test
    void vehicleKeepsItsBlueprintHpModulesAndStateAcrossRestart() {
        JsonObject hit = tankB(save1);
        // Damage taken in the first run must appear in the second run's description line.
        float hp = hit.get("Hp").getAsFloat();
        assertTrue(hp < 200f, hit.toString());
        assertTrue(second.contains("blueprint \"Test tank\" hp " + hp + " destroyed false editing false"), second);
        // the seats saved with the vehicles are re-linked, not made anew
        String afterTick = second.substring(second.indexOf("[entities] #1", second.indexOf("[entities] #1") + 1));
        assertEquals(4, afterTick.split("\\[entities] #\\d+ wtmc:seat").length - 1, second);
        // Tank B is not driven in the second run, so its saved object must be equal, and every
        // first-run vehicle must keep its blueprint code.
        assertEquals(hit, tankB(save2));
        for (String uuid : save1.keySet()) {
            assertEquals(save1.get(uuid).get("BlueprintCode"), save2.get(uuid).get("BlueprintCode"));
        }
    }

    @Test
    void laterStartRestoresMissingBundledFilesAndKeepsTheUsersOwn() throws Exception {
        // Only the deleted boat blueprint is re-extracted, and the renamed tank blueprint is kept
        // as edited.
        assertTrue(second.contains("Extracted 1 bundled file(s)"), second);
        assertEquals(userTank, Files.readString(dir.resolve("wtmc/blueprints/tank.wtbp")));
        assertTrue(Files.isRegularFile(dir.resolve("wtmc/blueprints/boat.wtbp")));
    }

    @Test
    void serverConfigFilesAreWrittenWithDefaultsAndReadBackWhenEdited() throws Exception {
        // A config left unedited still holds its default.
        JsonObject damage = JsonParser.parseString(Files.readString(dir.resolve("wtmc/config/damage_model.json"))).getAsJsonObject();
        assertEquals(2400, damage.get("wreckDespawnTicks").getAsInt());
        // battle.json's start tickets, edited from 100 to 7, seed the new lobby
        assertTrue(first.contains("Battle lobby created."), first);
        assertTrue(second.contains("RED: 0 player(s), 0 spawn(s), 7 tickets"), second);
        // ram_blocks.json now lists the hangar: tank A drove through the wall of hangar blocks in front of it
        JsonObject blocks = world().getAsJsonObject("blocks");
        // Each of the four placed hangar positions must read back as air.
        for (String pos : new String[] {"0 64 9", "0 65 9", "1 64 9", "1 65 9"}) {
            assertEquals("minecraft:air", blocks.get(pos).getAsString(), blocks.toString());
        }
    }

    @Test
    void clientConfigFilesAreWrittenWithDefaultsAndReadBackWhenEdited() {
        // In the first run the gauge HUD draws 23 fills and the vehicle GPU pass runs. After both
        // flags are set to false, the HUD draws nothing and no GPU pass is printed.
        assertTrue(first.contains("[hud] wtmc:gauge_hud: 23 fills") && first.contains("gpu pass \"wtmc vehicles\""), first);
        assertTrue(second.contains("[hud] wtmc:gauge_hud: nothing drawn"), second);
        assertFalse(second.contains("gpu pass"), second);
    }
}
