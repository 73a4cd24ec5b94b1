/*
 * Adds makebelt and removebelt under the client-side wtmcc command. Makebelt reads the wheel part
 * keys picked with Ctrl+right-click from EditClientState. It needs at least two keys, sends them
 * in an EditBeltPayload, and then clears the selection. Removebelt sends a belt index as it
 * stands, with no local lookup.
 */
package com.braberex.wtmc.client.command;

import com.mojang.brigadier.context.CommandContext;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.networking.EditBeltPayload;
import com.braberex.wtmc.networking.EditRemoveBeltPayload;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;

/**
 * 客側で動く {@code /wtmcc makebelt} / {@code /wtmcc removebelt} コマンド。
 *
 * <p>Ctrl+右クリックで選択したパーツキーを payload に乗せてサーバへ送る。</p>
 */
@Environment(EnvType.CLIENT)
public final class WTMCClientEditCommands {
    private WTMCClientEditCommands() {}

    public static void register() {
        // IntegerArgumentType.integer(0) makes the parser reject negative indexes, so removebelt
        // only ever sees values of 0 or more.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(
                ClientCommandManager.literal("wtmcc")
                    .then(ClientCommandManager.literal("makebelt")
                        .executes(WTMCClientEditCommands::makebelt))
                    .then(ClientCommandManager.literal("removebelt")
                        .then(ClientCommandManager.argument("index",
                            com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
                            .executes(WTMCClientEditCommands::removebelt)))
            )
        );
    }

    private static int makebelt(CommandContext<FabricClientCommandSource> ctx) {
        FabricClientCommandSource source = ctx.getSource();
        List<String> selected = EditClientState.beltSelectedNodeKeys();
        // With zero or one key selected, nothing is sent and the selection stays as it is, so the
        // user can add wheels and retry.
        if (selected.size() < 2) {
            source.sendError(class_2561.method_43470("[wtmc] ベルトを作るには車輪パーツを Ctrl+右クリックで2個以上選択してください"
                + " (現在 " + selected.size() + " 個選択中)。"));
            return 0;
        }
        ClientPlayNetworking.send(new EditBeltPayload(selected));
        // The selection is cleared only after the payload is sent, so one selection yields one
        // belt request.
        EditClientState.clearBeltSelection();
        source.sendFeedback(class_2561.method_43470("[wtmc] ベルト作成リクエストを送信しました ("
            + selected.size() + " 輪)。"));
        return 1;
    }

    private static int removebelt(CommandContext<FabricClientCommandSource> ctx) {
        FabricClientCommandSource source = ctx.getSource();
        // Any non-negative index is sent; whether it matches an existing belt is not checked on
        // the client.
        int index = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "index");
        ClientPlayNetworking.send(new EditRemoveBeltPayload(index));
        source.sendFeedback(class_2561.method_43470("[wtmc] ベルト " + index + " の削除リクエストを送信しました。"));
        return 1;
    }
}
