/*
 * Carries an extinguish request with no fields. CODEC links write, which puts nothing into the
 * buffer, to read, which builds a new empty record without consuming bytes.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Request to extinguish a vehicle fire. Carries no data.
 */
public record ExtinguishPayload() implements class_8710 {

    /**
     * Path "extinguish" under namespace "wtmc"; method_56479 returns this same instance.
     */
    public static final class_8710.class_9154<ExtinguishPayload> ID =
            new class_8710.class_9154<>(
                    class_2960.method_60655("wtmc", "extinguish"));

    public static final class_9139<class_9129, ExtinguishPayload> CODEC =
            class_8710.method_56484((value, buf) -> value.write(buf), buf -> ExtinguishPayload.read(buf));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Reads nothing, matching the empty write below.
     */
    public static ExtinguishPayload read(class_2540 buf) {
        return new ExtinguishPayload();
    }

    public void write(class_2540 buf) {
        // No body — pure action trigger.
    }
}
