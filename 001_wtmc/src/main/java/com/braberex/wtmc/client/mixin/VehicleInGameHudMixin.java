/*
 * Skips class_329.method_1759 entirely while MountedVehicleClientState reports the client as
 * mounted. It shares the mounted check used by the other vehicle mixins, so they switch together.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.MountedVehicleClientState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class VehicleInGameHudMixin {
    @Inject(method = "method_1759", at = @At("HEAD"), cancellable = true)
    private void wtmc$hideHotbar(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // The mounted state is read on every call from the client that class_310.method_1551
        // returns.
        if (MountedVehicleClientState.isMounted(class_310.method_1551())) {
            ci.cancel();
        }
    }
}
