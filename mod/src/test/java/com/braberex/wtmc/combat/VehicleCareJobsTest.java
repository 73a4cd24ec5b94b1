/*
 * Drives a booted game client through text commands to check smoke, fire, extinguisher, repair,
 * loading and pylon mounting on live vehicles. game.run takes command lines, advances the world as
 * they ask, and returns the printed output. The tests search that output for sounds, screens,
 * action-bar text and spawn lines. One Game and its world are shared by every test, so each test
 * works at its own x column, from 0 to 1000, to keep its vehicles apart. burningTarget leaves a
 * target with a burning engine; the tests then board it with boardTarget or go back to the shooter
 * with boardOwn.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1661;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * C9-C13 and C15 from the start. The game's damage_model.json is set before the first hit so that outcomes don't hang
 * on dice: no ammo detonation, a hit engine always catches fire, fires burn 25 HP a second for 30 s either way.
 */
class VehicleCareJobsTest {
    /**
     * Captures the entity id from the spawn line in the output.
     */
    private static final Pattern SPAWNED = Pattern.compile("Spawned '[a-z]+' \\(entity #(\\d+)\\)");
    private static final ModuleDamageLogic.ModuleState DESTROYED = ModuleDamageLogic.ModuleState.DESTROYED;
    private static Game game;

    @BeforeAll
    static void boot() throws Exception {
        game = Game.boot();
        // createDirectories returns the config directory, and the file is resolved inside it.
        Path config = Files.createDirectories(game.gameDir.resolve("wtmc/config")).resolve("damage_model.json");
        // fireDps 25 every 20 ticks is 25 HP a second, and fireDurationTicks 600 is 30 s at 20
        // ticks a second. repairTicksPerModule 20 means one module per second of held repair.
        Files.writeString(config, "{\"ammoDetonationBase\":0,\"engineFireChance\":1,\"penRandomness\":0,\"fireDps\":25,"
                + "\"fireTickIntervalTicks\":20,\"fireDurationTicks\":600,\"fireDurationTicksWithExtinguisher\":600,"
                + "\"wreckDespawnTicks\":40,\"repairTicksPerModule\":20}");
    }

    /** The vehicle the lines spawned, as the client sees it (its copy is made on the next tick). */
    private static VehicleEntity spawned(String... lines) {
        String out = game.run(lines);
        Matcher m = SPAWNED.matcher(out);
        // Without a spawn line the test fails showing the whole output.
        assertTrue(m.find(), out);
        game.run("tick 1");
        return vehicle(Integer.parseInt(m.group(1)));
    }

    private static VehicleEntity vehicle(int id) {
        // The cast fails if the id does not name a VehicleEntity on the client.
        return (VehicleEntity) class_310.method_1551().field_1687.method_8469(id);
    }

    private static void boardOwn(int x) {
        // Stands at z = 2, just behind a tank spawned at z = 0.5 facing yaw 0, and uses it from
        // pitch 20. It then holds yaw 0, pitch 3.6 for 30 ticks, so the caller's next shot leaves
        // at that aim.
        game.run("sneak on", "tick 2", "sneak off", "tp " + x + ".5 64 2", "tick 20", "look 0 20", "use", "tick 2", "look 0 3.6",
                "tick 30");
    }

    private static void boardTarget(int x) {
        game.run("sneak on", "tick 2", "sneak off", "tp " + (x - 1) + ".9 64 31.5", "look 0 20", "use", "tick 2");
        // The riding check in the entities output stops the test here if boarding failed.
        assertTrue(game.run("entities").contains("riding #"));
    }

    /** The player's tank at (x, 5.5) shoots the engine of a tank standing side-on at (x - 1.1, 35); returns the target. */
    private static VehicleEntity burningTarget(int x) {
        // The shooter is spawned first at (x.5, 0.5) facing yaw 0; the target then goes to z = 35,
        // turned by yaw 90.
        game.run("sneak on", "tick 2", "sneak off", "look 0 0", "tp " + x + ".5 64 0.5", "/wtmc spawn tank");
        VehicleEntity target = spawned("tp " + (x + 3) + ".9 64 35", "look 90 0", "/wtmc spawn tank");
        boardOwn(x);
        // One tick of the attack key, then three ticks for the shot to land.
        game.run("key key.attack 1", "tick 3");
        // Engine fire chance is 1 in the written config, so a hit engine leaves method_5809 true
        // and the engine DAMAGED.
        assertTrue(target.method_5809());
        assertEquals(ModuleDamageLogic.ModuleState.DAMAGED, target.moduleStates().get("hull/engine"));
        return target;
    }

