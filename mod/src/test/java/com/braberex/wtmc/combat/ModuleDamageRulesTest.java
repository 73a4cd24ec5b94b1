/*
 * Checks the hit-module list built from the bundled tank and the rules that act on it.
 * ModuleMap.build turns the blueprint and a PartRegistry into modules with a key, a kind, and a
 * box or sphere. AfterArmorRay walks rays from an entry point through those modules, and
 * ModuleDamageLogic turns each hit into a new state with fire or detonation. RepairLogic picks
 * which module to fix next. The module list is built once before all tests and only read
 * afterwards; every call uses the default DamageModelConfig.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.combat.ModuleDamageLogic.ModuleState;
import com.braberex.wtmc.combat.ModuleMap.ModuleKind;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartRegistry;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under C11, C14 and C15: ModuleMap on the bundled tank, AfterArmorRay, ModuleDamageLogic, RepairLogic. */
class ModuleDamageRulesTest {
    /**
     * Default settings; the thresholds asserted below hold for these values.
     */
    private static final DamageModelConfig CONFIG = new DamageModelConfig();
    private static List<ModuleMap.Module> tank;

    @BeforeAll
    static void buildTankModules() throws Exception {
        PackManager packs = new PackManager(Path.of(ModuleDamageRulesTest.class.getResource("/wtmc_bundled/packs").toURI()));
        packs.loadAll();
        tank = ModuleMap.build(BlueprintIO.load(Path.of(ModuleDamageRulesTest.class
                .getResource("/wtmc_bundled/blueprints/tank.wtbp").toURI())), new PartRegistry(packs.packs()));
    }

    private static ModuleMap.Module module(String key) {
        // A missing key throws, failing the test at the lookup.
        return tank.stream().filter(m -> m.key().equals(key)).findFirst().orElseThrow();
    }

    private static List<String> keys(List<AfterArmorRay.ModuleHit> hits) {
        return hits.stream().map(h -> h.module().key()).toList();
    }

    @Test
    void moduleMapHoldsCrewEngineAmmoAndFuelWithTheirMeshBoxes() {
        assertEquals(6, tank.size()); // the extinguisher, rangefinder and thermal sight aren't hit modules
        assertEquals("driver", module("hull/driver").crewRole());
        assertEquals(ModuleKind.ENGINE, module("hull/engine").kind());
        // Exact equality on Vector3f, so the box corner must match to the float.
        assertEquals(new Vector3f(-1, 0.5f, -2.8f), module("hull/engine").boxMin());
        assertEquals(1.5f, module("turret/gunner").boxMin().y, 1e-5f); // the turret's own mesh box, raised onto the ring
        assertFalse(module("hull/mg_ammo").hasBox()); // no module_mg_ammo group: a sphere at the slot
        assertEquals(ModuleMap.AMMO_RADIUS, module("hull/mg_ammo").radius());
    }

    @Test
    void afterArmourRaysHitModulesInOrderWhileSparePenetrationLasts() {
        Vector3f entry = new Vector3f(0.6f, 0.9f, 3.0f); // behind the front plate, in front of the driver
        Vector3f aft = new Vector3f(0, 0, -1);
        // Penetration 100 carries through three modules, 40 only through two, and 0 through none.
        assertEquals(List.of("hull/driver", "hull/fuel", "hull/engine"), keys(AfterArmorRay.mainRay(entry, aft, 100, tank, CONFIG)));
        assertEquals(List.of("hull/driver", "hull/fuel"), keys(AfterArmorRay.mainRay(entry, aft, 40, tank, CONFIG)));
        assertTrue(AfterArmorRay.mainRay(entry, aft, 0, tank, CONFIG).isEmpty());
        // The entry is at z = 3.0 heading toward -Z, so the driver's box face is at z = 2.4.
        assertEquals(0.6, AfterArmorRay.mainRay(entry, aft, 100, tank, CONFIG).get(0).distance(), 1e-5);
        List<AfterArmorRay.ModuleHit> fragments = AfterArmorRay.fragmentRays(entry, aft, tank, CONFIG);
        assertEquals(CONFIG.fragmentConeCount, fragments.size());
        // Every fragment ray from this point ends in the driver, the first module behind the
        // plate.
        assertTrue(keys(fragments).stream().allMatch("hull/driver"::equals));
        assertTrue(AfterArmorRay.fragmentRays(entry, new Vector3f(0, 0, 1), tank, CONFIG).isEmpty()); // out of the hull
    }

