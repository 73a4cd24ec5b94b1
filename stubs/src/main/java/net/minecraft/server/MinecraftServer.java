// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft.server;

import net.minecraft.class_3218;
import net.minecraft.class_3324;

/** Stand-in for Minecraft's MinecraftServer: its players and its one world. */
public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final class_3218 overworld = new class_3218(this);

    /** Runs the task on the server thread (here, at once). */
    public void execute(Runnable task) {
        task.run();
    }

    public class_3324 method_3760() { // getPlayerManager
        return playerManager;
    }

    public class_3218 method_30002() { // getOverworld
        return overworld;
    }
}
