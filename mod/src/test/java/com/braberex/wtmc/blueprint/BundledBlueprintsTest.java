/*
 * Loads the bundled part pack once into a shared registry, then loads the bundled blueprint files
 * and checks them against the validator and against the vehicle subsystems that read them. The
 * registry is filled in the @BeforeAll step and every helper that validates or resolves parts
 * reads it, so those helpers only work once that step has run. blocking drops WARN issues: the
 * four good blueprints must have no issues left, and the engine-less tank must have exactly one.
 * The last two tests check that each parsed blueprint carries what the turret, seat, weapon,
 * sensor and classification code needs.
 */
package com.braberex.wtmc.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.battle.VehicleTagsFilter;
import com.braberex.wtmc.combat.RadarSystem;
import com.braberex.wtmc.combat.SmokeDischarger;
import com.braberex.wtmc.combat.ThermalVision;
import com.braberex.wtmc.combat.VehicleArmament;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.AirClassification;
import com.braberex.wtmc.vehicle.SeaClassification;
import com.braberex.wtmc.vehicle.SeatLayout;
import com.braberex.wtmc.vehicle.TurretAim;
import com.braberex.wtmc.vehicle.VehicleStats;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** P8/A1/E22 on the bundled blueprints: each loads, the good ones pass the spawn validation, the bad one is refused. */
class BundledBlueprintsTest {

    /**
     * Shared by every test in the class and stays null until loadPack has run.
     */
    static PartRegistry registry;

    @BeforeAll
    static void loadPack() throws Exception {
        // The pack directory is found on the test classpath and turned into a file-system Path, so
        // the resources must sit in a directory and not inside a jar.
        PackManager manager = new PackManager(Path.of(BundledBlueprintsTest.class.getResource("/wtmc_bundled/packs").toURI()));
        manager.loadAll();
        // The registry is built from whatever packs() holds after loadAll, so the loading has to
        // come first.
        registry = new PartRegistry(manager.packs());
    }

    static Blueprint load(String name) throws Exception {
        // The name maps to a file, for example "tank" to /wtmc_bundled/blueprints/tank.wtbp.
        return BlueprintIO.load(Path.of(BundledBlueprintsTest.class.getResource("/wtmc_bundled/blueprints/" + name + ".wtbp").toURI()));
    }

    static List<ValidationIssue> blocking(Blueprint bp) {
        // Uses the default limits and keeps every issue whose severity is not WARN, so both
        // spawn-blocking and save-blocking issues count as failures here.
        return BlueprintValidator.validate(bp, registry, Limits.defaults()).stream()
                .filter(i -> i.severity() != ValidationIssue.Severity.WARN).toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"tank", "plane", "heli", "boat"})
    void goodBlueprintLoadsAndIsSpawnable(String name) throws Exception {
        Blueprint bp = load(name);
        // The collected load warnings become the failure message, so a broken file shows what the
        // loader disliked.
        assertTrue(bp.loadWarnings().isEmpty(), bp.loadWarnings().toString());
        // Compared with an empty list, not checked with isEmpty, so a failure prints the issues
        // found.
        assertEquals(List.of(), blocking(bp));
    }

    @Test
    void blueprintWithoutEngineIsRefused() throws Exception {
        List<ValidationIssue> issues = blocking(load("tank_no_engine"));
        // Exactly one issue, so a missing engine must not trigger any further blocking issues.
        assertEquals(1, issues.size(), issues.toString());
        assertEquals("E006", issues.get(0).code());
        assertEquals(ValidationIssue.Severity.SPAWN_BLOCK, issues.get(0).severity());
        assertEquals("engine", issues.get(0).target());
    }

    @Test
    void tankHasWhatTheGroundJobsActOn() throws Exception {
        Blueprint tank = load("tank");
        TurretAim.Mounts mounts = TurretAim.findMounts(tank, registry);
        assertEquals("turret", mounts.turretNodeKey());
        assertEquals("gun", mounts.gunNodeKey());
        assertEquals(List.of("driver", "gunner"),
                SeatLayout.resolve(tank, registry).stream().map(SeatLayout.Seat::role).toList());
        VehicleArmament armament = VehicleArmament.build(tank, registry);
        assertEquals(List.of("cannon", "mg"), armament.weaponTypes());
        // List equality, so both the shell names and their order must match.
        assertEquals(List.of("AP", "APFSDS", "HEAT", "HE"), armament.mount("gun").weapon().ammo().knownShells());
        assertEquals(2, SmokeDischarger.launcherPositions(tank, registry).size());
        assertEquals(2, ThermalVision.resolve(tank, registry).generation());
        // The second view of the tank, at index 1, has a distance of 0.
        assertEquals(0f, tank.views().get(1).dist());
        assertTrue(VehicleTagsFilter.check(tank, registry, List.of("ground")).isEmpty());
    }

    @Test
    void planeHeliAndBoatHaveWhatTheirJobsActOn() throws Exception {
        Blueprint plane = load("plane");
        Blueprint heli = load("heli");
        Blueprint boat = load("boat");
        assertTrue(AirClassification.isAirClass(plane) && RadarSystem.hasRadar(plane, registry));
        assertFalse(AirClassification.hasRotorMobility(plane, registry));
        // The plane fails the "ground" tag filter with five issues, where the tank passed it with
        // none.
        assertEquals(5, VehicleTagsFilter.check(plane, registry, List.of("ground")).size());
        assertEquals(List.of("missile", "bomb", "rocket"), VehicleArmament.build(plane, registry).weaponTypes());
        assertTrue(AirClassification.hasRotorMobility(heli, registry));
        assertTrue(VehicleArmament.build(heli, registry).mount("missile").weapon().spec().isSaclos());
        assertTrue(SeaClassification.isSeaClass(boat) && VehicleStats.compute(boat, registry).buoyancyM3() > 0);
        TurretAim.AnimatedAim aim = TurretAim.resolveAnimatedAim(boat, registry);
        assertTrue(aim.hasYaw() && aim.hasPitch());
    }
}
