// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's DamageSources (intermediary class_8109): makes a world's damage sources. */
public class class_8109 {
    public class_1282 method_48812(class_1309 attacker) { // mobAttack
        return new class_1282("mob", attacker, attacker);
    }

    public class_1282 method_48819(class_1297 source, class_1297 attacker) { // explosion
        return new class_1282("explosion", source, attacker);
    }

    public class_1282 method_48830() { // generic
        return new class_1282("generic", null, null);
    }

    public class_1282 method_48802(class_1657 attacker) { // playerAttack
        return new class_1282("player", attacker, attacker);
    }
}
