package com.braberex.wtmc.edit;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintEditor;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.WTMCEntities;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3218;

/** Per-player edit session: the blueprint editor state and the edit-mode vehicle entity. */
public final class EditSession {

    private final UUID playerId;
    private final BlueprintEditor editor;
    private final PartRegistry registry;
    /**
     * Not final because start() assigns it after construction. end() never clears it, so vehicle()
     * still returns the entity after the session ends.
     */
    private VehicleEntity vehicle;
    private final class_243 startPos;
    private final class_3218 world;

    private String selectedPartId; // WTMC part currently under the player's crosshair

    // Node-adjust (ノード調整) mode; turning it off clears the node selection and the remove mode.
    private boolean nodeAdjustMode;
    /**
     * Never reset in this class, so the warning appears at most once per session, across repeated
     * toggles of node-adjust mode.
     */
    private boolean nodeAdjustWarningShown; // the node-adjust warning was already shown once
    private String selectedNodeKey; // selected blueprint node slot
    private String lastAddedNodeId; // nodeId of the most recent ノード追加
    private Blueprint.Meta preservedMeta; // loaded-blueprint meta to keep (name/author/...)
    private boolean nodeRemoveMode;

    private EditSession(UUID playerId, BlueprintEditor editor, PartRegistry registry,
                        class_3218 world, class_243 startPos) {
        this.playerId = playerId;
        this.editor = editor;
        this.registry = registry;
        this.world = world;
        this.startPos = startPos;
    }

