/*
 * Holds the client's edit-mode state in static fields that other client code writes on server sync
 * or aiming and reads when drawing or handling clicks. The state covers the selected part and
 * mount type, the aimed node and the node lists it was picked from, the X-ray toggle, node adjust
 * and remove modes with the adjust target, and an ordered multi-node belt selection. There are no
 * instances, so every caller shares one copy. Server syncs arrive through the apply methods, which
 * normalize or cascade state. Adjust and belt selections use 500 ms nanoTime windows to tell a
 * quick repeat click from a deliberate one.
 */
package com.braberex.wtmc.client.edit;

import com.braberex.wtmc.client.render.EditNodeOverlay;
import com.braberex.wtmc.vehicle.NodeAiming;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 編集モード中のクライアント側状態の集約先。
 *
 * <p>選択中パーツ、エイム状態、X-ray、ノードアジャスト / 削除モード、ベルト選択などを
 * クライアントローカルに保持する。</p>
 */
@Environment(EnvType.CLIENT)
public final class EditClientState {

    /**
     * The class only holds static state, so it is never instantiated.
     */
    private EditClientState() {}

    // ---- 選択中パーツ + 装着タイプ ----
    private static String selectedPartId;
    private static String selectedMountType;

    // ---- エイム状態 ----
    private static String aimedNodeKey;
    private static NodeAiming.NodeCandidate aimedCandidate;
    /**
     * Starts as an empty immutable list so readers never see null before the first setAimState
     * call.
     */
    private static List<EditNodeOverlay.FreeNodeInstance> lastFreeNodes = List.of();
    private static List<VehicleEntity> lastEditingVehicles = List.of();

    // ---- 全ノード対象のエイム状態 ----
    private static List<EditNodeOverlay.AnyNodeInstance> lastAllNodes = List.of();
    /**
     * Kept apart from aimedNodeKey and lastFreeNodes: setAllNodesAimState and setAimState each
     * overwrite only their own fields.
     */
    private static String aimedAnyNodeKey;

    /**
     * Stores the list reference as given, and lastAllNodes() returns that same reference.
     */
    public static void setAllNodesAimState(String nodeKey, List<EditNodeOverlay.AnyNodeInstance> allNodes) {
        aimedAnyNodeKey = nodeKey;
        lastAllNodes = allNodes;
    }

    public static String aimedAnyNodeKey() {
        return aimedAnyNodeKey;
    }

    public static List<EditNodeOverlay.AnyNodeInstance> lastAllNodes() {
        return lastAllNodes;
    }

    /**
     * サーバから同期された選択中パーツと装着タイプを反映する。
     *
     * <p>null または空文字列は「選択なし」として null に正規化する。</p>
     */
    public static void applySelectionSync(String partId, String mountType) {
        // Example: a sync of ("", "TOP") leaves selectedPartId null and selectedMountType "TOP",
        // so readers only need a null check.
        selectedPartId = (partId == null || partId.isEmpty()) ? null : partId;
        selectedMountType = (mountType == null || mountType.isEmpty()) ? null : mountType;
    }

    public static String selectedPartId() {
        return selectedPartId;
    }

    public static String selectedMountType() {
        return selectedMountType;
    }

    /**
     * エイム状態を更新する。{@code nodeKey} と {@code candidate} は nullable。
     * {@code freeNodes} と {@code editingVehicles} は後から参照できるよう保持する。
     */
    public static void setAimState(String nodeKey, NodeAiming.NodeCandidate candidate,
                                   List<EditNodeOverlay.FreeNodeInstance> freeNodes,
                                   List<VehicleEntity> editingVehicles) {
        // All four fields are replaced together on each call; the lists are kept by reference, not
        // copied.
        aimedNodeKey = nodeKey;
        aimedCandidate = candidate;
        lastFreeNodes = freeNodes;
        lastEditingVehicles = editingVehicles;
    }

    public static String aimedNodeKey() {
        return aimedNodeKey;
    }

    public static NodeAiming.NodeCandidate aimedCandidate() {
        return aimedCandidate;
    }

