// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's SoundEvents (intermediary class_3417). */
public class class_3417 {
    public static class_3414 field_14559; // ? (SoundEvent)
    public static class_3414 field_14702; // ? (SoundEvent)
    public static class_3414 field_14940; // ? (SoundEvent)
    public static class_3414 field_14959; // ? (SoundEvent)
    public static class_3414 field_15102; // ? (SoundEvent)
    public static class_3414 field_15151; // ? (SoundEvent)
    public class_3417() { }
}
