// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Block (intermediary class_2248). */
public class class_2248 extends class_4970 {
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
    }

    public float method_9520() { // getBlastResistance
        return settings.resistance;
    }

    public class_2680 method_9564() { // getDefaultState
        return defaultState;
    }

    @Override
    public String toString() {
        return settings.key == null ? "block" : settings.key.method_29177().toString();
    }
}
