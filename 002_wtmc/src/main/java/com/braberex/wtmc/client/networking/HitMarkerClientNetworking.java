package com.braberex.wtmc.client.networking;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.hud.HitMarkerClientState;
import com.braberex.wtmc.combat.PenetrationCalc;
import com.braberex.wtmc.networking.HitMarkerPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Client receiver for {@link HitMarkerPayload}. Triggers the hit marker state and plays a
 * hit sound on the shooter's client.
 *
 * <p>{@link HitMarkerClientState#trigger} records the hit; the state is advanced once per
 * client tick.
 */
@Environment(EnvType.CLIENT)
public final class HitMarkerClientNetworking {

    private HitMarkerClientNetworking() { }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(HitMarkerPayload.ID,
                (payload, ctx) -> ctx.client().execute(() -> {
                    HitMarkerClientState.trigger(payload.outcome(), payload.damageLabels());
                    // Play a distinct sound and pitch for penetrating vs non-penetrating hits.
                    class_310 client = class_310.method_1551();
                    if (client.field_1724 != null) {
                        boolean pen = payload.outcome() == PenetrationCalc.Outcome.PEN;
                        client.field_1724.method_5783(
                                pen ? class_3417.field_14959 : class_3417.field_15151,
                                1.0F,
                                pen ? 0.8F : 1.4F);
                    }
                }));
        // Advance the hit-marker timer once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> HitMarkerClientState.tick());
        WTMCMod.LOGGER.info("[wtmc] Client hit-marker receiver registered (Phase 4 Task G3).");
    }
}
