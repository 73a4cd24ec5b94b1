// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ReadView (intermediary class_11368): reads saved values by key, with fallbacks. */
public interface class_11368 {
    float method_71423(String key, float fallback); // getFloat

    int method_71424(String key, int fallback); // getInt

    String method_71428(String key, String fallback); // getString

    boolean method_71433(String key, boolean fallback); // getBoolean

    double getDouble(String key, double fallback);
}
