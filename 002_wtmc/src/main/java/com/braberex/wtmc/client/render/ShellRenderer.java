/*
 * Renders shell entities and adds a line-drawn tracer behind shells that carry one. method_62354
 * copies the tracer flag and velocity from the entity into State during extraction. method_3936
 * then reads only that State to build a box reaching back along the velocity, and it queues the
 * box's outline in TRACER_COLOR.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.combat.ShellEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_897;
import net.minecraft.class_9974;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public final class ShellRenderer extends class_897<ShellEntity, ShellRenderer.State> {

    private static final float TRACER_TRAIL_TICKS = 1.5f;
    private static final float LINE_WIDTH = 3.0f;
    private static final int TRACER_COLOR = 0xFFFF_C040;

    public ShellRenderer(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public @NotNull State method_55269() {
        return new State();
    }

    @Override
    public void method_62354(@NotNull ShellEntity entity, @NotNull State state, float tickProgress) {
        super.method_62354(entity, state, tickProgress);
        state.hasTracer = entity.hasTracer();
        class_243 v = entity.velocity();
        state.velX = (float) v.field_1352;
        state.velY = (float) v.field_1351;
        state.velZ = (float) v.field_1350;
    }

    @Override
    public void method_3936(@NotNull State state, @NotNull class_4587 matrices,
                            @NotNull class_11659 queue, @NotNull class_12075 camera) {
        super.method_3936(state, matrices, queue, camera);
        if (!state.hasTracer) return;
        // The trail runs opposite the velocity for 1.5 ticks, e.g. velocity (2, 0, -1) gives an
        // offset of (-3, 0, 1.5).
        float fx = -state.velX * TRACER_TRAIL_TICKS;
        float fy = -state.velY * TRACER_TRAIL_TICKS;
        float fz = -state.velZ * TRACER_TRAIL_TICKS;
        final double hw = 0.02;
        // Min and max against 0 keep the box spanning from the shell to the trail end on every
        // axis; with the example it runs from (-3.02, -0.02, -0.02) to (0.02, 0.02, 1.52).
        class_265 line = class_259.method_1081(
                Math.min(0, fx) - hw, Math.min(0, fy) - hw, Math.min(0, fz) - hw,
                Math.max(0, fx) + hw, Math.max(0, fy) + hw, Math.max(0, fz) + hw);
        queue.method_73483(matrices, class_12249.field_64042, (entry, vc) -> {
            // The queue draws later, when matrices no longer holds the shell's place; the entry does.
            class_4587 pose = new class_4587();
            pose.method_34425(entry.method_23761());
            class_9974.method_62296(pose, vc, line, 0, 0, 0, TRACER_COLOR, LINE_WIDTH);
        });
    }

    @Environment(EnvType.CLIENT)
    public static final class State extends class_10017 {
        /**
         * Defaults to true, so a state not yet filled from an entity would draw a tracer.
         */
        boolean hasTracer = true;
        float velX, velY, velZ;
    }
}
