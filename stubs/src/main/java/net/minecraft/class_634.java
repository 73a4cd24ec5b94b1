// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the client's end of the connection. */
public class class_634 {
    private final Consumer<String> toServer;

    /** toServer runs a command line (without the slash) on the server as this client's player. */
    public class_634(Consumer<String> toServer) {
        this.toServer = toServer;
    }

    public void method_45730(String command) { // sendChatCommand
        toServer.accept(command);
    }
}
