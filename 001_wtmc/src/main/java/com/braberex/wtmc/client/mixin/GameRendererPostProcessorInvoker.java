/*
 * Exposes method_62904 of class_757 as wtmc$setPostProcessor, so other code can call it with a
 * class_2960 on a class_757 instance.
 */
package com.braberex.wtmc.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface GameRendererPostProcessorInvoker {
    @Invoker("method_62904")
    void wtmc$setPostProcessor(class_2960 postProcessor);
}
