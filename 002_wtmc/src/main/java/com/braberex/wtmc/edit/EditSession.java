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

/**
 * Active edit session state:
 * bundles the vehicle, the document, and the player's selection state.
 *
 * <ol>
 *   <li>Hold {@link BlueprintEditor} plus the preserved blueprint meta.</li>
 *   <li>After each editor mutation, call {@link #resync()} to regenerate the
 *       {@link Blueprint} and push it to the vehicle.</li>
 *   <li>On {@link #end()}, discard the edit vehicle.</li>
 * </ol>
 */
public final class EditSession {

    private final UUID playerId;
    private final BlueprintEditor editor;
    private final PartRegistry registry;
    private VehicleEntity vehicle;
    private final class_243 startPos;
    private final class_3218 world;

    /** Currently selected partId (clicked part). null = no selection. */
    private String selectedPartId;
    /** Whether node adjustment mode is active. */
    private boolean nodeAdjustMode;
    /** Whether the safety warning has already been shown. */
    private boolean nodeAdjustWarningShown;
    /** {@code blueprintNodeKey} of the part selected for node adjustment. */
    private String selectedNodeKey;
    /** The most recently added free node ID. */
    private String lastAddedNodeId;
    /** Blueprint meta to preserve as the edit base. */
    private Blueprint.Meta preservedMeta;

    private EditSession(UUID playerId, BlueprintEditor editor, PartRegistry registry,
                        class_3218 world, class_243 startPos) {
        this.playerId = playerId;
        this.editor = editor;
        this.registry = registry;
        this.world = world;
        this.startPos = startPos;
    }

