package com.braberex.wtmc.client.render.gpu.compat.iris;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.render.gpu.GpuMeshVertexLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Detects Iris at runtime through reflection (no compile-time dependency) and exposes the
 * extended-entity-format parameters the GPU mesh path needs: the layout's bytes-per-vertex
 * and the currently rendered entity id. The reflection lookups are resolved once and cached.
 *
 * <p>If any reflection lookup fails, or the entity vertex format has an unexpected size,
 * {@link #isSupported()} returns {@code false} and the Iris GPU path is never selected.
 */
@Environment(EnvType.CLIENT)
public final class IrisGpuCompatibility {

    /**
     * null means not probed yet. After the first call the result stays fixed for the session,
     * including a false from a failed probe.
     */
    private static Boolean supported;
    private static Object capturedState;
    private static Method getCurrentRenderedEntity;

    private IrisGpuCompatibility() {
    }

    /**
     * Synchronized so that concurrent first callers run the reflection probe only once. Iris being
     * absent surfaces as ClassNotFoundException and ends in the catch block.
     */
    public static synchronized boolean isSupported() {
        if (supported != null) return supported;
        try {
            Class<?> formats = Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats");
            Field entityField = formats.getField("ENTITY");
            Object entityFormat = entityField.get(null);
            // The packer writes exactly ENTITY_STRIDE bytes per vertex, so any other format size
            // would misalign every vertex after the first.
            if (!(entityFormat instanceof VertexFormat vf) || vf.getVertexSize() != IrisGpuMeshVertexLayout.ENTITY_STRIDE) {
                WTMCMod.LOGGER.warn(
                        "[wtmc] Iris entity vertex format is not the expected {} bytes; shaderpack GPU path disabled for safety",
                        IrisGpuMeshVertexLayout.ENTITY_STRIDE
                );
                supported = false;
                return false;
            }
            Class<?> captured = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
            capturedState = captured.getField("INSTANCE").get(null);
            getCurrentRenderedEntity = captured.getMethod("getCurrentRenderedEntity");
            // A null INSTANCE leaves the path unsupported.
            supported = capturedState != null && getCurrentRenderedEntity != null;
            if (supported) {
                WTMCMod.LOGGER.info("[wtmc] Iris 1.21.11 GPU compatibility path ready (extended 54-byte entity vertices)");
            }
        } catch (Throwable t) {
            WTMCMod.LOGGER.warn(
                    "[wtmc] Iris GPU compatibility path unavailable; shaderpack rendering will use the CPU fallback. {}",
                    t.toString()
            );
            supported = false;
        }
        return supported;
    }

    public static GpuMeshVertexLayout currentLayout() {
        return new IrisGpuMeshVertexLayout(currentEntityId());
    }

    /**
     * Returns 0 when unsupported or when the call throws. shortValue keeps only the low 16 bits,
     * so an id of 70000 becomes 4464.
     */
    private static short currentEntityId() {
        if (!isSupported()) return 0;
        try {
            Object value = getCurrentRenderedEntity.invoke(capturedState);
            return value instanceof Number number ? number.shortValue() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }
}
