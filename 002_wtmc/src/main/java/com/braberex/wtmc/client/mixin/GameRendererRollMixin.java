/*
 * Applies the roll published in WT_CameraRollState by CameraMixin's attitude hook at the start of
 * method_3198, rotating the matrix stack by that many degrees around class_7833.field_40718.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.render.WT_CameraRollState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererRollMixin {
    @Inject(method = "method_3198", at = @At("HEAD"))
    private void wtmc$applyVehicleRoll(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        final float deg = WT_CameraRollState.roll;
        // Rolls under 0.01 degrees skip the extra rotation. This includes the zero written
        // whenever the pilot conditions fail.
        if (Math.abs(deg) < 0.01f) return;
        matrices.method_22907(class_7833.field_40718.rotationDegrees(deg));
    }
}
