// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ParticleType (intermediary class_2396): a kind of particle, by name. */
public class class_2396<T extends class_2394> {
    private final String name;

    public class_2396(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
