// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;

/** Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command, where, with what rights. */
public class class_2168 {
    private final class_1297 entity;
    private final class_3218 world;
    private final int permissionLevel;

    public class_2168(class_1297 entity, class_3218 world, int permissionLevel) {
        this.entity = entity;
        this.world = world;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) { // hasPermissionLevel
        return permissionLevel >= level;
    }

    public class_3222 method_9207() throws CommandSyntaxException { // getPlayerOrThrow
        if (entity instanceof class_3222 player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public class_3218 method_9225() { // getWorld
        return world;
    }

    /** Command output: to the player's chat, or the console. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) { // sendFeedback
        send(feedback.get());
    }

    public void method_9213(class_2561 message) { // sendError
        send(message.method_27661().method_27692(class_124.field_1061));
    }

    private void send(class_2561 message) {
        if (entity instanceof class_1657 player) {
            player.method_7353(message, false);
        } else {
            System.out.println("[chat] " + message.getString());
        }
    }
}
