/*
 * Tilts entities seated in a vehicle with the vehicle's roll and can skip drawing them.
 * wtmc$captureRiderTilt runs after method_62355 and writes the interpolated roll and a hidden flag
 * from the seat layout into the state. wtmc$hideMountedRider cancels method_4054 for hidden
 * riders, and wtmc$applyRiderTilt rotates the pose stack after method_4058. Both read what the
 * capture stored, so the capture must have run on the same state first.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.render.WT_HideRider;
import com.braberex.wtmc.client.render.WT_RiderTilt;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.SeatLayout;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class LivingEntityRendererTiltMixin {

    @Inject(method = "method_62355(Lnet/minecraft/class_1309;Lnet/minecraft/class_10042;F)V",
            at = @At("TAIL"))
    private void wtmc$captureRiderTilt(
            class_1309 livingEntity, class_10042 state,
            float tickDelta, CallbackInfo ci) {
        // Both values are written on every call, so a state whose entity is unseated or whose
        // vehicle is being edited always gets zero roll and visible, overwriting any earlier
        // values.
        float roll = 0f;
        boolean hidden = false;
        if (livingEntity.method_5854() instanceof SeatEntity seat) {
            VehicleEntity vehicle = seat.getParentVehicle();
            if (vehicle != null && !vehicle.isEditing()) {
                roll = vehicle.getRoll(tickDelta);
                hidden = wtmc$resolveHidden(vehicle, seat);
            }
        }
        ((WT_RiderTilt) state).wtmc$setRoll(roll);
        ((WT_HideRider) state).wtmc$setHidden(hidden);
    }

    @Unique
    private static boolean wtmc$resolveHidden(VehicleEntity vehicle, SeatEntity seat) {
        PartRegistry registry = WTMCMod.partRegistry();
        if (registry == null) return false;
        List<SeatLayout.Seat> seats = vehicle.getOrResolveSeatList(registry);
        int index = seat.getSeatIndex();
        if (index < 0 || index >= seats.size()) return false;
        return !seats.get(index).showPlayer();
    }

    @Inject(method = "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At("HEAD"), cancellable = true)
    private void wtmc$hideMountedRider(class_10042 state, class_4587 matrices,
                                       class_11659 queue,
                                       class_12075 cameraState, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole body of method_4054 for this state.
        if (((WT_HideRider) state).wtmc$isHidden()) ci.cancel();
    }

    @Inject(method = "method_4058(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;FF)V",
            at = @At("TAIL"))
    private void wtmc$applyRiderTilt(class_10042 state, class_4587 poseStack,
                                     float bodyYaw, float baseHeight, CallbackInfo ci) {
        float deg = ((WT_RiderTilt) state).wtmc$getRoll();
        if (Math.abs(deg) < 0.01f) return;
        // Uses the negated roll around the same axis field that GameRendererRollMixin rotates by
        // the positive value.
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(-deg));
    }
}
