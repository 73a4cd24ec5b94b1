/*
 * Renders seat entities with only the base renderer's behaviour, supplying a plain base render
 * state and drawing nothing of its own.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.vehicle.SeatEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public final class SeatRenderer extends class_897<SeatEntity, class_10017> {

    public SeatRenderer(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public @NotNull class_10017 method_55269() {
        return new class_10017();
    }
}
