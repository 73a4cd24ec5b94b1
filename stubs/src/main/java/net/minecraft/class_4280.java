// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's AlwaysSelectedEntryListWidget (intermediary class_4280). */
public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_350<E> {
    public class_4280(class_310 a0, int a1, int a2, int a3, int a4) {
        super(a1, a2, a3, a4);
    }
  public static abstract class class_4281<E extends class_4280.class_4281<E>> extends class_350.class_351<E> {
        public class_4281() { }
        public class_2561 method_37006() { return null; } // getNarration
    }
}
