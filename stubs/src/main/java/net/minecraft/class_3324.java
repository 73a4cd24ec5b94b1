// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for Minecraft's PlayerManager (intermediary class_3324): the players on the server. */
public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public void add(class_3222 player) {
        players.add(player);
    }

    public List<class_3222> method_14571() { // getPlayerList
        return List.copyOf(players);
    }

    public class_3222 method_14602(UUID uuid) { // getPlayer
        for (class_3222 p : players) {
            if (p.method_5667().equals(uuid)) return p;
        }
        return null;
    }
}
