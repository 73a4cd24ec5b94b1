// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the client's own player and its connection. */
public class class_746 extends class_1657 {
    public final class_634 field_3944; // networkHandler

    public class_746(class_1299<?> type, class_638 world, class_634 networkHandler) {
        super(type, world);
        this.field_3944 = networkHandler;
    }
}
