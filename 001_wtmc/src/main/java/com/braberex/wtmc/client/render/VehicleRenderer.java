package com.braberex.wtmc.client.render;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.battle.BattleTeam;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.client.render.gpu.ClientPerfConfig;
import com.braberex.wtmc.client.render.gpu.ShaderpackDetection;
import com.braberex.wtmc.client.render.gpu.StaticMeshGpuBuffer;
import com.braberex.wtmc.client.render.gpu.StaticMeshGpuCache;
import com.braberex.wtmc.client.render.gpu.StaticVehicleGpuRenderer;
import com.braberex.wtmc.client.render.gpu.compat.iris.IrisStaticMeshGpuBuffer;
import com.braberex.wtmc.client.render.gpu.compat.iris.IrisStaticMeshGpuCache;
import com.braberex.wtmc.client.render.gpu.compat.iris.IrisStaticVehicleGpuRenderer;
import com.braberex.wtmc.combat.ArmorResolver;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.combat.XrayColors;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.AnimatedGroupResolver;
import com.braberex.wtmc.part.GroupPivotRotation;
import com.braberex.wtmc.part.MobilitySpinGroups;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.part.WheelSpin;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleOrientation;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_746;
import net.minecraft.class_897;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Vehicle entity renderer.
 *
 * <p>Loads the .obj + texture for whatever blueprint / debug part the entity
 * carries and submits it via {@link ObjMeshRenderer}.</p>
 *
 * <p>Render order: {@code translate(entity) → rotate(yaw, pitch, roll) → drawBlueprint}.
 * Each part is drawn with its resolved node transform.</p>
 */
@Environment(EnvType.CLIENT)
public final class VehicleRenderer extends class_897<VehicleEntity, VehicleRenderer.State> {

    /** Rate of in-place spin for the {@link VehicleEntity#getDebugSpin()} test. */
    private static final float DEBUG_SPIN_DEG_PER_TICK = 2.0f;
    private static final float WHEEL_SPIN_SIGN = 1.0f;
    private static final float TRACK_SCROLL_SIGN = -1.0f;
    private static final float UV_SCROLL_PER_BLOCK = 1.0f;
    /** Max front-wheel steer angle for wheeled vehicles. */
    private static final float MAX_STEER_DEG = 30.0f;
    /** Fallback rolling radius (m) when an axle group's aabb is degenerate. */
    private static final float MIN_AXLE_RADIUS = 0.05f;
    /**
     * X-ray alpha of the visible mesh on parts without armor geometry. See
     * {@link #XRAY_VISIBLE_ALPHA_WITH_ARMOR} for parts that have armor groups.
     */
    private static final float XRAY_ALPHA = 0.40f;
    /**
     * Alpha applied to the visible mesh on armored parts so the armor plates and
     * module groups stand out.
     */
    private static final float XRAY_VISIBLE_ALPHA_WITH_ARMOR = 0.15f;
    /** Alpha of armor plate groups (rgb from thickness tint). */
    private static final float XRAY_ARMOR_ALPHA = 0.75f;
    /** Alpha of the per-slot module groups. */
    private static final float XRAY_MODULE_ALPHA = 0.75f;

    /** Max distance in meters to show an assigned crew member or vehicle name above a teammate. */
    private static final double TEAM_NAMEPLATE_MAX_DISTANCE_M = 64.0;

    /**
     * Squared distance beyond which per-frame animation (wheel spin, track scroll, smooth turret)
     * is frozen. 128 blocks.
     */
    private static final double ANIMATION_FREEZE_DIST_SQ = 128.0 * 128.0;

    @Override
    public boolean method_3933(VehicleEntity entity, class_4604 frustum, double x, double y, double z) {
        // MC's default vehicle culling trusts a tiny EntityType bounding box and drops
        // wide hulls when the entity origin is offscreen while parts are clearly on-screen.
        return true;
    }

    public VehicleRenderer(class_5617.class_5618 context) {
        super(context);
    }

    @Override
    public @NotNull State method_55269() {
        return new State();
    }

    @Override
    public void method_62354(@NotNull VehicleEntity entity, @NotNull State state, float tickDelta) {
        super.method_62354(entity, state, tickDelta);
        state.field_53325 = entity.getRenderX(tickDelta);
        state.field_53326 = entity.getRenderY(tickDelta);
        state.field_53327 = entity.getRenderZ(tickDelta);
        state.entityId = entity.method_5628();
        state.blueprint = entity.getBlueprint();
        state.debugPartId = entity.getDebugPartId();
        state.debugSpin = entity.getDebugSpin();
        state.yaw = entity.getRenderYaw(tickDelta);
        state.pitch = entity.getBodyPitch(tickDelta);
        state.roll = entity.getRoll(tickDelta);
        // Fractional ticks, so the debug spin stays smooth between ticks.
        state.ageWithTickDelta = entity.field_6012 + tickDelta;

        // Resolved part transforms, reused by every render-time consumer this frame.
        state.transforms = state.debugPartId.isEmpty()
            ? entity.getOrResolveTransforms(WTMCMod.partRegistry())
            : Map.of();
        // Left and right travel distances drive wheel spin, track scroll and belt UV scroll.
        state.distL = entity.getDistL(tickDelta);
        state.distR = entity.getDistR(tickDelta);
        state.steer = entity.getSteer();
        state.turretYaw = entity.getTurretYaw();
        state.gearPos = entity.getGearPos();
        // Client-side control-surface deflection: driven by interpolated body rotation rate.
        updateControlSurfaceDeflection(entity, state, tickDelta);
        // Per animated-group smoothed yaw.
        state.smoothedYaw = new HashMap<>(entity.advanceAndGetSmoothedYaw());
        // Jet exhaust particles – emitted client-side.
        emitJetExhaust(entity, tickDelta);

        state.gunPitch = entity.getGunPitch();
        state.propRotorSpinAngleDeg = entity.getPropRotorSpinAngle(tickDelta);
        state.destroyed = entity.isDestroyed();
        state.editing = entity.isEditing();
        // X-ray only applies to the vehicle currently in the editor. Read directly from
        // EditClientState.
        state.xray = state.editing && EditClientState.isXrayEnabled();

        // Gate distance-bound animation (wheel spin, track scroll,
        // suspension) once the vehicle is beyond 128 blocks.
        class_310 mc = class_310.method_1551();
        // A squared distance is used so no square root is needed. The value also gates the
        // nameplate below.
        double distSq = entity.method_5707(mc.field_1773.method_19418().method_71156());
        // 128 squared is 16384.
        state.animationFrozen = distSq > ANIMATION_FREEZE_DIST_SQ;

        // Wheel-bounce offsets. Skipped when animation is frozen.
        state.suspensionOffsets = state.animationFrozen
            ? Map.of()
            : WheelSuspensionSampler.capture(entity, state.blueprint, state.transforms, WTMCMod.partRegistry(), tickDelta);

        // Cleared each extraction so it is set only when both the team and distance checks below
        // pass.
        state.field_53337 = null;
        BattleTeam entityTeam = entity.getTeam();
        if (entityTeam != null) {
            BattleTeam localTeam = localPlayerVehicleTeam();
            // Same team only. 64 m squared is 4096. A null local team never equals a non-null
            // entity team.
            if (localTeam == entityTeam && distSq <= TEAM_NAMEPLATE_MAX_DISTANCE_M * TEAM_NAMEPLATE_MAX_DISTANCE_M) {
                state.field_53337 = class_2561.method_43470(crewOrVehicleLabel(entity))
                    .method_27692(entityTeam == BattleTeam.RED ? class_124.field_1061 : class_124.field_1078);
                // Anchored 0.5 above the top of the entity box, at its unrendered position.
                state.field_53338 = new class_243(
                    entity.method_23317(),
                    entity.method_23318() + entity.method_17682() + 0.5,
                    entity.method_23321());
            }
        }
    }

