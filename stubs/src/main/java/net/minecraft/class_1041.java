// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Window (intermediary class_1041): the game window's handle and size (no display here). */
public class class_1041 {
    private final long handle;
    private final int width;
    private final int height;
    private final int scaleFactor;

    public class_1041(long handle, int width, int height, int scaleFactor) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
    }

    public long method_4490() { // getHandle
        return handle;
    }

    public int method_4486() { // getScaledWidth
        return width / scaleFactor;
    }

    public int method_4502() { // getScaledHeight
        return height / scaleFactor;
    }

    public int scaleFactor() {
        return scaleFactor;
    }
}
