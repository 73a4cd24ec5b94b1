/*
 * Opens the load screen when the server asks: a receiver for the open-load-UI payload builds a
 * LoadUiScreen for the payload's vehicle id and sets it as the client's current screen.
 */
package com.braberex.wtmc.client.networking;

import com.braberex.wtmc.client.gui.LoadUiScreen;
import com.braberex.wtmc.networking.OpenLoadUiPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class LoadUiClientNetworking {
    private LoadUiClientNetworking() { }

    public static void register() {
        // The screen is created and shown inside a task handed to the client's execute, so screen
        // changes run through the client's own task queue.
        ClientPlayNetworking.registerGlobalReceiver(OpenLoadUiPayload.ID,
                (payload, ctx) -> ctx.client().execute(() ->
                        ctx.client().method_1507(new LoadUiScreen(payload.vehicleId()))));
    }
}
