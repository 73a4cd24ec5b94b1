/*
 * Loads the bundled test pack and blueprints from the classpath once, then checks VehicleSpCost
 * and VehicleTagsFilter against fixed results for the tank and plane. Every expected number comes
 * from those bundled files, so changing a part's mass, caliber or tags there changes these
 * results.
 */
package com.braberex.wtmc.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartRegistry;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** B5–B7 on the bundled pack: a vehicle's SP cost (VehicleSpCost) and the allowed-tags check (VehicleTagsFilter). */
class BattleVehicleRulesTest {

    static PartRegistry registry;

    @BeforeAll
    static void loadPack() throws Exception {
        // The packs folder is found as a test resource, so this needs the bundled files on the
        // test classpath.
        PackManager manager = new PackManager(Path.of(BattleVehicleRulesTest.class.getResource("/wtmc_bundled/packs").toURI()));
        manager.loadAll();
        registry = new PartRegistry(manager.packs());
    }

    static Blueprint load(String name) throws Exception {
        return BlueprintIO.load(Path.of(BattleVehicleRulesTest.class.getResource("/wtmc_bundled/blueprints/" + name + ".wtbp").toURI()));
    }

    @Test
    void spCostGrowsWithMassCaliberAndGunsWithinItsBand() throws Exception {
        BattleConfig cfg = new BattleConfig();
        Blueprint tank = load("tank");
        // With a default BattleConfig the tank costs 425 SP and the plane 396.
        assertEquals(List.of(425, 396), List.of(VehicleSpCost.of(tank, registry, cfg), VehicleSpCost.of(load("plane"), registry, cfg)));
        cfg.spGunCoeff = 0;
        assertEquals(385, VehicleSpCost.of(tank, registry, cfg)); // two guns at 20 SP each
        // A cap of 300 clamps the tank's 385 down to 300.
        cfg.spMaxCost = 300;
        assertEquals(300, VehicleSpCost.of(tank, registry, cfg));
        // When the minimum of 500 is above the maximum of 300, the minimum wins.
        cfg.spMinCost = 500;
        assertEquals(500, VehicleSpCost.of(tank, registry, cfg));
        // A null blueprint costs the minimum, 500 here. A null config costs 0.
        assertEquals(List.of(500, 0), List.of(VehicleSpCost.of(null, registry, cfg), VehicleSpCost.of(tank, registry, null)));
    }

    @Test
    void tagsFilterReportsEachExteriorPartWithoutAnAllowedTag() throws Exception {
        Blueprint tank = load("tank");
        // Every exterior part with none of the allowed tags gives one Violation, listed in this
        // order.
        List<VehicleTagsFilter.Violation> air = VehicleTagsFilter.check(tank, registry, List.of("air"));
        assertEquals(List.of("hull", "turret", "gun", "mg", "era"), air.stream().map(VehicleTagsFilter.Violation::nodeKey).toList());
        // A Violation carries the node key, the part id and that part's own tags.
        assertEquals(new VehicleTagsFilter.Violation("hull", "tank_hull", List.of("ground")), air.get(0));
        assertEquals(List.of(), VehicleTagsFilter.check(tank, registry, List.of("sea", "ground")));
        // An empty allowed list permits every part.
        assertEquals(List.of(), VehicleTagsFilter.check(tank, registry, List.of()));
        assertEquals(5, VehicleTagsFilter.check(tank, registry, List.of("Ground")).size()); // exact, case-sensitive
    }
}
