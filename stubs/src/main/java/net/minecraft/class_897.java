// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's EntityRenderer (intermediary class_897): fills a render state from the entity each frame
 * and submits what to draw to the frame's command queue; the base draws only the name label, if any.
 */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected class_897(class_5617.class_5618 ctx) {
    }

    /** Drawn when the entity's box is in the camera's view. */
    public boolean method_3933(T entity, class_4604 frustum, double cameraX, double cameraY, double cameraZ) { // shouldRender
        return frustum.method_23093(entity.method_5829());
    }

    public abstract S method_55269(); // createRenderState

    /**
     * Where the entity is (the stand-in keeps no previous-tick positions to blend from) and its light: the stand-in
     * world is lit by full daylight, with no block light. Entities carry no name labels by default.
     */
    public void method_62354(T entity, S state, float tickDelta) { // updateRenderState
        state.field_53325 = entity.method_23317();
        state.field_53326 = entity.method_23318();
        state.field_53327 = entity.method_23321();
        state.field_61820 = class_765.method_23687(0, 15);
        state.field_53337 = null;
        state.field_53338 = null;
    }

    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) { // render
        if (state.field_53337 != null && state.field_53338 != null) {
            queue.submitLabel(matrices, state.field_53338, state.field_53337);
        }
    }

    /** A new render state filled from the entity for this frame. */
    public final S method_62425(T entity, float tickDelta) { // getAndUpdateRenderState
        S state = method_55269();
        method_62354(entity, state, tickDelta);
        return state;
    }
}