    public static List<EditNodeOverlay.FreeNodeInstance> lastFreeNodes() {
        return lastFreeNodes;
    }

    public static List<VehicleEntity> lastEditingVehicles() {
        return lastEditingVehicles;
    }

    // ---- X-ray トグル ----
    private static boolean xrayEnabled;

    public static boolean isXrayEnabled() {
        return xrayEnabled;
    }

    public static void toggleXray() {
        xrayEnabled = !xrayEnabled;
    }

    // ---- ノードアジャストモード ----
    // 選択ノードと調整対象ノードを保持する。{@link #retargetToAddedNode} で
    // 調整対象を追加ノードへ切り替えられる。
    private static boolean nodeAdjustModeEnabled;

    /**
     * -1 means no entity is selected for adjustment; clearAdjustSelection restores this value.
     */
    private static int adjustSelectedEntityId = -1;
    private static String adjustSelectedNodeKey;     // クリックされた装着ノードのキー
    private static String adjustTargetNodeKey;       // 調整対象ノードのキー
    private static String adjustTargetNodeId;        // 調整対象ノードの ID
    private static String adjustSelectedPartName;
    private static boolean adjustTargetIsAddedNode;
    private static boolean nodeRemoveModeEnabled;

    /**
     * 再クリックのデバウンス: {@link #setAdjustSelection} で選択時刻を記録し、
     * {@link #adjustSelectionDebounceElapsed} で経過を判定する。
     */
    private static long adjustSelectionSetNanos;
    /**
     * 500_000_000 ns is 500 ms.
     */
    private static final long RECLICK_DESELECT_DEBOUNCE_NS = 500_000_000L;

    public static boolean isNodeAdjustModeEnabled() {
        return nodeAdjustModeEnabled;
    }

    public static void applyNodeAdjustModeSync(boolean enabled) {
        nodeAdjustModeEnabled = enabled;
        // Turning the mode off drops any adjust selection so no stale target survives; turning it
        // on keeps whatever is set.
        if (!enabled) {
            clearAdjustSelection();
        }
    }

    public static boolean isNodeRemoveModeEnabled() {
        return nodeRemoveModeEnabled;
    }

    public static void applyNodeRemoveModeSync(boolean enabled) {
        // Unlike adjust mode, this flag changes no selection state.
        nodeRemoveModeEnabled = enabled;
    }

    /**
     * 最後の {@link #setAdjustSelection} からデバウンス時間 (500ms) を超えていれば {@code true} を返す。
     */
    public static boolean adjustSelectionDebounceElapsed() {
        // Example: after setAdjustSelection at time t, a check at t+0.3 s gives false and a check
        // at t+0.6 s gives true.
        return System.nanoTime() - adjustSelectionSetNanos > RECLICK_DESELECT_DEBOUNCE_NS;
    }

    /**
     * 調整対象の選択を設定する。調整対象は固定ノード扱いで、追加ノードフラグはリセットされる。
     */
    public static void setAdjustSelection(
            int entityId,
            String selectedNodeKey,
            String targetNodeKey,
            String targetNodeId,
            String partName
    ) {
        // The timestamp is taken first so the debounce window starts at this selection.
        adjustSelectionSetNanos = System.nanoTime();
        adjustSelectedEntityId = entityId;
        adjustSelectedNodeKey = selectedNodeKey;
        adjustTargetNodeKey = targetNodeKey;
        adjustTargetNodeId = targetNodeId;
        adjustSelectedPartName = partName;
        // 新規選択 = 固定ノード。追加ノードではない。
        adjustTargetIsAddedNode = false;
    }

    public static void clearAdjustSelection() {
        // Resets to the initial field values, after which hasAdjustSelection returns false.
        adjustSelectedEntityId = -1;
        adjustSelectedNodeKey = null;
        adjustTargetNodeKey = null;
        adjustTargetNodeId = null;
        adjustSelectedPartName = null;
        adjustTargetIsAddedNode = false;
    }

