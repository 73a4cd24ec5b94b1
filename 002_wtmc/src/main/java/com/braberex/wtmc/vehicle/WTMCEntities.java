/*
 * Builds and registers three types, for VehicleEntity, SeatEntity and ShellEntity, each from its
 * constructor with a fixed width and height and stored under its own key in the "wtmc" namespace.
 * The results land in the public static fields, which stay null until register() has run, so it
 * must be called before any of them is read.
 */
package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.combat.ShellEntity;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Registers WTMC entity types.
 */
public final class WTMCEntities {

    /**
     * Width then height handed to the builder; the vehicle size is the same for every vehicle and
     * does not depend on any blueprint's parts.
     */
    private static final float FIXED_WIDTH = 3.0F;
    private static final float FIXED_HEIGHT = 2.0F;
    private static final float SEAT_WIDTH = 0.5F;
    private static final float SEAT_HEIGHT = 0.5F;
    private static final float SHELL_WIDTH = 0.15F;
    private static final float SHELL_HEIGHT = 0.15F;

    private WTMCEntities() {}

    /**
     * Null until register() assigns it.
     */
    public static class_1299<VehicleEntity> VEHICLE;
    public static class_1299<SeatEntity> SEAT;
    public static class_1299<ShellEntity> SHELL;

    public static void register() {
        // Each key is used twice: once as the registry entry and once in the builder's last step,
        // so both refer to the same name.
        final class_5321<class_1299<?>> vehicleKey =
            class_5321.method_29179(class_7924.field_41266, id("vehicle"));
        VEHICLE = class_2378.method_39197(
            class_7923.field_41177,
            vehicleKey,
            class_1299.class_1300.<VehicleEntity>method_5903(VehicleEntity::new, class_1311.field_17715)
                .method_17687(FIXED_WIDTH, FIXED_HEIGHT)
                .method_27300(1)
                .method_27299(10)
                .method_5905(vehicleKey)
        );

        final class_5321<class_1299<?>> seatKey =
            class_5321.method_29179(class_7924.field_41266, id("seat"));
        SEAT = class_2378.method_39197(
            class_7923.field_41177,
            seatKey,
            class_1299.class_1300.<SeatEntity>method_5903(SeatEntity::new, class_1311.field_17715)
                .method_17687(SEAT_WIDTH, SEAT_HEIGHT)
                .method_27300(1)
                .method_27299(10)
                .method_5901()
                .method_5905(seatKey)
        );

        final class_5321<class_1299<?>> shellKey =
            class_5321.method_29179(class_7924.field_41266, id("shell"));
        SHELL = class_2378.method_39197(
            class_7923.field_41177,
            shellKey,
            class_1299.class_1300.<ShellEntity>method_5903(ShellEntity::new, class_1311.field_17715)
                .method_17687(SHELL_WIDTH, SHELL_HEIGHT)
                .method_27300(1)
                .method_27299(8)
                .method_5901()
                .method_5905(shellKey)
        );
    }

    /**
     * Pairs the fixed "wtmc" namespace with the given path, so id("seat") names the seat type.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("wtmc", path);
    }
}
