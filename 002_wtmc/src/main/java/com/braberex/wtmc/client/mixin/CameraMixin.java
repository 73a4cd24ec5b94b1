/*
 * Places the view at a point fixed to a vehicle and, for the pilot of an air vehicle, locks the
 * view orientation to the vehicle. wtmc$applyVehicleView runs after method_19321. It picks the
 * blueprint view chosen by WT_ViewState, rotates that view's offset by the vehicle's interpolated
 * attitude, moves the view there and pulls it back by a clipped distance.
 * wtmc$applyAttitudeFollowAndRoll runs after method_19325. It rebuilds the rotation and direction
 * state from the vehicle attitude and publishes a roll in WT_CameraRollState for
 * GameRendererRollMixin; that roll is reset to zero on every call.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.input.AirKeyBindings;
import com.braberex.wtmc.client.render.WT_CameraRollState;
import com.braberex.wtmc.client.render.WT_ViewState;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleOrientation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {

    /**
     * Checked to see whether it rides a seat; if so, the rotation fields below are rewritten
     * together in the attitude hook.
     */
    @Shadow private class_1297 field_18711;
    @Shadow private boolean field_18719;
    @Shadow private Quaternionf field_21518;
    @Shadow private Vector3f field_18714;
    @Shadow private Vector3f field_18715;
    @Shadow private Vector3f field_18716;
    @Shadow private float field_18718;
    @Shadow private float field_18717;

    @Shadow protected abstract void method_19322(class_243 pos);
    /**
     * Base vectors copied and rotated by the new quaternion to rebuild field_18714, field_18715
     * and field_18716.
     */
    @Shadow @Final private static Vector3f field_52123;
    @Shadow @Final private static Vector3f field_52124;
    @Shadow @Final private static Vector3f field_52125;

    @Invoker("method_19324")
    protected abstract void wtmc$moveBy(float forward, float up, float left);
    @Invoker("method_19318")
    protected abstract float wtmc$clipToSpace(float desiredDistance);

    /**
     * At TAIL, the position and pull-back set here replace what method_19321 produced; with no
     * resolvable view the earlier result stands.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void wtmc$applyVehicleView(
            class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView,
            float tickProgress, CallbackInfo ci) {
        Blueprint.View view = wtmc$resolveView(focusedEntity);
        if (view == null) return;
        // The cast and dereference hold because a non-null view is returned only for a SeatEntity
        // mount with a non-null parent vehicle.
        VehicleEntity vehicle =
                ((SeatEntity) focusedEntity.method_5854()).getParentVehicle();
        // Turns the blueprint offset from the vehicle frame into world axes, so the anchor follows
        // the vehicle's yaw, pitch and roll.
        Vector3f rotated = VehicleOrientation.rotate(view.pos(),
                vehicle.getRenderYaw(tickProgress),
                vehicle.getBodyPitch(tickProgress),
                vehicle.getRoll(tickProgress));
        class_243 vehiclePos = new class_243(vehicle.getRenderX(tickProgress),
                                   vehicle.getRenderY(tickProgress),
                                   vehicle.getRenderZ(tickProgress));
        class_243 anchor = vehiclePos.method_1031(rotated.x, rotated.y, rotated.z);
        this.method_19322(anchor);
        // Third person enforces at least 4: a view distance of 2.5 gives 4 in third person but
        // stays 2.5 in first person; a zero result skips the pull-back below.
        float base   = thirdPerson ? Math.max(4.0F, view.dist()) : view.dist();
        float dist   = WT_ViewState.effectiveDist(base);
        // Pull the camera back along its view axis, clipped against blocks
        if (dist > 0.0F) this.wtmc$moveBy(-this.wtmc$clipToSpace(dist), 0.0F, 0.0F);
    }

    /**
     * Returns null, so the caller keeps vanilla placement, when the mount is no seat, the vehicle
     * is missing or being edited, or the blueprint has no views.
     */
    private static Blueprint.View wtmc$resolveView(class_1297 focusedEntity) {
        if (!(focusedEntity.method_5854() instanceof SeatEntity seat)) return null;
        VehicleEntity vehicle = seat.getParentVehicle();
        if (vehicle == null || vehicle.isEditing()) return null;
        Blueprint bp = vehicle.getBlueprint();
        if (bp == null) return null;
        List<Blueprint.View> views = bp.views();
        if (views.isEmpty()) return null;
        // WT_ViewState.clamped receives the list size to choose the index of the selected view.
        return views.get(WT_ViewState.clamped(views.size()));
    }

    // Pilot seat of an air vehicle: lock camera yaw/pitch to the vehicle unless free look is held
    @Inject(method = "method_19325(FF)V",
            at = @At("TAIL"))
    private void wtmc$applyAttitudeFollowAndRoll(float yawParam,
                                                 float pitchParam, CallbackInfo ci) {
        // Cleared first so any early return below leaves no roll applied.
        WT_CameraRollState.roll = 0f;
        if (this.field_18711 == null || !(this.field_18711.method_5854() instanceof SeatEntity seat)) return;
        VehicleEntity vehicle = seat.getParentVehicle();
        if (vehicle == null || vehicle.isEditing() || !vehicle.isAirClass()) return;
        // Only seat index 0 follows the vehicle attitude; other seats keep the normal view.
        if (seat.getSeatIndex() != 0) return;
        boolean freeLook = AirKeyBindings.FREE_LOOK.method_1434();
        if (freeLook) return;
        // Uses the same partial tick as the vehicle getters so the view matches the interpolated
        // vehicle pose.
        float tickProgress = ((class_4184) (Object) this).method_55437();
        float vehicleYaw = vehicle.getRenderYaw(tickProgress);
        float vehiclePitch = vehicle.getBodyPitch(tickProgress);
        float vehicleRoll = vehicle.getRoll(tickProgress);
        float camYaw = vehicleYaw;
        // Vehicle pitch is negated to get the view pitch.
        float camPitch = -vehiclePitch;
        float relYaw = camYaw - vehicleYaw;
        // relYaw is always zero because camYaw equals vehicleYaw, so the cosine is 1 and camRoll
        // equals vehicleRoll; a 30 degree bank yields a roll of 30.
        float camRoll = vehicleRoll * (float) Math.cos(Math.toRadians(class_3532.method_15393(relYaw)));
        WT_CameraRollState.roll = camRoll;
        // Degrees-to-radians factor, pi/180.
        final float DEG = 0.017453292F;
        // Roll is left out of the quaternion and applied by the renderer instead. A yaw of 0 gives
        // pi radians around Y, and a vehicle pitch of 10 gives a view pitch of -10, which becomes
        // 10 degrees in radians here.
        this.field_21518.rotationYXZ(
                (float) Math.PI - camYaw * DEG,
                -camPitch * DEG,
                0.0F);
        // Stored in degrees so that readers of these fields agree with the quaternion.
        this.field_18718 = camYaw;
        this.field_18717 = camPitch;
        // Must follow rotationYXZ, because each vector is a base axis rotated by the updated
        // quaternion.
        this.field_18714.set(field_52123).rotate(this.field_21518);
        this.field_18715.set(field_52124).rotate(this.field_21518);
        this.field_18716.set(field_52125).rotate(this.field_21518);
    }
}
