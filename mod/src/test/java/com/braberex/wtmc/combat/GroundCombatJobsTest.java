/*
 * Shares one booted game across its tests. Each test calls duel with its own x, so each pair of
 * tanks stands apart from the others. duel spawns the player's vehicle and a target, seats the
 * player, aims and returns both entity ids. The tests then drive keys and ticks and read sounds,
 * HUD text and the vehicle getters. Two tests call mixin handler methods by reflection, and one
 * registers a server tick listener to reach the server world.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.client.mixin.MouseScrollMixin;
import com.braberex.wtmc.client.mixin.VehicleSightFovMixin;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** C1, C2, C4, C5, C14, C16, C17, C18 from the start: the player drives a tank, a second tank 30 m ahead faces it. */
class GroundCombatJobsTest {
    /**
     * Allows underscores so that a blueprint name such as tank_no_thermal matches. Group 1 is the
     * entity id.
     */
    private static final Pattern SPAWNED = Pattern.compile("Spawned '[a-z_]+' \\(entity #(\\d+)\\)");
    private static Game game;

    @BeforeAll
    static void boot() throws Exception {
        game = Game.boot();
    }

    /** Spawns the player's vehicle at (x, 5.5) and the target at (x, 35) facing it; the player boards seat 0 and aims at it. */
    private static int[] duel(int x, String own, String target) {
        // Yaw 180 turns the target to face the player.
        return duel(x, own, target, 180);
    }

    /** As above, the target spawned from (x, 40) looking at the yaw given (0: at (x, 45), its rear to the player). */
    private static int[] duel(int x, String own, String target, int targetYaw) {
        // Sneaks first to leave the previous test's seat. It spawns the player's vehicle looking
        // along +z and the target from z 40 looking at targetYaw. The player then walks to z 2,
        // looks 20 degrees down to use the vehicle, and raises the view to pitch 3 for 30 ticks so
        // the gun settles on the target.
        String out = game.run("sneak on", "tick 2", "sneak off", "look 0 0", "tp " + x + ".5 64 0.5", "/wtmc spawn " + own,
                "tp " + x + ".5 64 40", "look " + targetYaw + " 0", "/wtmc spawn " + target, "look 0 0", "tp " + x + ".5 64 2",
                "tick 20", "look 0 20", "use", "tick 2", "look 0 3", "tick 30");
        // The first spawn message belongs to the player's vehicle and the second to the target, so
        // the pair returned is {own, target}.
        Matcher m = SPAWNED.matcher(out);
        assertTrue(m.find(), out);
        int first = Integer.parseInt(m.group(1));
        assertTrue(m.find(), out);
        String entities = game.run("entities");
        assertTrue(entities.contains("riding #"), entities);
        return new int[] {first, Integer.parseInt(m.group(1))};
    }

    private static VehicleEntity vehicle(int id) {
        return (VehicleEntity) class_310.method_1551().field_1687.method_8469(id);
    }

    private static int count(String out, String line) {
        // Pattern.quote is needed because the lines contain brackets. With limit -1, n matches
        // give n+1 pieces; for example "a X b X" split on X gives 3 pieces, a count of 2.
        return out.split(Pattern.quote(line), -1).length - 1;
    }

    @Test
    void c1TurretAndGunFollowTheCrosshairWithinLimitsAndRatesWithRangefinder() {
        VehicleEntity tank = vehicle(duel(0, "tank", "tank")[0]);
        assertTrue(game.run("hud").matches("(?s).*\"DIST 2\\d m\".*"), "rangefinder reads the target ~24 m off");
        float yaw = tank.getTurretYaw();
        float pitch = tank.getGunPitch();
        // Yaw 60 is too far to reach in 10 ticks, so the turret and gun both move at their full
        // rates. The turret's yaw goes negative as the view turns toward +60.
        game.run("look 60 -10", "tick 10");
        assertEquals(yaw - 15f, tank.getTurretYaw(), 0.1f); // 30 deg/s traverse: 1.5 deg a tick
        assertEquals(pitch + 5f, tank.getGunPitch(), 0.1f); // 10 deg/s elevation: 0.5 deg a tick
        // Fifty more ticks finish the turn: the turret reaches -60 and, for a look pitch of -10,
        // the gun reaches +10. The gun pitch has the opposite sign to the look pitch.
        game.run("tick 50");
        assertEquals(-60f, tank.getTurretYaw(), 1f);
        assertEquals(10f, tank.getGunPitch(), 0.5f);
        // Looking 45 degrees down asks for more depression than the mount allows, so the gun stops
        // at -8.
        game.run("look 60 45", "tick 40");
        assertEquals(-8f, tank.getGunPitch(), 0.01f); // the mount's depression limit
    }

