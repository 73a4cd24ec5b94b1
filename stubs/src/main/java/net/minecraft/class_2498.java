// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's BlockSoundGroup (intermediary class_2498). */
public class class_2498 {
    public static class_2498 field_11544; // STONE
    public class_2498() { }
}