    @Test
    void c9SmokeGrenadesLandAsCloudsUntilTheSalvosRunOutWithACooldown() {
        game.run("sneak on", "tick 2", "sneak off", "look 0 0", "tp 1000.5 64 0.5");
        VehicleEntity tank = spawned("/wtmc spawn tank");
        boardOwn(1000);
        String out = game.run("key key.wtmc.fire_smoke 1", "tick 25");
        // split with limit -1 keeps trailing empty parts, so the part count less one is the number
        // of times the sound line occurs.
        assertEquals(1, out.split("\\[sound] minecraft:field_14702", -1).length - 1, out); // the volley's launch
        assertEquals(2, out.split("\\[sound] minecraft:field_15102", -1).length - 1, out); // two grenades, two clouds
        // Six smoke at the start, less the one volley fired, leaves five.
        assertEquals(5, tank.getSmokeLeft());
        assertFalse(game.run("key key.wtmc.fire_smoke 1", "tick 2").contains("field_14702")); // 8 s cooldown
        // Each 160-tick wait outlasts the 8 s cooldown, so five more volleys empty the launchers.
        for (int i = 0; i < 5; i++) game.run("tick 160", "key key.wtmc.fire_smoke 1", "tick 1");
        assertEquals(0, tank.getSmokeLeft());
        // With none left, the key fires nothing even after the cooldown.
        assertFalse(game.run("tick 160", "key key.wtmc.fire_smoke 1", "tick 2").contains("field_14702"));
    }

    @Test
    void c10ExtinguisherPutsOutTheFireOnceAndIsRefusedWhenUsedUp() {
        VehicleEntity target = burningTarget(0);
        boardTarget(0);
        // The first use clears the fire and marks the extinguisher DESTROYED, as used up.
        game.run("key key.wtmc.extinguish 1", "tick 2");
        assertFalse(target.method_5809());
        assertEquals(DESTROYED, target.moduleStates().get("hull/extinguisher"));
        boardOwn(0);
        game.run("tick 100", "key key.attack 1", "tick 3"); // the engine again: on fire again
        assertTrue(target.method_5809());
        boardTarget(0);
        // A second use with the extinguisher spent leaves the fire burning.
        game.run("key key.wtmc.extinguish 1", "tick 2");
        assertTrue(target.method_5809());
    }

    @Test
    void c11HoldingRepairWhileStoppedRepairsStepByStepAndMovingOrLettingGoResets() {
        VehicleEntity target = burningTarget(200);
        boardTarget(200);
        // Repair is held for 10 of the 20 ticks a module takes.
        game.run("key key.wtmc.extinguish 1", "key key.wtmc.repair 10", "tick 10");
        assertEquals(0.5f, target.getRepairProgress(), 0.01f); // 20 ticks a module
        // One tick after the key is let go, progress drops back to 0.
        game.run("tick 1");
        assertEquals(0f, target.getRepairProgress());
        // Holding forward together with repair keeps the progress at 0.
        game.run("key key.wtmc.repair 10", "key key.forward 10", "tick 10");
        assertEquals(0f, target.getRepairProgress());
        // 25 ticks of held repair cover one 20-tick module.
        game.run("tick 30", "key key.wtmc.repair 25", "tick 25");
        assertNull(target.moduleStates().get("hull/engine")); // the engine first...
        assertEquals(DESTROYED, target.moduleStates().get("hull/extinguisher"));
        game.run("key key.wtmc.repair 25", "tick 25");
        assertNull(target.moduleStates().get("hull/extinguisher")); // ...then the spent extinguisher
    }

