package com.braberex.wtmc.client.networking;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.networking.EditSelectionSyncPayload;
import com.braberex.wtmc.networking.NodeAddedSyncPayload;
import com.braberex.wtmc.networking.NodeAdjustModeSyncPayload;
import com.braberex.wtmc.networking.NodeRemoveModeSyncPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client-side receivers for the edit-mode sync payloads: selection, node-adjust mode,
 * node-added and node-remove mode. Each is forwarded to {@link EditClientState} on the
 * client thread.
 */
@Environment(EnvType.CLIENT)
public final class EditClientNetworking {

    private EditClientNetworking() { }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(EditSelectionSyncPayload.ID,
                (payload, ctx) -> ctx.client().execute(() ->
                        EditClientState.applySelectionSync(payload.partId(), payload.mountType())));
        ClientPlayNetworking.registerGlobalReceiver(NodeAdjustModeSyncPayload.ID,
                (payload, ctx) -> ctx.client().execute(() ->
                        EditClientState.applyNodeAdjustModeSync(payload.enabled())));
        // Server confirms a node-add, carrying the previously selected node key and the new
        // node id; re-target the client selection to the new node.
        ClientPlayNetworking.registerGlobalReceiver(NodeAddedSyncPayload.ID,
                (payload, ctx) -> ctx.client().execute(() ->
                        EditClientState.retargetToAddedNode(payload.selectedNodeKey(), payload.newNodeId())));
        ClientPlayNetworking.registerGlobalReceiver(NodeRemoveModeSyncPayload.ID,
                (payload, ctx) -> ctx.client().execute(() ->
                        EditClientState.applyNodeRemoveModeSync(payload.enabled())));
        WTMCMod.LOGGER.info("[wtmc] Client edit-selection sync receiver registered.");
    }
}
