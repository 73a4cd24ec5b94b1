/*
 * Forces class_1297.method_5851 to return true when its own result is false and
 * ThermalVisionState.shouldHighlight accepts this entity.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.render.ThermalVisionState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class EntityThermalGlowMixin {
    @Inject(method = "method_5851", at = @At("RETURN"), cancellable = true)
    private void wtmc$thermalHeatSourceOutline(CallbackInfoReturnable<Boolean> cir) {
        // A true result is never touched, so the thermal check only runs for entities that would
        // otherwise return false.
        if (!cir.getReturnValueZ() && ThermalVisionState.shouldHighlight((class_1297) (Object) this)) {
            cir.setReturnValue(true);
        }
    }
}
