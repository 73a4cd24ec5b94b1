// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's CameraRenderState (intermediary class_12075): the camera as the frame's renderers see it. */
public class class_12075 {
    public class_243 pos = new class_243(0, 0, 0);
    public Quaternionf orientation = new Quaternionf();

    public class_12075() {
    }

    /** Copies the camera's place and rotation. */
    public void update(class_4184 camera) {
        this.pos = camera.method_71156();
        this.orientation = new Quaternionf(camera.rotation());
    }
}
