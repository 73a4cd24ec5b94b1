/*
 * Cancels class_1661.method_61496 while mounted, but only for the inventory returned by the local
 * player's method_31548, so calls on any other class_1661 instance still run.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.MountedVehicleClientState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1661.class)
public abstract class VehiclePlayerInventoryMixin {
    @Inject(method = "method_61496", at = @At("HEAD"), cancellable = true)
    private void wtmc$lockMountedHotbarSlot(int slot, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // A reference comparison ties the check to this exact instance, and a null player lets the
        // call proceed.
        if (client.field_1724 != null && client.field_1724.method_31548() == (Object) this
                && MountedVehicleClientState.isMounted(client)) {
            ci.cancel();
        }
    }
}
