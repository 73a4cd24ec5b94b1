/*
 * Validates a share code from the client before anything goes to the server. The code is first
 * trimmed, then rejected if it is blank, longer than the limit, unparsable by BlueprintIO, or
 * lacks a root part. Only when every check passes is the trimmed text sent in an
 * EditImportPayload. Each outcome becomes an ImportResult, which the command wrapper turns into
 * feedback with result 1 or an error with result 0.
 */
package com.braberex.wtmc.client.command;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.networking.EditImportPayload;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * `/wtmcc import` — クリップボードの共有コードを読み取り、検証してから
 * サーバへ送信する。
 */
@Environment(EnvType.CLIENT)
public final class WTMCClientCommands {
    /**
     * The limit is checked after trimming, so surrounding whitespace doesn't count: 30,000
     * characters plus padding passes, while 30,001 fails with both numbers in the message.
     */
    private static final int MAX_CODE_CHARS = 30_000;

    private WTMCClientCommands() {}

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(
                ClientCommandManager.literal("wtmcc")
                    .then(ClientCommandManager.literal("import")
                        .executes(ctx -> importFromClipboard(ctx.getSource())))
            )
        );
    }

    /**
     * Brigadier reads the returned int as the command result: 1 when the payload was sent, 0 when
     * validation failed.
     */
    private static int importFromClipboard(FabricClientCommandSource source) {
        ImportResult result = importFromClipboard(source.getClient());
        if (result.success()) {
            source.sendFeedback(result.message());
            return 1;
        }
        source.sendError(result.message());
        return 0;
    }

    @Environment(EnvType.CLIENT)
    public record ImportResult(boolean success, class_2561 message) {}

    /**
     * This public overload needs only the client, so it can run without a command source, for
     * example from a UI, and it leaves message display to the caller.
     */
    public static ImportResult importFromClipboard(class_310 client) {
        String code = client.field_1774.method_1460();
        if (code == null || code.isBlank()) {
            return new ImportResult(false, class_2561.method_43471("commands.wtmc.import.empty_clipboard"));
        }
        code = code.trim();
        if (code.length() > MAX_CODE_CHARS) {
            return new ImportResult(false, class_2561.method_43469(
                "commands.wtmc.import.too_large", new Object[]{code.length(), MAX_CODE_CHARS}));
        }
        // 送信前に形式 (解析可否 + root 有無) を検証し、明らかに不正なコードを弾く。
        Blueprint bp;
        try {
            // A parse failure of either kind ends the import, and the exception text goes into the
            // invalid-code message.
            bp = BlueprintIO.fromShareCode(code);
        } catch (IOException | IllegalArgumentException e) {
            return new ImportResult(false,
                class_2561.method_43469("commands.wtmc.import.invalid", new Object[]{e.getMessage()}));
        }
        // Both a null root and a root key missing from the parts map are rejected, so a code whose
        // root names a part that doesn't exist fails here.
        if (bp.root() == null || !bp.parts().containsKey(bp.root())) {
            return new ImportResult(false, class_2561.method_43471("commands.wtmc.import.no_root"));
        }
        // The trimmed text is sent, not the parsed Blueprint; bp serves only for the checks and
        // for the part and module counts in the reply.
        ClientPlayNetworking.send(new EditImportPayload(code));
        return new ImportResult(true,
            class_2561.method_43469("commands.wtmc.import.sent",
                new Object[]{bp.parts().size(), bp.modules().size()}));
    }
}
