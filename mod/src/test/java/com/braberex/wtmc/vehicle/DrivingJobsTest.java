/*
 * Boots one Game for the whole class and drives bundled blueprints through its text command
 * runner. board spawns a vehicle at a new spot, walks to it and uses it to take seat 0. Tests then
 * send key, mouse and tick lines, and read the server entity and its client copy by id. The static
 * game, area and x carry over between tests, and the @AfterEach sneak leaves the seat so each test
 * boards afresh. Some checks call private mixin helpers by reflection, and d15 rewrites
 * ram_blocks.json, reloads it, and restores it at the end.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.MountedVehicleClientState;
import com.braberex.wtmc.client.mixin.CameraMixin;
import com.braberex.wtmc.client.mixin.LivingEntityRendererTiltMixin;
import com.braberex.wtmc.client.mixin.MouseScrollMixin;
import com.braberex.wtmc.client.render.WT_ViewState;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.networking.PacketCtrlVehicle;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** D1–D17 from the start: seat 0 of the bundled tank, plane, helicopter and boat, keys held, ticks run. */
class DrivingJobsTest {
    static Game game;
    /** Each test drives in its own spot, 300 blocks apart along x; x is the current spot's. */
    static int area;
    /**
     * Set by board. A test that places blocks before boarding computes 300 * (area + 1) itself,
     * because board increments area before it sets x.
     */
    static double x;

    @BeforeAll
    static void boot() throws Exception {
        game = Game.boot();
    }

    /** Leaves the seat (sneak) so each test boards its own vehicle. */
    @AfterEach
    void dismount() {
        // A tick between sneak on and off, then five more, gives the dismount time to reach both
        // sides.
        game.run("sneak on", "tick", "sneak off", "tick 5");
    }

    /** Spawns the blueprint in a fresh spot after the given lines, lets it settle and boards seat 0 by using it. */
    static int board(String blueprint, String... before) {
        // The pre-increment gives 300.5 for the first test, 600.5 for the second and so on; the
        // 0.5 centres the spot on a block.
        x = 300 * ++area + 0.5;
        game.run("tp " + x + " 64 0.5", "look 0 0");
        // The extra lines run after the player is at the spot and before the spawn, so their
        // blocks exist when the vehicle settles.
        game.run(before);
        // The vehicle gets 20 ticks to settle, then the player stands at z 3 and uses it.
        String out = game.run("/wtmc spawn " + blueprint, "tick 20", "tp " + x + " 64 3", "use", "tick");
        // The spawned id is parsed from "entity #N", and the output must also contain "server
        // CONSUME".
        Matcher m = Pattern.compile("entity #(\\d+)").matcher(out);
        assertTrue(m.find() && out.contains("server CONSUME"), out);
        // client().field_1724.method_5854() must be a SeatEntity whose index is 0.
        assertTrue(client().field_1724.method_5854() instanceof SeatEntity seat && seat.getSeatIndex() == 0, out);
        return Integer.parseInt(m.group(1));
    }

    static class_310 client() {
        return class_310.method_1551();
    }

    /**
     * server and copy look up the same id on the two sides, through serverPlayer().method_51469()
     * and field_1687, so a test can compare one vehicle's server and client state.
     */
    static VehicleEntity server(int id) {
        return (VehicleEntity) client().serverPlayer().method_51469().method_8469(id);
    }

    static VehicleEntity copy(int id) {
        return (VehicleEntity) client().field_1687.method_8469(id);
    }

