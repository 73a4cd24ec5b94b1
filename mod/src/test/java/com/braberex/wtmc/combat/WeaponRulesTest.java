/*
 * Checks the weapon rules on the bundled tank, plane and heli blueprints. VehicleArmament.build
 * groups each blueprint's weapon mounts by type. Each Weapon pairs a WeaponSpec built from the
 * part's weapon data with an AmmoSupply. A Weapon steps from firing through reload or cooldown
 * back to IDLE, one tick() at a time. WeaponSlotLayout.flatten turns the groups and their
 * munitions into numbered choices; the registry is loaded once and shared by all tests.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under C2, C4 and C5: Weapon reload and cooldown, AmmoSupply, WeaponSpec, VehicleArmament, WeaponSlotLayout. */
class WeaponRulesTest {
    private static PartRegistry registry;

    @BeforeAll
    static void loadBundledPack() throws Exception {
        PackManager packs = new PackManager(Path.of(WeaponRulesTest.class.getResource("/wtmc_bundled/packs").toURI()));
        packs.loadAll();
        registry = new PartRegistry(packs.packs());
    }

    /**
     * Loads a bundled blueprint by its file name without extension.
     */
    private static VehicleArmament armamentOf(String blueprint) throws Exception {
        return VehicleArmament.build(BlueprintIO.load(
                Path.of(WeaponRulesTest.class.getResource("/wtmc_bundled/blueprints/" + blueprint + ".wtbp").toURI())), registry);
    }

    /**
     * Counts tick() calls until IDLE; it returns 0 for an idle weapon and never ends for one that
     * does not return to IDLE.
     */
    private static int ticksUntilReady(Weapon weapon) {
        int ticks = 0;
        while (weapon.state() != Weapon.State.IDLE) {
            weapon.tick();
            ticks++;
        }
        return ticks;
    }

    @Test
    void cannonReloadsMgCoolsDownBombDebouncesAndAShellSwitchRestartsOnlyTheCannon() throws Exception {
        VehicleArmament tank = armamentOf("tank");
        Weapon cannon = tank.mountsOfType("cannon").get(0).weapon();
        List<ShellSpec> fired = new ArrayList<>();
        // The callback receives the shell fired; the cannon starts on AP, the first of its shells.
        assertTrue(cannon.tryFire((shell, moa) -> fired.add(shell)));
        assertEquals("AP", fired.get(0).name());
        // A second attempt right after firing is refused while the reload runs.
        assertFalse(cannon.tryFire(null)); // reloading
        assertEquals(0.0, cannon.reloadProgress());
        // At 20 ticks a second that is 120 ticks.
        assertEquals(120, ticksUntilReady(cannon)); // reload_s 6
        // One of the cannon's 32 rounds is gone.
        assertEquals(31, cannon.ammo().totalRemaining());
        cannon.ammo().selectNextShell();
        cannon.beginReloadForShellSwitch();
        // Switching shells restarts the full 120-tick reload.
        assertEquals(120, ticksUntilReady(cannon));

        Weapon mg = tank.mountsOfType("mg").get(0).weapon();
        assertTrue(mg.tryFire(null));
        assertEquals(Weapon.State.COOLDOWN, mg.state());
        mg.beginReloadForShellSwitch(); // sustained fire: no reload on a switch
        // The MG is back to IDLE after its fire interval, as if no switch had happened.
        assertEquals(WeaponSpec.SUSTAINED_FIRE_INTERVAL_TICKS, ticksUntilReady(mg));

        Weapon bomb = armamentOf("plane").mountsOfType("bomb").get(0).weapon();
        assertTrue(bomb.tryFire(null));
        // After a release the bomb waits only the debounce ticks.
        assertEquals(WeaponSpec.BOMB_RELEASE_DEBOUNCE_TICKS, ticksUntilReady(bomb));
        assertTrue(bomb.tryFire(null));
        ticksUntilReady(bomb);
        assertFalse(bomb.tryFire(null)); // both FAB-250 gone
        assertFalse(bomb.isReady());
    }

