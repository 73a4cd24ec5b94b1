// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Widget (intermediary class_8021): a GUI part with a place and a size. */
public interface class_8021 {
    int method_46426(); // getX

    int method_46427(); // getY

    int method_25368(); // getWidth

    int method_25364(); // getHeight

    void method_46419(int y); // setY
}
