// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): the player on the server, with its connection. */
public class class_3222 extends class_1657 {
    public final class_3244 field_13987 = new class_3244(this); // networkHandler
    private int permissionLevel;

    public class_3222(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public class_3218 method_51469() { // getServerWorld
        return (class_3218) method_73183();
    }

    /** 0 for a plain player, 4 for an operator of the server. */
    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    /** The source of the commands this player types. */
    public class_2168 commandSource() {
        return new class_2168(this, method_51469(), permissionLevel);
    }
}
