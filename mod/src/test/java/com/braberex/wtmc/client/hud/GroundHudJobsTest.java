/*
 * Boots a game, spawns two tanks 25 blocks apart along z, seats the player in the one at the
 * origin looking straight ahead, fires once and keeps the output of the shot and the HUD that
 * follows. The Game is kept in a static field and reused, so each test's commands run on the same
 * live game, and state such as engine damage, view mode and config flags carries over into the
 * tests that follow, in whatever order JUnit runs them. line() matches an element by its id after
 * the "[hud] " prefix.
 */
package com.braberex.wtmc.client.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.networking.BattleStatusPayload;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * U3, U4, U8, U9, U17 and the battle HUD, from the driver's seat of a tank that fires once at a second tank. The range
 * readout (C1), the sight's magnification (C16) and the hit outcome (C14) are the combat tests'.
 */
class GroundHudJobsTest {
    static Game game;
    static String fired;
    static String afterHit;

    @BeforeAll
    static void driveAndFire() throws Exception {
        game = Game.boot();
        // "look 0 0" sets the view straight ahead, toward the second tank at z 25.
        game.run("tp 0.5 64 25", "/wtmc spawn tank", "tp 0.5 64 0.5", "/wtmc spawn tank", "tick 60",
                "tp 0.5 64 3", "use", "look 0 0", "tick 20");
        // Attack is held for three ticks and two more ticks follow, so the output includes the
        // sounds of firing, impact and destruction.
        fired = game.run("key key.attack 3", "tick 2");
        afterHit = game.run("hud");
    }

    private static String line(String out, String element) {
        return out.lines().filter(l -> l.startsWith("[hud] " + element + ":")).findFirst().orElse("");
    }

    @Test
    void drivingHudShowsStatusDiagramWeaponSlotsAndFollowsTheConfig() {
        String out = game.run("hud");
        String driving = line(out, "wtmc:driving_hud");
        for (String text : new String[] {"\"SYSTEM STATUS\"", "\"Hold V to repair\"", "\"HULL\"", "\"RLD\"", "\"ARMAMENT\"", "\"7/31\""}) {
            assertTrue(driving.contains(text), text + " in " + out);
        }
        assertTrue(out.contains("[hud]   item 1 wtmc:shell @145,210"), out);
        ClientHudConfig config = ClientHudConfig.getOrLoad();
        // The flags are changed on the shared config object and set back before any assertion, so
        // a failing check cannot leave them off for other tests.
        config.show_vehicle_diagram = false;
        config.show_reload_bar = false;
        String off = line(game.run("hud"), "wtmc:driving_hud");
        config.show_vehicle_diagram = true;
        config.show_reload_bar = true;
        assertFalse(off.contains("SYSTEM STATUS") || off.contains("\"RLD\""), off);
        // The hull readout stays visible with both flags off.
        assertTrue(off.contains("\"HULL\""), off);
    }

    @Test
    void repairProgressShowsWhileVHeldOnADamagedModule() {
        // The player's vehicle is the seat, and its parent vehicle is the tank.
        class_3222 player = class_310.method_1551().serverPlayer();
        VehicleEntity tank = ((SeatEntity) player.method_5854()).getParentVehicle();
        ModuleMap.Module engine = tank.getModuleMap().stream()
                .filter(m -> m.kind() == ModuleMap.ModuleKind.ENGINE).findFirst().orElseThrow();
        // A hit of 1.0 on the engine must be applied (true) before the repair key has a damaged
        // module to act on.
        assertTrue(tank.applyModuleHit(player.method_51469(), engine, 1.0));
        // The repair key is held for five ticks, and the HUD is read three ticks later.
        String out = game.run("key key.wtmc.repair 5", "tick 3", "hud");
        assertTrue(line(out, "wtmc:driving_hud").contains("\"Repairing...\""), out);
    }

    @Test
    void hitMarkerShowsOutcomeAndDamageLabelsWithItsSound() {
        String driving = line(afterHit, "wtmc:driving_hud");
        assertTrue(driving.contains("\"PENETRATION\""), afterHit);
        assertTrue(driving.contains("KO"), afterHit);
        assertTrue(fired.contains("[sound] " + class_3417.field_14959.method_14833()), fired);
    }

    @Test
    void weaponImpactReloadAndDestructionSoundsPlayByTheirNames() {
        for (String id : new String[] {"wtmc:weapon.cannon", "wtmc:weapon.reload", "wtmc:impact.he", "wtmc:destroy.vehicle"}) {
            assertTrue(fired.contains("[sound] " + id), id + " in " + fired);
        }
    }

    @Test
    void gunnerSightShowsThermalRangefinderAndAmmoInPlaceOfTheDrivingPanels() {
        // "look 0 10" turns the view away, and holding the right mouse button for three ticks
        // opens the gunner sight before the HUD is read.
        String out = game.run("look 0 10", "press mouse.right 3", "tick 1", "hud", "tick 3");
        String sight = line(out, "wtmc:gunner_sight_hud");
        for (String text : new String[] {"\"THERMAL GEN2  STBY  [Y]\"", "\"LRF  0015 m\"", "\"7/31\"", "1 items"}) {
            assertTrue(sight.contains(text), text + " in " + out);
        }
        assertFalse(line(out, "wtmc:driving_hud").contains("ARMAMENT"), out);
    }

    @Test
    void gaugeShowsGroundSpeed() {
        assertTrue(line(game.run("hud"), "wtmc:gauge_hud").contains("\"GROUND SPEED\" | \"0 km/h\""));
    }

    @Test
    void battleHudShowsTheReceivedStatus() {
        // Before any status payload has been sent, the battle HUD draws nothing.
        assertTrue(line(game.run("hud"), "wtmc:battle_hud").endsWith("nothing drawn"));
        // The values map to the display as RED 120, BLUE 80, capture "1 / 3 / 2" (the third, fifth
        // and fourth arguments), kills 4 and spawn 5, and tick 1 lets the payload arrive.
        ServerPlayNetworking.send(class_310.method_1551().serverPlayer(), new BattleStatusPayload(120, 80, 1, 2, 3, 4, 5));
        String battle = line(game.run("tick 1", "hud"), "wtmc:battle_hud");
        for (String text : new String[] {"\"RED  120\"", "\"80  BLUE\"", "\"CAP  1  /  3  /  2\"", "\"KILLS  4\"", "\"SPAWN\" | \"5\""}) {
            assertTrue(battle.contains(text), text + " in " + battle);
        }
    }
}
