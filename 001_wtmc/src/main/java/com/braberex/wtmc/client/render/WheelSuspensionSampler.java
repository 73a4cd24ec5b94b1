/*
 * Computes, for each render frame, a smoothed vertical suspension offset for each wheel or road
 * wheel of a ground vehicle by probing the blocks under its lowest point. capture walks the node
 * transforms and picks track or wheel mobility parts and their suspended OBJ groups, or whole
 * parts in the wheel category. It calls sample for each one, and sample moves the part's bottom
 * point into world space, finds ground with sampleGroundTop and smooths toward the target offset.
 * Results are keyed by node key plus group name and read back through groupOffset and nodeOffset,
 * while SMOOTHED keeps the previous frame's values per vehicle.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.MobilitySpinGroups;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.part.WheelSuspension;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleOrientation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Клиентская адаптация подвески под рельеф. Для каждого колеса или катка
 * ищется верх блока под его нижней точкой и считается сглаженное смещение.
 * Список колёс/катков выводится из дерева узлов и имён групп OBJ.
 */
@Environment(EnvType.CLIENT)
final class WheelSuspensionSampler {
    /**
     * The scan accepts block tops up to 0.60 m above the wheel bottom and looks down to 1.5 m
     * below it: a bottom at y 64.3 checks block rows 64 down to 62.
     */
    private static final double SEARCH_UP_M = 0.60;
    private static final double SEARCH_DOWN_M = 1.5;
    /**
     * The null character joins node key and group name so different pairs are unlikely to produce
     * the same key; a whole-part entry uses an empty group name.
     */
    private static final char KEY_SEPARATOR = '\0';
    /**
     * Weak keys let a vehicle's smoothing history go away once nothing else references the entity.
     */
    private static final Map<VehicleEntity, Map<String, Float>> SMOOTHED = new WeakHashMap<>();

    private WheelSuspensionSampler() {}

    static Map<String, Float> capture(VehicleEntity entity, Blueprint blueprint,
                                      Map<String, Matrix4f> transforms,
                                      PartRegistry registry, float tickDelta) {
        // In these cases the history is dropped and an empty map returned, so every lookup yields
        // offset 0.
        if (blueprint == null || transforms.isEmpty() || entity.isAirClass()
                || entity.isSeaClass() || entity.isEditing()) {
            SMOOTHED.remove(entity);
            return Map.of();
        }
        Map<String, Float> previous = SMOOTHED.computeIfAbsent(entity, ignored -> new HashMap<>());
        Map<String, Float> frame = new HashMap<>();
        for (var node : transforms.entrySet()) {
            Blueprint.PartEntry entry = blueprint.parts().get(node.getKey());
            if (entry == null) continue;
            PartDef def = registry.resolve(entry.part());
            if (def == null) continue;
            ObjMesh mesh = registry.getOrLoadMesh(def);
            if (mesh == null) continue;
            // Track and wheel mobility parts are sampled per suspended group; a plain
            // wheel-category part is sampled once from its whole mesh bounds.
            if (def.mobility() != null
                    && ("tracks".equals(def.mobility().kind()) || "wheels".equals(def.mobility().kind()))) {
                for (var group : mesh.groups.entrySet()) {
                    if (!isSuspendedWheel(group.getKey(), def.groupAliases())) continue;
                    // The sample point is the box centre in X and Z at its lowest Y, the point
                    // that should touch the ground.
                    ObjMesh.Aabb aabb = group.getValue().aabb(mesh);
                    sample(entity, tickDelta, node.getKey(), group.getKey(),
                            node.getValue(), entry.mirror(),
                            aabb.centerX(), aabb.minY, aabb.centerZ(), previous, frame);
                }
            } else if ("wheel".equals(def.category())) {
                ObjMesh.Aabb aabb = mesh.aabb();
                sample(entity, tickDelta, node.getKey(), null, node.getValue(),
                        entry.mirror(), aabb.centerX(), aabb.minY, aabb.centerZ(), previous, frame);
            }
        }
        // Wheels not sampled this frame are removed before merging, so entries from removed parts
        // do not linger.
        previous.keySet().retainAll(frame.keySet());
        previous.putAll(frame);
        // An immutable copy keeps callers from changing the stored history.
        return Map.copyOf(frame);
    }

    static float groupOffset(Map<String, Float> offsets, String nodeKey, String groupName) {
        return offsets.getOrDefault(key(nodeKey, groupName), 0f);
    }

    static float nodeOffset(Map<String, Float> offsets, String nodeKey) {
        return offsets.getOrDefault(key(nodeKey, null), 0f);
    }

