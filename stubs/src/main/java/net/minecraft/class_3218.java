// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's ServerWorld (intermediary class_3218): the world the server runs. */
public class class_3218 extends class_1937 {
    private final net.minecraft.server.MinecraftServer server;

    public class_3218(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

    @Override
    public net.minecraft.server.MinecraftServer method_8503() {
        return server;
    }

    /** Sends particles to the players (dropped here: nothing shows them); returns how many players they went to. */
    public <T extends class_2394> int method_65096(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) { // spawnParticles
        int players = 0;
        for (class_1297 e : entities) {
            if (e instanceof class_3222) players++;
        }
        return players;
    }

    public class_1297 method_66347(UUID uuid) { // getEntity
        for (class_1297 e : entities) {
            if (e.method_5667().equals(uuid) && !e.method_31481()) return e;
        }
        return null;
    }
}
