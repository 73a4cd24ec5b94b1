/*
 * A seat entity that follows a parent VehicleEntity and carries one rider. Each tick it looks up
 * its parent, first from the cached reference and then from the synced numeric id. It moves itself
 * to the seat's layout position, rotated by the vehicle's yaw, pitch and roll. If no parent is
 * found on the server for more than 60 ticks in a row, the seat discards itself. Saved data keeps
 * only the seat index and the parent UUID, so setParent or relinkParent must run after loading to
 * restore the synced id.
 */
package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.networking.OpenLoadUiPayload;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A rider-only seat attached to a VehicleEntity. Crew seats are {@link SeatEntity}
 * instances parented by their vehicle.
 *
 * The body has no gravity and no collision. The seat tracks its parent VehicleEntity's
 * pose every tick so a rider mounted to the seat moves with the vehicle.
 */
public class SeatEntity extends class_1297 {

    /**
     * Holds the parent's numeric entity id, or -1 when unset. Clients use it to find the parent,
     * because the cached parent field is filled only where setParent or relinkParent ran.
     */
    private static final class_2940<Integer> PARENT_ID =
            class_2945.method_12791(SeatEntity.class, class_2943.field_13327);

    // Seat index, synced so clients position the seat against the parent the same way.
    private static final class_2940<Integer> SEAT_INDEX =
            class_2945.method_12791(SeatEntity.class, class_2943.field_13327);

    /**
     * Cached parent reference, refilled lazily by getParentVehicle.
     */
    private @Nullable VehicleEntity parent;
    /**
     * Persisted and reloaded, but only exposed through getParentUuid; nothing here looks the
     * vehicle up by UUID.
     */
    private @Nullable UUID parentUuid;

    // Despawn SeatEntity when parent is genuinely absent (not just between chunk reloads).
    private static final int PARENT_MISSING_GRACE_TICKS = 60;
    /**
     * Counts consecutive ticks with no parent found and resets to 0 as soon as one is found.
     */
    private int parentMissingTicks = 0;

    public SeatEntity(class_1299<? extends SeatEntity> type, class_1937 world) {
        super(type, world);
        this.method_5875(true);
        this.field_5960 = true;
        this.method_5648(true);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // A value of -1 makes getParentVehicle return null and makes seatWorldPosition skip
        // positioning.
        builder.method_56912(PARENT_ID, -1);
        builder.method_56912(SEAT_INDEX, -1);
    }

    /**
     * Does the same as relinkParent: it sets the cache, the UUID and both synced values.
     */
    public void setParent(@NotNull VehicleEntity parent, int seatIndex) {
        this.parent = parent;
        this.parentUuid = parent.method_5667();
        this.field_6011.method_12778(PARENT_ID, parent.method_5628());
        this.field_6011.method_12778(SEAT_INDEX, seatIndex);
    }

    public int getSeatIndex() {
        return this.field_6011.method_12789(SEAT_INDEX);
    }

