/*
 * Draws wireframe cubes for vehicle attachment nodes once per frame after entities render, for
 * every vehicle in a 64-unit box around the player whose isEditing is true. render chooses one of
 * three paths from EditClientState flags. The adjust path draws all nodes dim blue and then the
 * adjust target on top. The all-nodes path colours the aimed node yellow, or red in remove mode.
 * The default path shows only unoccupied non-mount nodes, coloured by the selected mount type.
 * Every node's world pose is its part matrix applied to the node's local pos/dir, then a yaw
 * rotation and the entity position, and each path writes its aim result back to EditClientState.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.NodeAiming;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5575;
import net.minecraft.class_9974;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 編集モード中のネードを視線最寄りで示す overlay.
 *
 * <p>視線方向に飛ばした ray に最も近いネードを 1 つだけ黄で強調し、それ以外は
 * 選択状態に応じた色で表示する。照準結果は {@link EditClientState} に同期する。
 *
 * <p>描画: ネードは正方形枠 + 向き方向の先に置いた小さな枠で"向き"を示す。
 *
 * <p><b>描画色はネードタイプに応じて統一する</b>:
 * <ul>
 *   <li>ghost active (視線先): 全タイプ 黄 (-8192)</li>
 *   <li>ghost idle (選択中タイプ): 緑 (-12517568)</li>
 *   <li>ghost idle (非選択タイプ): 灰 (-8355712)</li>
 *   <li>ghost no-filter: 白 (-1)</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class EditNodeOverlay {

    /**
     * Half edge of the main node cube, so each marker is 0.15 m across; the direction tick in
     * drawNode uses its own fixed 0.03 half edge.
     */
    private static final float HALF_BOX = 0.075f;
    /** 姿勢を示す短い棒の長さ (m)。 */
    private static final float DIR_LINE_LENGTH = 0.30f;

    /** ghost 用: 緑系 (選択タイプ × idle)、黄 (選択タイプ × active)、白 (filter=null)。 */
    private static final int COLOR_WHITE  = 0xFFFFFFFF;
    private static final int COLOR_GREY   = 0xFF808080; // 非選択タイプ idle 時
    private static final int COLOR_GREEN  = 0xFF40FF40; // 選択タイプ idle 時
    private static final int COLOR_YELLOW = 0xFFFFE000; // active 時 (全タイプ)

    /** 全ノード表示モード: 配置済み=暗い青、ターゲット=黄、削除=赤。 */
    private static final int COLOR_CYAN  = 0xFF40C0FF;
    private static final int COLOR_RED   = 0xFFFF4040;
    private static final int COLOR_DIM_BLUE = 0xFF6080A0; // 暗い青 (配置済みノード)

    /**
     * Aimed or target nodes get 4.0 and every other node 2.0, so the highlight differs in
     * thickness as well as colour.
     */
    private static final float LINE_WIDTH_NORMAL = 2.0f;
    private static final float LINE_WIDTH_AIMED  = 4.0f;

    /** aim 用の max ray 距離。これより遠いネードは無視。 */
    private static final float AIM_MAX_RAY_DIST = 8.0f;
    /** aim 用 perp 許容距離 (m)。 */
    private static final float AIM_MAX_DIST = 0.9f;

    private EditNodeOverlay() {}

    /**
     * Each call adds another AFTER_ENTITIES listener, so a second call would run render twice per
     * frame and draw every marker twice.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(EditNodeOverlay::render);
    }

    /**
     * Runs every frame; besides drawing, it is the place where the aim state used by clicks gets
     * refreshed, so skipping a branch here also leaves that state stale.
     */
    private static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        // Returns before reading the player or world when either client field is null.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        PartRegistry reg = WTMCMod.partRegistry();

        class_1657 player = mc.field_1724;
        class_243 eyeVec = player.method_33571();
        class_243 lookVec = player.method_5720();
        // Eye and look are narrowed to float Vector3f because NodeAiming and the JOML maths below
        // work in floats.
        Vector3f eye = new Vector3f((float) eyeVec.field_1352, (float) eyeVec.field_1351, (float) eyeVec.field_1350);
        Vector3f look = new Vector3f((float) lookVec.field_1352, (float) lookVec.field_1351, (float) lookVec.field_1350);

        // Only vehicles inside this box that pass isEditing are collected, so a vehicle outside it
        // or not editing gets no markers and cannot be aimed.
        class_238 box = class_238.method_30048(player.method_73189(), 64, 64, 64);
        List<VehicleEntity> editing = mc.field_1687.method_18023(class_5575.method_31795(VehicleEntity.class), box,
                VehicleEntity::isEditing);

        // The aim state is reset to null with empty lists, so a target from an earlier frame
        // cannot be clicked once no vehicle is editing.
        if (editing.isEmpty()) {
            EditClientState.setAimState(null, null, List.of(), List.of());
            return;
        }

        // ───── ノード調整モード ─────
        // node_adjust_mode が有効かつ node_remove_mode=false かつ adjust 選択済 → 調整時 overlay
        // node_remove_mode との同時有効は「全ノード削除モード」(renderAllNodesMode(removeMode=true)) にフォールバック
        if (EditClientState.isNodeAdjustModeEnabled() && !EditClientState.isNodeRemoveModeEnabled()
                && EditClientState.hasAdjustSelection()) {
            // The dim-blue pass runs first so the target drawn by renderNodeAdjustMode lands after
            // it in the same buffer; it also calls setAllNodesAimState with removeMode false, so
            // aiming stays live during adjustment.
            renderAllNodesMode(context, reg, editing, false); // 配置済みノードを暗い青で全表示
            renderNodeAdjustMode(context, reg, editing);       // ターゲットノードを重ね強調
            return;
        }
        // ───── 全ノード表示モード ─────
        // adjust モードが有効 → 配置済みノード全表示
        // remove も有効なら照準ノードを赤で強調
        if (EditClientState.isNodeAdjustModeEnabled()) {
            // Reached when adjust mode is on but either remove mode is on or nothing is selected
            // for adjustment; the remove flag only changes the aimed colour from yellow to red.
            renderAllNodesMode(context, reg, editing, EditClientState.isNodeRemoveModeEnabled());
            return;
        }

        String selectedPartId   = EditClientState.selectedPartId();
        String selectedMountType = EditClientState.selectedMountType();

        // FreeNode 一覧を全車両から収集
        List<FreeNodeInstance> allFreeNodes = new ArrayList<>();
        // Nodes from all editing vehicles share one list, so a single nearest node is chosen
        // across vehicles rather than one per vehicle.
        for (VehicleEntity va : editing) {
            allFreeNodes.addAll(resolveFreeNodeInstances(va, reg));
        }

        // マウス照準: 視線 ray からの perp 距離のみで判定。
        // 選択タイプ idle で緑四角、照準中のみ黄で示す。選択タイプ外は idle 表示のみ
        List<NodeAiming.NodeCandidate> aimCandidates = new ArrayList<>();
        for (FreeNodeInstance fn : allFreeNodes) {
            boolean isSelectedType = selectedMountType != null && selectedMountType.equals(fn.node.nodeType);
            // With a part selected, only nodes whose type equals the selected mount type can be
            // aimed; with no part selected every free node is a candidate. Example: selectedPartId
            // set and selectedMountType null makes isSelectedType false everywhere, so nothing can
            // be aimed and every node draws grey.
            if (selectedPartId != null && !isSelectedType) continue; // 非選択タイプは aim 対象外
            aimCandidates.add(new NodeAiming.NodeCandidate(fn.key(), fn.worldPos));
        }
        NodeAiming.NodeCandidate aimed = NodeAiming.nearest(
                aimCandidates, eye, look, AIM_MAX_DIST, AIM_MAX_RAY_DIST);
        // A null result leaves aimedKey null, which the draw loop reads as no yellow node and
        // which is also synced as the click target.
        String aimedKey = aimed == null ? null : aimed.nodeKey();

        // クリックハンドラが同じ照準を参照できるよう同期する
        EditClientState.setAimState(aimedKey, aimed, allFreeNodes, editing);

        class_4587 matrices = context.matrices();
        // drawNode subtracts this camera position from each world position, so all cubes are
        // placed relative to the camera.
        class_243 cam = context.gameRenderer().method_19418().method_71156();

        for (FreeNodeInstance fn : allFreeNodes) {
            // Keys include the entity id, so the same parent key and node id on two vehicles never
            // both light up.
            boolean isAimed = aimedKey != null && aimedKey.equals(fn.key());
            boolean isSelectedType = selectedMountType != null && selectedMountType.equals(fn.node.nodeType);
            int color; float width;
            // Aim wins over everything; with no part selected all other nodes are white whatever
            // their type, otherwise green when the type matches the mount type and grey when it
            // does not.
            if (isAimed)                     { color = COLOR_YELLOW; width = LINE_WIDTH_AIMED; } // 照準中: 黄
            else if (selectedPartId == null) { color = COLOR_WHITE;  width = LINE_WIDTH_NORMAL; } // filter 無: 全て白
            else if (isSelectedType)         { color = COLOR_GREEN;  width = LINE_WIDTH_NORMAL; } // 選択タイプ idle: 緑
            else                             { color = COLOR_GREY;   width = LINE_WIDTH_NORMAL; } // 非選択タイプ: 控えめに灰
            drawNode(matrices, context, cam, fn.worldPos, fn.worldDir, color, width);
        }
    }

    /**
     * ノード調整モード専用レンダ。調整ターゲットのノードだけを強調表示する。
     */
    private static void renderNodeAdjustMode(WorldRenderContext context, PartRegistry reg,
                                              List<VehicleEntity> editing) {
        // Returns without drawing or clearing anything when no adjust selection exists.
        if (!EditClientState.hasAdjustSelection()) return;
        // 選択中の entityId に対応する VehicleEntity を探す
        VehicleEntity sourceVa = null;
        // The selection stores an entity id, so the vehicle is looked up among this frame's
        // editing vehicles only.
        for (VehicleEntity va : editing) {
            if (va.method_5628() == EditClientState.adjustSelectedEntityId()) {
                sourceVa = va; break;
            }
        }
        // The selected vehicle is gone from the editing list (not editing or outside the search
        // box), so the selection is dropped rather than left pointing at it.
        if (sourceVa == null) {
            // 該当エンティティがない場合は選択解除
            EditClientState.clearAdjustSelection();
            return;
        }
        Blueprint bp = sourceVa.getBlueprint();
        String selectedKey   = EditClientState.adjustSelectedNodeKey();
        String targetNodeKey = EditClientState.adjustTargetNodeKey();
        String targetNodeId  = EditClientState.adjustTargetNodeId();
        // The selected part no longer exists in the blueprint, so the selection is cleared.
        if (bp == null || !bp.parts().containsKey(selectedKey)) {
            EditClientState.clearAdjustSelection();
            return;
        }
        // A selection without a target is kept; only the dim-blue pass from render is visible this
        // frame.
        if (targetNodeKey == null) {
            // ターゲット未確定
            return;
        }
        if (!bp.parts().containsKey(targetNodeKey)) {
            EditClientState.clearAdjustSelection();
            return;
        }

        Map<String, Matrix4f> transforms = sourceVa.getOrResolveTransforms(reg);
        Matrix4f parentTransform = transforms.get(targetNodeKey);
        Blueprint.PartEntry parentEntry = bp.parts().get(targetNodeKey);
        PartDef parentDef = reg.resolve(parentEntry.part());
        // A missing transform or unresolved part only skips this frame and keeps the selection,
        // unlike the other failures here, which clear it.
        if (parentTransform == null || parentDef == null) return;

        // ターゲットノードの world 座標を算出して描画
        PartDef.Node targetNode = null;
        for (PartDef.Node n : parentDef.nodes()) {
            // The target is found by node id inside the target part's definition; the first node
            // with that id wins.
            if (targetNodeId.equals(n.id())) { targetNode = n; break; }
        }
        if (targetNode == null) {
            // ノード定義が見つからない → 選択解除
            EditClientState.clearAdjustSelection();
            return;
        }

        // pos and dir must each have at least three entries; only the first three are read.
        double[] pos = targetNode.pos();
        double[] dir = targetNode.dir();
        // transformPosition applies the part matrix including translation, while
        // transformDirection uses only its rotation and scale, which is why the direction is
        // renormalized next.
        Vector3f localPos = parentTransform.transformPosition(new Vector3f((float) pos[0], (float) pos[1], (float) pos[2]));
        Vector3f localDir = parentTransform.transformDirection(new Vector3f((float) dir[0], (float) dir[1], (float) dir[2]));
        // Normalization runs only above 1e-8 squared length, so a zero direction stays zero and
        // drawNode then leaves out the tick cube instead of getting NaN values.
        if (localDir.lengthSquared() > 1e-8f) localDir.normalize();
        float yaw = sourceVa.method_36454();
        Vector3f originWorld = new Vector3f((float) sourceVa.method_23317(), (float) sourceVa.method_23318(),
                (float) sourceVa.method_23321());
        Vector3f worldPos = toWorld(localPos, yaw, originWorld);
        Vector3f worldDir = toWorldDir(localDir, yaw);

        class_4587 matrices = context.matrices();
        class_243 cam = context.gameRenderer().method_19418().method_71156();
        // ターゲットが追加済みノードなら緑、それ以外は黄
        boolean fixedPair = EditClientState.adjustTargetIsAddedNode();
        int color = fixedPair ? COLOR_GREEN : COLOR_YELLOW;
        drawNode(matrices, context, cam, worldPos, worldDir, color, LINE_WIDTH_AIMED);
    }

    /**
     * ノード調整/削除モード用レンダラ。
     * 車両全体の配置済みノードを暗い青で全表示し、照準中ノードは removeMode なら赤、そうでなければ黄で強調する。
     *
     * @param removeMode true ならノード削除モード: 照準ノードを赤で強調
     */
    private static void renderAllNodesMode(WorldRenderContext context, PartRegistry reg,
                                            List<VehicleEntity> editing, boolean removeMode) {
        // Checks the player again because this method reads the player on its own rather than
        // taking render's vectors.
        class_1657 player = class_310.method_1551().field_1724;
        if (player == null) return;

        class_243 eyeVec = player.method_33571();
        class_243 lookVec = player.method_5720();

        // 全配置済みノードを収集
        List<AnyNodeInstance> allNodes = new ArrayList<>();
        for (VehicleEntity va : editing) {
            allNodes.addAll(resolveAllNodeInstances(va, reg));
        }

        // 照準: 全ノードが候補
        List<NodeAiming.NodeCandidate> aimCandidates = new ArrayList<>();
        // Unlike the default path, every node is a candidate here, including mount nodes and
        // occupied ones.
        for (AnyNodeInstance an : allNodes) {
            aimCandidates.add(new NodeAiming.NodeCandidate(an.key(), an.worldPos));
        }
        NodeAiming.NodeCandidate aimed = NodeAiming.nearest(
                aimCandidates,
                new Vector3f((float) eyeVec.field_1352, (float) eyeVec.field_1351, (float) eyeVec.field_1350),
                new Vector3f((float) lookVec.field_1352, (float) lookVec.field_1351, (float) lookVec.field_1350),
                AIM_MAX_DIST, AIM_MAX_RAY_DIST);
        String aimedKey = aimed == null ? null : aimed.nodeKey();

        // クリックハンドラが同じ照準を参照できるよう同期する
        EditClientState.setAllNodesAimState(aimedKey, allNodes);

        // 全ノード描画 (配置済み=暗い青、removeMode ターゲット=赤、それ以外の照準=黄)
        class_4587 matrices = context.matrices();
        class_243 cam = context.gameRenderer().method_19418().method_71156();
        for (AnyNodeInstance an : allNodes) {
            boolean isAimed = aimedKey != null && aimedKey.equals(an.key());
            int color;
            float width;
            // Red needs both aim and remove mode; aim alone gives yellow, and every other node
            // stays dim blue at normal width.
            if (isAimed && removeMode) {
                color = COLOR_RED; width = LINE_WIDTH_AIMED;  // 削除ターゲット: 赤
            } else if (isAimed) {
                color = COLOR_YELLOW; width = LINE_WIDTH_AIMED; // 調整ターゲット: 黄
            } else {
                color = COLOR_DIM_BLUE; width = LINE_WIDTH_NORMAL; // 配置済み: 暗い青
            }
            drawNode(matrices, context, cam, an.worldPos, an.worldDir, color, width);
        }
    }

    /** 車両の全配置済みノードを world 座標・姿勢つきで返す。 */
    private static List<AnyNodeInstance> resolveAllNodeInstances(VehicleEntity va, PartRegistry reg) {
        // Returns an empty list for a vehicle without a blueprint, so it simply adds no nodes.
        Blueprint bp = va.getBlueprint();
        if (bp == null) return List.of();
        Map<String, Matrix4f> transforms = va.getOrResolveTransforms(reg);
        float yaw = va.method_36454();
        Vector3f originWorld = new Vector3f((float) va.method_23317(), (float) va.method_23318(), (float) va.method_23321());

        List<AnyNodeInstance> result = new ArrayList<>();
        for (var e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            Matrix4f transform = transforms.get(nodeKey);
            // Parts whose key has no resolved matrix, or whose part cannot be resolved, are
            // skipped with all their nodes.
            if (transform == null) continue;
            Blueprint.PartEntry entry = e.getValue();
            PartDef def = reg.resolve(entry.part());
            if (def == null) continue;
            for (PartDef.Node n : def.nodes()) {
                double[] pos = n.pos();
                double[] dir = n.dir();
                Vector3f localPos = transform.transformPosition(new Vector3f((float) pos[0], (float) pos[1], (float) pos[2]));
                Vector3f localDir = transform.transformDirection(new Vector3f((float) dir[0], (float) dir[1], (float) dir[2]));
                if (localDir.lengthSquared() > 1e-8f) localDir.normalize();
                Vector3f worldPos = toWorld(localPos, yaw, originWorld);
                Vector3f worldDir = toWorldDir(localDir, yaw);
                // Each node of each part becomes one entry; the entity id is stored so keys stay
                // unique across vehicles.
                result.add(new AnyNodeInstance(va.method_5628(), nodeKey, n.id(), n.type(), worldPos, worldDir));
            }
        }
        return result;
    }

    /** 車両のフリーネードを world 座標・姿勢つきで列挙する。 */
    private static List<FreeNodeInstance> resolveFreeNodeInstances(VehicleEntity va, PartRegistry reg) {
        Blueprint bp = va.getBlueprint();
        if (bp == null) return List.of();

        // Transforms map part keys to root-local matrices; collectFreeNodes returns root-local
        // poses, and only here are yaw and entity position applied.
        Map<String, Matrix4f> transforms = va.getOrResolveTransforms(reg);
        float yaw = va.method_36454();
        Vector3f originWorld = new Vector3f((float) va.method_23317(), (float) va.method_23318(), (float) va.method_23321());

        List<FreeNodeInstance> result = new ArrayList<>();
        for (FreeNode fn : collectFreeNodes(bp, reg, transforms)) {
            Vector3f worldPos = toWorld(fn.localPos, yaw, originWorld);
            Vector3f worldDir = toWorldDir(fn.localDir, yaw);
            result.add(new FreeNodeInstance(va.method_5628(), fn, worldPos, worldDir));
        }
        return result;
    }

    /** 「未占有 + mount 予約除外」で FreeNode を収集。 */
    private static List<FreeNode> collectFreeNodes(
            Blueprint bp,
            PartRegistry reg,
            Map<String, Matrix4f> transforms
    ) {
        List<FreeNode> result = new ArrayList<>();
        for (var e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            Matrix4f transform = transforms.get(nodeKey);
            if (transform == null) continue;

            Blueprint.PartEntry entry = e.getValue();
            PartDef def = reg.resolve(entry.part());
            if (def == null) continue;

            for (PartDef.Node n : def.nodes()) {
                // Nodes whose id is exactly "mount" are never offered as free nodes.
                if ("mount".equals(n.id())) continue;
                // A node counts as taken when any part with a non-null at() names this parent key
                // and node id as its parent.
                if (isOccupied(bp, nodeKey, n.id())) continue;

                double[] pos = n.pos();
                double[] dir = n.dir();
                Vector3f localPos = transform.transformPosition(new Vector3f((float) pos[0], (float) pos[1], (float) pos[2]));
                Vector3f localDir = transform.transformDirection(new Vector3f((float) dir[0], (float) dir[1], (float) dir[2]));
                if (localDir.lengthSquared() > 1e-8f) localDir.normalize();
                result.add(new FreeNode(nodeKey, n.id(), n.type(), localPos, localDir));
            }
        }
        return result;
    }

    /**
     * Linear scan over all parts for each node, so collecting free nodes costs parts × nodes ×
     * parts comparisons. Entries whose at() is null are ignored even if their parent fields match.
     */
    private static boolean isOccupied(Blueprint bp, String parentNodeKey, String parentNodeId) {
        for (Blueprint.PartEntry pe : bp.parts().values()) {
            if (pe.at() == null) continue;
            if (parentNodeKey.equals(pe.parentNodeKey()) && parentNodeId.equals(pe.parentNodeId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rotates about Y by minus the yaw in degrees, then adds the entity origin. Example: yaw 90
     * gives rotateY(-π/2), which maps local (0, 0, 1) to (-1, 0, 0) before the origin is added.
     */
    private static Vector3f toWorld(Vector3f rootLocalPos, float yaw, Vector3f originWorld) {
        Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(-yaw));
        Vector3f rotated = rot.transform(new Vector3f(rootLocalPos));
        return rotated.add(originWorld);
    }

    /**
     * Same yaw rotation as toWorld but with no translation, so a unit direction stays unit length.
     */
    private static Vector3f toWorldDir(Vector3f rootLocalDir, float yaw) {
        Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(-yaw));
        return rot.transform(new Vector3f(rootLocalDir));
    }

    private static void drawNode(
            class_4587 matrices,
            WorldRenderContext context,
            class_243 cam,
            Vector3f worldPos,
            Vector3f worldDir,
            int color,
            float lineWidth
    ) {
        // Offsets from the camera position computed in render; both cubes are placed from these.
        double x = worldPos.x - cam.field_1352;
        double y = worldPos.y - cam.field_1351;
        double z = worldPos.z - cam.field_1350;

        // Fetches the vertex consumer for the render layer used by both cubes of this node.
        class_4588 consumer = context.consumers().method_73477(class_12249.field_64042);

        // 正方形枠 (1 axis-aligned 立方体の輪郭)
        class_265 box = class_259.method_1081(-HALF_BOX, -HALF_BOX, -HALF_BOX, HALF_BOX, HALF_BOX, HALF_BOX);
        class_9974.method_62296(matrices, consumer, box, x, y, z, color, lineWidth);

        // 姿勢方向に DIR_LINE_LENGTH 先へ小さな立方体枠を置く
        if (worldDir.lengthSquared() > 1e-8f) {
            Vector3f tip = new Vector3f(worldDir).mul(DIR_LINE_LENGTH);
            class_265 tick = class_259.method_1081(-0.03f, -0.03f, -0.03f, 0.03f, 0.03f, 0.03f);
            class_9974.method_62296(matrices, consumer, tick,
                    x + tip.x, y + tip.y, z + tip.z, color, lineWidth);
        }
    }

    /** 1 つの未占有ネード。world 座標は毎フレーム再計算。 */
    @Environment(EnvType.CLIENT)
    public static final class FreeNodeInstance {
        /**
         * Id of the vehicle the node belongs to; it is part of key().
         */
        public final int entityId;
        public final FreeNode node;
        public final Vector3f worldPos;
        public final Vector3f worldDir;

        FreeNodeInstance(int entityId, FreeNode node, Vector3f worldPos, Vector3f worldDir) {
            this.entityId = entityId;
            this.node = node;
            this.worldPos = worldPos;
            this.worldDir = worldDir;
        }

        /** 同一性判定用の安定キー (entityId + parent + ネード id)。 */
        public String key() {
            // Example: entity 12, parent "hull", node "t1" give "12#hull/t1"; the format matches
            // AnyNodeInstance.key, so both views of one node share a key.
            return entityId + "#" + node.parentNodeKey + "/" + node.nodeId;
        }
    }

    /**
     * A free node pose in vehicle-root space, before yaw and entity position are applied; localDir
     * is unit length or zero.
     */
    @Environment(EnvType.CLIENT)
    public static final class FreeNode {
        public final String parentNodeKey;
        public final String nodeId;
        public final String nodeType;
        public final Vector3f localPos;
        public final Vector3f localDir;

        FreeNode(String parentNodeKey, String nodeId, String nodeType, Vector3f localPos, Vector3f localDir) {
            this.parentNodeKey = parentNodeKey;
            this.nodeId = nodeId;
            this.nodeType = nodeType;
            this.localPos = localPos;
            this.localDir = localDir;
        }
    }

    /**
     * 全ノード (parts記載済みの全ノード) の world 座標・姿勢を保持。
     * {@link FreeNodeInstance} と違い mount 除外・占有除外をしない
     * ({@link #resolveAllNodeInstances} で収集)。
     */
    @Environment(EnvType.CLIENT)
    public static final class AnyNodeInstance {
        /**
         * Entity id copied from the vehicle so keys from different vehicles never match.
         */
        public final int entityId;
        public final String parentNodeKey;
        public final String nodeId;
        public final String nodeType;
        public final Vector3f worldPos;
        public final Vector3f worldDir;

        AnyNodeInstance(int entityId, String parentNodeKey, String nodeId, String nodeType,
                        Vector3f worldPos, Vector3f worldDir) {
            this.entityId = entityId;
            this.parentNodeKey = parentNodeKey;
            this.nodeId = nodeId;
            this.nodeType = nodeType;
            this.worldPos = worldPos;
            this.worldDir = worldDir;
        }

        /** 同一性判定用の安定キー (entityId + parent/id)。 */
        public String key() {
            // Same format as FreeNodeInstance.key, e.g. "12#hull/t1".
            return entityId + "#" + parentNodeKey + "/" + nodeId;
        }
    }
}
