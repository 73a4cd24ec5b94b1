// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's World (intermediary class_1937). */
public abstract class class_1937 implements class_1936, class_4538, class_1945, class_1924, class_1922, class_5539 {
    public class_5819 field_9229; // random
    protected final List<class_1297> entities = new ArrayList<>();

    public class_1937() { }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : List.copyOf(entities)) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box) && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        return method_18023(class_5575.method_31795(type), box, filter);
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> typeFilter, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : List.copyOf(entities)) {
            T t = typeFilter.downcast(e);
            if (t != null && !e.method_31481() && e.method_5829().method_994(box) && filter.test(t)) {
                out.add(t);
            }
        }
        return out;
    }
    public class_1297 method_8469(int a0) { return null; } // getEntityById
    public void method_43128(class_1657 a0, double a1, double a2, double a3, class_3414 a4, class_3419 a5, float a6, float a7) { } // playSound
    public class_8109 method_48963() { return null; } // getDamageSources
    public long method_75260() { return 0L; } // getTime
}
