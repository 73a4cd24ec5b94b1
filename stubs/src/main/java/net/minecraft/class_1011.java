// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's NativeImage (intermediary class_1011). */
public class class_1011 {
    public class_1011() { }
    public static class_1011 method_4309(java.io.InputStream a0) { return null; } // read
}