    /**
     * 調整対象を追加ノードへ切り替える。
     * {@code selectedNodeKey} が現在の選択に一致するときのみ反映する。
     */
    public static void retargetToAddedNode(String selectedNodeKey, String newNodeId) {
        // Ignored when nothing is selected or when the key names a different node, so the current
        // target is left unchanged in those cases.
        if (adjustSelectedNodeKey == null || !adjustSelectedNodeKey.equals(selectedNodeKey)) {
            return;
        }
        adjustTargetNodeKey = selectedNodeKey;  // 同じ装着キー
        adjustTargetNodeId = newNodeId;
        adjustTargetIsAddedNode = true;
    }

    public static boolean adjustTargetIsAddedNode() {
        return adjustTargetIsAddedNode;
    }

    public static boolean hasAdjustSelection() {
        // Whether a selection exists is judged by the selected node key alone, not by the entity
        // id.
        return adjustSelectedNodeKey != null;
    }

    public static int adjustSelectedEntityId() {
        return adjustSelectedEntityId;
    }

    public static String adjustSelectedNodeKey() {
        return adjustSelectedNodeKey;
    }

    public static String adjustTargetNodeKey() {
        return adjustTargetNodeKey;
    }

    public static String adjustTargetNodeId() {
        return adjustTargetNodeId;
    }

    public static String adjustSelectedPartName() {
        return adjustSelectedPartName;
    }

    // ---- ベルト選択 (複数選択) ----
    // 1 台のエンティティに属するノードキーを選択順に保持する。デバウンスで同じキーの連打を防ぐ。

    private static int beltSelectionEntityId = -1;
    /**
     * LinkedHashSet gives fast membership checks for toggling and iterates in the order keys were
     * added.
     */
    private static final LinkedHashSet<String> beltSelectedNodeKeys = new LinkedHashSet<>();
    private static long beltToggleNanos;
    /**
     * Null until the first toggle, so the first call is never treated as a duplicate.
     */
    private static String beltToggleLastKey;
    private static final long BELT_TOGGLE_DEBOUNCE_NS = 500_000_000L;

    /**
     * ノードキーの選択をトグルする (選択済みなら解除、未選択なら追加)。
     * 同じキーが 500ms 以内に再度トグルされた場合は何もせず {@code false} を返す (デバウンス)。
     * {@code entityId} が現在の選択対象と異なる場合、古いキーは破棄され新しいエンティティが選択対象になる。
     */
    public static boolean toggleBeltSelection(int entityId, String attachmentNodeKey) {
        long now = System.nanoTime();
        // attachmentNodeKey must be non-null because equals is called on it. The last key and time
        // are updated even for a rejected duplicate, so repeated taps keep extending the window:
        // toggling "a" at 0, 0.3 s and 0.7 s accepts only the first call.
        boolean isDup = attachmentNodeKey.equals(beltToggleLastKey) && (now - beltToggleNanos) < BELT_TOGGLE_DEBOUNCE_NS;
        beltToggleLastKey = attachmentNodeKey;
        beltToggleNanos = now;
        if (isDup) {
            return false;
        }
        // A different entity discards the old keys, because the selection only ever holds one
        // entity's nodes.
        if (entityId != beltSelectionEntityId) {
            beltSelectedNodeKeys.clear();
            beltSelectionEntityId = entityId;
        }
        // 含まれていれば削除、なければ追加 (LinkedHashSet で順序を維持)
        if (!beltSelectedNodeKeys.remove(attachmentNodeKey)) {
            beltSelectedNodeKeys.add(attachmentNodeKey);
        }
        if (beltSelectedNodeKeys.isEmpty()) {
            beltSelectionEntityId = -1; // 最後の選択が解除されたら「選択なし」に戻す
        }
        return true;
    }

    public static int beltSelectionEntityId() {
        return beltSelectionEntityId;
    }

    public static java.util.List<String> beltSelectedNodeKeys() {
        // Returns an immutable snapshot, so callers cannot change the set and do not see later
        // toggles.
        return java.util.List.copyOf(beltSelectedNodeKeys);
    }

    public static void clearBeltSelection() {
        beltSelectedNodeKeys.clear();
        beltSelectionEntityId = -1;
    }
}
