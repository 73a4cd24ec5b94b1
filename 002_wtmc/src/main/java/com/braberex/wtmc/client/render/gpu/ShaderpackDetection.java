package com.braberex.wtmc.client.render.gpu;

import com.braberex.wtmc.WTMCMod;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Live Iris shaderpack detection via reflection on the Iris API.
 *
 * <p>The API lookup is resolved once; the shaderpack and shadow-pass state
 * are queried live on every call, never cached.</p>
 *
 * <p>When Iris is not installed the class simply doesn't resolve, so every
 * method returns the safe "no shaderpack" default rather than throwing.</p>
 */
@Environment(EnvType.CLIENT)
public final class ShaderpackDetection {

    /**
     * Null until the first probe, then TRUE or FALSE for the rest of the process; a failed probe
     * is never retried.
     */
    private static Boolean resolved;
    private static Object irisApi;
    private static Method isShaderPackInUse;
    private static Method isRenderingShadowPass;

    private ShaderpackDetection() {
    }

    /**
     * Every query enters this synchronized method, which also makes the fields written here
     * visible to the querying thread.
     */
    private static synchronized void resolve() {
        if (resolved != null) {
            return;
        }
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = apiClass.getMethod("getInstance").invoke(null);
            isShaderPackInUse = apiClass.getMethod("isShaderPackInUse");
            isRenderingShadowPass = apiClass.getMethod("isRenderingShadowPass");
            // A null getInstance result leaves resolved false, so both queries return false.
            resolved = irisApi != null && isShaderPackInUse != null && isRenderingShadowPass != null;
            if (resolved) {
                WTMCMod.LOGGER.info("[wtmc] Iris detected -- shader and shadow-pass state available.");
            }
        } catch (ClassNotFoundException e) {
            // No Iris installed -- the common case, not an error; quiet, not a warning.
            resolved = false;
        } catch (Throwable t) {
            // Catches any Throwable, including NoSuchMethodException and linkage errors, and logs
            // once because resolved is then set.
            WTMCMod.LOGGER.warn("[wtmc] Iris shaderpack detection failed to resolve; assuming no shaderpack (GPU path stays on). {}", t.toString());
            resolved = false;
        }
    }

    /**
     * Whether a shaderpack is currently loaded. Always false when Iris is
     * absent or anything about the probe fails. Evaluated live on every call.
     */
    public static boolean isShaderpackActive() {
        resolve();
        if (!Boolean.TRUE.equals(resolved)) {
            return false;
        }
        try {
            Object r = isShaderPackInUse.invoke(irisApi);
            // A null or non-Boolean result reads as false.
            return r instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Whether Iris is currently rendering a shadow pass. Always false when
     * Iris is absent or the probe fails.
     */
    public static boolean isRenderingShadowPass() {
        resolve();
        if (!Boolean.TRUE.equals(resolved)) {
            return false;
        }
        try {
            Object r = isRenderingShadowPass.invoke(irisApi);
            return r instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }
}
