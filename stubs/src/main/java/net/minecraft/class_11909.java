// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Click (intermediary class_11909). */
public class class_11909 {
    public class_11909() { }
    public double comp_4798() { return 0.0; } // x
    public double comp_4799() { return 0.0; } // y
}
