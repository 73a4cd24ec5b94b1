// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's DefaultedRegistry (intermediary class_7922). */
public class class_7922<T> extends class_2378<T> {
    public class_7922(String name) {
        super(name);
    }
}
