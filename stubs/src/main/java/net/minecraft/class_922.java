// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import org.joml.Quaternionf;

/**
 * Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922): turns the body to its yaw before drawing
 * (the stand-in has no models, so only the label of the base is drawn).
 */
public abstract class class_922<T extends class_1309, S extends class_10042> extends class_897<T, S> {
    protected class_922(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public void method_62354(T entity, S state, float tickDelta) { // updateRenderState
        super.method_62354(entity, state, tickDelta);
        method_62355(entity, state, tickDelta);
    }

    public void method_62355(class_1309 entity, class_10042 state, float tickDelta) { // updateRenderState (living)
        state.field_53446 = entity.method_36454();
    }

    @Override
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) { // render
        method_4054(state, matrices, queue, cameraState);
    }

    @SuppressWarnings("unchecked")
    public void method_4054(class_10042 state, class_4587 matrices, class_11659 queue, class_12075 cameraState) { // render (living)
        matrices.method_22903();
        method_4058(state, matrices, state.field_53446, 1.0f);
        matrices.method_22909();
        super.method_3936((S) state, matrices, queue, cameraState);
    }

    public void method_4058(class_10042 state, class_4587 matrices, float bodyYaw, float baseHeight) { // setupTransforms
        matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0f - bodyYaw)));
    }
}
