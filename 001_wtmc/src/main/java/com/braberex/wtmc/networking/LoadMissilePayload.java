/*
 * Carries one request to load or unload a missile part on a vehicle's pylon node. The request
 * names a vehicle by integer id, the pylon node and missile part by string ids, and carries a load
 * flag. write and read handle the four fields in one fixed order, and CODEC pairs them under the
 * wtmc:load_missile identifier.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record LoadMissilePayload(int vehicleId, String pylonNodeId, String missilePartId, boolean load)
        implements class_8710 {
    public static final class_8710.class_9154<LoadMissilePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "load_missile"));

    public static final class_9139<class_9129, LoadMissilePayload> CODEC =
            class_8710.method_56484(LoadMissilePayload::write, LoadMissilePayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Consumes the fields in exactly the order write emits them. The string caps 64 and 128 must
     * change together with the caps that write passes.
     */
    public static LoadMissilePayload read(class_2540 buf) {
        return new LoadMissilePayload(
                buf.method_10816(),
                buf.method_10800(64),
                buf.method_10800(128),
                buf.readBoolean()
        );
    }

    public void write(class_2540 buf) {
        buf.method_10804(vehicleId);
        buf.method_10788(pylonNodeId, 64);
        buf.method_10788(missilePartId, 128);
        buf.method_52964(load);
    }
}
