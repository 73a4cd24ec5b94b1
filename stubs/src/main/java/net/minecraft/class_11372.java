// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's WriteView (intermediary class_11372): writes values to be saved, by key. */
public interface class_11372 {
    void method_71464(String key, float value); // putFloat

    void method_71465(String key, int value); // putInt

    void method_71469(String key, String value); // putString

    void method_71472(String key, boolean value); // putBoolean

    void putDouble(String key, double value);
}