    @Test
    void ammoSupplyConsumesCyclesSelectsAndRefillsUpToTheRackSize() throws Exception {
        AmmoSupply ammo = armamentOf("tank").mountsOfType("cannon").get(0).weapon().ammo();
        // Known shells keep the part file's order.
        assertEquals(List.of("AP", "APFSDS", "HEAT", "HE"), ammo.knownShells());
        ammo.selectShell("HE");
        ammo.selectShell("Ball"); // not this gun's: ignored
        assertEquals("HE", ammo.selectedShell());
        // The HE rack holds 8, so a ninth consume fails.
        for (int i = 0; i < 8; i++) assertTrue(ammo.consumeSelected());
        assertFalse(ammo.consumeSelected());
        assertEquals(0, ammo.selectedRemaining());
        ammo.selectNextShell();
        // From HE, the last shell, the next selection wraps to AP.
        assertEquals("AP", ammo.selectedShell()); // wraps to the first
        // The total was 32 and 8 HE were spent, so 24 rounds are held; the 40-round rack takes 16
        // of the 30 offered, all as HE.
        assertEquals(16, ammo.addRounds("HE", 30)); // the 40-round rack holds 24 now
        assertEquals(16, ammo.remainingOf("HE"));
        AmmoSupply missile = AmmoSupply.single("9M120"); // one round, one place
        assertTrue(missile.consumeSelected());
        assertTrue(missile.isEmpty());
        // Its one place takes 1 of the 5 offered.
        assertEquals(1, missile.addRounds("9M120", 5));
        assertNull(AmmoSupply.single(null).selectedShell());
    }

    @Test
    void weaponSpecKeepsThePartFilesShellOrderAndClassifiesTypes() {
        Map<String, PartDef.Shell> shells = new LinkedHashMap<>();
        // Names go into a LinkedHashMap in reverse alphabetical order, so a sorted result would
        // fail the check below.
        for (String name : List.of("H", "G", "F", "E", "D", "C", "B", "A")) {
            shells.put(name, new PartDef.Shell("ap", 900, new double[] {100}, null, null, true));
        }
        WeaponSpec spec = WeaponSpec.fromWeapon(new PartDef.Weapon("autocannon", 30, 0.1, shells, 0, null));
        assertEquals(List.copyOf(shells.keySet()), List.copyOf(spec.shells().keySet()));
        assertTrue(spec.isSustainedFire());
        // A 0.1 s reload at 20 ticks a second is 2 ticks.
        assertEquals(2, spec.reloadTicks());
        assertEquals(WeaponSpec.SUSTAINED_FIRE_INTERVAL_TICKS, spec.fireIntervalTicks());
        WeaponSpec rocket = WeaponSpec.fromWeapon(new PartDef.Weapon("rocket", 80, 0.5, shells, 0, null));
        assertEquals(WeaponSpec.ROCKET_RIPPLE_INTERVAL_TICKS, rocket.fireIntervalTicks());
        // A missile part built with these arguments is not SACLOS; the heli's missile below is.
        assertFalse(WeaponSpec.fromWeapon(new PartDef.Weapon("missile", 130, 1, shells, 0, null)).isSaclos());
    }

    @Test
    void armamentGroupsAndNumberKeySlotsFollowTheBlueprint() throws Exception {
        VehicleArmament tank = armamentOf("tank");
        assertEquals(List.of("cannon", "mg"), tank.weaponTypes());
        // The lambda gets a group index and returns that group's munition names.
        List<WeaponSlotLayout.Choice> slots = WeaponSlotLayout.flatten(tank.weaponTypes(),
                i -> tank.munitionTypesOfGroup(tank.weaponTypes().get(i)));
        // Choices run group by group, with each group's shells in order.
        assertEquals(List.of("AP", "APFSDS", "HEAT", "HE", "Ball"), slots.stream().map(WeaponSlotLayout.Choice::shellName).toList());
        assertEquals(new WeaponSlotLayout.Choice(1, 0, "mg", "Ball"), slots.get(4));
        // A null type list yields no choices.
        assertEquals(List.of(), WeaponSlotLayout.flatten(null, i -> List.of()));
        // Group 0's null munition list adds no choice, so the first choice comes from group 1.
        assertEquals(1, WeaponSlotLayout.flatten(List.of("a", "b"), i -> i == 0 ? null : List.of("x")).get(0).groupIndex());

        VehicleArmament plane = armamentOf("plane");
        assertEquals(List.of("missile", "bomb", "rocket"), plane.weaponTypes());
        assertTrue(plane.isMissileGroup("missile"));
        assertFalse(plane.isMissileGroup("bomb"));
        assertEquals(List.of("R-73"), plane.missileTypes());
        // The missile group has one R-73 mount and none for the 9M120.
        assertEquals(1, plane.missileMounts("missile", "R-73").size());
        assertTrue(plane.missileMounts("missile", "9M120").isEmpty());
        assertTrue(armamentOf("heli").mountsOfType("missile").get(0).weapon().spec().isSaclos());
    }
}
