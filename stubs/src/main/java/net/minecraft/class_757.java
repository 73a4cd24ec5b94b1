// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's GameRenderer (intermediary class_757): holds the camera, the lightmap and overlay textures
 * and the post-processor the game is asked to use (recorded, not run: the stand-in draws no pixels).
 */
public class class_757 {
    private final class_4184 camera = new class_4184();
    private final class_765 lightmap = new class_765();
    private final class_4608 overlay = new class_4608();
    private class_2960 postProcessorId;

    public class_757() {
    }

    public class_4184 method_19418() { // getCamera
        return camera;
    }

    public class_765 method_22974() { // getLightmapTextureManager
        return lightmap;
    }

    public class_4608 method_22975() { // getOverlayTexture
        return overlay;
    }

    public void method_62904(class_2960 id) { // setPostProcessor
        this.postProcessorId = id;
    }

    public void method_62905() { // clearPostProcessor
        this.postProcessorId = null;
    }

    public class_2960 method_62906() { // getPostProcessorId
        return postProcessorId;
    }

    /** A perspective projection of the field of view (degrees) for the default 854 × 480 window. */
    public Matrix4f method_22973(float fovDegrees) { // getBasicProjectionMatrix
        return new Matrix4f().perspective((float) Math.toRadians(fovDegrees), 854f / 480f, 0.05f, 1024f);
    }

    /** Draws the first-person hand: the stand-in has no hand model, so nothing is drawn. */
    public void method_3172(float tickProgress, boolean sleeping, Matrix4f positionMatrix) { // renderHand
    }

    /** Tilts the view of a hurt camera entity: the stand-in's entities keep no hurt animation, so there is no tilt. */
    public void method_3198(class_4587 matrices, float tickProgress) { // tiltViewWhenHurt
    }
}
