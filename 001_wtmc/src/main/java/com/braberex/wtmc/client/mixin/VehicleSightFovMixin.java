/*
 * Rewrites the first float argument of class_757.method_22973 at its head. While
 * VehicleSightState.isAiming is true the value becomes magnifiedFov of it; otherwise it passes
 * through unchanged.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.client.render.VehicleSightState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class VehicleSightFovMixin {
   @ModifyVariable(
      method = {"method_22973"},
      at = @At("HEAD"),
      argsOnly = true,
      ordinal = 0
   )
   private float wtmc$applyGunnerOpticFov(float fovDegrees) {
      return VehicleSightState.isAiming() ? VehicleSightState.magnifiedFov(fovDegrees) : fovDegrees;
   }
}
