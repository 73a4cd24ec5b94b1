/*
 * Blocks three class_310 input paths while mounted. method_1536 is forced to return false, and
 * method_1583 is skipped. method_1590 is skipped after method_2925 is called on the shadowed
 * field_1761. Each check passes this instance itself to MountedVehicleClientState.isMounted.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.MountedVehicleClientState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class VehicleInteractionMixin {
    @Shadow
    public class_636 field_1761;

    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void wtmc$blockVanillaAttack(CallbackInfoReturnable<Boolean> cir) {
        if (MountedVehicleClientState.isMounted((class_310) (Object) this)) {
            // Setting a return value in a cancellable inject ends the method at once, with false
            // as its result.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void wtmc$blockVanillaUse(CallbackInfo ci) {
        if (MountedVehicleClientState.isMounted((class_310) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void wtmc$blockVanillaMining(boolean breaking, CallbackInfo ci) {
        if (!MountedVehicleClientState.isMounted((class_310) (Object) this)) {
            return;
        }

        // field_1761 may be null, so method_2925 is only called when it is present, but the cancel
        // below happens either way.
        if (this.field_1761 != null) {
            this.field_1761.method_2925();
        }

        ci.cancel();
    }
}
