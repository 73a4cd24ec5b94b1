package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Flattens a {@link Blueprint} into an ordered list of crew seats.
 *
 * Index 0 is the primary driver/pilot seat when one exists. Remaining seats follow
 * blueprint part order.
 */
public final class SeatLayout {

    /**
     * Static helpers only.
     */
    private SeatLayout() {}

    /**
     * One seat in assembly order. {@code localPos} is the slot position transformed into
     * the vehicle frame. {@code role} is the slot's role, such as "pilot" or "driver".
     */
    public record Seat(String slotKey, String role, Vector3f localPos, boolean showPlayer) {
        /** Seat whose occupant is not shown. */
        public Seat(String slotKey, String role, Vector3f localPos) {
            this(slotKey, role, localPos, false);
        }
    }

    /**
     * Resolve seats with a fresh kinematic solve. Prefer {@link #resolve(Blueprint, PartRegistry, Map)}
     * when a cached transform map already exists.
     * Empty list when {@code bp} or {@code registry} is null.
     */
    public static List<Seat> resolve(Blueprint bp, PartRegistry registry) {
        // The returned list is a new ArrayList, including when empty, so callers may modify it.
        if (bp == null || registry == null) return new ArrayList<>();
        return resolve(bp, registry, PartTransformResolver.resolve(bp, registry));
    }

    /**
     * Same as {@link #resolve(Blueprint, PartRegistry)} but reuses a precomputed transform map
     * for the blueprint.
     */
    public static List<Seat> resolve(Blueprint bp, PartRegistry registry,
                                     Map<String, Matrix4f> transforms) {
        List<Seat> seats = new ArrayList<>();
        if (bp == null || registry == null || transforms == null) return seats;

        // Air blueprints look for a "pilot" seat as primary; every other class, including a
        // missing meta, looks for "driver".
        boolean isAir = bp.meta() != null && "air".equals(bp.meta().vehicleClass());
        String primaryRole = isAir ? "pilot" : "driver";

        Seat primary = null;
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            Matrix4f transform = transforms.get(nodeKey);
            // Parts without a solved transform or with an unresolved definition contribute no
            // seats.
            if (transform == null) continue;
            PartDef def = registry.resolve(e.getValue().part());
            if (def == null) continue;
            for (PartDef.Slot slot : def.slots()) {
                if (!"crew_seat".equals(slot.type())) continue;
                String role = slot.role();
                // Crew-seat slots with a null role are skipped entirely.
                if (role == null) continue;
                double[] pos = slot.pos();
                Vector3f localPos = transform.transformPosition(
                        new Vector3f((float) pos[0], (float) pos[1], (float) pos[2]));
                // A null showPlayer counts as false.
                boolean showPlayer = slot.showPlayer() != null ? slot.showPlayer() : false;
                Seat seat = new Seat(nodeKey + "/" + slot.id(), role, localPos, showPlayer);
                // Only the first slot with the primary role is promoted. Later slots with that
                // role stay in part order. Seat indices follow this order, so reordering it
                // changes which seat a stored index points at.
                if (primary == null && primaryRole.equals(role)) {
                    primary = seat;
                } else {
                    seats.add(seat);
                }
            }
        }
        // The primary seat goes to index 0 and shifts the rest up by one. Without one, index 0 is
        // the first seat in part order.
        if (primary != null) seats.add(0, primary);
        return seats;
    }
}
