/*
 * A seat entity is bound to a VehicleEntity through an entity id and a seat index held in tracked
 * data, with the vehicle's UUID kept in a field for saving. Each tick it resolves the vehicle and
 * moves itself to that seat's local position, rotated by the vehicle's yaw, body pitch and roll.
 * Seat index 0 also reports its rider through setDriverCache. With no resolvable vehicle it counts
 * ticks and calls method_31472 once the grace period is exceeded. Loading restores the index and
 * UUID but leaves PARENT_ID at -1, so no vehicle resolves until setParent or relinkParent runs.
 */
package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.item.WTMCItems;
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
 * Invisible seat entity riding a {@link VehicleEntity}. One per seat slot.
 *
 * <p>Each seat mounts one passenger. The parent reference is cached and
 * re-resolved from {@code PARENT_ID} when the cached one is missing or removed.
 *
 * <p>Right-click routing: crouch+RMB on any seat forwards wrench use to the
 * vehicle or opens the vehicle's load UI; plain RMB mounts the seat.
 */
public class SeatEntity extends class_1297 {

    /** Lifetime grace before an orphan seat self-despawns. */
    private static final int PARENT_MISSING_GRACE_TICKS = 60;

    /**
     * Both keys default to -1 in method_5693, and a negative value means unset: getParentVehicle
     * returns null for a negative id, and seatWorldPosition and method_24829 skip a negative
     * index.
     */
    private static final class_2940<Integer> PARENT_ID =
        class_2945.method_12791(SeatEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> SEAT_INDEX =
        class_2945.method_12791(SeatEntity.class, class_2943.field_13327);

    /** Cached parent ref, lazily re-resolved from PARENT_ID. */
    @Nullable
    private VehicleEntity parent;

    /** Persisted parent identity. */
    @Nullable
    private UUID parentUuid;

    /**
     * This is reset to 0 on any tick where the vehicle resolves and is incremented before the
     * comparison, so removal happens on the 61st consecutive tick without a parent, and only when
     * method_8608 is false.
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
        builder.method_56912(PARENT_ID, -1);
        builder.method_56912(SEAT_INDEX, -1);
    }

    /**
     * Writes the cache, the UUID and both tracked values, so later lookups can re-resolve by id if
     * the cached reference goes stale.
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

    @Nullable
    public VehicleEntity getParentVehicle() {
        // The cached reference is used unless method_31481 reports it; otherwise the id is looked
        // up through method_73183, and the result is re-cached only when it is a VehicleEntity.
        if (this.parent != null && !this.parent.method_31481()) {
            return this.parent;
        }
        int id = this.field_6011.method_12789(PARENT_ID);
        if (id < 0) return null;
        class_1297 e = this.method_73183().method_8469(id);
        if (e instanceof VehicleEntity v) {
            this.parent = v;
            return v;
        }
        return null;
    }

    // ── Standard entity overrides ──────────────────────────────

    @Override public boolean method_5863() { return false; }
    @Override public boolean method_30948(class_1297 other) { return false; }
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_5655() { return true; }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // Always returns false, whatever the source or amount.
        return false;
    }

    @Override
    public class_1269 method_5688(@NotNull class_1657 player, @NotNull class_1268 hand) {
        VehicleEntity v = getParentVehicle();

        // Crouch+RMB is handled the same for every seat.
        if (player.method_21823()) {
            // While crouching, a missing, editing or destroyed vehicle yields field_5811 before
            // any wrench or UI handling.
            if (v == null || v.isEditing() || v.isDestroyed()) return class_1269.field_5811;

            // Wrench on any seat → forward to the VehicleEntity.
            if (player.method_5998(hand).method_31574(WTMCItems.WRENCH)) {
                // The vehicle's own method_5688 result is returned unchanged, so wrench behaviour
                // is the same from any seat.
                return v.method_5688(player, hand);
            }

            // Plain crouch+RMB on any seat → open the vehicle's load UI.
            if (player instanceof class_3222 sp) {
                // The payload carries the vehicle's method_5628 id, not this seat's; players that
                // are not class_3222 fall through to field_5812.
                ServerPlayNetworking.send(sp, new OpenLoadUiPayload(v.method_5628()));
                return class_1269.field_21466;
            }
            return class_1269.field_5812;
        }

        // Standing+RMB mounts this seat if it is free.
        if (v == null || v.isEditing()) return class_1269.field_5811;
        // Refuses when this seat already reports method_5782 or the player already reports
        // method_5765; unlike the crouch branch, a destroyed vehicle is not checked here.
        if (this.method_5782() || player.method_5765()) return class_1269.field_5811;
        // method_5804 is only called when method_73183 is a class_3218; otherwise the result is
        // field_5812 without mounting.
        if (this.method_73183() instanceof class_3218) {
            return player.method_5804(this) ? class_1269.field_21466 : class_1269.field_5811;
        }
        return class_1269.field_5812;
    }

    // ── Tick ───────────────────────────────────────────────────

    @Override
    public void method_5773() {
        super.method_5773();

        VehicleEntity v = getParentVehicle();
        if (v == null) {
            if (++parentMissingTicks > PARENT_MISSING_GRACE_TICKS
                && !this.method_73183().method_8608()) {
                this.method_31472();
            }
            return;
        }
        parentMissingTicks = 0;

        // Track the parent's tilted pose.
        class_243 world = seatWorldPosition(v);
        // A null position leaves the seat where it was for this tick, and the velocity copy is
        // skipped too.
        if (world != null) {
            this.method_5814(world.field_1352, world.field_1351, world.field_1350);
            this.method_18799(v.method_18798());
        }

        // Zero rider fall distance each tick so no fall damage builds up.
        class_1297 rider = this.method_31483();
        if (rider != null) {
            // Both the rider's field_6017 and the seat's own are set to 0 on every tick in which
            // the vehicle resolves.
            rider.field_6017 = 0;
        }
        this.field_6017 = 0;

        // Seat 0 is the driver seat; mirror its rider onto the vehicle.
        if (this.getSeatIndex() == 0) {
            // An empty seat or a rider that is not class_1309 passes null, so the driver cache is
            // cleared when seat 0 empties.
            v.setDriverCache(rider instanceof class_1309 living ? living : null);
        }
    }

    /**
     * Seat world position given the parent's tilted transform. Returns null
     * when inputs can't be resolved so the caller skips the move.
     */
    @Nullable
    private class_243 seatWorldPosition(VehicleEntity v) {
        // Returns null for a negative index, a missing blueprint or an index past the end of the
        // seat list.
        int index = this.getSeatIndex();
        if (index < 0) return null;
        if (v.getBlueprint() == null) return null;
        List<SeatLayout.Seat> seats = v.getOrResolveSeatList(WTMCMod.partRegistry());
        if (index >= seats.size()) return null;
        Vector3f local = seats.get(index).localPos();
        // The result is the vehicle position from method_23317, method_23318 and method_23321 plus
        // the seat offset rotated by method_36454, getBodyPitch and getRoll.
        Vector3f rotated = VehicleOrientation.rotate(local, v.method_36454(), v.getBodyPitch(), v.getRoll());
        return new class_243(v.method_23317() + rotated.x,
                             v.method_23318() + rotated.y,
                             v.method_23321() + rotated.z);
    }

    @Override
    @NotNull
    public class_243 method_52538(@NotNull class_1297 passenger) {
        // Returns this seat's method_73189 for every passenger.
        return this.method_73189();
    }

    @Nullable
    public class_1309 method_5642() {
        class_1297 first = this.method_31483();
        return first instanceof class_1309 living ? living : null;
    }

    @Override
    @NotNull
    public class_243 method_24829(@NotNull class_1309 passenger) {
        VehicleEntity v = getParentVehicle();
        // Falls back to super when the vehicle, blueprint, index or seat entry cannot be resolved.
        if (v == null) return super.method_24829(passenger);
        int index = this.getSeatIndex();
        if (v.getBlueprint() == null || index < 0) {
            return super.method_24829(passenger);
        }
        List<SeatLayout.Seat> seats = v.getOrResolveSeatList(WTMCMod.partRegistry());
        if (index >= seats.size()) return super.method_24829(passenger);
        Vector3f local = seats.get(index).localPos();
        // Exit on the seat's side, 1.5 blocks further out.
        float sideX = local.x >= 0f ? local.x + 1.5f : local.x - 1.5f;
        Vector3f dismountLocal = new Vector3f(sideX, local.y + 0.5f, local.z);
        Vector3f rotated = VehicleOrientation.rotate(dismountLocal, v.method_36454(), v.getBodyPitch(), v.getRoll());
        return new class_243(
            v.method_23317() + rotated.x,
            v.method_23318() + rotated.y,
            v.method_23321() + rotated.z
        );
    }

    // ── NBT ────────────────────────────────────────────────────

    @Override
    protected void method_5652(class_11372 view) {
        // SeatIndex is always written, ParentUuid only when known; PARENT_ID is not written.
        view.method_71465("SeatIndex", this.field_6011.method_12789(SEAT_INDEX));
        if (parentUuid != null) {
            view.method_71469("ParentUuid", parentUuid.toString());
        }
    }

    @Override
    protected void method_5749(class_11368 view) {
        // A missing SeatIndex becomes -1. Empty or malformed UUID text leaves parentUuid
        // unchanged, because the parse exception is swallowed.
        this.field_6011.method_12778(SEAT_INDEX, view.method_71424("SeatIndex", -1));
        String parentUuidText = view.method_71428("ParentUuid", "");
        if (!parentUuidText.isEmpty()) {
            try {
                this.parentUuid = UUID.fromString(parentUuidText);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Makes the same four assignments as setParent, including PARENT_ID, which method_5749 leaves
     * at its -1 default.
     */
    public void relinkParent(VehicleEntity vehicle, int seatIndex) {
        this.parent = vehicle;
        this.parentUuid = vehicle.method_5667();
        this.field_6011.method_12778(PARENT_ID, vehicle.method_5628());
        this.field_6011.method_12778(SEAT_INDEX, seatIndex);
    }

    @Nullable
    public UUID getParentUuid() { return parentUuid; }
}
