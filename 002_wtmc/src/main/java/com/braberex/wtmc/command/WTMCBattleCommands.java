package com.braberex.wtmc.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

/** {@code /wtmc battle ...}. */
public final class WTMCBattleCommands {

    private WTMCBattleCommands() {}

    public static LiteralArgumentBuilder<class_2168> buildBattleSubtree() {
        return class_2170.method_9247("battle");
    }
}
