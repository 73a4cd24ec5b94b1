// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ButtonWidget (intermediary class_4185). */
public class class_4185 extends class_339 {
    public class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    private final class_4241 onPress;

    /** What a button does when pressed. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }
    public static class_4185.class_7840 method_46430(class_2561 a0, class_4185.class_4241 a1) { return null; } // builder
  public static class class_7840 {
        public class_7840() { }
        public class_4185 method_46431() { return null; } // build
        public class_4185.class_7840 method_46433(int a0, int a1) { return null; } // position
        public class_4185.class_7840 method_46434(int a0, int a1, int a2, int a3) { return null; } // dimensions
        public class_4185.class_7840 method_46437(int a0, int a1) { return null; } // size
    }
}
