package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.networking.BattleStatusPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Local cache of the most recent {@link BattleStatusPayload} sent by the server. Read by
 *  {@link BattleHud} every frame. One entry max — we don't keep history. */
@Environment(EnvType.CLIENT)
public final class BattleClientState {

    /**
     * Holds the payload reference as received. Each update replaces it whole.
     */
    private static BattleStatusPayload last;

    private BattleClientState() {}

    public static void update(BattleStatusPayload payload) {
        last = payload;
    }

    /** Returns the most recent payload, or {@code null} if nothing has been received yet. */
    public static BattleStatusPayload last() {
        return last;
    }

    /** Drop the cached snapshot. */
    public static void clear() {
        // BattleHud draws nothing again until the next update.
        last = null;
    }
}