    @Test
    void c12LoadScreenLoadsSmokeAndShellsFromTheInventoryWithinRangeOfALiveVehicle() {
        // Five smoke charges go into the inventory before the tank is spawned.
        game.run("sneak on", "tick 2", "sneak off", "look 0 0", "tp 400.5 64 0.5", "give wtmc:smoke_charge 5");
        VehicleEntity tank = spawned("/wtmc spawn tank");
        // Using the vehicle with sneak held opens the load screen; boardOwn lets go of sneak
        // before its use.
        String out = game.run("tp 400.5 64 2", "tick 20", "look 0 20", "sneak on", "use", "tick 1");
        assertTrue(out.contains("[screen] LoadUiScreen \"Load Vehicle\""), out);
        // Loading one charge raises the smoke from six to the seven the screen's total shows.
        out = game.run("click +1", "tick 1", "screen");
        assertTrue(out.contains("(計 7)"), out);
        assertEquals(7, tank.getSmokeLeft());
        assertTrue(out.contains("label \"4\""), out); // one charge taken from the inventory
        // The screen is not reopened, so this click is tried from 98 blocks away.
        out = game.run("tp 400.5 64 100", "click +1", "tick 1");
        assertFalse(out.contains("[actionbar]"), out);
        assertEquals(7, tank.getSmokeLeft()); // 98 blocks off: out of range
        game.run("close", "sneak off", "tp 400.5 64 -30", "/wtmc edit start wtmc_test:tank_hull", "tick 20");
        out = game.run("sneak on", "use", "tick 1", "sneak off", "/wtmc edit end");
        assertTrue(out.contains("[use] #") && !out.contains("LoadUiScreen"), out); // a vehicle being edited opens none

        // Shells: the boat's hull machine gun takes a 7.62 mm Ball round from the creative tab.
        List<String> entries = game.run("creative").lines().filter(l -> l.startsWith("[creative]   ")).toList();
        // indexOf is 0-based, so 1 is added to give the position passed to the creative command.
        int ball = 1 + entries.indexOf(entries.stream().filter(l -> l.contains("7mm Ball")).findFirst().orElseThrow());
        game.run("look 0 0", "tp 420.5 64 0.5", "creative " + ball);
        VehicleEntity boat = spawned("/wtmc spawn boat");
        // click +10 asks for ten rounds, but only the one Ball round held can be loaded.
        out = game.run("tp 420.5 64 2", "tick 20", "look 0 20", "sneak on", "use", "tick 1", "click +10", "tick 1", "screen", "close");
        assertTrue(out.contains("[actionbar] [wtmc] 7mm Ball +1"), out);
        // The gun's count rises by that one round to 51.
        assertEquals(51, boat.getWeaponAmmo());
        assertTrue(out.contains("label \"7mm  Ball\"") && out.contains("label \"0\""), out);
    }

    @Test
    void c13PylonMissileUnmountsToTheInventoryAndMountsFromIt() {
        game.run("sneak on", "tick 2", "sneak off", "look 0 0", "tp 600.5 64 0.5");
        VehicleEntity heli = spawned("/wtmc spawn heli");
        // The detach button takes the missile off its pylon and into the inventory.
        String out = game.run("tp 600.5 64 2", "tick 20", "look 0 10", "sneak on", "use", "tick 1", "click 取り外す", "tick 2",
                "screen");
        assertFalse(heli.getBlueprint().parts().containsKey("missile"), out);
        assertEquals(1, missilesHeld());
        Matcher button = Pattern.compile("#(\\d+) button \"ATAKA_9M120\"").matcher(out); // the left pylon's
        assertTrue(button.find(), out);
        // Clicking the pylon's own button mounts the held missile back, taking it from the
        // inventory.
        out = game.run("click #" + button.group(1), "tick 2", "screen", "close", "sneak off");
        assertTrue(out.contains("label \"9M120 Ataka missile\""), out);
        assertEquals(0, missilesHeld());
        assertEquals(2, heli.getBlueprint().parts().size());
    }

    private static int missilesHeld() {
        // Sums the counts of every stack in the client player's inventory whose item prints as
        // wtmc:missile.
        class_1661 inventory = class_310.method_1551().field_1724.method_31548();
        int n = 0;
        for (int i = 0; i < inventory.method_5439(); i++) {
            var stack = inventory.method_5438(i);
            if (!stack.method_7960() && stack.method_7909().toString().equals("wtmc:missile")) n += stack.method_7947();
        }
        return n;
    }

    private static float playerHealth(String entities) {
        // Reads the first player line's health from the entities output; the assertion fails with
        // the whole output if none matches.
        Matcher m = Pattern.compile("minecraft:player at .* health ([0-9.]+)").matcher(entities);
        assertTrue(m.find(), entities);
        return Float.parseFloat(m.group(1));
    }

    @Test
    void c15FireBurnsTheHpDownAndTheWreckThrowsOutItsRidersAndDespawns() {
        VehicleEntity target = burningTarget(800);
        boardTarget(800);
        float health = playerHealth(game.run("entities"));
        // 170 ticks of burning destroy the tank, and the wreck throws its riders out, so no riding
        // line remains.
        String out = game.run("tick 170", "entities");
        assertTrue(target.isDestroyed(), out);
        assertTrue(out.contains("[sound] wtmc:destroy.vehicle"), out);
        assertFalse(out.contains("riding #"), out);
        // The ejected player ends 10 health lower than when boarding.
        assertEquals(health - 10, playerHealth(out), 0.01f);
        assertTrue(target.getSeats().isEmpty());
        // A wreck no longer opens the load screen.
        assertFalse(game.run("tp 799.9 64 31.5", "look 0 20", "sneak on", "use", "tick 1", "sneak off").contains("LoadUiScreen"));
        // wreckDespawnTicks is 40, so 40 more ticks reach the despawn.
        game.run("tick 40");
        assertTrue(target.method_31481()); // the wreck's time is up
    }
}
