// Stand-in host (Minecraft's client, not to be had here): PLACEHOLDER until the client helper's ClientHost lands.
package standin;

import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** Placeholder: a client with a world and a player linked to the server player, and nothing more. */
public final class ClientHost {
    private static class_310 client;

    private ClientHost() {
    }

    public static class_310 start(class_3222 serverPlayer) {
        client = new class_310();
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(serverPlayer.getType(), client.field_1687);
        client.field_1724.setId(serverPlayer.method_5628());
        client.field_1724.setUuid(serverPlayer.method_5667());
        client.field_1724.method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(), 0, 0);
        client.field_1687.method_8649(client.field_1724);
        client.setServerPlayer(serverPlayer);
        return client;
    }

    public static void tick() {
        client.field_1687.tickEntities();
    }

    public static void registerCommands() {
    }

    public static boolean runCommand(String command) {
        return false;
    }

    public static boolean handle(String line) {
        return false;
    }
}