    // ---- Team nameplate helpers ------------------------------------------

    /** Null when the local player is not in a resolvable friendly vehicle. */
    private static BattleTeam localPlayerVehicleTeam() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return null;
        class_1297 mount = player.method_5854();
        if (mount instanceof SeatEntity seat) {
            VehicleEntity vehicle = seat.getParentVehicle();
            if (vehicle != null) {
                return vehicle.getTeam();
            }
        }
        return null;
    }

    /** Driver display name, or blueprint name, or generic "Vehicle". */
    private static String crewOrVehicleLabel(VehicleEntity entity) {
        class_1297 driver = entity.getDriver();
        if (driver != null) {
            return driver.method_5476().getString();
        }
        Blueprint bp = entity.getBlueprint();
        String name = bp != null ? bp.meta().name() : null;
        return (name == null || name.isEmpty()) ? "Vehicle" : name;
    }

    @Override
    public void method_3936(State state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        // super handles the nameplate label.
        super.method_3936(state, matrices, queue, cameraState);

        PartRegistry registry = WTMCMod.partRegistry();

        // The push comes after super, so the body rotation does not affect what super drew.
        matrices.method_22903();
        // Rotations are multiplied yaw, then pitch, then roll. Vertices therefore get roll first
        // and yaw last. Yaw and pitch are negated, roll is not.
        matrices.method_22907(new Quaternionf().rotateY((float) Math.toRadians(-state.yaw)));
        if (state.pitch != 0f) {
            matrices.method_22907(new Quaternionf().rotateX((float) Math.toRadians(-state.pitch)));
        }
        if (state.roll != 0f) {
            matrices.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(state.roll)));
        }

        if (!state.debugPartId.isEmpty()) {
            renderDebugPart(state, registry, matrices, queue);
        } else if (state.blueprint != null) {
            renderBlueprint(state, registry, matrices, queue);
        }

        matrices.method_22909();
    }

    private void renderDebugPart(State state, PartRegistry registry, class_4587 matrices,
                                 class_11659 queue) {
        PartDef def = registry.resolve(state.debugPartId);
        if (def == null) return;

        ObjMesh mesh = registry.getOrLoadMesh(def);
        if (mesh == null) return;

        class_2960 texture = PackTextures.getOrLoad(def, registry);

        matrices.method_22903();
        if (!state.debugSpin.isEmpty()) {
            // In-place spin for the debug part test.
            float deg = (DEBUG_SPIN_DEG_PER_TICK * state.ageWithTickDelta) % 360f;
            // deg wraps at 360. Example: ageWithTickDelta 200.5 gives 401 % 360 = 41°. Unknown
            // spin names draw the part unrotated.
            switch (state.debugSpin) {
                case "yaw" -> matrices.method_22907(new Quaternionf().rotateY((float) Math.toRadians(deg)));
                case "pitch" -> matrices.method_22907(new Quaternionf().rotateX((float) Math.toRadians(-deg)));
                case "roll" -> matrices.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(deg)));
                default -> { /* no spin */ }
            }
        }
        ObjMeshRenderer.render(mesh, texture, matrices, queue, state.field_61820);
        matrices.method_22909();
    }

    private void renderBlueprint(State state, PartRegistry registry, class_4587 matrices,
                                 class_11659 queue) {
        Blueprint bp = state.blueprint;
        // Destroyed vehicles get one tint on every path, including the GPU cache upload.
        float[] tint = state.destroyed ? ObjMeshRenderer.TINT_DESTROYED : ObjMeshRenderer.TINT_NONE;

        // Parts whose node has no blueprint entry, no resolvable def or no loadable mesh are
        // skipped without drawing.
        for (Map.Entry<String, Matrix4f> e : state.transforms.entrySet()) {
            String nodeKey = e.getKey();
            Blueprint.PartEntry entry = bp.parts().get(nodeKey);
            if (entry == null) continue;
            PartDef def = registry.resolve(entry.part());
            if (def == null) continue;
            ObjMesh mesh = registry.getOrLoadMesh(def);
            if (mesh == null) continue;

            // X-ray replaces the normal path completely: no texture, no group animation, no
            // auto-tracks or GPU batching for this part.
            if (state.xray) {
                // X-ray view: translucent mesh with armor groups tinted by plate thickness
                // and module groups by module kind. No texture.
                matrices.method_22903();
                matrices.method_34425(e.getValue());
                applyMirrorScale(matrices, entry);
                boolean hasArmorGeometry = mesh.hasArmorGroups();
                // Armored parts use a fainter shell (0.15 against 0.40) so the armor and module
                // groups stand out.
                float visibleAlpha = hasArmorGeometry ? XRAY_VISIBLE_ALPHA_WITH_ARMOR : XRAY_ALPHA;
                ObjMeshRenderer.renderXray(
                    mesh, matrices, queue, state.field_61820,
                    groupName -> XrayColors.colorForThicknessMm(
                        ArmorResolver.resolveArmorPlateThicknessMm(def, groupName)
                    ),
                    groupName -> moduleColorFor(def, groupName),
                    visibleAlpha, XRAY_ARMOR_ALPHA, XRAY_MODULE_ALPHA
                );
                matrices.method_22909();
                // The pop happens before continue so the matrix stack stays balanced for the next
                // part.
                continue;
            }

            class_2960 texture = PackTextures.getOrLoad(def, registry);

            // Resolve the auto-tracks once per part. Null when this
            // part has no tracks or when the OBJ lacks matching groups.
            // We hoist this out of the branchy transform resolution
            // below because both paths (rest pose + animated pose)
            // should skip the track placeholder groups uniformly.
            BeltMeshBuilder.Band autoTrackLeft = null;
            BeltMeshBuilder.Band autoTrackRight = null;
            // Auto-tracks are built only for "tracks" mobility. They are cached per entity id and
            // side, and suspension offsets are applied per group.
            if (def.mobility() != null && "tracks".equals(def.mobility().kind())) {
                autoTrackLeft = SingleObjTrackBuilder.buildCached(
                    state.entityId, SingleObjTrackBuilder.Side.LEFT, mesh,
                    def.mobility().trackLeft(), def.groupAliases(),
                    g -> WheelSuspensionSampler.groupOffset(state.suspensionOffsets, nodeKey, g));
                autoTrackRight = SingleObjTrackBuilder.buildCached(
                    state.entityId, SingleObjTrackBuilder.Side.RIGHT, mesh,
                    def.mobility().trackRight(), def.groupAliases(),
                    g -> WheelSuspensionSampler.groupOffset(state.suspensionOffsets, nodeKey, g));
            }
            // A placeholder side is hidden only when its auto-track was actually built. Otherwise
            // the mesh's own track groups still draw.
            boolean suppressLeftPlaceholder = autoTrackLeft != null;
            boolean suppressRightPlaceholder = autoTrackRight != null;

            Predicate<String> skipAutoTrackGroup = null;
            if (suppressLeftPlaceholder || suppressRightPlaceholder) {
                var aliases = def.groupAliases();
                skipAutoTrackGroup = groupName -> {
                    // Only track-scroll groups are candidates. Names starting with "track_left" or
                    // left-side aliases count as left, and every other one counts as right.
                    if (groupName == null || !MobilitySpinGroups.isTrackScrollGroup(groupName, aliases)) {
                        return false;
                    }
                    boolean left = groupName.startsWith("track_left")
                        || MobilitySpinGroups.isLeftSideGroup(groupName, aliases);
                    return left ? suppressLeftPlaceholder : suppressRightPlaceholder;
                };
            }

            matrices.method_22903();
            matrices.method_34425(e.getValue());
            applyMirrorScale(matrices, entry);

            // Resolve rotating-group transforms. Priority (highest first):
            //
            //   1. Frozen (distant) vehicles: no group transforms.
            //   2. Mobility parts (wheels / tracks / propellers / rotors),
            //      combined with animated groups, landing gear and
            //      control surfaces when present.
            //   3. Wheel category: whole-part axle spin about the mesh
            //      AABB centre.
            //   4. Animated parts (turrets, barrels), landing gear and
            //      control surfaces.
            //   5. Everything else: no group transforms (fast path).
            boolean frozen = state.animationFrozen;
            boolean hasMobility = def.mobility() != null;
            boolean hasAnimated = !def.animatedGroups().isEmpty();
            ObjMeshRenderer.GroupTransforms groupTransforms;
            if (frozen) {
                // No per-group rotations at all on distant parts. Skips
                // spin/scroll/turret/suspension math and routes the part through
                // the plain static batch.
                groupTransforms = null;
            } else if (hasMobility && hasAnimated) {
                groupTransforms = combinedMobilityAnimatedTransforms(mesh, def, nodeKey, state);
            } else if (hasMobility) {
                // Mobility parts with landing gear or control surfaces use the combined callback
                // so those groups still move. Plain mobility uses spin and scroll only.
                groupTransforms = (def.landingGear() != null || def.controlSurfaces() != null)
                    ? combinedMobilityAnimatedTransforms(mesh, def, nodeKey, state)
                    : mobilityGroupTransforms(mesh, def.mobility(), def.groupAliases(), nodeKey, state);
            }
            else if ("wheel".equals(def.category())) {
                // m30 is the X translation of the node matrix. It selects which side's travel
                // distance drives the spin.
                groupTransforms = wheelGroupTransforms(mesh, e.getValue().m30(), nodeKey, state);
            } else if (hasAnimated) {
                groupTransforms = animatedGroupTransforms(mesh, def, state);
            } else if (def.landingGear() != null || def.controlSurfaces() != null) {
                groupTransforms = animatedGroupTransforms(mesh, def, state);
            } else {
                groupTransforms = null;
            }

            boolean shaderpackActive = ShaderpackDetection.isShaderpackActive();
            boolean irisShadowPass = shaderpackActive && ShaderpackDetection.isRenderingShadowPass();
            boolean shaderpackGpuCompatible = !shaderpackActive || IrisStaticVehicleGpuRenderer.isAvailable();
            // Parts with landing gear or control surfaces always take the CPU path.
            boolean uniformLightingRequired = def.landingGear() != null || def.controlSurfaces() != null;
            // GPU path: not while editing, not without a texture, not during a shaderpack shadow pass.
            boolean gpuEligible = !state.editing
                && texture != null
                && !uniformLightingRequired
                && ClientPerfConfig.isGpuResidentStaticMeshEnabled()
                && shaderpackGpuCompatible
                && !irisShadowPass;
            // Static GPU path: only taken when no group needs a per-frame transform and no
            // placeholder track group has to be hidden. Empty group sets mean the whole mesh is
            // uploaded as one static buffer.
            if (groupTransforms == null && gpuEligible && skipAutoTrackGroup == null) {
                // No per-frame rotation: cached upload, batched draws per frame.
                Matrix4f modelViewCopy = new Matrix4f(matrices.method_23760().method_23761());
                boolean cull = resolveCull(def, entry);
                if (shaderpackActive) {
                    IrisStaticMeshGpuBuffer gpuBuffer = IrisStaticMeshGpuCache.getOrUpload(mesh, tint, 1.0f, state.field_61820, Set.of(), Set.of());
                    // An empty buffer is not enqueued.
                    if (gpuBuffer.vertexCount() > 0) {
                        IrisStaticVehicleGpuRenderer.enqueue(gpuBuffer, texture, modelViewCopy, state.field_61820, cull);
                    }
                } else {
                    StaticMeshGpuBuffer gpuBuffer = StaticMeshGpuCache.getOrUpload(mesh, tint, 1.0f, state.field_61820);
                    StaticVehicleGpuRenderer.enqueue(gpuBuffer, texture, modelViewCopy,
                        state.field_61820, cull);
                }
            } else if (groupTransforms != null && gpuEligible) {
                // ---- Hybrid split: static + rotation-only groups → GPU, remaining animated groups → CPU ----
                // Collect the groups that rotate so the GPU buffer keeps them separate.
                Set<String> extraRotating = def.animatedGroups().isEmpty()
                    ? Set.of()
                    : AnimatedGroupResolver.meshGroupsMatching(
                        mesh.groups.keySet(), def.animatedGroups().keySet());
                if ("wheel".equals(def.category())) {
                    // Wheel-category parts spin as a whole, so every mesh group is treated as
                    // rotating. This replaces the animated-group set built just above.
                    extraRotating = new LinkedHashSet<>(mesh.groups.keySet());
                }
                if (def.landingGear() != null && !def.landingGear().groups().isEmpty()) {
                    Set<String> withGear = new LinkedHashSet<>(extraRotating);
                    withGear.addAll(AnimatedGroupResolver.meshGroupsMatching(
                        mesh.groups.keySet(), def.landingGear().groups().keySet()));
                    extraRotating = withGear;
                }
                if (def.controlSurfaces() != null && !def.controlSurfaces().surfaces().isEmpty()) {
                    Set<String> withCs = new LinkedHashSet<>(extraRotating);
                    withCs.addAll(AnimatedGroupResolver.meshGroupsMatching(
                        mesh.groups.keySet(), def.controlSurfaces().surfaces().keySet()));
                    extraRotating = withCs;
                }
                // Groups that become track-scroll or axle-spin groups only through aliases.
                Set<String> extraTrackScroll = aliasTrackScrollGroups(mesh, def.groupAliases());
                Set<String> aliasRotating = aliasRotatingGroups(mesh, def.groupAliases());
                if (!aliasRotating.isEmpty()) {
                    Set<String> merged = new LinkedHashSet<>(extraRotating);
                    merged.addAll(aliasRotating);
                    extraRotating = merged;
                }
                // The same extraTrackScroll set goes to the GPU upload and to the CPU pass, so
                // both sides agree on which groups are handled separately.
                boolean cull = resolveCull(def, entry);
                Matrix4f baseModelView = new Matrix4f(matrices.method_23760().method_23761());
                if (shaderpackActive) {
                    IrisStaticMeshGpuBuffer gpuBuffer = IrisStaticMeshGpuCache.getOrUpload(mesh, tint, 1.0f,
                        state.field_61820, extraRotating, extraTrackScroll);
                    if (gpuBuffer.staticVertexCount() > 0) {
                        IrisStaticVehicleGpuRenderer.enqueue(gpuBuffer, texture, baseModelView,
                            state.field_61820, cull);
                    }
                    // The group matrix is base times extra, so the group-local transform is
                    // applied to vertices before the part's model view.
                    for (String groupName : gpuBuffer.rotationOnlyGroupNames()) {
                        var gt = groupTransforms.forGroup(groupName);
                        // A rotation-only group with no transform this frame is drawn with the
                        // base matrix, which is its rest pose.
                        Matrix4f extra = gt != null ? gt.extraMatrix() : null;
                        Matrix4f groupModelView = extra != null
                            ? new Matrix4f(baseModelView).mul(extra)
                            : baseModelView;
                        IrisStaticVehicleGpuRenderer.enqueueRotatingGroup(
                            gpuBuffer, groupName, texture, groupModelView, state.field_61820, cull);
                    }
                } else {
                    StaticMeshGpuBuffer gpuBuffer = StaticMeshGpuCache.getOrUpload(mesh, tint, 1.0f,
                        state.field_61820, extraRotating, extraTrackScroll);
                    if (gpuBuffer.staticVertexCount() > 0) {
                        StaticVehicleGpuRenderer.enqueue(gpuBuffer, texture, baseModelView,
                            state.field_61820, cull);
                    }
                    for (String groupName : gpuBuffer.rotationOnlyGroupNames()) {
                        var gt = groupTransforms.forGroup(groupName);
                        Matrix4f extra = gt != null ? gt.extraMatrix() : null;
                        Matrix4f groupModelView = extra != null
                            ? new Matrix4f(baseModelView).mul(extra)
                            : baseModelView;
                        StaticVehicleGpuRenderer.enqueueRotatingGroup(
                            gpuBuffer, groupName, texture, groupModelView, state.field_61820, cull);
                    }
                }
                // The remaining animated groups go through the CPU path.
                ObjMeshRenderer.renderOnlyAnimatedGroups(
                    mesh, texture, matrices, queue, state.field_61820,
                    groupTransforms, tint, skipAutoTrackGroup, extraTrackScroll);
            } else {
                ObjMeshRenderer.render(mesh, texture, matrices, queue, state.field_61820,
                    groupTransforms, tint, skipAutoTrackGroup);
            }

            // Draw synthesized auto-tracks AFTER the base mesh so they share the same
            // part transform. skipAutoTrackGroup already dropped the matching
            // placeholder groups above.
            if (autoTrackLeft != null || autoTrackRight != null) {
                class_2960 trackTexture = PackTextures.getOrLoadTrack(def, registry);
                // Falls back to the part texture when no separate track texture exists.
                if (trackTexture == null) trackTexture = texture;
                var trackDef = def.mobility().track();
                // Scale source order: the shared track, then the left, then the right definition.
                // The default is 1 UV per meter.
                if (trackDef == null) trackDef = def.mobility().trackLeft();
                if (trackDef == null) trackDef = def.mobility().trackRight();
                float trackUvPerMeter = (trackDef != null && trackDef.uvPerMeter() != null)
                    ? trackDef.uvPerMeter().floatValue() : 1.0f;
                renderSingleObjTracks(state,
                    autoTrackLeft, autoTrackRight,
                    trackTexture, trackUvPerMeter, matrices, queue);
            }

            matrices.method_22909();
        }
        renderBelts(state, bp, registry, matrices, queue);
    }

    /** Render the two cached auto-tracks with side-specific UV scroll. */
    private void renderSingleObjTracks(
        State state,
        BeltMeshBuilder.Band left,
        BeltMeshBuilder.Band right,
        class_2960 texture,
        float uvPerMeter,
        class_4587 matrices,
        class_11659 queue
    ) {
        if (left != null) {
            float vOffset = 0f;
            // Frozen vehicles keep the texture at offset 0 rather than at their last scrolled
            // position.
            if (!state.animationFrozen) {
                // Each side scrolls by its own travel distance.
                vOffset = TRACK_SCROLL_SIGN * (float) (state.distL * uvPerMeter);
            }
            BeltRenderer.render(left, texture, matrices, queue, state.field_61820,
                uvPerMeter, vOffset);
        }
        if (right != null) {
            float vOffset = 0f;
            if (!state.animationFrozen) {
                vOffset = TRACK_SCROLL_SIGN * (float) (state.distR * uvPerMeter);
            }
            BeltRenderer.render(right, texture, matrices, queue, state.field_61820,
                uvPerMeter, vOffset);
        }
    }

    private static final Matrix4f MIRROR_X_MATRIX = new Matrix4f().scale(-1f, 1f, 1f);

    /**
     * The mirror is multiplied after the part transform, so it flips X in the part's local space.
     * The x-ray and normal paths both apply it in the same order.
     */
    private static void applyMirrorScale(class_4587 matrices, Blueprint.PartEntry entry) {
        if (entry.mirror()) {
            matrices.method_34425(MIRROR_X_MATRIX);
        }
    }

    /**
     * Culling is only requested for unmirrored, single-sided parts while the performance setting
     * allows it.
     */
    private static boolean resolveCull(PartDef def, Blueprint.PartEntry entry) {
        if (entry.mirror()) {
            return false;  // mirrored winding flips; must not cull
        }
        if (!ClientPerfConfig.isBackFaceCullingEnabled()) {
            return false;
        }
        return !def.doubleSided();
    }

    /**
     * Walk every belt in the blueprint, build a
     * {@link BeltMeshBuilder.Band} from its wheels' resolved
     * matrices plus the sampler's current suspension offsets, and draw each
     * tread with the shared belt texture and UV scroll.
     *
     * <p>No-op when the blueprint has no belts. UV scroll stays at zero
     * while {@code animationFrozen} is set.</p>
     */
    private void renderBelts(
        State state,
        Blueprint bp,
        PartRegistry registry,
        class_4587 matrices,
        class_11659 queue
    ) {
        // Returns before resolving any texture when there are no belts.
        if (bp.belts().isEmpty()) return;

        // Resolve the belt texture once — all belts on a
        // blueprint share a single tread texture.
        class_2960 beltTexture = resolveBeltTexture(bp, registry);

        for (int i = 0; i < bp.belts().size(); i++) {
            Blueprint.BeltEntry belt = bp.belts().get(i);
            // Cached per entity id and belt index. Wheel suspension offsets are looked up per
            // node.
            BeltMeshBuilder.Band band = BeltMeshBuilder.buildCached(
                state.entityId, i, bp, registry, belt,
                state.transforms,
                nodeKey -> WheelSuspensionSampler.nodeOffset(state.suspensionOffsets, nodeKey));
            if (band == null) continue;

            float vOffset = 0f;
            if (!state.animationFrozen) {
                // Scroll distance is chosen from the average X of the belt's wheels.
                double avgX = averageWorldX(belt, state.transforms);
                double dist = WheelSpin.travelDistanceFor(avgX, state.distL, state.distR);
                vOffset = TRACK_SCROLL_SIGN * (float) (dist * UV_SCROLL_PER_BLOCK);
            }
            matrices.method_22903();
            BeltRenderer.render(band, beltTexture, matrices, queue, state.field_61820,
                UV_SCROLL_PER_BLOCK, vOffset);
            matrices.method_22909();
        }
    }

    private static double averageWorldX(
        Blueprint.BeltEntry belt,
        Map<String, Matrix4f> transforms
    ) {
        double sum = 0;
        int n = 0;
        for (String nodeKey : belt.wheels()) {
            Matrix4f t = transforms.get(nodeKey);
            if (t == null) continue;
            sum += t.m30();
            n++;
        }
        // Wheels without a resolved transform are ignored, and 0 is returned when none resolve.
        // Example: wheels at 1.2 and 1.4 give 1.3.
        return n == 0 ? 0 : sum / n;
    }

    /**
     * Returns the first texture found among mobility parts in parts() iteration order, then among
     * belt wheels, else null.
     */
    private static class_2960 resolveBeltTexture(Blueprint bp, PartRegistry registry) {
        // Prefer the mobility part's texture.
        for (Blueprint.PartEntry entry : bp.parts().values()) {
            PartDef def = registry.resolve(entry.part());
            if (def == null) continue;
            if (!"mobility".equals(def.category())) continue;
            class_2960 tex = PackTextures.getOrLoad(def, registry);
            if (tex != null) return tex;
        }
        // Fallback: first belt wheel with a texture — keeps the belt visible
        // even when no mobility part provides one.
        for (Blueprint.BeltEntry belt : bp.belts()) {
            for (String nodeKey : belt.wheels()) {
                Blueprint.PartEntry entry = bp.parts().get(nodeKey);
                if (entry == null) continue;
                PartDef def = registry.resolve(entry.part());
                if (def == null) continue;
                class_2960 tex = PackTextures.getOrLoad(def, registry);
                if (tex != null) return tex;
            }
        }
        return null;
    }

    /**
     * Map a {@code module_*} mesh group name to the module's indicator color, or {@code null}
     * if the group is not a module group (or the slot type doesn't resolve to a
     * {@link ModuleMap.ModuleKind}).
     *
     * <p>Group-name suffixes use slot ids that may themselves contain underscores; we walk the
     * part's declared {@link PartDef.Slot slots} and pick the longest matching prefix.</p>
     */
    private static float[] moduleColorFor(PartDef def, String moduleGroupName) {
        // Null for anything that is not a "module_" group or has no matching slot. Only the four
        // listed slot types get a color.
        if (moduleGroupName == null || !moduleGroupName.startsWith("module_")) return null;
        String rest = moduleGroupName.substring("module_".length());
        PartDef.Slot best = null;
        for (PartDef.Slot slot : def.slots()) {
            String id = slot.id();
            // Match longest slot id prefix — `slot2_alpha` wins over `slot2`.
            boolean matches = rest.equals(id) || (rest.startsWith(id)
                && rest.length() > id.length()
                && (rest.charAt(id.length()) == '_' || rest.charAt(id.length()) == '.'));
            // The longest matching id wins. For "module_slot2_alpha_1" with slots "slot2" and
            // "slot2_alpha", "slot2_alpha" is chosen. The '_' or '.' separator check keeps "slot2"
            // from matching "slot20".
            if (matches && (best == null || id.length() > best.id().length())) {
                best = slot;
            }
        }
        if (best == null) return null;
        // Any other slot type yields no color.
        ModuleMap.ModuleKind kind = switch (best.type()) {
            case "crew_seat" -> ModuleMap.ModuleKind.CREW;
            case "engine" -> ModuleMap.ModuleKind.ENGINE;
            case "ammo_rack" -> ModuleMap.ModuleKind.AMMO;
            case "fuel_tank" -> ModuleMap.ModuleKind.FUEL;
            default -> null;
        };
        return kind == null ? null : XrayColors.moduleKindColor(kind);
    }

    /**
     * Build the per-group transform callback for mobility parts.
     *
     * <p>Priority order (highest first):</p>
     * <ol>
     *   <li>Track scroll groups (tracks only) → UV scrolling.</li>
     *   <li>Propeller / rotor spin groups → spin about the group's AABB centre.</li>
     *   <li>Axle spin groups → wheel spin, steering and suspension offset.</li>
     *   <li>Everything else → no transform (stays at rest).</li>
     * </ol>
     */
    private ObjMeshRenderer.GroupTransforms mobilityGroupTransforms(
        ObjMesh mesh,
        PartDef.Mobility mobility,
        String nodeKey,
        State state
    ) {
        return mobilityGroupTransforms(mesh, mobility, Map.of(), nodeKey, state);
    }

    private ObjMeshRenderer.GroupTransforms mobilityGroupTransforms(
        ObjMesh mesh,
        PartDef.Mobility mobility,
        Map<String, List<String>> groupAliases,
        String nodeKey,
        State state
    ) {
        boolean isTracks = "tracks".equals(mobility.kind());
        boolean isWheels = "wheels".equals(mobility.kind());
        boolean isPropeller = "propeller".equals(mobility.kind());
        boolean isRotor = "rotor".equals(mobility.kind());
        List<String> steerGroups = mobility.steerGroups();
        return groupName -> {
            // Track scroll groups: return a UV-offset transform (no translation).
            if (isTracks && MobilitySpinGroups.isTrackScrollGroup(groupName, groupAliases)) {
                // Per-side distance. Scroll runs opposite to travel because TRACK_SCROLL_SIGN is
                // negative.
                boolean left = groupName.startsWith("track_left")
                    || MobilitySpinGroups.isLeftSideGroup(groupName, groupAliases);
                double dist = left ? state.distL : state.distR;
                float dv = TRACK_SCROLL_SIGN * (float) (dist * UV_SCROLL_PER_BLOCK);
                // Wraps the offset into [0, 1) so the UV shift stays small however far the vehicle
                // has driven. Example: dist 2.3 gives dv -2.3, floor -3, result 0.7.
                dv -= (float) Math.floor(dv);
                return ObjMeshRenderer.GroupTransform.ofUvOffset(0f, dv);
            }
            // Propeller / rotor spin: rotate around the group's AABB center.
            if ((isPropeller || isRotor) && isPropRotorSpinGroup(groupName)) {
                ObjMesh.Group group = mesh.groups.get(groupName);
                // Returns null, leaving the group at rest, when the name is not a real mesh group.
                if (group == null) return null;
                ObjMesh.Aabb aabb = group.aabb(mesh);
                float angleRad = (float) Math.toRadians(state.propRotorSpinAngleDeg);
                // Propeller spins about the local Z axis; rotor about Y.
                Matrix4f m = isPropeller
                    ? GroupPivotRotation.aroundCenterZ(aabb.centerX(), aabb.centerY(), aabb.centerZ(), angleRad)
                    : GroupPivotRotation.aroundCenterY(aabb.centerX(), aabb.centerY(), aabb.centerZ(), angleRad);
                return ObjMeshRenderer.GroupTransform.ofMatrix(m);
            }
            // Wheel/track spin: only for axle groups.
            if (!isSpinGroup(groupName, groupAliases)) return null;
            // Side-aware distance: groups without a side use the average of both sides,
            // left/right groups use their own side's distance.
            double dist;
            // Side is checked in order: no-side, then left, then right. A spin group matching none
            // gets no transform and stays at rest.
            if (MobilitySpinGroups.isNoSideWheelGroup(groupName, groupAliases))
                dist = (state.distL + state.distR) / 2.0;
            else if (isLeftSideGroup(groupName, groupAliases))
                dist = state.distL;
            else if (isRightSideGroup(groupName, groupAliases))
                dist = state.distR;
            else return null;

            ObjMesh.Group group = mesh.groups.get(groupName);
            if (group == null) return null;
            ObjMesh.Aabb aabb = group.aabb(mesh);
            float radius = aabb.radiusY(MIN_AXLE_RADIUS);
            // Rolling angle equals arc length over radius. Example: 3.14 m of travel on a 0.5 m
            // radius gives 6.28 rad, one full turn.
            float angleRad = WHEEL_SPIN_SIGN * (float) (dist / radius);
            // Steer groups on wheeled vehicles also yaw by the steer input; steer and
            // spin are composed into one matrix about the group's centre.
            float steerYawRad = isWheels && steerGroups.contains(groupName)
                ? (float) Math.toRadians(state.steer * MAX_STEER_DEG)
                : 0f;
            Matrix4f m = GroupPivotRotation.aroundCenter(
                aabb.centerX(), aabb.centerY(), aabb.centerZ(), steerYawRad, angleRad);
            // Fold in the suspension offset so wheels follow the terrain.
            float suspensionY = WheelSuspensionSampler.groupOffset(state.suspensionOffsets, nodeKey, groupName);
            if (suspensionY != 0f) {
                // Translation is multiplied on the left, so it applies after the spin. The lift
                // stays vertical in part space and is not turned with the wheel.
                m = new Matrix4f().translation(0f, suspensionY, 0f).mul(m);
            }
            return ObjMeshRenderer.GroupTransform.ofMatrix(m);
        };
    }

    /**
     * Combined transform callback for parts that have mobility plus
     * animated groups, landing gear or control surfaces. Checks animated
     * groups first, then landing gear, control surfaces and mobility spin.
     */
    private ObjMeshRenderer.GroupTransforms combinedMobilityAnimatedTransforms(
        ObjMesh mesh,
        PartDef def,
        String nodeKey,
        State state
    ) {
        // Mobility transforms (spinning wheels/props/rotors, track scroll).
        ObjMeshRenderer.GroupTransforms mobility = mobilityGroupTransforms(
            mesh, def.mobility(), def.groupAliases(), nodeKey, state);
        // Animated poses (turret/barrel).
        Map<String, Matrix4f> poses = AnimatedGroupPose.compute(
            def.animatedGroups(), state.turretYaw, state.gunPitch, state.smoothedYaw);
        Set<String> animatedPrefixes = def.animatedGroups().keySet();
        // Order: animated pose, then landing gear, then control surface, then mobility spin or
        // scroll. The first non-null result wins.
        return groupName -> {
            // Animated groups (turret/barrel) take priority.
            String prefix = AnimatedGroupResolver.resolvePrefix(groupName, animatedPrefixes);
            Matrix4f pose = prefix == null ? null : poses.get(prefix);
            if (pose != null) return ObjMeshRenderer.GroupTransform.ofMatrix(pose);
            // Landing gear / control surfaces next.
            ObjMeshRenderer.GroupTransform gearT = landingGearTransform(def, state, groupName);
            if (gearT != null) return gearT;
            ObjMeshRenderer.GroupTransform csT = controlSurfaceTransform(def, state, groupName);
            if (csT != null) return csT;
            // Fall through to mobility transforms.
            return mobility.forGroup(groupName);
        };
    }

    /**
     * Build a uniform wheel-rotation transform callback for {@code category: wheel} parts.
     * The whole part spins about its AABB centre based on travel distance for its side,
     * plus the suspension offset.
     */
    private ObjMeshRenderer.GroupTransforms wheelGroupTransforms(
        ObjMesh mesh,
        float worldX,
        String nodeKey,
        State state
    ) {
        // One transform is built per part and returned for every group, so the whole mesh spins
        // about its AABB centre.
        double dist = WheelSpin.travelDistanceFor(worldX, state.distL, state.distR);
        ObjMesh.Aabb aabb = mesh.aabb();
        float radius = WheelSpin.radiusFromAabb(aabb, MIN_AXLE_RADIUS);
        float angleRad = WheelSpin.spinAngleRad(dist, radius, WHEEL_SPIN_SIGN);
        // Rotate about AABB center and lift the whole wheel by the suspension offset.
        Matrix4f m = GroupPivotRotation.aroundCenter(aabb.centerX(), aabb.centerY(), aabb.centerZ(), 0f, angleRad);
        float suspensionY = WheelSuspensionSampler.nodeOffset(state.suspensionOffsets, nodeKey);
        if (suspensionY != 0f) {
            m = new Matrix4f().translation(0f, suspensionY, 0f).mul(m);
        }
        ObjMeshRenderer.GroupTransform transform = ObjMeshRenderer.GroupTransform.ofMatrix(m);
        // The same instance is returned for every group name, including groups not in the mesh.
        return groupName -> transform;
    }

    // Control surface deflection — tracked by entity ID and copied to State each frame. Eases
    // toward the target so surfaces move smoothly instead of snapping.
    private static final Map<Integer, float[]> CTRL_STATE = new HashMap<>(); // [prevYaw, prevPitch, pitchDefl, yawDefl, prevAge, prevTickDelta]
    /** Last entity age at which jet exhaust was emitted, by entity ID. */
    private static final Map<Integer, Integer> EXHAUST_TICK = new HashMap<>();

    /** Drops entries whose entity ID no longer resolves in the given world. */
    private static void pruneRemovedEntities(Map<Integer, ?> map, class_1937 world) {
        map.keySet().removeIf(id -> world.method_8469(id) == null);
    }

    /**
     * Does nothing for entities without a blueprint, so their state keeps the default deflection
     * of 0.
     */
    private static void updateControlSurfaceDeflection(VehicleEntity entity, State state, float tickDelta) {
        if (entity.getBlueprint() == null) return;
        float yaw = entity.getRenderYaw(tickDelta);
        float pitch = entity.getBodyPitch(tickDelta);
        // A vehicle seen for the first time starts with its previous angles equal to the current
        // ones, so its first delta is zero and the surfaces start centred.
        int age = entity.field_6012;
        if (!CTRL_STATE.containsKey(entity.method_5628())) {
            pruneRemovedEntities(CTRL_STATE, entity.method_73183());
        }
        float[] st = CTRL_STATE.computeIfAbsent(entity.method_5628(),
            k -> new float[]{yaw, pitch, 0f, 0f, age, tickDelta});
        // Whole ticks and the partial tick are kept apart, so the elapsed time stays exact for
        // entities of any age.
        float dt = (age - st[4]) + (tickDelta - st[5]);
        if (dt > 0f) {
            // Yaw change is wrapped into the ±180° range, so crossing the wrap seam counts as a small
            // turn instead of a 360° jump that would slam the surfaces to full deflection.
            float dYaw = class_3532.method_15393(yaw - st[0]) / dt;
            float dPitch = (pitch - st[1]) / dt;
            st[0] = yaw; st[1] = pitch; st[4] = age; st[5] = tickDelta;
            // Target deflection from the rotation rate, clamped to ±1.
            float targetPitch = Math.max(-1f, Math.min(1f, dPitch * 2.5f));
            float targetYaw = Math.max(-1f, Math.min(1f, dYaw * 2.5f));
            // Exponential settle — quick but not instantaneous.
            float ease = 1f - (float) Math.pow(1f - 0.18f, dt);
            st[2] += (targetPitch - st[2]) * ease;
            st[3] += (targetYaw - st[3]) * ease;
        }
        // The ease is scaled by elapsed ticks with factor 0.18 per tick. From rest toward 1 it
        // reaches 0.18 after one tick, then 0.33, then 0.45, since 1 - 0.82^n.
        state.ctrlPitchDefl = st[2];
        state.ctrlYawDefl = st[3];
    }

    /**
     * Emit a back-pointing exhaust plume from each group under
     * {@link PartDef.JetExhaust#groups()} — the nozzle locations in the OBJ.
     * Client-side only; particle velocity scales with speed.
     */
    private static void emitJetExhaust(VehicleEntity entity, float tickDelta) {
        // Only air-class vehicles that are not destroyed and not being edited emit exhaust. Only
        // the root part's jetExhaust is read.
        if (!entity.isAirClass() || entity.isDestroyed() || entity.isEditing()) return;
        Blueprint bp = entity.getBlueprint();
        if (bp == null) return;
        Blueprint.PartEntry rootEntry = bp.parts().get(bp.root());
        PartDef def = rootEntry == null ? null : WTMCMod.partRegistry().resolve(rootEntry.part());
        PartDef.JetExhaust exhaust = def == null ? null : def.jetExhaust();
        if (exhaust == null || exhaust.groups().isEmpty()) return;

        // A local rider always sees the exhaust; otherwise only when moving.
        class_310 client = class_310.method_1551();
        boolean localRider = client.field_1724 != null
            && client.field_1724.method_5854() instanceof SeatEntity seat
            && seat.getParentVehicle() == entity;
        float speed = Math.abs(entity.getSpeed());
        // Below 0.02 speed nothing is emitted unless the local player is seated in this vehicle.
        if (!localRider && speed < 0.02f) return; // parked jet without a local rider: no particles
        // At most one emission per game tick.
        Integer lastTick = EXHAUST_TICK.get(entity.method_5628());
        if (lastTick != null && lastTick == entity.field_6012) return;
        if (lastTick == null) pruneRemovedEntities(EXHAUST_TICK, entity.method_73183());
        EXHAUST_TICK.put(entity.method_5628(), entity.field_6012);

        ObjMesh mesh = WTMCMod.partRegistry().getOrLoadMesh(def);
        if (mesh == null) return;
        var dust = new class_2390(exhaust.rgb(), 1.8f);
        double vx = entity.getRenderX(tickDelta);
        double vy = entity.getRenderY(tickDelta);
        double vz = entity.getRenderZ(tickDelta);
        float yaw = entity.getRenderYaw(tickDelta);
        float pitch = entity.getBodyPitch(tickDelta);
        float roll = entity.getRoll(tickDelta);
        class_1937 world = entity.method_73183();
        for (String prefix : exhaust.groups()) {
            // All groups starting with the prefix are merged into one box. Prefixes that match
            // nothing are skipped.
            ObjMesh.Aabb aabb = mesh.unionGroupAabb(n -> n != null && n.startsWith(prefix));
            if (aabb == null) continue;
            // The plume starts 0.3 behind the nozzle box's minimum Z, in vehicle space, before
            // rotation.
            Vector3f local = new Vector3f(aabb.centerX(), aabb.centerY(), aabb.minZ - 0.3f);
            Vector3f w = VehicleOrientation.rotate(local, yaw, pitch, roll);
            Vector3f back = VehicleOrientation.rotate(new Vector3f(0f, 0f, -1f), yaw, pitch, roll);
            double px = vx + w.x, py = vy + w.y, pz = vz + w.z;
            // The backward speed is 0.4 plus vehicle speed. Example: speed 1.0 gives 1.4 along the
            // rotated -Z axis.
            double bvx = back.x * (0.4 + speed), bvy = back.y * (0.4 + speed), bvz = back.z * (0.4 + speed);
            world.method_8406(dust, px, py, pz, bvx, bvy, bvz);
            // About 60% of calls add a second particle at 80% of the plume velocity.
            if (world.field_9229.method_43057() < 0.6f) {
                world.method_8406(class_2398.field_22246, px, py, pz, bvx * 0.8, bvy * 0.8, bvz * 0.8);
            }
        }
    }

    /** Resolve a {@link PartDef.LandingGear} group transform. Null if none / not keyed. */
    private static ObjMeshRenderer.GroupTransform landingGearTransform(PartDef def, State state, String groupName) {
        PartDef.LandingGear gear = def.landingGear();
        if (gear == null || gear.groups().isEmpty()) return null;
        String prefix = AnimatedGroupResolver.resolvePrefix(groupName, gear.groups().keySet());
        if (prefix == null) return null;
        PartDef.LandingGear.GearGroup gg = gear.groups().get(prefix);
        float f = (float) gg.localFraction(state.gearPos);
        // Above 0.98 the group is collapsed to zero scale, but only if the asset asked to hide it.
        if (gg.hideWhenRetracted() && f > 0.98f) {
            // Fully retracted + asset opted into hiding: scale to zero.
            return ObjMeshRenderer.GroupTransform.ofMatrix(new Matrix4f().scale(0f));
        }
        double[] o = gg.retractOffset();
        // The offset scales linearly with the fraction. Example: f 0.5 with offset (0, -1, 0)
        // moves the group 0.5 down.
        Matrix4f m = new Matrix4f().translation((float) (o[0] * f), (float) (o[1] * f), (float) (o[2] * f));
        // The pivot rotation is multiplied after the offset, so vertices turn about the pivot
        // first and are then shifted. The angle scales with f, so 90° at f 0.5 gives 45°.
        if (gg.hasRotation()) {
            double[] ax = gg.axis();
            double[] pv = gg.pivot();
            m.translate((float) pv[0], (float) pv[1], (float) pv[2])
                .rotate((float) Math.toRadians(gg.rotateDeg() * f), (float) ax[0], (float) ax[1], (float) ax[2])
                .translate((float) -pv[0], (float) -pv[1], (float) -pv[2]);
        }
        return ObjMeshRenderer.GroupTransform.ofMatrix(m);
    }

    /** Resolve a {@link PartDef.ControlSurfaces} deflection. Null if zero / not keyed. */
    private static ObjMeshRenderer.GroupTransform controlSurfaceTransform(PartDef def, State state, String groupName) {
        PartDef.ControlSurfaces cs = def.controlSurfaces();
        if (cs == null || cs.surfaces().isEmpty()) return null;
        String prefix = AnimatedGroupResolver.resolvePrefix(groupName, cs.surfaces().keySet());
        if (prefix == null) return null;
        PartDef.ControlSurfaces.Surface surf = cs.surfaces().get(prefix);
        float defl = switch (surf.source()) {
            case "yaw" -> state.ctrlYawDefl;
            // Flap deflection is 1 - gearPos. gearPos 0 gives full deflection, and 1 gives none.
            case "flap" -> 1f - state.gearPos;
            default -> state.ctrlPitchDefl;
        };
        // Near-zero deflection returns null, so the group draws at rest and the chain can fall
        // through.
        if (Math.abs(defl) < 0.001f) return null;
        double[] ax = surf.axis();
        double[] pv = surf.pivot();
        // The angle is maxDeg × deflection about the pivot. Example: maxDeg 20 and deflection -0.5
        // give -10°.
        Matrix4f m = new Matrix4f()
            .translate((float) pv[0], (float) pv[1], (float) pv[2])
            .rotate((float) Math.toRadians(surf.maxDeg() * defl), (float) ax[0], (float) ax[1], (float) ax[2])
            .translate((float) -pv[0], (float) -pv[1], (float) -pv[2]);
        return ObjMeshRenderer.GroupTransform.ofMatrix(m);
    }

    private ObjMeshRenderer.GroupTransforms animatedGroupTransforms(
        ObjMesh mesh,
        PartDef def,
        State state
    ) {
        // Animated groups take their computed pose; all other groups stay at rest.
        Map<String, Matrix4f> poses = AnimatedGroupPose.compute(
            def.animatedGroups(), state.turretYaw, state.gunPitch, state.smoothedYaw);
        Set<String> animatedPrefixes = def.animatedGroups().keySet();
        // No mobility here. Animated pose first, then gear, then control surfaces, otherwise null.
        return groupName -> {
            String prefix = AnimatedGroupResolver.resolvePrefix(groupName, animatedPrefixes);
            Matrix4f pose = prefix == null ? null : poses.get(prefix);
            if (pose != null) return ObjMeshRenderer.GroupTransform.ofMatrix(pose);
            // Non-animated groups: landing gear then control surfaces.
            ObjMeshRenderer.GroupTransform gearT = landingGearTransform(def, state, groupName);
            if (gearT != null) return gearT;
            return controlSurfaceTransform(def, state, groupName);
        };
    }

    /** True if this group should spin with travel (axle naming). */
    private static boolean isSpinGroup(String name) {
        return MobilitySpinGroups.isAxleSpinGroup(name);
    }

    /** True when the group is an axle-spin group honoring {@code groupAliases}. */
    private static boolean isSpinGroup(String name, Map<String, List<String>> aliases) {
        return MobilitySpinGroups.isAxleSpinGroup(name, aliases);
    }

    private static boolean isPropRotorSpinGroup(String name) {
        return MobilitySpinGroups.isPropRotorSpinGroup(name);
    }

    /** True if this group lives on the left side (drives {@code distL}). */
    private static boolean isLeftSideGroup(String name) {
        return MobilitySpinGroups.isLeftSideGroup(name);
    }

    private static boolean isLeftSideGroup(String name, Map<String, List<String>> aliases) {
        return MobilitySpinGroups.isLeftSideGroup(name, aliases);
    }

    /** True if this group lives on the right side (drives {@code distR}). */
    private static boolean isRightSideGroup(String name) {
        return MobilitySpinGroups.isRightSideGroup(name);
    }

    private static boolean isRightSideGroup(String name, Map<String, List<String>> aliases) {
        return MobilitySpinGroups.isRightSideGroup(name, aliases);
    }

    /** Mesh groups that are axle-spin groups only via {@code groupAliases}. Empty when none. */
    private static Set<String> aliasRotatingGroups(ObjMesh mesh, Map<String, List<String>> aliases) {
        // Empty for a null mesh or empty aliases. Groups already detected by name alone are left
        // out.
        if (mesh == null || aliases == null || aliases.isEmpty()) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (String name : mesh.groups.keySet()) {
            if (MobilitySpinGroups.isAxleSpinGroup(name)) continue; // already detected by name
            if (MobilitySpinGroups.isAxleSpinGroup(name, aliases)) out.add(name);
        }
        return out;
    }

    /** Mesh groups that are track-scroll groups only via {@code groupAliases}. */
    private static Set<String> aliasTrackScrollGroups(ObjMesh mesh, Map<String, List<String>> aliases) {
        // Empty for a null mesh or empty aliases. Only groups that need an alias to count as
        // track-scroll are included.
        if (mesh == null || aliases == null || aliases.isEmpty()) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (String name : mesh.groups.keySet()) {
            if (MobilitySpinGroups.isTrackScrollGroup(name)) continue;
            if (MobilitySpinGroups.isTrackScrollGroup(name, aliases)) out.add(name);
        }
        return out;
    }

    @Environment(EnvType.CLIENT)
    public static final class State extends class_10017 {
        int entityId;
        /**
         * When null and no debug part is set, only the super pass draws.
         */
        Blueprint blueprint;
        /**
         * Empty means blueprint mode. A non-empty id switches rendering to the single debug part.
         */
        String debugPartId = "";
        String debugSpin = "";
        float yaw;
        float pitch;
        float roll;
        float ageWithTickDelta;
        /** Resolved part transforms for this frame. */
        Map<String, Matrix4f> transforms = Map.of();
        double distL;
        double distR;
        float steer;
        float turretYaw;
        /** Per-group smoothed yaw for animated turret groups. */
        Map<String, Float> smoothedYaw = Map.of();
        float gearPos;
        /** Client-side control-surface deflection [-1..1], smoothed from body rotation rate. */
        float ctrlPitchDefl;
        float ctrlYawDefl;
        float gunPitch;
        /** Interpolated propeller/rotor spin angle (°). */
        float propRotorSpinAngleDeg;
        boolean destroyed;
        boolean editing;
        /** Editor x-ray toggle — draws the translucent armor/module view instead of the textured mesh. */
        boolean xray;
        /**
         * True when the entity is past the animation-freeze threshold. When set, per-frame spin /
         * scroll / turret / suspension transforms are skipped — the part draws at its rest-pose
         * transforms.
         */
        boolean animationFrozen;
        /** Per-frame suspension offsets captured during state extraction. */
        Map<String, Float> suspensionOffsets = Map.of();
    }
}
