// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's SimpleOption (intermediary class_7172): one option's value. */
public class class_7172<T> {
    private final String key;
    private T value;

    public class_7172(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public T method_41753() { // getValue
        return value;
    }

    public void method_41748(T value) { // setValue
        this.value = value;
    }
}
