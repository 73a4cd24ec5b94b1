/*
 * Adds one tooltip line to shell stacks giving the pack-defined name for the stack's caliber and
 * shell name. The line appears only when that name adds something beyond the generic shell name
 * stored on the stack.
 */
package com.braberex.wtmc.item;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/** Ammunition item carrying the shell type as item components, with a pack-specific tooltip line. */
public final class ShellItem extends class_1792 {

    public ShellItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public void method_67187(class_1799 stack, class_1792.class_9635 context,
                             class_10712 displayComponent,
                             Consumer<class_2561> textConsumer, class_1836 type) {
        String specific = WTMCItems.specificShellName(stack);
        String generic = stack.method_58694(WTMCComponents.SHELL_NAME);
        // No line is added when there is no pack name, when it is blank, or when it equals the
        // generic name ignoring case, e.g. generic "AP" with pack name "ap".
        if (specific != null && !specific.isBlank()
                && (generic == null || !specific.equalsIgnoreCase(generic))) {
            textConsumer.accept(class_2561.method_43470(specific).method_27692(class_124.field_1075));
        }
    }
}
