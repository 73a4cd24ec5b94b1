// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's EntryListWidget (intermediary class_350). */
public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {
    public class_350(int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
    }
    public void method_25314(Collection<E> a0) { } // replaceEntries
    public E method_25336() { return null; } // getFocused
    public class_364 method_25399() { return method_25336(); } // getFocused (Element)
    public void method_73369(int a0, int a1, int a2, int a3) { } // setDimensionsAndPosition?
  public static abstract class class_351<E extends class_350.class_351<E>> implements class_364, class_8021 {
        int x;
        int y;
        int width;
        int height;

        public class_351() { }

        @Override
        public int method_46426() { return x; }

        @Override
        public int method_46427() { return y; }

        @Override
        public int method_25368() { return width; }

        @Override
        public int method_25364() { return height; }
        public abstract void method_25343(class_332 a0, int a1, int a2, boolean a3, float a4); // render
    }
}