    private static void sample(VehicleEntity entity, float tickDelta, String nodeKey,
                               String groupName, Matrix4f nodeTransform, boolean mirrored,
                               float x, float y, float z,
                               Map<String, Float> previous, Map<String, Float> frame) {
        // Mirrored entries flip the sample point's X before the node transform is applied.
        Vector3f partBottom = new Vector3f(mirrored ? -x : x, y, z);
        // Part space goes to vehicle root space, then is rotated by the interpolated yaw, pitch
        // and roll and shifted by the interpolated render position.
        Vector3f rootBottom = nodeTransform.transformPosition(partBottom, new Vector3f());
        Vector3f worldBottom = VehicleOrientation.rotate(rootBottom,
                entity.getRenderYaw(tickDelta), entity.getBodyPitch(tickDelta),
                entity.getRoll(tickDelta));
        worldBottom.add((float) entity.getRenderX(tickDelta),
                (float) entity.getRenderY(tickDelta), (float) entity.getRenderZ(tickDelta));
        // transformDirection ignores translation, giving the node's up axis; its world Y part goes
        // to targetOffset.
        Vector3f rootUp = nodeTransform.transformDirection(new Vector3f(0f, 1f, 0f), new Vector3f());
        Vector3f worldUp = VehicleOrientation.rotate(rootUp, entity.getRenderYaw(tickDelta),
                entity.getBodyPitch(tickDelta), entity.getRoll(tickDelta));

        float target;
        double groundY = sampleGroundTop(entity.method_73183(),
                worldBottom.x, worldBottom.y, worldBottom.z);
        if (Double.isNaN(groundY)) {
            // Опоры не найдено: колесо провисает вниз.
            target = -WheelSuspension.MAX_DROOP_M;
        } else {
            target = WheelSuspension.targetOffset(groundY, worldBottom.y, worldUp.y);
        }
        String key = key(nodeKey, groupName);
        // A wheel first seen this frame smooths from 0 toward its target.
        frame.put(key, WheelSuspension.smooth(
                previous.getOrDefault(key, 0f), target));
    }

    private static double sampleGroundTop(class_1937 world, double x, double wheelBottomY, double z) {
        // Math.floor is needed for negatives: x = -0.5 must land in block -1, while a plain cast
        // would give 0.
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int startY = (int) Math.floor(wheelBottomY + SEARCH_UP_M);
        // The lower end is clamped to world.method_31607(), so the scan never goes below that
        // value.
        int endY = Math.max(world.method_31607(), (int) Math.floor(wheelBottomY - SEARCH_DOWN_M));
        class_2338.class_2339 pos = new class_2338.class_2339();
        // The scan runs top down and returns the first qualifying top, so the highest ground in
        // the window wins.
        for (int y = startY; y >= endY; y--) {
            pos.method_10103(blockX, y, blockZ);
            class_2680 state = world.method_8320(pos);
            // Air and blocks with an empty shape give no support and are skipped.
            if (state.method_26215()) continue;
            class_265 shape = state.method_26220(world, pos);
            if (shape.method_1110()) continue;
            // Example: a block at y 63 whose shape reaches 0.5 gives a top of 63.5.
            double top = y + shape.method_1105(class_2350.class_2351.field_11052);
            // Tops above the window are skipped and the scan goes on down: with the bottom at
            // 64.3, a full block in row 64 has top 65.0, above 64.9. The small margin absorbs
            // rounding.
            if (top <= wheelBottomY + SEARCH_UP_M + 0.0001) return top;
        }
        // NaN means no support was found, which sample treats as full droop.
        return Double.NaN;
    }

    /**
     * Группа подвешенного колеса: вращающаяся на оси группа с именем катка
     * или колеса, либо совпадающая с алиасами roller_l, roller_r или wheel.
     */
    private static boolean isSuspendedWheel(String name, Map<String, List<String>> aliases) {
        // Only groups that spin on an axle qualify, whatever their name.
        if (name == null || !MobilitySpinGroups.isAxleSpinGroup(name, aliases)) return false;
        // Example: roller_l3 and wheel_12_hub match, while wheel_front does not.
        if (name.matches("roller_[lr]\\d+.*") || name.matches("wheel_\\d+.*")) return true;
        if (aliases == null || aliases.isEmpty()) return false;
        return matchesAlias(name, aliases.get("roller_l"))
                || matchesAlias(name, aliases.get("roller_r"))
                || matchesAlias(name, aliases.get("wheel"));
    }

    private static boolean matchesAlias(String name, List<String> prefixes) {
        if (prefixes == null) return false;
        for (String prefix : prefixes) {
            // Blank prefixes are skipped, because startsWith with an empty prefix would match
            // every name.
            if (prefix != null && !prefix.isBlank() && name.startsWith(prefix)) return true;
        }
        return false;
    }

    private static String key(String nodeKey, String groupName) {
        return nodeKey + KEY_SEPARATOR + (groupName == null ? "" : groupName);
    }
}
