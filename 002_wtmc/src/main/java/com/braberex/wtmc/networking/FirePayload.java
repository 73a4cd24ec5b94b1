/*
 * Sends the main-gun firing flag as a single boolean. write puts the flag into the buffer and read
 * takes it back with readBoolean, so CODEC round-trips it unchanged.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Main-gun firing state: {@code true} while firing, {@code false} otherwise.
 */
public record FirePayload(boolean firing) implements class_8710 {

    /**
     * Path "fire" under "wtmc"; the machine gun uses the separate path "fire_mg".
     */
    public static final class_8710.class_9154<FirePayload> ID =
            new class_8710.class_9154<>(
                    class_2960.method_60655("wtmc", "fire"));

    public static final class_9139<class_9129, FirePayload> CODEC =
            class_8710.method_56484((value, buf) -> value.write(buf),
                    buf -> FirePayload.read(buf));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static FirePayload read(class_2540 buf) {
        return new FirePayload(buf.readBoolean());
    }

    public void write(class_2540 buf) {
        // Must stay paired with readBoolean in read.
        buf.method_52964(firing);
    }
}
