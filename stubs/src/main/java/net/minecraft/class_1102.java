// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's AbstractSoundInstance (intermediary class_1102). */
public abstract class class_1102 implements class_1113 {
    public double field_5439; // x
    public class_1113.class_1114 field_5440; // attenuationType
    public float field_5441; // pitch
    public float field_5442; // volume
    public boolean field_5446; // repeat
    public double field_5449; // z
    public double field_5450; // y
    public int field_5451; // repeatDelay
    public class_1102(class_3414 sound, class_3419 category, class_5819 random) { }
}
