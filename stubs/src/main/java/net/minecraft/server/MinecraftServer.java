// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft.server;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's MinecraftServer (intermediary MinecraftServer). */
public class MinecraftServer {
    public MinecraftServer() { }

    /** Runs the task on the server thread (here, at once). */
    public void execute(Runnable task) {
        task.run();
    }
    public class_3324 method_3760() { return null; } // getPlayerManager
}
