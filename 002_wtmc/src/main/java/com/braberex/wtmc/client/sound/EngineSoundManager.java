package com.braberex.wtmc.client.sound;

import com.braberex.wtmc.WTMCSounds;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.combat.VehicleSounds;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1101;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_5575;

/**
 * Launches and retires vehicle audio for the local player.
 *
 * Sound flow: a Blueprint's {@code sounds.engine} / {@code sounds.move} is an
 * event key that {@link WTMCSounds} resolves to a sound event.
 *
 * Two loops per vehicle: "engine" plays while the vehicle has a driver
 * (volume/pitch follows speed), and "move" plays with actual movement speed.
 * Each instance finishes itself; finished ones are dropped from the maps.
 */
@Environment(EnvType.CLIENT)
public final class EngineSoundManager {

    private EngineSoundManager() {
    }

    /** Half-size of the box around the player in which vehicles are heard. */
    private static final double RANGE = 48.0;

    /**
     * Minimum movement speed to start the move sound. Below this -- creep while
     * aiming and the tiny slide after release -- only the engine hums.
     */
    private static final float MOVE_MIN_SPEED = 0.04f;

    /**
     * Keyed by entity id, so there is at most one engine and one move instance per vehicle. An
     * entry stays until its instance reports finished, even after the vehicle leaves range, and
     * the containsKey checks below rely on that.
     */
    private static final Map<Integer, VehicleEngineSound> ENGINE = new HashMap<>();
    private static final Map<Integer, VehicleMoveSound> MOVE = new HashMap<>();

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(EngineSoundManager::onTick);
    }

    private static void onTick(class_310 client) {
        // With no world or player, both maps are emptied so that ids from a previous world cannot
        // block a new sound in the next one.
        if (client.field_1687 == null || client.field_1724 == null) {
            ENGINE.clear();
            MOVE.clear();
            return;
        }

        // Retire finished sounds so a new instance can start for the vehicle.
        ENGINE.values().removeIf(class_1101::method_4793);
        MOVE.values().removeIf(class_1101::method_4793);

        // Passing RANGE * 2 per axis gives a 96-block box whose half-size is RANGE (48).
        class_238 box = class_238.method_30048(client.field_1724.method_73189(), RANGE * 2, RANGE * 2, RANGE * 2);
        List<VehicleEntity> nearby = client.field_1687.method_18023(
                class_5575.method_31795(VehicleEntity.class), box, EngineSoundManager::audible);

        // Only audible vehicles inside the box get a new instance. A sound already started keeps
        // running out of range until it finishes itself.
        for (VehicleEntity v : nearby) {
            // Engine plays only while the vehicle has a driver -- pitch/volume
            // follows speed (faint engine hum at idle).
            if (v.method_5642() != null && !ENGINE.containsKey(v.method_5628())) {
                // The sound event is resolved once here and kept by the instance, so a Blueprint
                // change reaches only the next instance.
                VehicleEngineSound snd = new VehicleEngineSound(v, resolveEngine(v));
                client.method_1483().method_4873(snd);
                ENGINE.put(v.method_5628(), snd);
            }
            // The move sound starts only once actual movement begins -- creep / the
            // tiny slide after release isn't heard; it stops after the vehicle
            // comes to a stop (MoveSound reads the speed itself).
            if (Math.abs(v.getSpeed()) >= MOVE_MIN_SPEED && !MOVE.containsKey(v.method_5628())) {
                VehicleMoveSound snd = new VehicleMoveSound(v, resolveMove(v));
                client.method_1483().method_4873(snd);
                MOVE.put(v.method_5628(), snd);
            }
        }
    }

    /** Should we even start a sound for this vehicle (not an editor entity, still alive). */
    private static boolean audible(VehicleEntity v) {
        // Runs as the filter of the world query, so editing or destroyed vehicles never enter the
        // nearby list.
        return !v.isEditing() && !v.isDestroyed();
    }

    /**
     * The engine hum for the vehicle's Blueprint {@code sounds.engine} key. Called once per
     * vehicle when the sound starts -- not per tick.
     */
    private static class_3414 resolveEngine(VehicleEntity v) {
        return WTMCSounds.get(VehicleSounds.engineKey(soundsOf(v)));
    }

    /** The track/movement sound for the vehicle's Blueprint {@code sounds.move} key. */
    private static class_3414 resolveMove(VehicleEntity v) {
        return WTMCSounds.get(VehicleSounds.moveKey(soundsOf(v)));
    }

    /** The Blueprint's sounds map, or null if the vehicle has no Blueprint. */
    private static Map<String, String> soundsOf(VehicleEntity v) {
        Blueprint bp = v.getBlueprint();
        return bp == null ? null : bp.sounds();
    }
}