    /**
     * Start a new session: create the vehicle at {@code spawnPos}, set
     * {@code editing=true}, and place the initial blueprint (empty editor result).
     */
    public static EditSession start(UUID playerId, BlueprintEditor editor,
                                    PartRegistry registry, class_3218 world,
                                    class_243 spawnPos, float yaw) {
        EditSession s = new EditSession(playerId, editor, registry, world, spawnPos);
        s.vehicle = new VehicleEntity(WTMCEntities.VEHICLE, world);
        s.vehicle.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, yaw, 0f);
        s.vehicle.setEditing(true);
        // Push an initial empty-ish blueprint; no parts yet.
        s.resync();
        world.method_8649(s.vehicle);
        return s;
    }

    public UUID playerId() { return playerId; }
    public BlueprintEditor editor() { return editor; }
    public PartRegistry registry() { return registry; }
    public VehicleEntity vehicle() { return vehicle; }
    public class_243 startPos() { return startPos; }
    public class_3218 world() { return world; }

    public String selectedPartId() { return selectedPartId; }
    public void setSelectedPartId(String partId) { this.selectedPartId = partId; }

    /** Regenerate the Blueprint and push it to the vehicle (for after editor mutations). */
    public void resync() {
        // A null vehicle, or one for which method_5805() is false, gets no update.
        if (vehicle == null || !vehicle.method_5805()) return;
        vehicle.setBlueprint(currentBlueprint());
    }

    /** Build the Blueprint from the editor state and the preserved meta. */
    public Blueprint currentBlueprint() {
        return editor.toBlueprint(
                currentName(),
                currentAuthor(),
                currentVehicleClass(),
                currentDescription());
    }

    private String currentName() {
        // Use the preserved name if available; otherwise a placeholder.
        Blueprint.Meta m = peekMeta();
        // Each field falls back on its own. For example, meta with name "Tank" and a null author
        // gives "Tank" and "". Without meta the result is "(unsaved)", "", "ground", and the
        // description is null.
        return m != null && m.name() != null ? m.name() : "(unsaved)";
    }

    private String currentAuthor() {
        Blueprint.Meta m = peekMeta();
        return m != null && m.author() != null ? m.author() : "";
    }

    private String currentVehicleClass() {
        Blueprint.Meta m = peekMeta();
        return m != null && m.vehicleClass() != null ? m.vehicleClass() : "ground";
    }

    private String currentDescription() {
        Blueprint.Meta m = peekMeta();
        return m == null ? null : m.description();
    }

    /** The preserved meta; null when none has been adopted. */
    private Blueprint.Meta peekMeta() {
        return preservedMeta;
    }

    /** Adopt meta (e.g. from a loaded blueprint) and resync the vehicle. */
    public void adoptMeta(Blueprint.Meta meta) {
        // Only the generated blueprint's meta changes. The editor's parts are left untouched.
        this.preservedMeta = meta;
        resync();
    }

    public void end() {
        if (vehicle != null && vehicle.method_5805()) {
            vehicle.method_31472();
        }
    }

    // -------------------------------- Node adjustment mode --------------------------------

    /** Whether node adjustment mode is active. */
    public boolean isNodeAdjustMode() { return nodeAdjustMode; }
    /** Whether the warning has already been shown for this session (one-time warning). */
    public boolean nodeAdjustWarningAlreadyShown() { return nodeAdjustWarningShown; }
    public void markNodeAdjustWarningShown() { this.nodeAdjustWarningShown = true; }
    public void setNodeAdjustMode(boolean on) {
        // Turning the mode off also clears the selected node and remove mode. The one-time warning
        // flag stays set for the rest of the session.
        this.nodeAdjustMode = on;
        if (!on) {
            selectedNodeKey = null;
            nodeRemoveMode = false;
        }
    }

    /** Set the {@code blueprintNodeKey} of the selected part (for node selection). */
    public void setSelectedNodeKey(String blueprintNodeKey) {
        this.selectedNodeKey = blueprintNodeKey;
    }

    public String selectedNodeKey() { return selectedNodeKey; }

    /**
     * Nudge the offset for {@code nodeId} on the specified part. {@code blueprintNodeKey}
     * identifies the part within the blueprint and {@code nodeId} is the node within that part.
     * Stored in the registry's node overrides; the blueprint stays untouched.
     *
     * @return false when the part or node cannot be resolved
     */
    public boolean adjustNode(String blueprintNodeKey, String nodeId,
                              double dx, double dy, double dz) {
        Blueprint.PartEntry entry = editor.parts().get(blueprintNodeKey);
        if (entry == null) return false;
        String fullPartId = entry.part();
        PartDef def = registry.resolve(fullPartId);
        if (def == null) return false;
        // The node must exist on the resolved definition. A null nodeId throws
        // NullPointerException here.
        boolean nodeExists = def.nodes().stream().anyMatch(n -> nodeId.equals(n.id()));
        if (!nodeExists) return false;

        // Nudges accumulate on top of any existing override. For example, a stored [0.5, 0, 0]
        // plus dx = 0.25 gives [0.75, 0, 0]. The override is keyed by the full part id, so every
        // entry using that part moves.
        double[] base = registry.getNodeOverride(fullPartId, nodeId);
        double[] next = base == null
                ? new double[]{dx, dy, dz}
                : new double[]{base[0] + dx, base[1] + dy, base[2] + dz};
        registry.setNodeOverride(fullPartId, nodeId, next);
        resync();
        return true;
    }

    // -------------------------------- Node add / remove --------------------------------

    /** Full partId of the currently selected part (resolved from {@code selectedNodeKey}). */
    public String selectedFullPartId() {
        // This is looked up fresh on each call, so it returns null once the selected entry leaves
        // the editor.
        if (selectedNodeKey == null) return null;
        var entry = editor.parts().get(selectedNodeKey);
        return entry == null ? null : entry.part();
    }

    /**
     * Add a free node to the selected part via the registry.
     */
    public boolean addNodeAt(String type, String nodeId,
                             double[] localPos, double[] localDir) {
        String fullPartId = selectedFullPartId();
        if (fullPartId == null) return false;
        boolean ok = registry.addNode(fullPartId, new PartDef.Node(nodeId, type, localPos, localDir, null));
        if (!ok) return false;
        // Updated only when the registry accepted the node.
        lastAddedNodeId = nodeId;
        resync();
        return true;
    }

    public String lastAddedNodeId() { return lastAddedNodeId; }

    /**
     * Remove a free node from the selected part. Only returns true when the node was added via {@code addNode}.
     */
    public boolean removeNode(String nodeId) {
        String fullPartId = selectedFullPartId();
        if (fullPartId == null) return false;
        boolean ok = registry.removeAddedNode(fullPartId, nodeId);
        if (ok) resync();
        return ok;
    }

    public boolean isAddedNodeOnSelection(String nodeId) {
        String fullPartId = selectedFullPartId();
        return fullPartId != null && registry.isAddedNode(fullPartId, nodeId);
    }

    // -------------------------------- Node removal mode --------------------------------

    /** Remove-mode on/off flag. */
    private boolean nodeRemoveMode;
    public boolean isNodeRemoveMode() { return nodeRemoveMode; }
    public void setNodeRemoveMode(boolean on) { this.nodeRemoveMode = on; }

    public enum RemoveNodeResult {
        /** Successfully removed the node. */
        REMOVED,
        /** nodeId does not exist or the part was not found. */
        NOT_FOUND,
        /** The mount node cannot be removed. */
        MOUNT_PROTECTED,
        /** Another part is currently attached to this node. */
        IN_USE
    }

    /**
     * Remove {@code nodeId} from the part identified by {@code blueprintNodeKey}.
     */
    public RemoveNodeResult removeNodeAt(String blueprintNodeKey, String nodeId) {
        // The mount node cannot be removed.
        if ("mount".equals(nodeId)) return RemoveNodeResult.MOUNT_PROTECTED;
        // If another part is currently attached to this node, block removal.
        if (isNodeOccupied(blueprintNodeKey, nodeId)) return RemoveNodeResult.IN_USE;

        // Checks run in this order: mount, then occupancy, then lookup. So "mount" reports
        // MOUNT_PROTECTED, and an occupied node reports IN_USE, even when the key has no entry.
        Blueprint.PartEntry entry = editor.parts().get(blueprintNodeKey);
        if (entry == null) return RemoveNodeResult.NOT_FOUND;
        String fullPartId = entry.part();
        // Removal is keyed by the full part id, so it affects every blueprint entry that uses the
        // same part.
        boolean ok = registry.removeNode(fullPartId, nodeId);
        if (!ok) return RemoveNodeResult.NOT_FOUND;
        resync();
        return RemoveNodeResult.REMOVED;
    }

    /** Whether another part is currently attached to the given parent key + nodeId. */
    private boolean isNodeOccupied(String parentNodeKey, String nodeId) {
        for (Blueprint.PartEntry e : editor.parts().values()) {
            // Entries whose at() is null never count as attached, even when their parent key and
            // node match.
            if (e.at() != null
                    && parentNodeKey.equals(e.parentNodeKey())
                    && nodeId.equals(e.parentNodeId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrite {@code nodeId}'s absolute position and direction on the specified part
     * by registering an absolute override in the registry.
     *
     * @param blueprintNodeKey the key in the blueprint of the target part
     * @param nodeId target node ID within that part
     * @param pos new absolute position {@code [x, y, z]}
     * @param dir new absolute direction {@code [dx, dy, dz]}
     * @return false when the part or node cannot be resolved
     */
    public boolean editNode(String blueprintNodeKey, String nodeId, double[] pos, double[] dir) {
        Blueprint.PartEntry entry = editor.parts().get(blueprintNodeKey);
        if (entry == null) return false;
        String fullPartId = entry.part();
        PartDef def = registry.resolve(fullPartId);
        if (def == null) return false;
        boolean nodeExists = def.nodes().stream().anyMatch(n -> nodeId.equals(n.id()));
        if (!nodeExists) return false;
        // Position and direction are packed into one array [x, y, z, dx, dy, dz]. Both arrays need
        // at least three elements, or an ArrayIndexOutOfBoundsException is thrown.
        registry.setNodeAbsOverride(fullPartId, nodeId,
                new double[]{pos[0], pos[1], pos[2], dir[0], dir[1], dir[2]});
        resync();
        return true;
    }
}
