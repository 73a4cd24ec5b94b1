package com.braberex.wtmc.client.render.gpu.compat.iris;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.render.gpu.ClientPerfConfig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1044;
import net.minecraft.class_10799;
import net.minecraft.class_12137;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Collects static vehicle {@link IrisStaticMeshGpuBuffer} draws and renders them in one
 * render pass from {@code WorldRenderEvents.AFTER_ENTITIES}.
 *
 * <p>Any error during rendering latches the {@link ClientPerfConfig} session kill switch so
 * rendering falls back to the CPU path.
 */
@Environment(EnvType.CLIENT)
public final class IrisStaticVehicleGpuRenderer {

    @Environment(EnvType.CLIENT)
    private record Job(
            IrisStaticMeshGpuBuffer buffer,
            class_2960 texture,
            Matrix4f modelView,
            int packedLight,
            int firstVertex,
            int vertexCount,
            boolean cull
    ) {
    }

    /** One fully resolved draw: buffers, uniforms, texture and pipeline, prepared before the pass opens. */
    @Environment(EnvType.CLIENT)
    private record PreparedDraw(
            GpuBuffer vbo,
            GpuBuffer ibo,
            VertexFormat.class_5595 indexType,
            int baseVertex,
            int indexCount,
            GpuBufferSlice uniforms,
            GpuTextureView textureView,
            class_12137 sampler,
            RenderPipeline pipeline
    ) {
    }

    /**
     * Filled by the enqueue calls and drained once per AFTER_ENTITIES flush.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    /**
     * Limits the error log to the first failure; the kill switch is still called on every failure.
     */
    private static boolean loggedFallback;

    private IrisStaticVehicleGpuRenderer() {
    }

