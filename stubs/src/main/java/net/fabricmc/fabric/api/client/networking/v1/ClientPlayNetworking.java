// Stand-in for the Fabric API (not to be had here): only what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/** Client side of the play connection: receivers of server payloads, and sending to the server. */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Sends a payload to the server as the client's own player, through the payload's codec. */
    public static void send(class_8710 payload) {
        class_310 client = class_310.method_1551();
        class_3222 player = client.serverPlayer();
        if (player == null) {
            throw new IllegalStateException("not connected to a server");
        }
        ServerPlayNetworking.receive(player, PayloadTypeRegistry.toServer(payload));
    }

    /** Hands a payload from the server to its receiver, when it is meant for this client's player. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(class_3222 to, T payload) {
        class_310 client = class_310.method_1551();
        if (client.serverPlayer() != to) {
            return;
        }
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) {
            throw new IllegalStateException("no client receiver for " + payload.method_56479());
        }
        handler.receive(payload, () -> client);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