    /**
     * Calls a declared method, private ones included, by name and exact parameter types; static
     * mixin helpers are called with a null target. Exceptions thrown by the method arrive wrapped
     * in InvocationTargetException.
     */
    static Object call(Class<?> owner, Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = owner.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    @Test
    void d1GroundVehicleDrivesOnClientAndServerFromTheDriverOnly() {
        int id = board("tank");
        VehicleEntity s = server(id);
        double z0 = s.method_23321();
        game.run("key key.forward 30", "tick 30", "key key.right 20", "tick 20");
        // After 30 forward and 20 right ticks, method_23321 must grow by more than 2 and
        // method_36454 must pass 10. The client copy must then match the server.
        assertTrue(s.method_23321() > z0 + 2 && s.method_36454() > 10, "moved " + (s.method_23321() - z0) + ", yaw " + s.method_36454());
        assertEquals(s.method_23321(), copy(id).method_23321(), 1e-9);
        assertEquals(s.method_36454(), copy(id).method_36454(), 1e-6);
        // Not riding: a control packet is refused.
        game.run("sneak on", "tick", "sneak off", "tick 150");
        // Sent after the player has left the seat: method_23317 must not end up within 1 of x +
        // 40.
        ClientPlayNetworking.send(new PacketCtrlVehicle(x + 40, 64, 0, 90f, 0f, 0f, 0f, 0f, 0f, 0f));
        assertNotEquals(x + 40, s.method_23317(), 1);
        // Engine destroyed: mobility disabled, the held key moves nothing.
        for (ModuleMap.Module m : s.getModuleMap()) {
            // Each ENGINE module is hit with 0.0 for as long as applyModuleHit returns true; the
            // empty loop body means the return value alone drives the repeats.
            if (m.kind() == ModuleMap.ModuleKind.ENGINE) while (s.applyModuleHit((class_3218) s.method_73183(), m, 0.0)) { }
        }
        assertTrue(s.isMobilityDisabled());
        double z1 = s.method_23321();
        // The player boards again from 4 blocks behind z1. The seat check after it shows boarding
        // still works, while 20 forward ticks leave method_23321 unchanged.
        game.run("tp " + s.method_23317() + " 64 " + (z1 - 4), "look 0 0", "use", "key key.forward 20", "tick 20");
        assertTrue(client().field_1724.method_5854() instanceof SeatEntity);
        assertEquals(z1, s.method_23321(), 1e-9);
        // Destroyed: the wreck stays where it is.
        s.applyShellDamage((class_3218) s.method_73183(), 1e6);
        game.run("tick 20");
        assertTrue(s.isDestroyed());
        assertEquals(z1, s.method_23321(), 1e-9);
    }

    @Test
    void d2PlaneTakesOffClimbsBanksAndStalls() {
        int id = board("plane");
        VehicleEntity s = server(id);
        game.run("press W 100", "tick 100");
        // 100 ticks of W raise the throttle display to exactly 1.
        assertEquals(1f, s.getThrottleDisplay(), 1e-6);
        assertTrue(s.method_23318() > 70 && !copy(id).method_24828(), "y " + s.method_23318());
        float spin = copy(id).getPropRotorSpinAngleLocal();
        game.run("mouse 0 -40", "tick 10");
        assertTrue(s.getBodyPitch() > 5, "pitch " + s.getBodyPitch());
        // The rotor angle read before the pitch-up must have changed ten ticks later.
        assertNotEquals(spin, copy(id).getPropRotorSpinAngleLocal());
        game.run("press D 10", "tick 10");
        assertTrue(s.getRoll() > 10, "roll " + s.getRoll());
        // Left Alt: the view looks around, the airframe keeps its attitude.
        game.run("press LEFT_ALT 5", "tick");
        float look = client().field_1724.method_36455();
        float pitch = s.getBodyPitch();
        game.run("mouse 0 -60", "tick 3");
        // With LEFT_ALT held, a mouse move of −60 over three ticks changes the player's
        // method_36455 by exactly −9, while the body pitch stays within 0.5.
        assertEquals(look - 9f, client().field_1724.method_36455(), 1e-3f);
        assertEquals(pitch, s.getBodyPitch(), 0.5f);
        // Throttle off and the stick held back: the plane stalls.
        game.run("press S 60");
        // Runs at most 80 ticks and stops as soon as isStalled is true. Every tenth tick pulls the
        // stick back again, and the other ticks send only "#".
        for (int t = 0; t < 80 && !s.isStalled(); t++) game.run(t % 10 == 0 ? "mouse 0 -60" : "#", "tick");
        assertTrue(s.isStalled(), "speed " + s.getSpeed());
    }

    @Test
    void d2HelicopterCollectiveClimbsAndDescendsAndTheStickTiltsItsFlight() {
        int id = board("heli");
        VehicleEntity s = server(id);
        game.run("press W 40", "tick 60");
        double top = s.method_23318();
        assertTrue(top > 65, "y " + top);
        float angle = copy(id).getPropRotorSpinAngleLocal();
        // The stick pushed forward noses it down and it flies forward; D banks it and it slides right (-x).
        game.run("mouse 0 40", "tick 20", "press D 20", "tick 20");
        // Both conditions must hold after the pitch-down and the bank: method_23321 past 7.5 and
        // method_23317 at least 0.5 below x.
        assertTrue(s.method_23321() > 7.5 && s.method_23317() < x - 0.5, s.method_23317() - x + " " + s.method_23321());
        game.run("press S 30");
        for (int t = 0; t < 60; t++) {
            game.run("tick");
            // top keeps the highest value seen during the descent, so a climb carried over from
            // before still counts.
            top = Math.max(top, s.method_23318());
        }
        assertTrue(s.method_23318() < top - 1, "y " + s.method_23318() + " top " + top);
        assertNotEquals(angle, copy(id).getPropRotorSpinAngleLocal());
    }

    @Test
    void d3HoverKeySetsTheHoverCollective() {
        int id = board("heli");
        VehicleEntity s = server(id);
        game.run("press W 40", "tick 60", "press H", "tick 60");
        // H sets the collective to HELI_COLLECTIVE_HOVER exactly, and the height then holds within
        // 1e-3 over 20 ticks.
        assertEquals(FlightPhysics.HELI_COLLECTIVE_HOVER, s.getThrottleDisplay(), 1e-6);
        double y = s.method_23318();
        game.run("tick 20");
        assertEquals(y, s.method_23318(), 1e-3);
        assertTrue(y > 65);
    }

    @Test
    void d4BoatFloatsAndIsDrivenOnWater() {
        List<String> pool = new ArrayList<>();
        // Water is placed around the spot board is about to use: 10 × 33 × 3 = 990 setblock lines,
        // run before the spawn so the boat settles afloat.
        for (int dx = -4; dx <= 5; dx++) for (int z = -2; z <= 30; z++) for (int y = 61; y <= 63; y++) {
            pool.add("setblock " + (int) (300 * (area + 1) + dx) + " " + y + " " + z + " minecraft:water");
        }
        int id = board("boat", pool.toArray(String[]::new));
        VehicleEntity s = server(id);
        double y = s.method_23318();
        // Afloat means method_23318 between 63 and 64, below the surface line of 64.
        assertTrue(y > 63 && y < 64, "y " + y);
        game.run("key key.forward 40", "tick 40", "key key.left 20", "tick 20");
        assertTrue(s.method_23321() > 15 && s.method_36454() < -5, "z " + s.method_23321() + " yaw " + s.method_36454());
        // While driving, the height stays within 0.1 of the floating height and the pitch within 1
        // of level.
        assertEquals(y, s.method_23318(), 0.1);
        assertEquals(0f, s.getBodyPitch(), 1f);
    }

    @Test
    void d5NobodyDrivingTheTankRollsToAStopAndTheHelicopterFalls() {
        int tank = board("tank");
        game.run("key key.forward 20", "tick 20", "sneak on", "tick", "sneak off");
        double z = server(tank).method_23321();
        game.run("tick");
        // One tick after the driver leaves, the tank must still move.
        assertTrue(server(tank).method_23321() > z, "the coast takes over on the first tick without a driver");
        game.run("tick 149");
        // After 149 more ticks the speed must be exactly 0, and the total drift past z more than
        // 0.5.
        assertEquals(0f, server(tank).getSpeed());
        assertTrue(server(tank).method_23321() > z + 0.5);
        // Called by hand because the test boards a second vehicle; the @AfterEach repeats it at
        // the end.
        dismount();
        int heli = board("heli");
        game.run("press W 40", "tick 60", "sneak on", "tick", "sneak off");
        assertTrue(server(heli).method_23318() > 66);
        game.run("tick 100");
        // 100 ticks without a driver bring the helicopter down to exactly 64.0 with method_24828
        // true.
        assertEquals(64.0, server(heli).method_23318(), 1e-6);
        assertTrue(server(heli).method_24828());
    }

    @Test
    void d5BoatOnDryLandGathersNoSpeedDrivenOrNot() {
        int boat = board("boat");
        game.run("key key.forward 40", "tick 40");
        assertTrue(server(boat).getSpeed() < 0.01f, "driven: " + server(boat).getSpeed());
        dismount();
        String out = game.run("mob " + x + " 64 6.5", "tick 100", "entities");
        assertTrue(server(boat).getSpeed() < 0.01f && server(boat).method_24828(), "coasting: " + server(boat).getSpeed());
        // The mob line must read exactly as spawned after 100 ticks (position, yaw, pitch and
        // health 20.0), so the boat neither moved it nor hurt it.
        assertTrue(out.contains(String.format("standin:mob at (%.2f, 64.00, 6.50) yaw 0.0 pitch 0.0 health 20.0", x)), out); // not run over
    }

    @Test
    void d6ClassFromTheBlueprintPicksTheDriving() {
        int heli = board("heli");
        game.run("press W 10", "tick 10");
        assertEquals(0.2f, server(heli).getThrottleDisplay(), 1e-6);
        // Both vehicles show throttle 0.2 after ten ticks of W. The helicopter's method_23321
        // stays exactly 5.5 while the plane's passes 5.6, so the same input drives them
        // differently.
        assertEquals(5.5, server(heli).method_23321(), 1e-9);
        dismount();
        int plane = board("plane");
        game.run("press W 10", "tick 10");
        assertEquals(0.2f, server(plane).getThrottleDisplay(), 1e-6);
        assertTrue(server(plane).method_23321() > 5.6);
    }

    @Test
    void d7GearRetractsOnBAndExtendsByItselfNearTheGround() {
        int id = board("plane");
        VehicleEntity s = server(id);
        game.run("press B", "tick 5");
        // B on the ground leaves the gear at 0.
        assertEquals(0f, s.getGearPos());
        game.run("press W 100", "tick 100");
        String out = game.run("press B", "tick 45");
        // The line must contain this exact actionbar text, and 45 ticks later the gear position
        // reaches 1.
        assertTrue(out.contains("[actionbar] [wtmc] ギア格納"), out);
        assertEquals(1f, s.getGearPos());
        game.run("sneak on", "tick", "sneak off", "tick 250");
        assertTrue(s.method_24828());
        // After 250 ticks without a driver, the plane is on the ground with the gear back at 0,
        // with no B press.
        assertEquals(0f, s.getGearPos());
    }

    @Test
    void d8ViewKeyCyclesTheBlueprintViewsTheCameraUses() throws Exception {
        int id = board("tank");
        game.run("tick");
        Class<?>[] entity = {class_1297.class};
        List<Blueprint.View> views = server(id).getBlueprint().views();
        // resolveView is static and takes a class_1297. Its view's dist must match the blueprint's
        // first view, and after P the second.
        assertEquals(views.get(0).dist(), ((Blueprint.View) call(CameraMixin.class, null, "wtmc$resolveView", entity, client().field_1724)).dist());
        game.run("press P", "tick");
        assertEquals(views.get(1).dist(), ((Blueprint.View) call(CameraMixin.class, null, "wtmc$resolveView", entity, client().field_1724)).dist());
        game.run("press P", "tick");
        // After a second P, the index clamped to the blueprint's view count is 0 again.
        assertEquals(0, WT_ViewState.clamped(views.size()));
    }

    @Test
    void d9WheelZoomsTheVehicleCamera() throws Exception {
        board("plane");
        game.run("tick");
        // A cancellable CallbackInfo is needed so the handler can cancel; an empty anonymous
        // subclass supplies an instance to call the mixin method on.
        CallbackInfo ci = new CallbackInfo("method_1598", true);
        call(MouseScrollMixin.class, new MouseScrollMixin() { }, "wtmc$zoomVehicleCamera",
                new Class<?>[] {long.class, double.class, double.class, CallbackInfo.class}, 0L, 0.0, 2.0, ci);
        assertTrue(ci.isCancelled());
        // A scroll of 2.0 turns a base distance of 10 into 8.
        assertEquals(8f, WT_ViewState.effectiveDist(10f));
    }

    @Test
    void d10AircraftViewFollowsTheAirframeAndItsRoll() {
        int id = board("plane");
        game.run("press W 100", "tick 100", "mouse 0 -40", "tick 10", "press D 15", "tick 15");
        VehicleEntity c = copy(id);
        // The player's method_36454 must follow the copy's within 1, and the player's method_36455
        // must follow the negated body pitch within 2.5.
        assertEquals(c.method_36454(), client().field_1724.method_36454(), 1f);
        assertEquals(-c.getBodyPitch(), client().field_1724.method_36455(), 2.5f);
        assertTrue(c.getRoll(0.5f) > 10, "roll " + c.getRoll(0.5f));
    }

    @Test
    void d11GroundViewTiltsWithTheTerrainPitch() {
        List<String> step = new ArrayList<>();
        // A stone step at y 64 from z 10 to 20, around the spot board is about to use.
        for (int dx = -3; dx <= 4; dx++) for (int z = 10; z <= 20; z++) step.add("setblock " + (300 * (area + 1) + dx) + " 64 " + z + " minecraft:stone");
        board("tank", step.toArray(String[]::new));
        game.run("look 0 10");
        // least starts at the look pitch of 10 set just before, and must drop below 5 at some tick
        // while the tank climbs the step.
        float least = 10;
        for (int t = 0; t < 50; t++) {
            game.run("key key.forward", "tick");
            least = Math.min(least, client().field_1724.method_36455());
        }
        assertTrue(least < 5, "pitch " + least);
    }

    @Test
    void d12d13RiderStateReadByTheRiderAndHandMixins() throws Exception {
        int tank = board("tank");
        Class<?>[] types = {VehicleEntity.class, SeatEntity.class};
        // resolveHidden is static and takes the vehicle copy and the seat: true for the tank's
        // seat, false for the plane's.
        assertTrue((Boolean) call(LivingEntityRendererTiltMixin.class, null, "wtmc$resolveHidden", types, copy(tank), client().field_1724.method_5854()));
        assertTrue(MountedVehicleClientState.isMounted(client()));
        dismount();
        assertFalse(MountedVehicleClientState.isMounted(client()));
        int plane = board("plane");
        assertFalse((Boolean) call(LivingEntityRendererTiltMixin.class, null, "wtmc$resolveHidden", types, copy(plane), client().field_1724.method_5854()));
    }

    @Test
    void d14FastTankRunsOverAMobForItsDriver() {
        board("tank");
        String out = game.run("mob " + x + " 64 14");
        Matcher m = Pattern.compile("mob #(\\d+)").matcher(out);
        assertTrue(m.find(), out);
        class_1297 mob = client().serverPlayer().method_51469().method_8469(Integer.parseInt(m.group(1)));
        float health = client().serverPlayer().getHealth();
        List<class_1282> hits = new ArrayList<>();
        // The listener returns true for every entity: for the mob, hits.add returns true. It only
        // records the mob's damage sources and never blocks damage, including in later tests,
        // since it stays registered.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, source, amount) -> e != mob || hits.add(source));
        game.run("key key.forward 60", "tick 60");
        assertFalse(hits.isEmpty());
        // The first hit's method_5529 must be the driving player, the mob's method_31481 must be
        // true, and the driver's health must be unchanged.
        assertEquals(client().serverPlayer(), hits.get(0).method_5529());
        assertTrue(mob.method_31481());
        assertEquals(health, client().serverPlayer().getHealth());
    }

    @Test
    void d15TrackedVehicleBreaksTheConfiguredBlocks() throws Exception {
        Files.createDirectories(game.gameDir.resolve("wtmc/config"));
        Files.writeString(game.gameDir.resolve("wtmc/config/ram_blocks.json"), "{\"blocks\": [\"wtmc:hangar\"]}");
        game.run("/wtmc reload");
        board("tank");
        // Hangar blocks across x − 1 to x + 2 at z 12, with stone behind them at z 13, which is
        // not in the list.
        for (int dx = -1; dx <= 2; dx++) game.run("setblock " + (int) (x + dx) + " 64 12 wtmc:hangar");
        game.run("setblock " + (int) x + " 64 13 minecraft:stone", "key key.forward 40", "tick 40");
        var world = client().serverPlayer().method_51469();
        assertTrue(world.method_8320(new class_2338((int) x, 64, 12)).method_26215());
        assertFalse(world.method_8320(new class_2338((int) x, 64, 13)).method_26215());
        // A configured floor block: only what stands ahead at the hull's height breaks, not the floor under the tracks.
        Files.writeString(game.gameDir.resolve("wtmc/config/ram_blocks.json"), "{\"blocks\": [\"minecraft:stone\"]}");
        game.run("/wtmc reload");
        dismount();
        // The stone at z 14 is placed at the x of the board about to run, before the tank spawns.
        int tank = board("tank", "setblock " + (int) (300 * (area + 1)) + " 64 14 minecraft:stone");
        game.run("key key.forward 60", "tick 60");
        // The original list is written back and reloaded before the asserts, so a failing assert
        // still leaves the config as later tests expect it.
        Files.writeString(game.gameDir.resolve("wtmc/config/ram_blocks.json"), "{\"blocks\": [\"wtmc:hangar\"]}");
        game.run("/wtmc reload");
        assertEquals(64.0, server(tank).method_23318(), 1e-6);
        assertTrue(world.method_8320(new class_2338((int) x, 64, 14)).method_26215());
        // The tank stays at y 64 and the stone ahead at z 14 is broken, while the block at y 63, z
        // 10, below track level, stays.
        assertFalse(world.method_8320(new class_2338((int) x, 63, 10)).method_26215());
    }

    @Test
    void d16ClientCopyScrollsTracksSpinsRotorsAndInterpolates() {
        int tank = board("tank");
        game.run("key key.forward 20", "key key.right 20", "tick 20");
        VehicleEntity c = copy(tank);
        assertTrue(c.getDistL() > c.getDistR() && c.getDistR() > 0, c.getDistL() + " " + c.getDistR());
        double half = c.getDistL(0.5f);
        // getDistL(0.5f) must lie between the previous tick's distance and the current one, within
        // two ticks' speed; getRenderZ must lie within 0.5 behind the current z.
        assertTrue(half < c.getDistL() && half > c.getDistL() - c.getSpeed() * 2, "" + half);
        double z = c.getRenderZ(0.5f);
        assertTrue(z < c.method_23321() && z > c.method_23321() - 0.5, "" + z);
        dismount();
        int heli = board("heli");
        game.run("press W 30", "tick 30", "sneak on", "tick", "sneak off", "tick");
        VehicleEntity h = copy(heli);
        float before = h.getPropRotorSpinAngleLocal();
        float rate = h.getRotorSpinDegPerTick();
        game.run("tick");
        assertTrue(rate > 0);
        // rate is read before the tick. One tick later the angle must have grown by exactly that
        // rate, with the rotor still turning after the pilot has left.
        assertEquals(before + rate, h.getPropRotorSpinAngleLocal(), 1e-3);
    }

    @Test
    void d17EngineAndMovementSoundsStartAndStop() {
        board("tank");
        String out = game.run("key key.forward 20", "tick 20");
        assertTrue(out.contains("[sound] wtmc:engine.diesel") && out.contains("[sound] wtmc:move.track"), out);
        out = game.run("tick 60");
        // Track movement sound stops after the 60 extra ticks while the diesel engine keeps
        // running; the engine stops only after the driver leaves.
        assertTrue(out.contains("[sound] stop wtmc:move.track") && !out.contains("stop wtmc:engine"), out);
        out = game.run("sneak on", "tick", "sneak off", "tick 20");
        assertTrue(out.contains("[sound] stop wtmc:engine.diesel"), out);
        assertNull(client().field_1724.method_5854());
    }
}
