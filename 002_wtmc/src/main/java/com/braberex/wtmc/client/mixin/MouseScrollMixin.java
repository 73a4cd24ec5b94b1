/*
 * Turns vertical mouse scrolling into vehicle camera zoom while the local player rides a vehicle
 * seat and field_1755 is null. It resolves the same blueprint view that CameraMixin uses. Vanilla
 * handling is kept for a first-person view with no distance; otherwise the scroll goes to
 * WT_ViewState.addZoom and the rest of method_1598 is cancelled.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.blueprint.Blueprint;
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

    @Inject(method = "method_1598(JDD)V", at = @At("HEAD"), cancellable = true)
    private void wtmc$zoomVehicleCamera(long window, double horizontal,
                                         double vertical, CallbackInfo ci) {
        // Purely horizontal scrolls always pass through.
        if (vertical == 0.0) return;
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || client.field_1755 != null) return;
        if (!(player.method_5854() instanceof SeatEntity seat)) return;
        VehicleEntity vehicle = seat.getParentVehicle();
        if (vehicle == null || vehicle.isEditing()) return;
        Blueprint bp = vehicle.getBlueprint();
        if (bp == null || bp.views().isEmpty()) return;
        Blueprint.View view = bp.views().get(WT_ViewState.clamped(bp.views().size()));
        // thirdPerson is true whenever method_31034 on the current perspective returns false.
        boolean thirdPerson = !client.field_1690.method_31044().method_31034();
        // First-person views without a camera distance keep vanilla scrolling
        if (!thirdPerson && view.dist() <= 0.0F) return;
        // The sign is flipped: vertical 1.0 adds -1.0 zoom and vertical -2.0 adds 2.0.
        WT_ViewState.addZoom((float) (-vertical * 1.0));
        ci.cancel();
    }
}