    /**
     * The cache is used only while its entity is not removed, otherwise the synced id is looked
     * up. An id of -1, or an entity at that id that is not a VehicleEntity, gives null and leaves
     * the cache untouched.
     */
    public @Nullable VehicleEntity getParentVehicle() {
        if (this.parent != null && !this.parent.method_31481()) return this.parent;
        int id = this.field_6011.method_12789(PARENT_ID);
        if (id < 0) return null;
        class_1297 e = this.method_73183().method_8469(id);
        if (e instanceof VehicleEntity v) {
            this.parent = v;
            return v;
        }
        return null;
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    @Override
    public boolean method_30948(class_1297 other) {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_5655() {
        return true;
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    @Override
    // Sneak-click opens the parent vehicle's load UI; a plain click mounts the seat.
    public class_1269 method_5688(@NotNull class_1657 player, @NotNull class_1268 hand) {
        VehicleEntity v = getParentVehicle();
        if (player.method_21823()) {
            // Sneak-clicking is refused for a destroyed vehicle, but a plain click below checks
            // only isEditing, so a destroyed vehicle can still be mounted.
            if (v == null || v.isEditing() || v.isDestroyed()) return class_1269.field_5811;
            if (player instanceof class_3222 sp) {
                // The payload is sent only from the server-side player and carries the vehicle's
                // numeric id.
                ServerPlayNetworking.send(sp, new OpenLoadUiPayload(v.method_5628()));
                return class_1269.field_21466;
            }
            return class_1269.field_5812;
        }
        if (v == null || v.isEditing()) return class_1269.field_5811;
        // Refused if the seat already has a passenger or the player is already riding something.
        if (method_5782() || player.method_5765()) return class_1269.field_5811;
        if (method_73183() instanceof class_3218) {
            return player.method_5804(this) ? class_1269.field_21466 : class_1269.field_5811;
        }
        return class_1269.field_5812;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        VehicleEntity v = getParentVehicle();
        if (v == null) {
            // Grace period covers chunk-reload window
            if (++parentMissingTicks > PARENT_MISSING_GRACE_TICKS && !method_73183().method_8608()) {
                this.method_31472();
            }
            return;
        }
        parentMissingTicks = 0;
        // When the position is null, the seat stays where it is but the per-tick resets below
        // still run.
        class_243 world = seatWorldPosition(v);
        if (world != null) {
            method_5814(world.field_1352, world.field_1351, world.field_1350);
            method_18799(v.method_18798());
        }
        class_1297 rider = method_31483();
        // field_6017 is zeroed on the rider and the seat every tick, so it never builds up while
        // the seat is moved with the vehicle.
        if (rider != null) rider.field_6017 = 0.0;
        this.field_6017 = 0;
        // Only seat 0 updates the driver cache. SeatLayout puts the pilot or driver role there
        // when one exists; otherwise seat 0 is simply the first crew seat found.
        if (getSeatIndex() == 0) {
            v.setDriverCache(rider instanceof class_1309 living ? living : null);
        }
    }

    /** World-space position of this seat, derived from parent's position/rotation and seat local coords. */
    private @Nullable class_243 seatWorldPosition(VehicleEntity v) {
        int index = getSeatIndex();
        if (index < 0) return null;
        if (v.getBlueprint() == null) return null;
        List<SeatLayout.Seat> seats = v.getOrResolveSeatList(WTMCMod.partRegistry());
        // An index past the resolved seat list, for example after the blueprint changes, leaves
        // the seat unpositioned.
        if (index >= seats.size()) return null;
        Vector3f local = seats.get(index).localPos();
        Vector3f rotated = VehicleOrientation.rotate(local, v.method_36454(), v.getBodyPitch(), v.getRoll());
        return new class_243(v.method_23317() + rotated.x, v.method_23318() + rotated.y, v.method_23321() + rotated.z);
    }

    /** Passengers ride at the seat's own position. */
    @Override
    public @NotNull class_243 method_52538(@NotNull class_1297 passenger) {
        // Passengers are attached at the seat's own position, not at an offset.
        return method_73189();
    }

    public @Nullable class_1309 method_5642() {
        class_1297 first = method_31483();
        return first instanceof class_1309 living ? living : null;
    }

    /** Dismount beside the seat, outward from the vehicle's centreline. */
    @Override
    public @NotNull class_243 method_24829(@NotNull class_1309 passenger) {
        VehicleEntity v = getParentVehicle();
        // Each missing piece (parent, blueprint, valid index or seat entry) falls back to the
        // default dismount position.
        if (v == null) return super.method_24829(passenger);

        int index = getSeatIndex();
        if (v.getBlueprint() == null || index < 0) {
            return super.method_24829(passenger);
        }
        List<SeatLayout.Seat> seats = v.getOrResolveSeatList(WTMCMod.partRegistry());
        if (index >= seats.size()) return super.method_24829(passenger);

        Vector3f local = seats.get(index).localPos();
        // Offset 1.5 blocks outward from the seat and 0.5 up so the player clears the hull.
        float sideX = local.x >= 0 ? local.x + 1.5f : local.x - 1.5f;
        // Example: local x 0.8 becomes 2.3 and -0.8 becomes -2.3; x exactly 0 goes to the +1.5
        // side. The height is raised by 0.5 and z is kept.
        Vector3f dismountLocal = new Vector3f(sideX, local.y + 0.5f, local.z);
        Vector3f rotated = VehicleOrientation.rotate(
                dismountLocal, v.method_36454(), v.getBodyPitch(), v.getRoll());
        return new class_243(v.method_23317() + rotated.x, v.method_23318() + rotated.y, v.method_23321() + rotated.z);
    }

    @Override
    protected void method_5652(class_11372 view) {
        // PARENT_ID is not written, so after a load it stays -1 until setParent or relinkParent
        // runs.
        view.method_71465("SeatIndex", this.field_6011.method_12789(SEAT_INDEX));
        if (parentUuid != null) view.method_71469("ParentUuid", parentUuid.toString());
    }

    @Override
    protected void method_5749(class_11368 view) {
        // A missing index reads as -1. A malformed UUID string is ignored and parentUuid keeps its
        // previous value.
        this.field_6011.method_12778(SEAT_INDEX, view.method_71424("SeatIndex", -1));
        String pu = view.method_71428("ParentUuid", "");
        if (!pu.isEmpty()) {
            try { this.parentUuid = UUID.fromString(pu); } catch (IllegalArgumentException ignored) {}
        }
    }

    /** Re-link the parent after the vehicle is restored. */
    public void relinkParent(VehicleEntity vehicle, int seatIndex) {
        this.parent = vehicle;
        this.parentUuid = vehicle.method_5667();
        this.field_6011.method_12778(PARENT_ID, vehicle.method_5628());
        this.field_6011.method_12778(SEAT_INDEX, seatIndex);
    }

    @Nullable public UUID getParentUuid() { return parentUuid; }
}
