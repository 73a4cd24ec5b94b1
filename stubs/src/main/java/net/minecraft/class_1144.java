// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's SoundManager (intermediary class_1144). */
public class class_1144 {
    public class_1144() { }
    public void method_4873(class_1113 a0) { } // play
}
