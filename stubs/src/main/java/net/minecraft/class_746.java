// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the client's own player, with the entity id
 * and uuid of the server player it plays as. Client and server run in one process, so it holds the server player's
 * inventory rather than a synced copy.
 */
public class class_746 extends class_1657 {
    /** The player entity type (players are not made by their type's factory). */
    public static final class_1299<class_746> TYPE = class_1299.class_1300.<class_746>method_5903((type, world) -> {
        throw new UnsupportedOperationException("a player is not made by its entity type");
    }, class_1311.field_17715).method_17687(0.6f, 1.8f)
        .method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("minecraft", "player")));

    public final class_634 field_3944; // networkHandler
    private final class_310 client;
    private final class_3222 serverPlayer;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, class_3222 serverPlayer) {
        super(TYPE, world);
        this.client = client;
        this.field_3944 = networkHandler;
        this.serverPlayer = serverPlayer;
    }

    @Override
    public int method_5628() { // getId
        return serverPlayer.method_5628();
    }

    @Override
    public java.util.UUID method_5667() { // getUuid
        return serverPlayer.method_5667();
    }

    @Override
    public class_1661 method_31548() { // getInventory
        return serverPlayer.method_31548();
    }

    /** Shown on this client: in chat, or over the hotbar when overlay. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) { // sendMessage
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    /** Played on this client at the player's place. */
    @Override
    public void method_5783(class_3414 sound, float volume, float pitch) { // playSound
        client.method_1483().play(sound, class_3419.field_15248, method_23317(), method_23318(), method_23321(), volume, pitch);
    }
}
