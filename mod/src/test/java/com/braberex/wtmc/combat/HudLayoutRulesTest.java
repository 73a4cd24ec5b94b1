/*
 * Checks the damage diagram's scale and projection and the X-ray colour bands. fitScale and fit
 * choose one scale that fits both spans inside a padded panel. bandIndex, bandUpperBoundMm and
 * bandColor map armour thickness in millimetres to one of six bands.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** U3's damage diagram fit and U1/E20's X-ray colours. */
class HudLayoutRulesTest {

    @Test
    void diagramFitsBothSpansWithOneScaleAndDrawsPlusZUp() {
        // Usable size is 180 by 80 after 10 px of padding a side; 180 / 6 = 30 and 80 / 4 = 20,
        // and the smaller scale wins.
        assertEquals(20.0, VehicleDiagramLayout.fitScale(6, 4, 200, 100, 10));
        // A zero span yields a scale of 1.
        assertEquals(1.0, VehicleDiagramLayout.fitScale(0, 4, 200, 100, 10));
        assertEquals(0.5, VehicleDiagramLayout.fitScale(2, 2, 10, 10, 20), "padding past the panel leaves 1 px");
        // Bounds X -1 to 3 and Z -2 to 2 both span 4, in a 90 by 90 panel at (10, 20) with padding
        // 8. That gives scale (90 - 16) / 4 = 18.5 and centre (10 + 45, 20 + 45).
        VehicleDiagramLayout.Projection p = VehicleDiagramLayout.fit(-1, 3, -2, 2, 10, 20, 90, 90, 8);
        assertEquals((90 - 16) / 4.0, p.scale());
        assertArrayEquals(new int[] {55, 65}, p.project(1, 0), "the bounds' centre is the panel's centre");
        // Two units off centre on each axis is 2 × 18.5 = 37 px, and screen y falls as Z rises.
        assertArrayEquals(new int[] {55 + 37, 65 - 37}, p.project(3, 2), "+X right, +Z up");
        assertArrayEquals(new int[] {55 - 37, 65 + 37}, p.project(-1, -2));
    }

    @Test
    void xrayBandsAreInclusiveAtTheirUpperBoundsAndModuleKindsHaveTheirOwnColours() {
        assertEquals(0, XrayColors.bandIndex(0));
        assertEquals(0, XrayColors.bandIndex(-5));
        // 20 sits at band 1's inclusive top, so 20.1 falls into band 2.
        assertEquals(1, XrayColors.bandIndex(20));
        assertEquals(2, XrayColors.bandIndex(20.1));
        assertEquals(4, XrayColors.bandIndex(200));
        assertEquals(5, XrayColors.bandIndex(1000));
        // NaN lands in the last, unbounded band.
        assertEquals(5, XrayColors.bandIndex(Double.NaN));
        assertEquals(6, XrayColors.bandCount());
        assertEquals(100.0, XrayColors.bandUpperBoundMm(3));
        assertEquals(Double.POSITIVE_INFINITY, XrayColors.bandUpperBoundMm(5));
        // bandColor clamps indexes past either end to the first or last band.
        assertArrayEquals(XrayColors.bandColor(5), XrayColors.bandColor(99));
        assertArrayEquals(XrayColors.bandColor(0), XrayColors.bandColor(-1));
        // 80 mm is within band 3's bound of 100.
        assertArrayEquals(XrayColors.bandColor(3), XrayColors.colorForThicknessMm(80));
        // Colours are compared as strings because distinct() on arrays would compare identity.
        assertEquals(4, Arrays.stream(ModuleMap.ModuleKind.values()).map(k -> Arrays.toString(XrayColors.moduleKindColor(k))).distinct().count());
        assertNotEquals(Arrays.toString(XrayColors.moduleKindColor(ModuleMap.ModuleKind.AMMO)), Arrays.toString(XrayColors.bandColor(0)));
    }
}