    /** Registers the after-entities flush and the cache's disconnect cleanup. */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> flush());
        IrisStaticMeshGpuCache.register();
    }

    public static boolean isAvailable() {
        return IrisGpuCompatibility.isSupported();
    }

    /** Queues the static (non-rotating) part of the buffer. */
    public static void enqueue(IrisStaticMeshGpuBuffer buffer, class_2960 texture, Matrix4f modelView, int packedLight, boolean cull) {
        // Draws vertices 0 to count-1, the static prefix placed before the rotating groups.
        int count = buffer.staticVertexCount();
        if (count > 0) {
            JOBS.add(new Job(buffer, texture, modelView, packedLight, 0, count, cull));
        }
    }

    /** Queues the vertex range of one named group. */
    public static void enqueueRotatingGroup(
            IrisStaticMeshGpuBuffer buffer,
            String groupName,
            class_2960 texture,
            Matrix4f modelView,
            int packedLight,
            boolean cull
    ) {
        // range[0] becomes the base vertex and range[1] the vertex count. An unknown group or an
        // empty range queues nothing.
        int[] range = buffer.groupRange(groupName);
        if (range != null && range[1] > 0) {
            JOBS.add(new Job(buffer, texture, modelView, packedLight, range[0], range[1], cull));
        }
    }

    private static void flush() {
        if (JOBS.isEmpty()) {
            return;
        }
        // Copied and cleared before rendering, so a render that throws drops this frame's jobs
        // instead of replaying them on the next flush.
        List<Job> jobs = new ArrayList<>(JOBS);
        JOBS.clear();
        try {
            render(jobs);
        } catch (Throwable t) {
            if (!loggedFallback) {
                loggedFallback = true;
                WTMCMod.LOGGER.error(
                        "[wtmc] Iris GPU vehicle path failed; using CPU fallback for the rest of this session",
                        t
                );
            }
            ClientPerfConfig.disableForSessionOnError();
        }
    }

    /**
     * Two phases: first resolve every draw and issue the light rewrites, then open a pass that
     * only records draws. Jobs needing another light on a buffer already used are rendered in a
     * following pass.
     */
    private static void render(List<Job> jobs) {
        class_310 client = class_310.method_1551();
        class_276 framebuffer = client.method_1522();
        GpuTextureView framebufferColor = framebuffer.method_71639();
        // Only attach depth when the framebuffer has a depth attachment.
        GpuTextureView framebufferDepth = framebuffer.field_1478 ? framebuffer.method_71640() : null;
        class_757 gameRenderer = client.field_1773;
        GpuTextureView overlayView = gameRenderer.method_22975().method_76037();
        GpuTextureView lightmapView = gameRenderer.method_22974().method_71650();
        class_12137 linearSampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        RenderSystem.class_5590 indexBuffer = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        // Sized once for the largest draw, so every draw binds the same live index buffer.
        int maxIndexCount = 0;
        for (Job job : jobs) {
            if (!job.buffer().isClosed()) {
                maxIndexCount = Math.max(maxIndexCount, (job.vertexCount() / 4) * 6);
            }
        }
        GpuBuffer sharedIbo = indexBuffer.method_68274(maxIndexCount);

        List<PreparedDraw> draws = new ArrayList<>(jobs.size());
        List<Job> deferred = new ArrayList<>();
        Map<IrisStaticMeshGpuBuffer, Integer> lights = new IdentityHashMap<>();
        for (Job job : jobs) {
            IrisStaticMeshGpuBuffer buffer = job.buffer();
            // A buffer closed after its job was queued is skipped rather than drawn.
            if (buffer.isClosed() || job.vertexCount() == 0) {
                continue;
            }
            // A buffer already drawn with another light in this pass waits for the next pass.
            Integer previousLight = lights.putIfAbsent(buffer, job.packedLight());
            if (previousLight != null && previousLight != job.packedLight()) {
                deferred.add(job);
                continue;
            }
            // Buffer writes happen here, before the pass opens, and never between draws.
            buffer.updateLightIfChanged(job.packedLight());
            // 6 indices per quad from the shared sequential index buffer.
            int indexCount = (job.vertexCount() / 4) * 6;
            // Vertex counts are taken as whole quads: 10 vertices give 12 indices and draw 8.
            class_1044 texture = client.method_1531().method_4619(job.texture());
            // Current model view combined with this job's own transform.
            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(job.modelView());
            GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().method_71106(
                    modelView,
                    new Vector4f(1f, 1f, 1f, 1f),
                    new Vector3f(),
                    new Matrix4f()
            );
            RenderPipeline pipeline = job.cull()
                    ? class_10799.field_56903
                    : class_10799.field_56904;
            // baseVertex is the job's first vertex, so indices starting at 0 address that range
            // within the shared buffer.
            draws.add(new PreparedDraw(
                    buffer.gpuBuffer(), sharedIbo, indexBuffer.method_31924(),
                    job.firstVertex(), indexCount, uniforms,
                    texture.method_71659(), texture.method_75484(), pipeline
            ));
        }
        if (draws.isEmpty()) {
            return;
        }

        // Empty clear values leave the existing colour and depth in place, so vehicles draw over
        // the scene.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "wtmc iris vehicles",
                framebufferColor,
                OptionalInt.empty(),
                framebufferDepth,
                OptionalDouble.empty()
        )) {
            RenderSystem.bindDefaultUniforms(pass);
            // Overlay and lightmap samplers are shared by every draw in this pass.
            pass.bindTexture("Sampler1", overlayView, linearSampler);
            pass.bindTexture("Sampler2", lightmapView, linearSampler);
            // Skip redundant pipeline and texture binds between consecutive draws.
            RenderPipeline lastPipeline = null;
            GpuTextureView lastTexture = null;
            for (PreparedDraw draw : draws) {
                if (draw.pipeline() != lastPipeline) {
                    pass.setPipeline(draw.pipeline());
                    lastPipeline = draw.pipeline();
                }
                if (draw.textureView() != lastTexture) {
                    pass.bindTexture("Sampler0", draw.textureView(), draw.sampler());
                    lastTexture = draw.textureView();
                }
                // Uniforms and vertex and index buffers are set for every draw, since each job has
                // its own transform and range.
                pass.setUniform("DynamicTransforms", draw.uniforms());
                pass.setVertexBuffer(0, draw.vbo());
                pass.setIndexBuffer(draw.ibo(), draw.indexType());
                // Draws a single instance starting at index 0.
                pass.drawIndexed(draw.baseVertex(), 0, draw.indexCount(), 1);
            }
        }
        if (!deferred.isEmpty()) {
            render(deferred);
        }
    }
}
