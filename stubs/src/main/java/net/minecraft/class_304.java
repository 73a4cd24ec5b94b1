// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's KeyBinding (intermediary class_304). */
public class class_304 {
    public class_304(String a0, class_3675.class_307 a1, int a2, class_11900 a3) { }
    public boolean method_1434() { return false; } // isPressed
    public boolean method_1436() { return false; } // wasPressed
    public class_2561 method_16007() { return null; } // getBoundKeyLocalizedText
  public static class class_11900 {
        public class_11900(class_2960 id) {
            this.id = id;
        }

        private final class_2960 id;

        public class_2960 id() {
            return id;
        }
        public static class_304.class_11900 method_74698(class_2960 a0) {
            return new class_11900(a0);
        } // create
    }
}
