// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's AbstractBlock (intermediary class_4970). */
public abstract class class_4970 {
    public class_4970() { }
    protected class_1269 method_55766(class_2680 a0, class_1937 a1, class_2338 a2, class_1657 a3, class_3965 a4) { return null; } // onUse
  public static class class_2251 {
        public class_2251() { }
        public class_4970.class_2251 method_9626(class_2498 a0) { return null; } // sounds
        public static class_4970.class_2251 method_9630(class_4970 a0) { return null; } // copy
        public class_4970.class_2251 method_9632(float a0) { return null; } // strength
        public class_4970.class_2251 method_31710(class_3620 a0) { return null; } // mapColor
        public class_4970.class_2251 method_63500(class_5321 a0) { return null; } // registryKey
    }
  public static abstract class class_4971 {
        public class_4971() { }
        public boolean method_26164(class_6862 a0) { return false; } // isIn
        public class_2248 method_26204() { return null; } // getBlock
        public float method_26214(class_1922 a0, class_2338 a1) { return 0f; } // getHardness
        public boolean method_26215() { return false; } // isAir
        public class_265 method_26220(class_1922 a0, class_2338 a1) { return null; } // getCollisionShape
        public class_3610 method_26227() { return null; } // getFluidState
    }
}