    @Test
    void hitsEscalateModulesIgniteFuelAndEnginesAndDetonateFullRacks() {
        // The first hit on an OK crew module damages it; a second hit leaves it unchanged.
        var crew = ModuleDamageLogic.resolveHit(ModuleKind.CREW, ModuleState.OK, 0, 0, CONFIG);
        assertEquals(ModuleState.DAMAGED, crew.newState());
        assertFalse(ModuleDamageLogic.resolveHit(ModuleKind.CREW, ModuleState.DAMAGED, 0, 0, CONFIG).changed());
        // Under the default config the last argument decides engine ignition: 0.29 ignites, 0.31
        // does not.
        var engine = ModuleDamageLogic.resolveHit(ModuleKind.ENGINE, ModuleState.OK, 0, 0.29, CONFIG);
        assertEquals(ModuleState.DAMAGED, engine.newState());
        assertTrue(engine.ignites());
        assertFalse(ModuleDamageLogic.resolveHit(ModuleKind.ENGINE, ModuleState.OK, 0, 0.31, CONFIG).ignites());
        // A damaged engine hit again goes to DESTROYED; a destroyed one stays as it is.
        assertEquals(ModuleState.DESTROYED, ModuleDamageLogic.resolveHit(ModuleKind.ENGINE, ModuleState.DAMAGED, 0, 1, CONFIG).newState());
        assertFalse(ModuleDamageLogic.resolveHit(ModuleKind.ENGINE, ModuleState.DESTROYED, 0, 0, CONFIG).changed());
        // Fuel is destroyed and ignites on its first hit.
        var fuel = ModuleDamageLogic.resolveHit(ModuleKind.FUEL, ModuleState.OK, 0, 0.49, CONFIG);
        assertTrue(fuel.ignites() && fuel.newState() == ModuleState.DESTROYED);
        // Full-rack ammo with 1.0 and 0.49 detonates; with 0.5 and 0.26 it does not.
        assertTrue(ModuleDamageLogic.resolveHit(ModuleKind.AMMO, ModuleState.OK, 1.0, 0.49, CONFIG).detonated());
        assertFalse(ModuleDamageLogic.resolveHit(ModuleKind.AMMO, ModuleState.OK, 0.5, 0.26, CONFIG).detonated());
        assertEquals(0.5, ModuleDamageLogic.ammoDetonationProbability(7, CONFIG), 1e-9);

        // A true flag alone means destroyed, whatever the last argument. With the flag false, a
        // last argument of 0 is enough, but 1 is not.
        assertTrue(ModuleDamageLogic.isDestroyed(Map.of(), true, 100));
        assertTrue(ModuleDamageLogic.isDestroyed(Map.of(), false, 0));
        assertFalse(ModuleDamageLogic.isDestroyed(Map.of(), false, 1));
        // With no DESTROYED entry in the map the vehicle stands; one DESTROYED entry, under any
        // key, ends it.
        assertFalse(ModuleDamageLogic.isDestroyed(Map.of("a", ModuleState.DAMAGED, "b", ModuleState.OK), false, 1));
        assertTrue(ModuleDamageLogic.isDestroyed(Map.of("a", ModuleState.DAMAGED, "b", ModuleState.DESTROYED), false, 1));
        // Either a true flag or a DAMAGED module disables mobility.
        assertTrue(ModuleDamageLogic.isMobilityDisabled(ModuleState.OK, true));
        assertTrue(ModuleDamageLogic.isMobilityDisabled(ModuleState.DAMAGED, false));
        assertFalse(ModuleDamageLogic.isGunneryDisabled(ModuleState.OK));
    }

    @Test
    void repairTakesEngineAndFuelThenTheExtinguisherThenAmmoAndNeverCrew() {
        // A mutable copy, since entries are removed as each repair is simulated.
        Map<String, ModuleState> states = new HashMap<>(Map.of("hull/driver", ModuleState.DAMAGED,
                "hull/ammo", ModuleState.DESTROYED, "hull/extinguisher", ModuleState.DESTROYED, "hull/engine", ModuleState.DAMAGED));
        // The damaged engine comes before the spent extinguisher and the destroyed ammo.
        assertEquals("hull/engine", RepairLogic.pickNextRepairTarget(tank, states, "hull/extinguisher"));
        states.remove("hull/engine");
        assertEquals("hull/extinguisher", RepairLogic.pickNextRepairTarget(tank, states, "hull/extinguisher"));
        // Without the extinguisher key, the destroyed extinguisher is passed over and ammo comes
        // next.
        assertEquals("hull/ammo", RepairLogic.pickNextRepairTarget(tank, states));
        states.remove("hull/ammo");
        states.remove("hull/extinguisher");
        // Only the damaged driver is left, and crew are never picked, so nothing is returned.
        assertNull(RepairLogic.pickNextRepairTarget(tank, states, "hull/extinguisher"));
    }
}
