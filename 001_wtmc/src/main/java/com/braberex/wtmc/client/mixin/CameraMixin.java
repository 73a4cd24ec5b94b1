/*
 * Overrides how class_4184 is placed and turned whenever the focused entity rides a SeatEntity of
 * a vehicle that is not being edited. After method_19321, wtmc$resolveView picks a blueprint view.
 * Its offset is rotated by the vehicle's yaw, pitch and roll and added to the interpolated vehicle
 * position. The result goes to method_19322, and the view is then pushed back by a clipped
 * distance. After method_19325, the driver seat of an air-class vehicle has its quaternion and
 * three direction vectors rebuilt from the vehicle's attitude, and the roll is published in
 * WT_CameraRollState.
 */
package com.braberex.wtmc.client.mixin;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.input.AirKeyBindings;
import com.braberex.wtmc.client.render.VehicleSightState;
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
   @Shadow
   private class_1297 field_18711;
   @Shadow
   private boolean field_18719;
   @Shadow
   private Quaternionf field_21518;
   @Shadow
   private Vector3f field_18714;
   @Shadow
   private Vector3f field_18715;
   @Shadow
   private Vector3f field_18716;
   @Shadow
   private float field_18718;
   @Shadow
   private float field_18717;
   @Shadow
   @Final
   private static Vector3f field_52123;
   @Shadow
   @Final
   private static Vector3f field_52124;
   @Shadow
   @Final
   private static Vector3f field_52125;

   @Shadow
   protected abstract void method_19322(class_243 position);

   @Invoker("method_19324")
   protected abstract void wtmc$moveBy(float x, float y, float z);

   @Invoker("method_19318")
   protected abstract float wtmc$clipToSpace(float distance);

   @Inject(method = {"method_19321"}, at = {@At("TAIL")})
   private void wtmc$applyVehicleView(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickProgress, CallbackInfo ci) {
      Blueprint.View view = wtmc$resolveView(focusedEntity);
      if (view != null) {
         // The cast and lookup rely on wtmc$resolveView having returned non-null, which only
         // happens when method_5854 yields a SeatEntity with a non-null parent vehicle.
         VehicleEntity vehicle = ((SeatEntity)focusedEntity.method_5854()).getParentVehicle();
         // The view's pos is an offset in vehicle space, so rotating it by the interpolated
         // attitude keeps the anchor fixed to the hull as it yaws, pitches and rolls.
         Vector3f rotated = VehicleOrientation.rotate(view.pos(), vehicle.getRenderYaw(tickProgress), vehicle.getBodyPitch(tickProgress), vehicle.getRoll(tickProgress));
         class_243 vehiclePos = new class_243(vehicle.getRenderX(tickProgress), vehicle.getRenderY(tickProgress), vehicle.getRenderZ(tickProgress));
         class_243 anchor = vehiclePos.method_1031(rotated.x, rotated.y, rotated.z);
         this.method_19322(anchor);
         boolean gunnerSight = VehicleSightState.isAimingFor(vehicle);
         // Gunner sight forces zero distance. Otherwise third person raises the blueprint distance
         // to at least 4 (dist 2.5 becomes 4, dist 6 stays 6), and first person keeps it as is.
         float base = gunnerSight ? 0.0F : (thirdPerson ? Math.max(4.0F, view.dist()) : view.dist());
         float dist = WT_ViewState.effectiveDist(base);
         // A result of 0 or less leaves the view at the anchor. Otherwise the distance is passed
         // through wtmc$clipToSpace and applied as a negative first-axis offset.
         if (dist > 0.0F) {
            this.wtmc$moveBy(-this.wtmc$clipToSpace(dist), 0.0F, 0.0F);
         }

      }
   }

   /**
    * Returns null unless the entity rides a SeatEntity of a non-editing vehicle whose blueprint
    * has at least one view. While aiming it uses sightViewIndex, otherwise the index
    * WT_ViewState.clamped gives for the view count.
    */
   private static Blueprint.View wtmc$resolveView(class_1297 focusedEntity) {
      if (focusedEntity.method_5854() instanceof SeatEntity seat) {
         VehicleEntity vehicle = seat.getParentVehicle();
         if (vehicle != null && !vehicle.isEditing()) {
            Blueprint bp = vehicle.getBlueprint();
            if (bp == null) {
               return null;
            } else {
               List<Blueprint.View> views = bp.views();
               if (views.isEmpty()) {
                  return null;
               } else {
                  int index = VehicleSightState.isAimingFor(vehicle) ? VehicleSightState.sightViewIndex(bp) : WT_ViewState.clamped(views.size());
                  return views.get(index);
               }
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   @Inject(
      method = {"method_19325(FF)V"},
      at = {@At("TAIL")}
   )
   private void wtmc$applyAttitudeFollowAndRoll(float yawParam, float pitchParam, CallbackInfo ci) {
      // Reset on every call so each early return below publishes zero roll instead of the previous
      // frame's value.
      WT_CameraRollState.roll = 0.0F;
      if (this.field_18711 != null && this.field_18711.method_5854() instanceof SeatEntity seat) {
         VehicleEntity vehicle = seat.getParentVehicle();
         if (vehicle != null && !vehicle.isEditing() && vehicle.isAirClass()) {
            // Only seat index 0 follows the airframe, and free look also opts out. Both keep
            // whatever orientation method_19325 already set.
            if (seat.getSeatIndex() != 0) {
               return;
            }

            boolean freeLook = AirKeyBindings.FREE_LOOK.method_1434();
            if (freeLook) {
               return;
            }

            float tickProgress = ((class_4184)(Object)this).method_55437();
            float vehicleYaw = vehicle.getRenderYaw(tickProgress);
            float vehiclePitch = vehicle.getBodyPitch(tickProgress);
            float vehicleRoll = vehicle.getRoll(tickProgress);
            float camYaw = vehicleYaw;
            float camPitch = -vehiclePitch;
            // camYaw equals vehicleYaw, so the angle difference is 0, the cosine is 1 and camRoll
            // equals vehicleRoll: a roll of 30 stays 30. Pitch is negated.
            float camRoll = vehicleRoll * (float)Math.cos(Math.toRadians(class_3532.method_15393(camYaw - vehicleYaw)));
            WT_CameraRollState.roll = camRoll;
            // Roll is left at 0 in the quaternion and only exported through WT_CameraRollState.
            // The yaw term is pi minus yaw in radians, e.g. yaw 90 gives about 1.5708.
            this.field_21518.rotationYXZ(3.1415927F - camYaw * 0.017453292F, -camPitch * 0.017453292F, 0.0F);
            this.field_18718 = camYaw;
            this.field_18717 = camPitch;
            // The three vectors are rebuilt from the static base vectors after the quaternion
            // changes. Writing only the quaternion would leave them pointing along the old
            // orientation.
            this.field_18714.set(field_52123).rotate(this.field_21518);
            this.field_18715.set(field_52124).rotate(this.field_21518);
            this.field_18716.set(field_52125).rotate(this.field_21518);
            return;
         }

         return;
      }

   }
}
