// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): a player's connection. */
public class class_3244 {
    public final class_3222 field_14140; // player

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    /** Delivers the packet to the player's client, which shows it. */
    public void method_14364(class_2596 packet) { // sendPacket
        if (packet instanceof class_5904 title) {
            System.out.println("[title] " + title.text().getString());
        }
    }
}
