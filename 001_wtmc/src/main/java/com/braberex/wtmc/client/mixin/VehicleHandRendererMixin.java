/*
 * Cancels class_757.method_3172 at its head whenever MountedVehicleClientState reports the client
 * as mounted, so none of that method's body runs for that call.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.MountedVehicleClientState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class VehicleHandRendererMixin {
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void wtmc$hidePlayerHand(float tickProgress, boolean sleeping, Matrix4f positionMatrix, CallbackInfo ci) {
        // Checked on every call with no cached state, so the method runs again as soon as the
        // mounted check turns false.
        if (MountedVehicleClientState.isMounted(class_310.method_1551())) {
            ci.cancel();
        }
    }
}
