/*
 * Draws wireframe markers for damage modules of nearby vehicles that are being edited, but only
 * while x-ray is enabled in the edit client state. register hooks render into the after-entities
 * world render event and must be called for anything to appear. For each vehicle found, render
 * builds a ModuleMap from its blueprint and skips modules that have their own box. The remaining
 * modules are drawn as cubes placed by the vehicle's yaw and position and coloured by module kind.
 * All boxes share one line consumer taken from the frame's buffers.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5575;
import net.minecraft.class_9974;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class XrayModuleOverlay {

    private XrayModuleOverlay() {}

    private static final float LINE_WIDTH = 2.5f;
    private static final int COLOR_CREW   = 0xFF40_FF40;
    private static final int COLOR_AMMO   = 0xFFFF_9020;
    private static final int COLOR_ENGINE = 0xFFFF_E000;
    private static final int COLOR_FUEL   = 0xFFFF_3030;
    private static final int COLOR_OTHER  = 0xFFFF_FFFF;

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(XrayModuleOverlay::render);
    }

    private static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        // Without a loaded world and player there is nothing to search.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        if (!EditClientState.isXrayEnabled()) return;

        PartRegistry reg = WTMCMod.partRegistry();
        class_238 searchBox = class_238.method_30048(mc.field_1724.method_73189(), 64, 64, 64);
        List<VehicleEntity> targets = mc.field_1687.method_18023(
                class_5575.method_31795(VehicleEntity.class), searchBox, VehicleEntity::isEditing);
        if (targets.isEmpty()) return;

        class_4587 matrices = ctx.matrices();
        class_243 camPos = ctx.gameRenderer().method_19418().method_71156();
        class_4588 lines = ctx.consumers().method_73477(class_12249.field_64042);
        for (VehicleEntity e : targets) {
            Blueprint bp = e.getBlueprint();
            if (bp == null) continue;
            // The module list is rebuilt from the blueprint every frame rather than stored.
            List<ModuleMap.Module> mods = ModuleMap.build(bp, reg);
            if (mods.isEmpty()) continue;
            float yaw = e.method_36454();
            // Rotates about Y by the negated yaw so local module positions follow the vehicle's
            // heading, e.g. yaw 90 gives a rotation of -π/2.
            Quaternionf entityRot = new Quaternionf().rotateY((float) Math.toRadians(-yaw));
            Vector3f entityWorld = new Vector3f(
                    (float) e.method_23317(), (float) e.method_23318(), (float) e.method_23321());
            for (ModuleMap.Module m : mods) {
                // Modules with a box are skipped, so only radius-based modules are drawn here.
                if (m.hasBox()) continue;
                int color = colorFor(m.kind());
                drawSphereAsBox(matrices, lines, camPos, m, entityRot, entityWorld, color);
            }
        }
    }

    private static int colorFor(ModuleMap.ModuleKind k) {
        return switch (k) {
            case CREW   -> COLOR_CREW;
            case AMMO   -> COLOR_AMMO;
            case ENGINE -> COLOR_ENGINE;
            case FUEL   -> COLOR_FUEL;
            // Any kind not listed above is drawn white.
            default     -> COLOR_OTHER;
        };
    }

    private static void drawSphereAsBox(class_4587 matrices,
                                        class_4588 lines,
                                        class_243 camPos,
                                        ModuleMap.Module m,
                                        Quaternionf entityRot,
                                        Vector3f entityWorld,
                                        int color) {
        Vector3f world = entityRot.transform(new Vector3f(m.localPos()))
                .add(entityWorld);
        float r = m.radius();
        // Positions are made camera-relative, e.g. a module at (10, 65, 10) seen from (8, 64, 10)
        // is drawn at (2, 1, 0).
        double cx = world.x - camPos.field_1352;
        double cy = world.y - camPos.field_1351;
        double cz = world.z - camPos.field_1350;
        // The sphere is shown as the cube of half-side r that encloses it.
        class_265 box = class_259.method_1081(-r, -r, -r, r, r, r);
        class_9974.method_62296(matrices, lines, box, cx, cy, cz, color, LINE_WIDTH);
    }
}