    @Test
    void c2HoldingAttackFiresTheCannonWithReloadAndTheMachineGunGroup() {
        VehicleEntity tank = vehicle(duel(200, "tank", "tank")[0]);
        // 130 ticks hold the first shot plus one 120-tick reload, so the cannon fires twice. The
        // ammo total then reads 30.
        String out = game.run("key key.attack 130", "tick 130");
        assertEquals(2, count(out, "[sound] wtmc:weapon.cannon"), out); // at once, then after the 6 s reload
        assertEquals(30, tank.getWeaponAmmoTotal());
        // Alt plus hotbar 2 selects group 1. Twenty ticks at a round every 3 ticks fire on ticks
        // 0, 3 … 18, which is 7 rounds, and 43 remain.
        out = game.run("press LEFT_ALT 2", "key key.hotbar.2 1", "tick 2", "key key.attack 20", "tick 20");
        assertEquals(1, tank.getSelectedWeaponGroup());
        assertEquals(7, count(out, "[sound] wtmc:weapon.mg"), out); // a round every 3 ticks
        assertEquals(43, tank.getWeaponAmmo());
    }

    @Test
    void c4SwitchShellCyclesTheShellAndRestartsTheReload() {
        VehicleEntity tank = vehicle(duel(400, "tank", "tank")[0]);
        assertEquals("AP", tank.getWeaponShell());
        // Moving from AP to APFSDS restarts the reload at 0, so the five ticks of attack that
        // follow fire nothing.
        String out = game.run("key key.wtmc.switch_shell 1", "tick 2");
        assertEquals("APFSDS", tank.getWeaponShell());
        assertTrue(out.contains("[sound] wtmc:weapon.reload"), out);
        assertEquals(0f, tank.getWeaponReload(), 0.01f);
        assertFalse(game.run("key key.attack 5", "tick 5").contains("weapon.cannon"));
    }

    @Test
    void c5NumberKeysPickSlotsAndAltNumberPicksGroups() {
        VehicleEntity tank = vehicle(duel(500, "tank", "tank")[0]);
        game.run("key key.hotbar.4 1", "tick 2");
        assertEquals("HE", tank.getWeaponShell()); // slots in the part file's order: AP, APFSDS, HEAT, HE, then the MG
        game.run("key key.hotbar.5 1", "tick 2");
        assertEquals(1, tank.getSelectedWeaponGroup());
        assertEquals("Ball", tank.getWeaponShell());
        // Alt plus hotbar 1 returns to group 0, and its shell is still the HE picked earlier.
        game.run("press LEFT_ALT 2", "key key.hotbar.1 1", "tick 2");
        assertEquals(0, tank.getSelectedWeaponGroup());
        assertEquals("HE", tank.getWeaponShell());
    }

    @Test
    void c14ShellsPenetrateOrNotByArmourUseUpEraMarkTheHitAndSplashHe() {
        int[] ids = duel(600, "tank", "tank");
        VehicleEntity target = vehicle(ids[1]);
        // One AP shot takes the target from 200 to 190 hp, damages modules behind the plate and
        // removes the ERA part from its blueprint.
        String out = game.run("key key.attack 1", "tick 3", "hud");
        assertTrue(out.contains("\"PENETRATION\""), out); // the shooter's hit marker
        assertEquals(190f, target.getHp(), 0.01f);
        assertFalse(target.moduleStates().isEmpty(), "modules behind the plate are hit");
        assertFalse(target.getBlueprint().parts().containsKey("era"), "the ERA plate ahead of the hull took it and is spent");
        // Hotbar 4 picks HE, and 125 ticks cover the reload before the second shot.
        out = game.run("key key.hotbar.4 1", "tick 125", "key key.attack 1", "tick 3", "hud");
        assertTrue(out.contains("\"NO PENETRATION\""), out); // HE against the 100 mm front behind the spent plate
        // Aims at the ground next to a mob placed near the line of fire. A health above 0 and
        // below 20 shows that splash reached it but did not kill it.
        out = game.run("look 0 20", "tick 30", "mob 603.2 64 19.8", "tick 125", "key key.attack 1", "tick 4", "entities");
        Matcher mob = Pattern.compile("standin:mob .* health ([0-9.]+)").matcher(out);
        assertTrue(mob.find(), out);
        float health = Float.parseFloat(mob.group(1));
        assertTrue(health > 0f && health < 20f, out); // HE on the ground 1.6 m off: splash, not a direct hit
    }

    @Test
    void c14AShotIntoTheRearLandsOnTheRearFaceAndHitsTheModulesBehindIt() {
        // Yaw 0 turns the target's rear toward the player, so the shot lands on the rear face.
        VehicleEntity target = vehicle(duel(1300, "tank", "tank", 0)[1]);
        String out = game.run("key key.attack 1", "tick 3", "hud");
        assertTrue(out.contains("\"PENETRATION\""), out);
        assertFalse(target.moduleStates().isEmpty(), "modules behind the rear plate are hit");
    }

