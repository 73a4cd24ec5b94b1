// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's DamageSource (intermediary class_1282): what kind of damage, from what, by whom. */
public class class_1282 {
    private final String name;
    private final class_1297 source;
    private final class_1297 attacker;

    public class_1282(String name, class_1297 source, class_1297 attacker) {
        this.name = name;
        this.source = source;
        this.attacker = attacker;
    }

    public String getName() {
        return name;
    }

    public class_1297 method_5526() { // getSource
        return source;
    }

    public class_1297 method_5529() { // getAttacker
        return attacker;
    }

    @Override
    public String toString() {
        return name;
    }
}