    public static EditSession start(UUID playerId, BlueprintEditor editor, PartRegistry registry,
                                    class_3218 world, class_243 pos, float yaw) {
        // resync runs before the vehicle is handed to world.method_8649, so the entity carries the
        // assembled blueprint from its first appearance. No meta is adopted yet, so the defaults
        // "(unsaved)", "" and "ground" are used.
        EditSession s = new EditSession(playerId, editor, registry, world, pos);
        s.vehicle = new VehicleEntity(WTMCEntities.VEHICLE, world);
        s.vehicle.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0f);
        s.vehicle.setEditing(true);
        s.resync();
        world.method_8649(s.vehicle);
        return s;
    }

    public UUID playerId() {
        return playerId;
    }

    public BlueprintEditor editor() {
        return editor;
    }

    public PartRegistry registry() {
        return registry;
    }

    public VehicleEntity vehicle() {
        return vehicle;
    }

    public class_243 startPos() {
        return startPos;
    }

    public class_3218 world() {
        return world;
    }

    /** WTMC part id currently under the player's crosshair, or null. */
    public String selectedPartId() {
        return selectedPartId;
    }

    public void setSelectedPartId(String id) {
        this.selectedPartId = id;
    }

    /** Pushes the freshly assembled blueprint to the edit vehicle. */
    public void resync() {
        if (vehicle != null && vehicle.method_5805()) {
            vehicle.setBlueprint(currentBlueprint());
        }
    }

    /** A Blueprint assembled from the in-edit parts. */
    public Blueprint currentBlueprint() {
        return editor.toBlueprint(currentName(), currentAuthor(), currentVehicleClass(), currentDescription());
    }

    /** A savable Blueprint using the given name/author. */
    public Blueprint toSavedBlueprint(String name, String author) {
        // Only name and author come from the caller. The vehicle class and description still come
        // from the adopted meta, falling back to "ground" and null.
        return editor.toBlueprint(name, author, currentVehicleClass(), currentDescription());
    }

    private String currentName() {
        var meta = peekMeta();
        return meta != null && meta.name() != null ? meta.name() : "(unsaved)";
    }

    private String currentAuthor() {
        var meta = peekMeta();
        return meta != null && meta.author() != null ? meta.author() : "";
    }

    private String currentVehicleClass() {
        var meta = peekMeta();
        return meta != null && meta.vehicleClass() != null ? meta.vehicleClass() : "ground";
    }

    private String currentDescription() {
        var meta = peekMeta();
        // Unlike the other meta fields, the description has no non-null fallback and stays null
        // without meta.
        return meta == null ? null : meta.description();
    }

    private Blueprint.Meta peekMeta() {
        return preservedMeta;
    }

    /** Keeps a loaded blueprint's metadata (name/author/...) for the assembled blueprint. */
    public void adoptMeta(Blueprint.Meta meta) {
        // Replaces the whole meta. Passing null reverts every field to its default. The vehicle is
        // refreshed immediately.
        this.preservedMeta = meta;
        resync();
    }

    /** Removes the vehicle entity (edit mode exit). */
    public void end() {
        // Only a live vehicle (method_5805) is removed. The field keeps its reference either way.
        if (vehicle != null && vehicle.method_5805()) {
            vehicle.method_31472();
        }
    }

    // --- node / hinge adjustment mode ---

    public boolean isNodeAdjustMode() {
        return nodeAdjustMode;
    }

    public boolean nodeAdjustWarningAlreadyShown() {
        return nodeAdjustWarningShown;
    }

    public void markNodeAdjustWarningShown() {
        this.nodeAdjustWarningShown = true;
    }

    public void setNodeAdjustMode(boolean on) {
        this.nodeAdjustMode = on;
        // Turning the mode on keeps any earlier slot selection. Only turning it off clears the
        // selection and the remove mode.
        if (!on) {
            this.selectedNodeKey = null;
            this.nodeRemoveMode = false;
        }
    }

    public void setSelectedNodeKey(String key) {
        this.selectedNodeKey = key;
    }

    public String selectedNodeKey() {
        return selectedNodeKey;
    }

    /**
     * Shifts one node of the part type behind the given slot by a delta, accumulated as a
     * part override.
     *
     * @return false if the slot, part or node was not found.
     */
    public boolean adjustNode(String nodeKey, String nodeId, double dx, double dy, double dz) {
        // The slot only locates the part type. The override is stored per full part id, so every
        // slot using that type moves together. nodeId must be non-null.
        var entry = editor.parts().get(nodeKey);
        if (entry == null) return false;
        String full = entry.part();
        var def = registry.resolve(full);
        if (def == null) return false;
        boolean declared = def.nodes().stream().anyMatch(n -> nodeId.equals(n.id()));
        if (!declared) return false; // only nodes the part has
        var cur = registry.getNodeOverride(full, nodeId);
        // Deltas accumulate. The first call stores the delta itself. An existing override {0.5, 0,
        // 0} with dx 0.25 becomes {0.75, 0, 0}.
        double[] next = cur == null
                ? new double[] { dx, dy, dz }
                : new double[] { cur[0] + dx, cur[1] + dy, cur[2] + dz };
        registry.setNodeOverride(full, nodeId, next);
        resync();
        return true;
    }

    /** Full id of the part type behind the selected node slot, or null. */
    public String selectedFullPartId() {
        if (selectedNodeKey == null) return null;
        Blueprint.PartEntry e = editor.parts().get(selectedNodeKey);
        return e == null ? null : e.part();
    }

    /** ノード追加: adds a node to the part type behind the selected node slot. */
    public boolean addNodeAt(String role, String nodeId, double[] pos, double[] dir) {
        String full = selectedFullPartId();
        if (full == null) return false;
        boolean ok = registry.addNode(full, new PartDef.Node(nodeId, role, pos, dir, null));
        if (!ok) return false;
        // Recorded only after the registry accepts the node. A refused id leaves the previous
        // value in place.
        this.lastAddedNodeId = nodeId;
        resync();
        return true;
    }

    public String lastAddedNodeId() {
        return lastAddedNodeId;
    }

    /** Removes a node that was added to the selected part type. */
    public boolean removeNode(String nodeId) {
        String full = selectedFullPartId();
        if (full == null) return false;
        // Goes through removeAddedNode, unlike removeNodeAt, which calls registry.removeNode.
        boolean ok = registry.removeAddedNode(full, nodeId);
        if (ok) resync();
        return ok;
    }

    /** Whether the node id was added via ノード追加 on the selected part type. */
    public boolean isAddedNodeOnSelection(String nodeId) {
        String full = selectedFullPartId();
        return full != null && registry.isAddedNode(full, nodeId);
    }

    public boolean isNodeRemoveMode() {
        return nodeRemoveMode;
    }

    public void setNodeRemoveMode(boolean r) {
        this.nodeRemoveMode = r;
    }

    /** User-facing result of a node-removal attempt. */
    public enum RemoveNodeResult { REMOVED, NOT_FOUND, MOUNT_PROTECTED, IN_USE }

    /** Removes a node from the part type behind the slot; the mount node and occupied nodes are refused. */
    public RemoveNodeResult removeNodeAt(String nodeKey, String nodeId) {
        // Checked before the slot lookup, so "mount" is refused even for an unknown slot.
        if ("mount".equals(nodeId)) return RemoveNodeResult.MOUNT_PROTECTED;
        // a part is mounted on this node
        if (isNodeOccupied(nodeKey, nodeId)) return RemoveNodeResult.IN_USE;
        var e = editor.parts().get(nodeKey);
        if (e == null) return RemoveNodeResult.NOT_FOUND;
        boolean removed = registry.removeNode(e.part(), nodeId);
        if (!removed) return RemoveNodeResult.NOT_FOUND;
        resync();
        return RemoveNodeResult.REMOVED;
    }

    /** True if some part is mounted onto (parentNodeKey, parentNodeId) — i.e. the socket is in use. */
    private boolean isNodeOccupied(String parentNodeKey, String parentNodeId) {
        for (var e : editor.parts().values()) {
            // Only entries with a non-null at() count as occupants. parentNodeKey and parentNodeId
            // must be non-null.
            if (e.at() != null && parentNodeKey.equals(e.parentNodeKey())
                    && parentNodeId.equals(e.parentNodeId())) {
                return true;
            }
        }
        return false;
    }

    /** ノード編集: sets a node's absolute part-local position and direction. */
    public boolean editNode(String nodeKey, String nodeId, double[] pos, double[] dir) {
        var e = editor.parts().get(nodeKey);
        if (e == null) return false;
        String full = e.part();
        var def = registry.resolve(full);
        if (def == null) return false;
        boolean declared = def.nodes().stream().anyMatch(n -> nodeId.equals(n.id()));
        if (!declared) return false;
        // Packs position then direction into six values {px, py, pz, dx, dy, dz}. Both arrays need
        // at least three elements. This is a separate call from the delta override set by
        // adjustNode.
        registry.setNodeAbsOverride(full, nodeId,
                new double[] { pos[0], pos[1], pos[2], dir[0], dir[1], dir[2] });
        resync();
        return true;
    }
}
