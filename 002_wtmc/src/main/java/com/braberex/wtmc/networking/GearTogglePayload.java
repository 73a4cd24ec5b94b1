/*
 * Carries a gear-toggle request with no fields. CODEC links an empty write to a read that returns
 * a new record without touching the buffer, so the body is empty.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Request to toggle the vehicle's gear. Carries no data.
 */
public record GearTogglePayload() implements class_8710 {

    /**
     * Path "gear_toggle" under namespace "wtmc", returned by method_56479.
     */
    public static final class_8710.class_9154<GearTogglePayload> ID =
            new class_8710.class_9154<>(
                    class_2960.method_60655("wtmc", "gear_toggle"));

    public static final class_9139<class_9129, GearTogglePayload> CODEC =
            class_8710.method_56484((value, buf) -> value.write(buf), buf -> GearTogglePayload.read(buf));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Consumes no bytes, mirroring write.
     */
    public static GearTogglePayload read(class_2540 buf) {
        return new GearTogglePayload();
    }

    public void write(class_2540 buf) {
        // No body — pure action trigger.
    }
}
