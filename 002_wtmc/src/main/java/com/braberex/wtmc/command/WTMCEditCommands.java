package com.braberex.wtmc.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

/** {@code /wtmc edit ...}. */
public final class WTMCEditCommands {

    private WTMCEditCommands() {}

    public static LiteralArgumentBuilder<class_2168> buildEditSubtree() {
        return class_2170.method_9247("edit");
    }
}
