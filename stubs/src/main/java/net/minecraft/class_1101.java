// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's MovingSoundInstance (intermediary class_1101). */
public abstract class class_1101 extends class_1102 implements class_1117 {
    public class_1101(class_3414 sound, class_3419 category, class_5819 random) {
        super(sound, category, random);
    }

    public void method_24876() { } // setDone
}
