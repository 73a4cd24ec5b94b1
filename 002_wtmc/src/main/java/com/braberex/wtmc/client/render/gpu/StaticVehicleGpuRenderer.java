package com.braberex.wtmc.client.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.braberex.wtmc.WTMCMod;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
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
 * Renders {@link StaticMeshGpuBuffer}s via a queue-and-flush: callers
 * enqueue draws with their captured model-view matrix, and the queue is
 * flushed in one render pass at {@code AFTER_ENTITIES}, plus one more for each
 * further light a shared buffer needs. This class never enqueues anything itself.
 *
 * <p>Each draw binds its texture as {@code Sampler0}, the overlay texture as
 * {@code Sampler1} and the lightmap as {@code Sampler2}, and picks the
 * culling or non-culling pipeline per draw.</p>
 *
 * <p>Any error during a flush disables the GPU path for the rest of the
 * session via {@link ClientPerfConfig#disableForSessionOnError()}.</p>
 */
@Environment(EnvType.CLIENT)
public final class StaticVehicleGpuRenderer {

    /** A whole-mesh draw of the buffer's static (non-rotating) vertices. */
    @Environment(EnvType.CLIENT)
    private record Job(StaticMeshGpuBuffer buffer, class_2960 texture, Matrix4f modelViewCopy, int packedLight, boolean cull) {
    }

    @Environment(EnvType.CLIENT)
    private record RotatingGroupJob(StaticMeshGpuBuffer buffer, class_2960 texture, Matrix4f modelViewCopy, int packedLight, int firstVertex, int vertexCount, boolean cull) {
    }

    /**
     * Plain lists with no locking, so enqueue and the AFTER_ENTITIES flush must run on the same
     * thread.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    private static final List<RotatingGroupJob> ROTATING_JOBS = new ArrayList<>();
    /** Set on the first failure of {@link #render(List, List)} so the
     *  error is logged only once per process. */
    private static boolean loggedFallback = false;

    private StaticVehicleGpuRenderer() {
    }

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(StaticVehicleGpuRenderer::onAfterEntities);
    }

    /**
     * Enqueues a draw of {@link StaticMeshGpuBuffer#staticVertexCount()}
     * vertices starting at buffer offset 0.
     */
    public static void enqueue(StaticMeshGpuBuffer buffer, class_2960 texture, Matrix4f modelViewCopy, int packedLight, boolean cull) {
        // The matrix is stored as given, so the caller must not change it before the flush.
        JOBS.add(new Job(buffer, texture, modelViewCopy, packedLight, cull));
    }

    /**
     * Enqueues a draw of ONLY {@code groupName}'s vertex range in
     * {@code buffer} from {@code modelViewCopy}. A no-op if the group has no
     * range in the buffer or an empty one.
     */
    public static void enqueueRotatingGroup(StaticMeshGpuBuffer buffer, String groupName, class_2960 texture,
                                            Matrix4f modelViewCopy, int packedLight, boolean cull) {
        int[] range = buffer.groupRange(groupName);
        if (range == null || range[1] <= 0) {
            return;
        }
        // The range is captured now; the group's vertices are read from the buffer at flush time.
        ROTATING_JOBS.add(new RotatingGroupJob(buffer, texture, modelViewCopy, packedLight, range[0], range[1], cull));
    }

    private static void onAfterEntities(WorldRenderContext context) {
        // With nothing queued, the framebuffer and textures are never touched.
        if (JOBS.isEmpty() && ROTATING_JOBS.isEmpty()) {
            return;
        }
        // Snapshot-and-clear up front so the queues are empty for the next
        // frame even if rendering fails.
        List<Job> jobs = new ArrayList<>(JOBS);
        JOBS.clear();
        List<RotatingGroupJob> rotatingJobs = new ArrayList<>(ROTATING_JOBS);
        ROTATING_JOBS.clear();
        try {
            render(jobs, rotatingJobs);
        } catch (Throwable t) {
            // A GPU-path error disables the path for the rest of this
            // session instead of throwing up the game.
            if (!loggedFallback) {
                loggedFallback = true;
                WTMCMod.LOGGER.error(
                        "[wtmc] StaticVehicleGpuRenderer: unexpected error, falling back to the CPU render path for the rest of this session (see client_perf.json)",
                        t);
            }
            // From here on isGpuResidentStaticMeshEnabled returns false; the rest of this frame's
            // jobs are dropped, not retried.
            ClientPerfConfig.disableForSessionOnError();
        }
    }

    /** One fully-prepared draw; built before the render pass is opened. */
    @Environment(EnvType.CLIENT)
    private record PreparedDraw(GpuBuffer vbo, GpuBuffer ibo, VertexFormat.class_5595 indexType,
                                int baseVertex, int indexCount, GpuBufferSlice uniforms,
                                GpuTextureView texView, class_12137 texSampler,
                                com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {}

    /**
     * Errors thrown here are caught by onAfterEntities and trip the session latch.
     */
    private static void render(List<Job> jobs, List<RotatingGroupJob> rotatingJobs) {
        class_310 client = class_310.method_1551();
        class_276 framebuffer = client.method_1522();
        GpuTextureView colorView = framebuffer.method_71639();
        GpuTextureView depthView = framebuffer.field_1478 ? framebuffer.method_71640() : null;

        // Overlay (Sampler1) and lightmap (Sampler2) views from the game renderer.
        class_757 gameRenderer = client.field_1773;
        GpuTextureView overlayView = gameRenderer.method_22975().method_76037();
        class_12137 overlaySampler =
                RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        GpuTextureView lightmapView = gameRenderer.method_22974().method_71650();
        class_12137 lightmapSampler =
                RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);

        // The shared sequential quad index buffer, fetched once for all draws.
        RenderSystem.class_5590 indexBuffer =
                RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        // Sized once for the largest draw, so every draw binds the same live index buffer.
        int maxIndexCount = 0;
        for (Job job : jobs) {
            if (!job.buffer().isClosed()) {
                maxIndexCount = Math.max(maxIndexCount, (job.buffer().staticVertexCount() / 4) * 6);
            }
        }
        for (RotatingGroupJob job : rotatingJobs) {
            if (!job.buffer().isClosed()) {
                maxIndexCount = Math.max(maxIndexCount, (job.vertexCount() / 4) * 6);
            }
        }
        GpuBuffer sharedIbo = indexBuffer.method_68274(maxIndexCount);

        // Phase 1 -- prepare every draw outside the render pass.
        List<PreparedDraw> draws = new ArrayList<>(jobs.size() + rotatingJobs.size());
        List<Job> deferredJobs = new ArrayList<>();
        List<RotatingGroupJob> deferredRotating = new ArrayList<>();
        Map<StaticMeshGpuBuffer, Integer> lights = new IdentityHashMap<>();
        // Phase 1 also runs the light repacks, so their buffer writes are issued before the pass
        // is opened.
        for (Job job : jobs) {
            // A buffer closed between enqueue and flush must not be drawn.
            if (job.buffer().isClosed()) {
                continue;
            }
            // Zero when every group is rotation-only or empty; such a job draws nothing.
            int vertexCount = job.buffer().staticVertexCount();
            if (vertexCount == 0) {
                continue;
            }
            // A buffer holds one light value, so a buffer already drawn with another light in this
            // pass waits for the next pass.
            Integer previousLight = lights.putIfAbsent(job.buffer(), job.packedLight());
            if (previousLight != null && previousLight != job.packedLight()) {
                deferredJobs.add(job);
                continue;
            }
            job.buffer().updateLightIfChanged(job.packedLight());
            // Six indices per four-vertex quad: 1000 vertices give 1500 indices, and 1002 also
            // give 1500 because the remainder is dropped.
            int indexCount = (vertexCount / 4) * 6;
            class_1044 tex = client.method_1531().method_4619(job.texture());
            draws.add(prepareDraw(job.buffer(), job.modelViewCopy(), 0, indexCount,
                    indexBuffer, sharedIbo, tex, job.cull()));
        }
        for (RotatingGroupJob job : rotatingJobs) {
            if (job.buffer().isClosed() || job.vertexCount() == 0) {
                continue;
            }
            Integer previousLight = lights.putIfAbsent(job.buffer(), job.packedLight());
            if (previousLight != null && previousLight != job.packedLight()) {
                deferredRotating.add(job);
                continue;
            }
            job.buffer().updateLightIfChanged(job.packedLight());
            int indexCount = (job.vertexCount() / 4) * 6;
            class_1044 tex = client.method_1531().method_4619(job.texture());
            // firstVertex becomes the base vertex, so index 0 addresses the group's first vertex.
            draws.add(prepareDraw(job.buffer(), job.modelViewCopy(), job.firstVertex(), indexCount,
                    indexBuffer, sharedIbo, tex, job.cull()));
        }
        // When every job was skipped, no render pass is opened.
        if (draws.isEmpty()) {
            return;
        }

        // Phase 2 -- one pass; per draw only the pipeline/texture binds when
        // changed, the transforms uniform, the buffers and the draw call.
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "wtmc vehicles", colorView, OptionalInt.empty(), depthView, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(renderPass);
            // Overlay and lightmap are the same for every draw, so they are bound once per pass.
            renderPass.bindTexture("Sampler1", overlayView, overlaySampler);
            renderPass.bindTexture("Sampler2", lightmapView, lightmapSampler);

            // Rebinds are skipped only between consecutive draws; draws are not sorted, so
            // alternating pipelines or textures still rebind each time.
            com.mojang.blaze3d.pipeline.RenderPipeline lastPipeline = null;
            GpuTextureView lastTexView = null;
            for (PreparedDraw draw : draws) {
                if (draw.pipeline() != lastPipeline) {
                    renderPass.setPipeline(draw.pipeline());
                    lastPipeline = draw.pipeline();
                }
                // Skip the Sampler0 re-bind when the texture view is unchanged.
                if (draw.texView() != lastTexView) {
                    renderPass.bindTexture("Sampler0", draw.texView(), draw.texSampler());
                    lastTexView = draw.texView();
                }
                renderPass.setUniform("DynamicTransforms", draw.uniforms());
                renderPass.setVertexBuffer(0, draw.vbo());
                renderPass.setIndexBuffer(draw.ibo(), draw.indexType());
                // First index 0 and one instance; the offset into the buffer comes from baseVertex
                // alone.
                renderPass.drawIndexed(draw.baseVertex(), 0, draw.indexCount(), 1);
            }
        }
        if (!deferredJobs.isEmpty() || !deferredRotating.isEmpty()) {
            render(deferredJobs, deferredRotating);
        }
    }

    /** Computes one draw's {@code DynamicTransforms} uniforms and picks its
     *  pipeline. */
    private static PreparedDraw prepareDraw(StaticMeshGpuBuffer buffer, Matrix4f capturedModelView,
                                            int baseVertex, int indexCount,
                                            RenderSystem.class_5590 indexBuffer, GpuBuffer ibo, class_1044 tex,
                                            boolean cull) {
        // Combine (without mutating) the current model-view matrix with the captured one.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(capturedModelView);
        // Each draw gets its own uniform slice, so draws in one pass keep separate transforms.
        GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().method_71106(
                modelView,
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Matrix4f());

        // Resolved per draw, so culled and unculled draws can share one pass.
        com.mojang.blaze3d.pipeline.RenderPipeline pipeline = cull
                ? class_10799.field_56903
                : class_10799.field_56904;

        return new PreparedDraw(buffer.gpuBuffer(), ibo, indexBuffer.method_31924(),
                baseVertex, indexCount, uniforms, tex.method_71659(), tex.method_75484(), pipeline);
    }
}
