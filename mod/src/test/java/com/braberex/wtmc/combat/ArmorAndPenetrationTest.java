/*
 * Checks the armour rules directly, without a running game. Only the bundled packs and the tank
 * blueprint are loaded from the test resources. It covers penetration over range, sloped
 * thickness, ricochet chance, the order in which resolve decides, material multipliers, face and
 * plate thickness lookup, damage and max hp.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.nio.file.Path;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The rules under C14: PenetrationCalc, ArmorMaterial with ERA, ArmorResolver on the bundled parts, VehicleDamage. */
class ArmorAndPenetrationTest {
    private static final DamageModelConfig CONFIG = new DamageModelConfig();
    /**
     * Penetration is 200 mm at 0 m and 170 mm at 2000 m. The checks below show that values in
     * between are interpolated linearly and ranges outside are clamped to the ends.
     */
    private static final ShellSpec AP = new ShellSpec("AP", "ap", 900, new double[] {200, 170}, new double[] {0, 2000}, null, true);
    private static final ShellSpec HEAT = new ShellSpec("HEAT", "heat", 900, new double[] {380}, null, null, true);

    @Test
    void penetrationFallsWithRangeAndIsComparedWithTheSlopedPlate() {
        // 1000 m is halfway along the table: 200 - 15 = 185.
        assertEquals(185, PenetrationCalc.penAtDistance(AP, 1000), 1e-9);
        assertEquals(200, PenetrationCalc.penAtDistance(AP, -5), 1e-9);
        assertEquals(170, PenetrationCalc.penAtDistance(AP, 5000), 1e-9);
        assertEquals(380, PenetrationCalc.penAtDistance(HEAT, 3000), 1e-9);
        assertEquals(36, PenetrationCalc.hePenMm(1000, CONFIG), 1e-9);
        // At 60 degrees the cosine is 0.5, so 100 mm counts as 200 for AP. APFSDS uses the cosine
        // raised to 0.9, which gives about 186.6.
        assertEquals(200, PenetrationCalc.effectiveThickness(100, 60, "ap", CONFIG), 1e-6);
        assertEquals(100 / Math.pow(0.5, 0.9), PenetrationCalc.effectiveThickness(100, 60, "apfsds", CONFIG), 1e-6);
        // A 90-degree hit makes the plate count as more than 1e300 mm, so no round beats it.
        assertTrue(PenetrationCalc.effectiveThickness(100, 90, "ap", CONFIG) > 1e300);
        // Ricochet chance rises from 0 at 70 degrees to 1 at 82, with 76 degrees halfway at 0.5.
        assertEquals(0.5, PenetrationCalc.ricochetProbability(76, "ap", CONFIG), 1e-9);
        assertEquals(0, PenetrationCalc.ricochetProbability(70, "ap", CONFIG));
        assertEquals(1, PenetrationCalc.ricochetProbability(82, "ap", CONFIG));
        assertEquals(45, PenetrationCalc.incidenceAngleDeg(new Vector3f(1, 0, 1).normalize(), new Vector3f(0, 0, -1)), 1e-4);
    }

    @Test
    void resolveGivesRicochetFirstThenPenetrationOrNot() {
        // The arguments are the shell, the distance, the angle, the plate thickness, the ricochet
        // roll and the penetration roll. At 0 m, AP's 200 mm beats 100 mm but not 250 mm.
        assertEquals(PenetrationCalc.Outcome.PEN, PenetrationCalc.resolve(AP, 0, 0, 100, 0.5, 0.5, CONFIG).outcome());
        assertEquals(PenetrationCalc.Outcome.NON_PEN, PenetrationCalc.resolve(AP, 0, 0, 250, 0.5, 0.5, CONFIG).outcome());
        // Within the 5 % spread: 195 mm beats 194 mm only on a high roll.
        assertEquals(PenetrationCalc.Outcome.NON_PEN, PenetrationCalc.resolve(AP, 0, 0, 194, 0.5, 0.0, CONFIG).outcome());
        assertEquals(PenetrationCalc.Outcome.PEN, PenetrationCalc.resolve(AP, 0, 0, 194, 0.5, 1.0, CONFIG).outcome());
        // At 80 degrees a ricochet roll of 0.9 glances off, while 0.1 at the same angle goes
        // through 10 mm. A ricochet still reports the full 200 mm of penetration.
        PenetrationCalc.Result glance = PenetrationCalc.resolve(AP, 0, 80, 10, 0.9, 0.5, CONFIG);
        assertEquals(PenetrationCalc.Outcome.RICOCHET, glance.outcome());
        assertEquals(200, glance.penMm(), 1e-9);
        assertEquals(PenetrationCalc.Outcome.PEN, PenetrationCalc.resolve(AP, 0, 80, 10, 0.1, 0.5, CONFIG).outcome());
        // HEAT never ricochets: 10 mm at 85 degrees is 115 mm against 380.
        assertEquals(PenetrationCalc.Outcome.PEN, PenetrationCalc.resolve(HEAT, 0, 85, 10, 0.99, 0.5, CONFIG).outcome());
    }

