/*
 * Boots a game, feeds it console-like commands through run, and checks the returned text by
 * substrings or a regex. The checks cover the vehicle's entity sizes, where its seats go,
 * boarding, a mounted rider's health after a blast, and the blueprint the client decodes. Every
 * test ends with /wtmc despawn, and each uses its own spawn point far from the others.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;

import java.io.StringWriter;
import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** V1-V4 and V6 from the start: the vehicle's entities, its seats, boarding, the rider's immunity, the client's copy. */
class VehicleJobsTest {

    /**
     * The failure message carries the whole output, and the first missing fragment ends the test.
     */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
    }

    @Test
    void vehicleSeatAndShellTypesAreRegisteredWithTheirSizes() throws Exception {
        has(Game.boot().run("tp 0.5 64 -300.5", "look 0 0", "/wtmc spawn plane", "tick 2", "entities", "/wtmc despawn"),
                "wtmc:vehicle at (0.50, ", "blueprint \"Test plane\"", "wtmc:seat at (0.50, ");
        // Each row is a wtmc entity id with its expected width and height, read back from the
        // entity type registry.
        for (Object[] t : new Object[][] {{"vehicle", 3f, 2f}, {"seat", 0.5f, 0.5f}, {"shell", 0.15f, 0.15f}}) {
            class_1299<?> type = class_7923.field_41177.get(class_2960.method_60655("wtmc", (String) t[0]));
            assertEquals(List.of(t[1], t[2]), List.of(type.width(), type.height()), (String) t[0]);
        }
    }

    @Test
    void seatsAreMadeFromTheBlueprintAndFollowTheHull() throws Exception {
        // facing -X (yaw 90): the tank's driver seat (0.6, 0.9, 2.0) and gunner seat (-0.4, 1.8, 0.1) turn with the hull
        String out = Game.boot().run("tp 300.5 64 300.5", "look 90 0", "/wtmc spawn tank", "tick 40", "entities", "/wtmc despawn");
        // The hull lands 5 blocks ahead at x 295.50. The driver seat's forward 2.0 becomes -2.0 in
        // x (293.50) and its side 0.6 becomes +0.6 in z (301.10); the gunner seat gives 295.40 and
        // 300.10 the same way.
        has(out, "wtmc:vehicle at (295.50, 64.00, 300.50) yaw 90.0", "wtmc:seat at (293.50, 64.90, 301.10)",
                "wtmc:seat at (295.40, 65.80, 300.10)");
    }

    @Test
    void boardingTakesTheFirstFreeSeatAndIsRefusedWhileRidingOrEditing() throws Exception {
        Game game = Game.boot();
        String out = game.run("tp -299.5 64 -299.5", "look 0 0", "/wtmc spawn tank", "tick 40", "tp -299.5 64 -297.5", "use",
                "tick 1", "look 180 30", "use", "entities");
        // The first use boards the driver seat: hull at z -294.5 plus the seat's 2.0 gives
        // -292.50, and x -299.5 plus 0.6 gives -298.90. The second use, made while riding, passes
        // on both sides.
        has(out, "client SUCCESS, server CONSUME", "client PASS, server PASS",
                "minecraft:player at (-298.90, 64.90, -292.50) yaw 180.0 pitch 30.0 riding #");
        // Sneaking gets the rider off before the despawn. The saved tank blueprint then goes to
        // the clipboard as a share code and is imported at the same spot.
        String editing = game.run("sneak on", "tick 1", "sneak off", "/wtmc despawn", "clipboard "
                + BlueprintIO.toShareCode(BlueprintIO.load(game.gameDir.resolve("wtmc/blueprints/tank.wtbp"))),
                "tp -299.5 64 -299.5", "look 0 0", "/wtmcc import", "tick 1", "tp -299.5 64 -297.5", "use", "tick 1", "entities",
                "/wtmc edit end");
        has(editing, "Imported design into a new edit session.", "wtmc:vehicle: client CONSUME"); // spent by the edit handler
        // No line shows a rider, so the consumed use boarded no seat.
        assertFalse(editing.contains("riding"), editing);
    }

    @Test
    void mountedRiderTakesNoDamageFromABlastBesideHim() throws Exception {
        // the driver fires HE into a wall 2.5 blocks in front of his seat: the blast would take 7 or more health on foot
        Game game = Game.boot();
        // The HE shell is chosen by three switch presses, and a 2x3 stone wall is set at z 10;
        // after 150 ticks, three attack presses fire.
        String out = game.run("tp 600.5 64 0.5", "look 0 0", "/wtmc spawn tank", "tick 40", "tp 600.5 64 2.5", "use",
                "tick 1", "key key.wtmc.switch_shell 1", "tick 2", "key key.wtmc.switch_shell 1", "tick 2",
                "key key.wtmc.switch_shell 1", "tick 2", "setblock 600 64 10 minecraft:stone", "setblock 601 64 10 minecraft:stone",
                "setblock 600 65 10 minecraft:stone", "setblock 601 65 10 minecraft:stone", "setblock 600 66 10 minecraft:stone",
                "setblock 601 66 10 minecraft:stone", "tick 150", "key key.attack 3", "tick 30", "entities");
        game.run("sneak on", "tick 1", "sneak off", "/wtmc despawn");
        has(out, "[sound] wtmc:weapon.cannon", "[sound] wtmc:impact.he");
        // The rider is still in the driver seat at (601.10, 7.50), which is the hull at z 5.5 plus
        // the seat's 0.6 and 2.0, with health 20.0.
        assertTrue(out.matches("(?s).*player at \\(601.10, 64.90, 7.50\\) yaw 0.0 pitch 0.0 riding #\\d+ wtmc:seat health 20.0\n.*"), out);
    }

    @Test
    void clientCopyDecodesTheSameBlueprint() throws Exception {
        Game game = Game.boot();
        String out = game.run("tp -600.5 64 0.5", "look 0 0", "/wtmc spawn tank", "tick 1", "render");
        has(out, "VehicleRenderer:", "wtmc_test_tank_hull");
        // Picks the client world's tank by x below -500, where only this test spawns.
        VehicleEntity copy = class_310.method_1551().field_1687.entities().stream()
                .filter(e -> e instanceof VehicleEntity && e.method_23317() < -500).map(VehicleEntity.class::cast).findFirst().orElseThrow();
        assertEquals(json(BlueprintIO.load(game.gameDir.resolve("wtmc/blueprints/tank.wtbp"))), json(copy.getBlueprint()));
        game.run("/wtmc despawn");
    }

    /**
     * Both blueprints go through the same writer, so they compare equal when their saved JSON text
     * matches.
     */
    static String json(Blueprint bp) throws Exception {
        StringWriter out = new StringWriter();
        BlueprintIO.save(bp, out);
        return out.toString();
    }
}
