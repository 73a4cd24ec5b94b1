package com.braberex.wtmc.client.networking;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.hud.BattleClientState;
import com.braberex.wtmc.networking.BattleStatusPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client receiver for {@link BattleStatusPayload}. Stores each received snapshot in
 * {@link BattleClientState} on the client thread.
 */
@Environment(EnvType.CLIENT)
public final class BattleClientNetworking {

    private BattleClientNetworking() { }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BattleStatusPayload.ID,
                (payload, ctx) -> ctx.client().execute(() -> BattleClientState.update(payload)));
        // Clear on disconnect so stale battle state doesn't carry over.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> BattleClientState.clear());
        WTMCMod.LOGGER.info("[wtmc] Client battle-status receiver registered (Phase 7 Task I2).");
    }
}
