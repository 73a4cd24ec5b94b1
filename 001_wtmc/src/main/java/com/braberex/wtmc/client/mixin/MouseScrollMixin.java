/*
 * Handles vertical scroll in class_312.method_1598 while the player rides a SeatEntity of a
 * non-editing vehicle and field_1755 is null. In that case the scroll becomes vehicle zoom and the
 * original handler is cancelled. When aiming, each scroll steps sight zoom by one; otherwise it
 * changes WT_ViewState zoom for the current blueprint view.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.render.VehicleSightState;
import com.braberex.wtmc.client.render.WT_ViewState;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseScrollMixin {
   @Inject(
      method = {"method_1598(JDD)V"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void wtmc$zoomVehicleCamera(long window, double horizontal, double vertical, CallbackInfo ci) {
      // Purely horizontal scroll falls through to the original method.
      if (vertical != 0.0) {
         class_310 client = class_310.method_1551();
         class_746 player = client.field_1724;
         if (player != null && client.field_1755 == null) {
            if (player.method_5854() instanceof SeatEntity seat) {
               VehicleEntity vehicle = seat.getParentVehicle();
               if (vehicle != null && !vehicle.isEditing()) {
                  if (VehicleSightState.isAimingFor(vehicle)) {
                     // Only the sign counts: a scroll of 3.0 and one of 0.5 both step by +1.
                     VehicleSightState.adjustZoom(vertical > 0.0 ? 1 : -1);
                     ci.cancel();
                  } else {
                     Blueprint bp = vehicle.getBlueprint();
                     // With no blueprint or no views the scroll is still swallowed, so it never
                     // reaches the original handler while mounted.
                     if (bp == null || bp.views().isEmpty()) {
                        ci.cancel();
                        return;
                     }

                     java.util.List<Blueprint.View> views = bp.views();
                     Blueprint.View view = views.get(WT_ViewState.clamped(views.size()));
                     boolean thirdPerson = !client.field_1690.method_31044().method_31034();
                     // A first-person view with a blueprint distance of 0 or less gets no zoom
                     // change, though the scroll is still cancelled.
                     if (thirdPerson || view.dist() > 0.0F) {
                        // The sign is inverted, so vertical 1.0 adds -1.0 and vertical -2.0 adds
                        // 2.0.
                        WT_ViewState.addZoom((float) -vertical);
                     }

                     ci.cancel();
                  }

               }
            }
         }
      }
   }
}
