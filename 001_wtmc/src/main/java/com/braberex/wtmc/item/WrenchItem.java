package com.braberex.wtmc.item;

import net.minecraft.class_1792;

/** Wrench item; always stacks to one. */
public final class WrenchItem extends class_1792 {

    public WrenchItem(class_1792.class_1793 settings) {
        // Applied to the given settings, so it overrides any stack size set before.
        super(settings.method_7889(1));
    }
}
