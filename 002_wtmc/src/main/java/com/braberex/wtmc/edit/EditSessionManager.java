/*
 * Keeps at most one edit session per player UUID in a static concurrent map. Sessions leave the
 * map when they are replaced, ended on request, when the player disconnects, or when the session's
 * vehicle unloads. Call registerCleanupHooks once, then use start, get and end with the player id.
 */
package com.braberex.wtmc.edit;

import com.braberex.wtmc.WTMCMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

/**
 * Tracks the set of currently active edit sessions, one per player.
 */
public final class EditSessionManager {

    private static final Map<UUID, EditSession> SESSIONS = new ConcurrentHashMap<>();
    /** Ensures hook registration runs only once. */
    private static boolean hooksRegistered = false;

    private EditSessionManager() {}

    /** Register cleanup events for disconnect and entity unload. */
    public static synchronized void registerCleanupHooks() {
        // This guard stops the listeners from being registered twice, which would run each cleanup
        // twice per event.
        if (hooksRegistered) return;
        hooksRegistered = true;
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.field_14140.method_5667();
            EditSession session = SESSIONS.remove(id);
            if (session != null) {
                session.end();
                WTMCMod.LOGGER.info("[wtmc] edit session for {} cleaned up on disconnect", id);
            }
        });
        // When a session's vehicle unloads, release the session too.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // Finds the session by comparing vehicle identity and removes only the first match. It
            // drops the map entry without calling end().
            for (Map.Entry<UUID, EditSession> e : SESSIONS.entrySet()) {
                if (e.getValue().vehicle() == entity) {
                    SESSIONS.remove(e.getKey());
                    WTMCMod.LOGGER.info("[wtmc] edit session for {} cleaned up on entity unload", e.getKey());
                    break;
                }
            }
        });
    }

    public static void start(UUID playerId, EditSession session) {
        // A replaced session is ended, so its edit vehicle is discarded rather than left in the
        // world.
        EditSession prev = SESSIONS.put(playerId, session);
        if (prev != null) prev.end();
    }

    public static EditSession get(UUID playerId) { return SESSIONS.get(playerId); }

    /**
     * Returns false when the player had no session.
     */
    public static boolean end(UUID playerId) {
        EditSession s = SESSIONS.remove(playerId);
        if (s == null) return false;
        s.end();
        return true;
    }

    public static int activeCount() { return SESSIONS.size(); }
}
