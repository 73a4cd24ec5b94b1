package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.minecraft.class_2246;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The yaw a spawned vehicle gets (A1, A7, I2) and the blocks a ramming tank breaks (ram_blocks.json entries). */
class VehicleRulesTest {

    @ParameterizedTest
    @CsvSource({"45, 90"})
    void yawSnapsToTheNearestAxis(float yaw, float snapped) {
        assertEquals(snapped, YawSnap.snapYawToAxis(yaw));
    }

    @Test
    void ramBlocksMatchListedIdsAndSkipBlankOrUnknownEntries() {
        RamBlocksConfig config = new RamBlocksConfig();
        config.blocks = Arrays.asList(null, "", "minecraft:nothing", "#minecraft:logs", "minecraft:water");
        assertTrue(config.matches(class_2246.field_10382.method_9564()));
        assertFalse(config.matches(class_2246.field_10340.method_9564()));
        config.blocks.set(2, "minecraft:stone");
        // the ids are resolved once per loaded config: a later edit of the list needs a reload
        assertFalse(config.matches(class_2246.field_10340.method_9564()));
        assertFalse(new RamBlocksConfig().matches(class_2246.field_10340.method_9564()));
    }
}