    @Test
    void materialsScaleThePlateAndEraStopsChemicalRoundsMost() throws Exception {
        // ERA gives 1.35 against AP and 3.0 against both HEAT and HE. Material and shell names are
        // trimmed and compared without regard to case.
        assertEquals(1.35, ArmorMaterial.multiplier("era", "ap"), 1e-9);
        assertEquals(3.0, ArmorMaterial.multiplier(" ERA ", "HEAT"), 1e-9);
        assertEquals(3.0, ArmorMaterial.multiplier("era", "he"), 1e-9);
        assertEquals(1.0, ArmorMaterial.multiplier("steel", "heat"), 1e-9); // unknown: RHA
        assertEquals(0.55, ArmorMaterial.multiplier("aluminum", "apfsds"), 1e-9);
        assertFalse(ArmorMaterial.isChemical(null));

        PackManager packs = new PackManager(Path.of(getClass().getResource("/wtmc_bundled/packs").toURI()));
        packs.loadAll();
        PartRegistry registry = new PartRegistry(packs.packs());
        PartDef hull = registry.resolve("wtmc_test:tank_hull");
        // A plate key with a dotted suffix resolves to its base plate's 100 mm. A different name
        // that merely starts with armor_front gets the 45 mm default side value instead.
        assertEquals(100, ArmorResolver.resolveArmorPlateThicknessMm(hull, "armor_front"));
        assertEquals(100, ArmorResolver.resolveArmorPlateThicknessMm(hull, "armor_front.upper"));
        assertEquals(45, ArmorResolver.resolveArmorPlateThicknessMm(hull, "armor_frontal"));
        assertEquals(45, ArmorResolver.resolveThicknessMmForFace(hull, ArmorResolver.SIDE, null));
        // A direction that lies mostly along +z resolves to the front face and its 100 mm.
        assertEquals(100, ArmorResolver.resolveThicknessMm(hull, new Vector3f(0, 0.2f, 1)));
        assertEquals(ArmorResolver.REAR, ArmorResolver.canonicalFace(new Vector3f(0.1f, 0, -1)));
        assertEquals(ArmorResolver.TOP, ArmorResolver.canonicalFace(new Vector3f(0.1f, 1, 0)));
        PartDef era = registry.resolve("wtmc_test:era_plate");
        assertTrue(era.armor().era());
        String material = ArmorResolver.resolveMaterialForFace(era, ArmorResolver.FRONT, null);
        assertEquals("era", material);
        // 20 mm of ERA times 3.0 against HEAT gives 60 mm, which the 25 mm HE shell below can't
        // beat.
        double vsHeat = ArmorResolver.resolveThicknessMmForFace(era, ArmorResolver.FRONT, null)
                * ArmorResolver.materialMultiplier(era, material, "heat");
        assertEquals(60, vsHeat, 1e-9); // 20 mm of ERA
        ShellSpec he = new ShellSpec("HE", "he", 800, new double[] {25}, null, 1500.0, true);
        assertEquals(PenetrationCalc.Outcome.NON_PEN, PenetrationCalc.resolve(he, 0, 0, vsHeat, 0.5, 0.5, CONFIG).outcome());

        // With no explosive value, damage is 70 % of the base. With 1500 it is 85.
        assertEquals(70, VehicleDamage.damageOf(100, null), 1e-9);
        assertEquals(85, VehicleDamage.damageOf(100, 1500.0), 1e-9);
        assertEquals(200, VehicleDamage.maxHp(BlueprintIO.load(
                Path.of(getClass().getResource("/wtmc_bundled/blueprints/tank.wtbp").toURI())), registry), 1e-9);
        // A null blueprint falls back to FALLBACK_MAX_HP.
        assertEquals(VehicleDamage.FALLBACK_MAX_HP, VehicleDamage.maxHp(null, registry));
    }
}
