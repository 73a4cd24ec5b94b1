/*
 * Client-to-server packet carrying one int, either a weapon slot index or the CYCLE sentinel, with
 * a codec built from its write and read methods.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * C→S: client requests to switch the active weapon slot, or triggers the
 * fire-aim cycle when {@code index == CYCLE} (-1).
 */
public record SwitchWeaponPayload(int index) implements class_8710 {
    public static final int CYCLE = -1;
    public static final class_8710.class_9154<SwitchWeaponPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "switch_weapon"));

    /**
     * The codec calls write to encode and read to decode, so both must use the same single-int
     * encoding.
     */
    public static final class_9139<class_9129, SwitchWeaponPayload> CODEC =
            class_8710.method_56484(SwitchWeaponPayload::write, SwitchWeaponPayload::read);

    /**
     * Reads exactly the one int that write puts on the buffer; changing the encoding here needs
     * the same change in write.
     */
    public static SwitchWeaponPayload read(class_2540 buf) {
        return new SwitchWeaponPayload(buf.method_10816());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public void write(class_2540 buf) {
        buf.method_10804(index);
    }
}