    @Test
    void c16RightMouseAimsThroughTheGunnerSightAndTheWheelStepsTheZoom() throws Exception {
        duel(800, "tank", "tank");
        // Holding the right mouse button for 3 ticks opens the gunner sight at 3.0x and hides the
        // SYSTEM STATUS panel.
        String out = game.run("press mouse.right 3", "tick 1", "hud");
        assertTrue(out.contains("GUNNER OPTIC  3.0x"), out);
        assertFalse(out.contains("SYSTEM STATUS"), out);
        // The wheel reaches the sight through MouseScrollMixin (wtmc.mixins.json, HEAD of class_312.method_1598), which
        // the stand-in doesn't apply: its handler is called as the game would call it.
        Method scroll = MouseScrollMixin.class.getDeclaredMethod("wtmc$zoomVehicleCamera",
                long.class, double.class, double.class, CallbackInfo.class);
        scroll.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("method_1598", true);
        // Reflection reaches the handler, and an anonymous subclass gives it an instance. One
        // wheel step moves the zoom from 3.0x to 6.0x and cancels the callback, so the wheel does
        // nothing else.
        scroll.invoke(new MouseScrollMixin() { }, 0L, 0.0, 1.0, ci);
        assertTrue(ci.isCancelled());
        assertTrue(game.run("hud").contains("GUNNER OPTIC  6.0x"));
        Method fov = VehicleSightFovMixin.class.getDeclaredMethod("wtmc$applyGunnerOpticFov", float.class);
        fov.setAccessible(true);
        // The FOV hook turns a base of 70 into the magnified value that OpticalZoom gives for 70
        // and 2.
        assertEquals(OpticalZoom.magnifiedFov(70f, 2), (float) fov.invoke(new VehicleSightFovMixin() { }, 70f), 1e-4f);
        // Once the hold has run out, the sight closes and the panel comes back.
        assertTrue(game.run("tick 3", "hud").contains("SYSTEM STATUS"));
    }

    @Test
    void c17ThermalVisionTogglesWithItsMessageAndIsRefusedWithoutASight() throws Exception {
        duel(1000, "tank", "tank");
        // Toggles thermal vision and fires in the same run, so the output shows both the thermal
        // message and the cannon shot later in the tick.
        String out = game.run("key key.wtmc.toggle_thermal_vision 1", "tick 1", "key key.attack 1", "tick 3");
        assertTrue(out.contains("[actionbar] Thermal vision on (gen 2)"), out);
        // wtmc:thermal_gen2 goes to the game renderer through the mixin invoker, which the stand-in can't apply...
        assertTrue(out.contains("GameRendererPostProcessorInvoker"), out);
        assertNull(class_310.method_1551().field_1773.method_62906());
        // ...and the rest of each tick still runs.
        assertTrue(out.contains("[sound] wtmc:weapon.cannon"), out);
        assertTrue(game.run("key key.wtmc.toggle_thermal_vision 1", "tick 1")
                .contains("[actionbar] Thermal vision off (gen 2)"));

        // Copies the tank blueprint from the game directory without its turret/thermal module,
        // under a new name that duel then spawns as tank_no_thermal.
        Path dir = game.gameDir.resolve("wtmc/blueprints");
        JsonObject bp = JsonParser.parseString(Files.readString(dir.resolve("tank.wtbp"))).getAsJsonObject();
        bp.getAsJsonObject("modules").remove("turret/thermal");
        Files.writeString(dir.resolve("tank_no_thermal.wtbp"), bp.toString());
        duel(1100, "tank_no_thermal", "tank");
        assertTrue(game.run("key key.wtmc.toggle_thermal_vision 1", "tick 1")
                .contains("[actionbar] No thermal sight on this vehicle"));
    }

    @Test
    void c18RaycastVehiclesHitsTheFirstVehicleOnTheShotPathButNotTheShootersOwn() {
        duel(1200, "tank", "tank");
        // A one-element array lets the tick listener's lambda store the server. The listener fills
        // it during the next tick.
        MinecraftServer[] server = new MinecraftServer[1];
        ServerTickEvents.END_SERVER_TICK.register(s -> server[0] = s);
        game.run("tick 1");
        var world = server[0].method_30002();
        var shooter = server[0].method_3760().method_14571().get(0);
        // A segment along +z at height 65, from z 6 to z 60, passes through both tanks.
        class_243 from = new class_243(1200.5, 65, 6);
        class_243 to = new class_243(1200.5, 65, 60);
        double[] hit = ExternalGunfire.raycastVehicles(world, from, to, shooter);
        assertNotNull(hit);
        assertEquals(35 - 3.13, hit[2], 0.01); // the target's ERA plate, not the tank the shooter sits in
        // hit[2] is the z of the hit, 31.87. hit[3] equals that z minus the start z of 6, which is
        // the distance along the segment.
        assertEquals(hit[2] - 6, hit[3], 0.01);
        // With no shooter, the shooter's own tank front, just past z 6, is hit first.
        assertTrue(ExternalGunfire.raycastVehicles(world, from, to, null)[2] < 9); // no seat: its own tank's front first
        // A segment rising straight up from 65 to 80 at z 6 meets no vehicle, so the result is
        // null.
        assertNull(ExternalGunfire.raycastVehicles(world, from, new class_243(1200.5, 80, 6), shooter));
    }
}
