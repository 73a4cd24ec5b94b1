// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's GameOptions (intermediary class_315). */
public class class_315 {
    public boolean field_1842; // hudHidden
    public class_304 field_1849; // rightKey
    public class_304[] field_1852; // hotbarKeys
    public class_304 field_1881; // backKey
    public class_304 field_1886; // attackKey
    public class_304 field_1894; // forwardKey
    public class_304 field_1913; // leftKey
    public class_315() { }
    public class_5498 method_31044() { return null; } // getPerspective
    public class_7172 method_41808() { return null; } // getFov
}
