package com.braberex.wtmc.blueprint;

import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.PartTransformResolver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Blueprint editor used by the machine builder. The editor holds a working
 * copy of a {@link Blueprint}; every mutator first snapshots the current
 * state for a single-step {@link #undo()}.
 *
 * <p>Part definitions are resolved through a {@link PartRegistry}.</p>
 */
public final class BlueprintEditor {

    private final PartRegistry registry;

    /** the working copy; replaced (not mutated) on undo */
    private Blueprint blueprint;

    /** next numeric suffix used by {@link #allocateNodeKey()} */
    private int nextNodeSuffix;

    /** single undo snapshot */
    private Blueprint undoSnapshot;

    private BlueprintEditor(PartRegistry registry, Blueprint blueprint) {
        this.registry = registry;
        this.blueprint = blueprint;
        this.nextNodeSuffix = computeNextNodeSuffix(blueprint);
        // A fresh editor has nothing to undo.
        this.undoSnapshot = null;
    }

    // ---- factories ---------------------------------------------------

    /**
     * Creates a new editor whose blueprint is a single root node 'n0' with
     * the given hull part. Throws if the resolution / category check fails.
     */
    public static BlueprintEditor createNew(String hullFullId, PartRegistry registry) {
        BlueprintEditor editor = createNewOrNull(hullFullId, registry, null);
        // createNewOrNull hides the reason. Resolving again tells an unknown id (including a null
        // registry) apart from a wrong category.
        if (editor == null) {
            // re-run the check to produce a meaningful exception message
            PartDef def = registry == null ? null : registry.resolve(hullFullId);
            if (def == null) {
                throw new IllegalArgumentException("unknown part id: " + hullFullId);
            }
            throw new IllegalArgumentException("part '" + hullFullId
                    + "' is category '" + def.category() + "', expected 'hull'");
        }
        return editor;
    }

    /**
     * Like {@link #createNew(String, PartRegistry)} but does not throw on
     * bad input. When the part id cannot be resolved or is not a hull, the
     * issue is appended to {@code issuesOut} (if non-null) and the method
     * returns {@code null}.
     */
    public static BlueprintEditor createNewOrNull(String hullFullId, PartRegistry registry,
                                                  List<ValidationIssue> issuesOut) {
        PartDef def = registry == null ? null : registry.resolve(hullFullId);
        if (def == null) {
            if (issuesOut != null) {
                // An unresolved part blocks spawning (E001), while a wrong category only blocks
                // saving (E003).
                issuesOut.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK, "root",
                        "part reference '" + hullFullId + "' could not be resolved"));
            }
            return null;
        }
        if (!"hull".equals(def.category())) {
            if (issuesOut != null) {
                issuesOut.add(new ValidationIssue("E003", ValidationIssue.Severity.SAVE_BLOCK, "root",
                        "part '" + hullFullId + "' is category '" + def.category()
                                + "', expected 'hull' for the root node"));
            }
            return null;
        }
        Blueprint bp = new Blueprint();
        // Format 1 with root n0, so the editor's first allocated key will be n1.
        bp.setFormat(1);
        bp.setRoot("n0");
        bp.parts().put("n0", new Blueprint.PartEntry(hullFullId, null, null));
        return new BlueprintEditor(registry, bp);
    }

    /** wraps a blueprint that already exists */
    public static BlueprintEditor forExisting(Blueprint blueprint, PartRegistry registry) {
        // The editor works on a copy, so edits never reach the caller's blueprint.
        return new BlueprintEditor(registry, blueprint.copy());
    }

    // ---- mutators ----------------------------------------------------

    /**
     * Attaches {@code partFullId} at {@code parentNodeKey}/{@code parentNodeId}.
     *
     * <p>Returns an empty list on success (a fresh node key is allocated and
     * used) or a non-empty issue list describing why the attach is illegal.
     * The blueprint is <strong>not</strong> mutated when issues are returned.</p>
     *
     * <p>Checks performed (in order): part resolvable, parent node key exists,
     * parent part resolvable, attached part has a {@code mount} node, parent
     * node id exists, mount node type matches parent node type, parent node
     * currently unoccupied.</p>
     */
    public List<ValidationIssue> attach(String parentNodeKey, String parentNodeId, String partFullId) {
        List<ValidationIssue> issues = new ArrayList<>();
        PartDef childDef = registry == null ? null : registry.resolve(partFullId);
        if (childDef == null) {
            issues.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK,
                    parentNodeKey, "part reference '" + partFullId + "' could not be resolved"));
            return issues;
        }

        Blueprint.PartEntry parentEntry = blueprint.parts().get(parentNodeKey);
        if (parentEntry == null) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK,
                    parentNodeKey, "parent node key '" + parentNodeKey + "' does not exist in this blueprint"));
            return issues;
        }
        // registry is non-null here, because a null registry already returned E001 for the child
        // part.
        PartDef parentDef = registry.resolve(parentEntry.part());
        if (parentDef == null) {
            issues.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK,
                    parentNodeKey, "parent part reference '" + parentEntry.part() + "' could not be resolved"));
            return issues;
        }

        PartDef.Node mountNode = findNodeById(childDef, "mount");
        if (mountNode == null) {
            issues.add(new ValidationIssue("E003", ValidationIssue.Severity.SAVE_BLOCK,
                    parentNodeKey, "part '" + childDef.id() + "' has no 'mount' node so it cannot be attached to anything"));
            return issues;
        }

        PartDef.Node parentNode = findNodeById(parentDef, parentNodeId);
        if (parentNode == null) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK,
                    parentNodeKey, "parent node id '" + parentNodeId + "' does not exist on part '"
                            + parentDef.id() + "'"));
            return issues;
        }

        if (!mountNode.type().equals(parentNode.type())) {
            issues.add(new ValidationIssue("E003", ValidationIssue.Severity.SAVE_BLOCK,
                    parentNodeKey, "mount type '" + mountNode.type() + "' of part '" + childDef.id()
                            + "' does not match parent node type '" + parentNode.type() + "' ('"
                            + parentNodeKey + "/" + parentNodeId + "')"));
            return issues;
        }

        // single occupancy: scan existing parts for any 'at' that points at this node
        String occupant = findChildAt(parentNodeKey, parentNodeId);
        if (occupant != null) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK,
                    parentNodeKey, "parent node '" + parentNodeKey + "/" + parentNodeId
                            + "' is already occupied by node '" + occupant + "'"));
            return issues;
        }

        // commit
        snapshotForUndo();
        String newKey = allocateNodeKey();
        blueprint.parts().put(newKey, new Blueprint.PartEntry(partFullId,
                new String[]{parentNodeKey, parentNodeId}, null));
        return List.of();
    }

    private String findChildAt(String parentNodeKey, String parentNodeId) {
        for (Map.Entry<String, Blueprint.PartEntry> e : blueprint.parts().entrySet()) {
            Blueprint.PartEntry entry = e.getValue();
            // Entries without 'at' (the root) have no parent and can never occupy a node.
            if (entry.at() == null) continue;
            // Returns the first occupant found. attach's check keeps there from ever being more
            // than one.
            if (parentNodeKey.equals(entry.parentNodeKey()) && parentNodeId.equals(entry.parentNodeId())) {
                return e.getKey();
            }
        }
        return null;
    }

    public List<ValidationIssue> setMirror(String nodeKey, boolean mirror) {
        List<ValidationIssue> issues = new ArrayList<>();
        Blueprint.PartEntry entry = blueprint.parts().get(nodeKey);
        if (entry == null) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK,
                    nodeKey, "node key '" + nodeKey + "' does not exist in this blueprint"));
            return issues;
        }
        // The root cannot be mirrored; this is checked after existence, so an unknown key reports
        // the missing key first.
        if (nodeKey.equals(blueprint.root())) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK,
                    nodeKey, "the root part cannot be mirrored"));
            return issues;
        }
        snapshotForUndo();
        // The entry is replaced under the same key; its attachment and part stay the same.
        blueprint.parts().put(nodeKey, entry.withMirror(mirror));
        return List.of();
    }

    public boolean isMirrored(String nodeKey) {
        Blueprint.PartEntry entry = blueprint.parts().get(nodeKey);
        // An unknown node key reads as not mirrored.
        return entry != null && entry.mirror();
    }

    /**
     * Sets the camera pick position of the <em>first</em> view. Convenience
     * wrapper that delegates to {@link #setViewPos(int, Vector3f)} with index 0.
     */
    public void setViewPos(Vector3f pos) {
        setViewPos(0, pos);
    }

    /**
     * Sets the camera pick position of view slot {@code index}. Grows the
     * views list with default entries when {@code index} is past the end
     * (so callers can sequentially allocate slots 0, 1, 2, ...).
     */
    public void setViewPos(int index, Vector3f pos) {
        snapshotForUndo();
        // index must be non-negative. Slots past the end are filled with origin, distance 4.0
        // defaults first.
        List<Blueprint.View> views = ensureViewIndex(index);
        // The null check covers null entries already stored in the views list. An existing
        // distance is kept when only the position changes.
        float dist = (views.get(index) != null) ? views.get(index).dist() : 4.0F;
        views.set(index, new Blueprint.View(pos, dist));
        blueprint.setViews(views);
    }

    /** Sets the distance of the first view (index 0). */
    public void setViewDist(float dist) {
        setViewDist(0, dist);
    }

    /** Sets the distance of view slot {@code index}. Grows the list as needed. */
    public void setViewDist(int index, float dist) {
        // Clamped to [0.5, 32]. For example, 100 becomes 32 and 0.1 becomes 0.5.
        float clamped = Math.max(0.5F, Math.min(32.0F, dist));
        snapshotForUndo();
        List<Blueprint.View> views = ensureViewIndex(index);
        Vector3f pos = views.get(index) != null ? views.get(index).pos() : new Vector3f(0f, 0f, 0f);
        views.set(index, new Blueprint.View(pos, clamped));
        blueprint.setViews(views);
    }

    /** Clears every view slot. */
    public void clearView() {
        snapshotForUndo();
        blueprint.setViews(null);
    }

    /**
     * Removes view slot {@code index}. Subsequent slots shift down. No-op
     * when {@code index} is out of range.
     */
    public void removeView(int index) {
        List<Blueprint.View> views = new ArrayList<>(blueprint.views());
        // An out-of-range index returns before snapshotting, so it leaves the undo state alone.
        if (index < 0 || index >= views.size()) return;
        snapshotForUndo();
        views.remove(index);
        blueprint.setViews(views);
    }

    /** the first view */
    public Blueprint.View view() {
        return blueprint.view();
    }

    /** all views set on this blueprint */
    public List<Blueprint.View> views() {
        return blueprint.views();
    }

    /** copies the views list, growing it with default entries so {@code views.get(index)} is addressable */
    private List<Blueprint.View> ensureViewIndex(int index) {
        List<Blueprint.View> views = new ArrayList<>(blueprint.views());
        while (views.size() <= index) views.add(new Blueprint.View(new Vector3f(0f, 0f, 0f), 4.0F));
        return views;
    }

    /**
     * Detaches the part at {@code nodeKey} together with its entire subtree.
     * The root cannot be detached. Modules attached to any detached node
     * are also removed.
     */
    public List<ValidationIssue> detach(String nodeKey) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (!blueprint.parts().containsKey(nodeKey)) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK,
                    nodeKey, "node key '" + nodeKey + "' does not exist in this blueprint"));
            return issues;
        }
        if (nodeKey.equals(blueprint.root())) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK,
                    nodeKey, "the root node cannot be detached"));
            return issues;
        }
        // The subtree is collected before snapshotting and before any removal. Removing while
        // scanning would lose descendants whose parent entry is already gone.
        List<String> toRemove = collectSubtree(nodeKey);
        snapshotForUndo();
        for (String key : toRemove) blueprint.parts().remove(key);
        // clean up orphaned modules
        blueprint.modules().keySet().removeIf(moduleKey -> {
            int slash = moduleKey.indexOf('/');
            String ownerNodeKey = slash < 0 ? moduleKey : moduleKey.substring(0, slash);
            return toRemove.contains(ownerNodeKey);
        });
        return List.of();
    }

    /** returns nodeKey itself plus all of its descendants */
    private List<String> collectSubtree(String nodeKey) {
        // Repeated passes until nothing is added, so the result does not depend on map iteration
        // order. A child seen before its parent joins on a later pass. For example, with n0 <- n1
        // <- n2, detaching n1 gives [n1, n2].
        List<String> result = new ArrayList<>();
        result.add(nodeKey);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Map.Entry<String, Blueprint.PartEntry> e : blueprint.parts().entrySet()) {
                String key = e.getKey();
                if (result.contains(key)) continue;
                Blueprint.PartEntry entry = e.getValue();
                if (entry.at() == null) continue;
                if (result.contains(entry.parentNodeKey())) {
                    result.add(key);
                    changed = true;
                }
            }
        }
        return result;
    }

    /**
     * Installs, replaces or (when {@code moduleFullId} is {@code null})
     * removes a module on the given slot.
     *
     * @param slotKey   {@code "nodeKey/slotId"}
     * @param moduleFullId module to install, or {@code null} to remove
     * @param load      explicit ammo load; when null / empty for an
     *                  ammo_rack slot, the editor synthesises a default
     *                  load of the first shell name from any gun whose
     *                  caliber matches the module's, repeated up to the
     *                  slot's capacity. Ignored for non-ammo slots.
     *                  For a non-null but size-mismatching ammo load,
     *                  validation rules apply unchanged
     */
    public List<ValidationIssue> setModule(String slotKey, String moduleFullId,
                                           List<String> load) {
        List<ValidationIssue> issues = new ArrayList<>();
        // The key is split at the first '/', so everything after it, further slashes included, is
        // the slot id.
        int slash = slotKey.indexOf('/');
        if (slash < 0) {
            issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK,
                    slotKey, "module key must be of the form 'nodeKey/slotId'"));
            return issues;
        }
        String nodeKey = slotKey.substring(0, slash);
        String slotId = slotKey.substring(slash + 1);
        Blueprint.PartEntry ownerEntry = blueprint.parts().get(nodeKey);
        if (ownerEntry == null) {
            issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK,
                    slotKey, "module slot refers to node key '" + nodeKey
                            + "' which does not exist in parts"));
            return issues;
        }
        PartDef ownerPart = registry == null ? null : registry.resolve(ownerEntry.part());
        if (ownerPart == null) {
            issues.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK,
                    slotKey, "owner part reference '" + ownerEntry.part() + "' could not be resolved"));
            return issues;
        }
        PartDef.Slot slot = findSlotById(ownerPart, slotId);
        if (slot == null) {
            issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK,
                    slotKey, "slot id '" + slotId + "' does not exist on part '" + ownerPart.id() + "'"));
            return issues;
        }

        // Removal succeeds even when the slot holds no module, and it still replaces the undo
        // snapshot. The slot must still exist on the owner part.
        if (moduleFullId == null) {
            snapshotForUndo();
            blueprint.modules().remove(slotKey);
            return List.of();
        }

        // registry is non-null here, because ownerPart could only resolve through it.
        PartDef moduleDef = registry.resolve(moduleFullId);
        if (moduleDef == null) {
            issues.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK,
                    slotKey, "module reference '" + moduleFullId + "' could not be resolved"));
            return issues;
        }

        // A slot type missing from SLOT_TYPE_TO_CATEGORY rejects every module, so adding a slot
        // type requires a new entry here.
        String expectedCategory = SLOT_TYPE_TO_CATEGORY.get(slot.type());
        if (expectedCategory == null) {
            issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK,
                    slotKey, "slot type '" + slot.type() + "' is not a known slot type"));
            return issues;
        }
        if (!expectedCategory.equals(moduleDef.category())) {
            issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK,
                    slotKey, "module category '" + moduleDef.category() + "' is not accepted by slot type '"
                            + slot.type() + "' (expects '" + expectedCategory + "')"));
            return issues;
        }

        // ammo_rack: auto-fill the load when the caller did not supply one;
        // honour an explicit load as long as it stays within capacity and
        // every shell type is defined by some gun on this vehicle
        if ("ammo_rack".equals(slot.type())) {
            // An explicit non-empty load is kept as given and only validated. A null or empty load
            // is replaced by the default, which may itself be empty when no matching gun exists
            // yet.
            if (load == null || load.isEmpty()) {
                load = defaultLoadFor(moduleDef, slot);
            }
            List<ValidationIssue> ammoIssues = validateAmmoLoad(slotKey, load,
                    moduleDef, slot);
            if (!ammoIssues.isEmpty()) return ammoIssues;
        }

        snapshotForUndo();
        blueprint.modules().put(slotKey, new Blueprint.ModuleEntry(moduleFullId, load));
        return List.of();
    }

    /**
     * builds a default ammo load: the first shell name from any gun
     * whose caliber matches the ammo module's, repeated up to the
     * slot's capacity. Returns an empty list when no compatible gun
     * exists yet
     */
    private List<String> defaultLoadFor(PartDef ammoModule, PartDef.Slot slot) {
        // A module without an ammo block, or a slot with no size or a non-positive size, gets an
        // empty load. That empty load still goes through validateAmmoLoad.
        if (ammoModule.ammo() == null || slot.size() == null || slot.size() <= 0) {
            return List.of();
        }
        double caliber = ammoModule.ammo().caliberMm();
        for (Blueprint.PartEntry entry : blueprint.parts().values()) {
            PartDef def = registry == null ? null : registry.resolve(entry.part());
            if (def == null) continue;
            java.util.List<PartDef.Weapon> weapons = new java.util.ArrayList<>();
            if (def.weapon() != null) weapons.add(def.weapon());
            weapons.addAll(def.extraWeapons());
            // Caliber must match exactly (double ==). The first matching gun in parts iteration
            // order wins, and its first shell in the shells map's key order fills the slot.
            for (PartDef.Weapon w : weapons) {
                if (w.caliberMm() == caliber && !w.shells().isEmpty()) {
                    String shellName = w.shells().keySet().iterator().next();
                    // For example, a slot size of 3 with first shell name X gives [X, X, X].
                    int count = slot.size().intValue();
                    List<String> load = new java.util.ArrayList<>(count);
                    for (int i = 0; i < count; i++) load.add(shellName);
                    return load;
                }
            }
        }
        return List.of();
    }

    /** pre-flight check of an ammo load against the slot capacity and the guns on this vehicle */
    private List<ValidationIssue> validateAmmoLoad(String slotKey,
                                                      List<String> load,
                                                      PartDef ammoModule,
                                                      PartDef.Slot slot) {
        List<ValidationIssue> issues = new ArrayList<>();
        List<String> effectiveLoad = load == null ? List.of() : load;
        // A slot with no size has no capacity limit. Every problem found is collected rather than
        // returning at the first one.
        if (slot.size() != null && effectiveLoad.size() > slot.size()) {
            issues.add(new ValidationIssue("E009", ValidationIssue.Severity.SPAWN_BLOCK, slotKey,
                    "ammo load has " + effectiveLoad.size() + " rounds but slot capacity is " + slot.size().intValue()));
        }
        // collect all guns on the blueprint
        List<PartDef.Weapon> guns = new ArrayList<>();
        for (Blueprint.PartEntry entry : blueprint.parts().values()) {
            // registry is not null-checked here. The only caller, setModule, reaches this point
            // after resolving through the registry.
            PartDef def = registry.resolve(entry.part());
            if (def == null) continue;
            if (def.weapon() != null) guns.add(def.weapon());
            guns.addAll(def.extraWeapons());
        }
        // -1 stands in for a missing ammo block. It then passes the caliber check only when no gun
        // is installed or a gun reports -1.
        double ammoCaliber = ammoModule.ammo() == null ? -1 : ammoModule.ammo().caliberMm();
        boolean caliberMatchesAnyGun = false;
        for (PartDef.Weapon gun : guns) {
            if (gun.caliberMm() == ammoCaliber) { caliberMatchesAnyGun = true; break; }
        }
        // only refuse a caliber mismatch when at least one gun is
        // installed, so ammo can be fitted before any gun
        if (!guns.isEmpty() && !caliberMatchesAnyGun) {
            issues.add(new ValidationIssue("E009", ValidationIssue.Severity.SPAWN_BLOCK, slotKey,
                    "ammo caliber " + ammoCaliber + "mm does not match any gun's caliber_mm on this vehicle"));
        }
        // A shell name is accepted if any gun defines it, not only a gun of the ammo's caliber.
        for (String shellName : effectiveLoad) {
            boolean foundInAnyGun = false;
            for (PartDef.Weapon gun : guns) {
                if (gun.shells().containsKey(shellName)) { foundInAnyGun = true; break; }
            }
            if (!foundInAnyGun) {
                issues.add(new ValidationIssue("E009", ValidationIssue.Severity.SPAWN_BLOCK, slotKey,
                        "shell type '" + shellName + "' is not defined by any gun's 'shells' on this vehicle"));
            }
        }
        return issues;
    }

    /** slot type to the module category it accepts */
    private static final Map<String, String> SLOT_TYPE_TO_CATEGORY = Map.ofEntries(
            Map.entry("crew_seat", "crew"),
            Map.entry("ammo_rack", "ammo"),
            Map.entry("engine", "engine"),
            Map.entry("fuel_tank", "fuel_tank"),
            Map.entry("radio", "radio"),
            Map.entry("optics", "optics"),
            Map.entry("fire_ext", "fire_ext"),
            Map.entry("gearbox", "gearbox"),
            Map.entry("turret_drive", "turret_drive"),
            Map.entry("rangefinder", "rangefinder"),
            Map.entry("thermal", "thermal"));

    /**
     * Adds one belt to the blueprint. Validates that {@code wheelNodeKeys}
     * has at least 2 entries, all of which resolve to part definitions of
     * category {@code wheel} and all of which sit on the same side of the
     * vehicle (determined by the sign of their composed-translation x
     * component, compared with the first wheel off the center line).
     * Returns an empty list on success or a non-empty issue list
     * describing the violated rule (E011).
     */
    public List<ValidationIssue> addBelt(List<String> wheelNodeKeys) {
        List<ValidationIssue> issues = new ArrayList<>();
        // The length check comes first, so a short list reports only this issue and skips the
        // per-wheel checks.
        if (wheelNodeKeys == null || wheelNodeKeys.size() < 2) {
            issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK,
                    "belts", "a belt needs at least 2 wheel node keys"));
            return issues;
        }
        issues.addAll(validateBeltWheels(wheelNodeKeys));
        if (!issues.isEmpty()) return issues;
        snapshotForUndo();
        blueprint.belts().add(new Blueprint.BeltEntry(wheelNodeKeys));
        return List.of();
    }

    public List<ValidationIssue> removeBelt(int index) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (index < 0 || index >= blueprint.belts().size()) {
            issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK,
                    "belts", "belt index " + index + " does not exist (have "
                            + blueprint.belts().size() + ")"));
            return issues;
        }
        snapshotForUndo();
        // Later belts shift down by one, so indices held by callers move.
        blueprint.belts().remove(index);
        return List.of();
    }

    /**
     * A read-only view of the live belt list, so it reflects later edits until undo or replaceAll
     * swaps the blueprint.
     */
    public List<Blueprint.BeltEntry> belts() {
        return java.util.Collections.unmodifiableList(blueprint.belts());
    }

    public List<ValidationIssue> setBeltOffsetX(int index, double offsetX) {
        List<ValidationIssue> issues = requireBeltIndex(index);
        if (!issues.isEmpty()) return issues;
        // clamp to a playable range
        double clamped = clamp(offsetX, BELT_OFFSET_X_MIN, BELT_OFFSET_X_MAX);
        snapshotForUndo();
        blueprint.belts().set(index, blueprint.belts().get(index).withOffsetX(clamped));
        return List.of();
    }

    public List<ValidationIssue> setBeltWidth(int index, double width) {
        List<ValidationIssue> issues = requireBeltIndex(index);
        if (!issues.isEmpty()) return issues;
        double clamped = clamp(width, BELT_WIDTH_MIN, BELT_WIDTH_MAX);
        snapshotForUndo();
        blueprint.belts().set(index, blueprint.belts().get(index).withWidth(clamped));
        return List.of();
    }

    public List<ValidationIssue> setBeltThickness(int index, double thickness) {
        List<ValidationIssue> issues = requireBeltIndex(index);
        if (!issues.isEmpty()) return issues;
        double clamped = clamp(thickness, BELT_THICKNESS_MIN, BELT_THICKNESS_MAX);
        snapshotForUndo();
        blueprint.belts().set(index, blueprint.belts().get(index).withThickness(clamped));
        return List.of();
    }

    private List<ValidationIssue> requireBeltIndex(int index) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (index < 0 || index >= blueprint.belts().size()) {
            issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK,
                    "belts", "belt index " + index + " does not exist (have "
                            + blueprint.belts().size() + ")"));
        }
        return issues;
    }

    private static final double BELT_OFFSET_X_MIN = -3.0, BELT_OFFSET_X_MAX = 3.0;
    private static final double BELT_WIDTH_MIN   = 0.05, BELT_WIDTH_MAX   = 2.0;
    private static final double BELT_THICKNESS_MIN = 0.0, BELT_THICKNESS_MAX = 0.5;

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private List<ValidationIssue> validateBeltWheels(List<String> wheelNodeKeys) {
        List<ValidationIssue> issues = new ArrayList<>();
        // PartTransformResolver composes each node's transform, so a wheel's side reflects where
        // its parents put it, not its own local offset. The map is built once per call, before the
        // loop over wheel keys.
        Map<String, Matrix4f> transforms = PartTransformResolver.resolve(blueprint, registry);
        Boolean sideIsLeft = null;
        for (String nodeKey : wheelNodeKeys) {
            Blueprint.PartEntry entry = blueprint.parts().get(nodeKey);
            if (entry == null) {
                issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK,
                        nodeKey, "belt references node key '" + nodeKey + "' which does not exist in this blueprint"));
                continue;
            }
            PartDef def = registry == null ? null : registry.resolve(entry.part());
            if (def == null) {
                issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK,
                        nodeKey, "belt references node '" + nodeKey + "' whose part reference could not be resolved"));
                continue;
            }
            if (!"wheel".equals(def.category())) {
                issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK,
                        nodeKey, "belt references node '" + nodeKey + "' which is category '"
                                + def.category() + "', expected 'wheel'"));
                continue;
            }
            // side-check off the composed transform
            Matrix4f t = transforms.get(nodeKey);
            // A wheel without a resolved transform is skipped for the side check but still counts
            // toward the belt.
            if (t == null) continue;     // node has no resolved transform
            // In JOML, m30 is the translation x of the composed matrix. Positive x beyond 0.05
            // counts as left and negative x beyond -0.05 as right. For example, x = 0.8 is left, x
            // = -0.8 is right, and x = 0.03 falls in the dead zone and is skipped.
            boolean isLeft = t.m30() > 0.05f;
            boolean isRight = t.m30() < -0.05f;
            if (!isLeft && !isRight) continue;   // dead-center wheel: ambiguous, accept
            // The first off-center wheel fixes the side for the whole belt. Each later wheel on
            // the other side adds its own issue, because the loop never stops early.
            if (sideIsLeft == null) {
                sideIsLeft = isLeft;
            } else if (sideIsLeft != isLeft) {
                issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK,
                        nodeKey, "belt mixes wheels from both sides of the vehicle ("
                                + "node '" + nodeKey + "' is on the opposite side from an earlier wheel in this belt)"));
            }
        }
        return issues;
    }

    /**
     * Replaces the editor's blueprint wholesale with a copy of
     * {@code replacement}. The previous blueprint becomes the undo snapshot.
     */
    public void replaceAll(Blueprint replacement) {
        snapshotForUndo();
        // Copied so later changes to the caller's object do not leak in. The suffix is recomputed
        // because the key set may be entirely different.
        this.blueprint = replacement.copy();
        this.nextNodeSuffix = computeNextNodeSuffix(this.blueprint);
    }

    // ---- undo / serialisation ---------------------------------------

    /** captures the current blueprint as the undo snapshot */
    private void snapshotForUndo() {
        undoSnapshot = blueprint.copy();
    }

    public boolean undo() {
        if (undoSnapshot == null) return false;
        // Single-step undo: the snapshot becomes the live blueprint and is cleared, so a second
        // undo returns false. Two edits in a row keep only the state before the last one.
        blueprint = undoSnapshot;
        undoSnapshot = null;
        // Recomputed from the restored parts, so a key freed by undoing an attach can be handed
        // out again.
        nextNodeSuffix = computeNextNodeSuffix(blueprint);
        return true;
    }

    /**
     * Returns a deep copy of the editor's current blueprint with the given
     * meta information attached and a fresh {@code requires} map collected
     * from every part entry and every module entry.
     */
    public Blueprint toBlueprint(String name, String author, String vehicleClass, String description) {
        Blueprint out = blueprint.copy();
        // The creation time is Instant.now() in ISO-8601 form, so every call, including each
        // validate, stamps a new time.
        Blueprint.Meta meta = new Blueprint.Meta(name, author, Instant.now().toString(), vehicleClass, description);
        out.setMeta(meta);
        Map<String, String> requires = new LinkedHashMap<>();
        collectRequiresInto(requires, out.parts().values().stream().map(Blueprint.PartEntry::part));
        collectRequiresInto(requires, out.modules().values().stream().map(Blueprint.ModuleEntry::module));
        out.setRequires(requires);
        return out;
    }

    private void collectRequiresInto(Map<String, String> requires, Stream<String> fullIds) {
        // Parts are streamed before modules. With putIfAbsent the first entry per pack id wins,
        // and its value has the form ">=" plus the pack version. Ids that are null or
        // unresolvable, packs that cannot be found, and a null registry add nothing.
        fullIds.forEach(fullId -> {
            if (registry == null) return;
            if (fullId == null) return;
            PartDef def = registry.resolve(fullId);
            if (def == null) return;
            PartPack pack = registry.ownerPack(def);
            if (pack == null) return;
            requires.putIfAbsent(pack.id(), ">=" + pack.version());
        });
    }

    // ---- validation -------------------------------------------------

    /**
     * Runs the static blueprint validator against the editor's current state.
     *
     * @param registryForValidation source of part definitions
     * @param limits                input fuse
     * @return every detected issue; an empty list means the blueprint is
     *     ready to save / spawn
     */
    public List<ValidationIssue> validate(PartRegistry registryForValidation, Limits limits) {
        // Missing meta fields default to "" for name and author and "ground" for vehicle class.
        // requires is collected with the editor's registry, while validation uses
        // registryForValidation.
        Blueprint snapshot = toBlueprint(blueprint.meta() == null || blueprint.meta().name() == null ? "" : blueprint.meta().name(),
                blueprint.meta() == null || blueprint.meta().author() == null ? "" : blueprint.meta().author(),
                blueprint.meta() == null || blueprint.meta().vehicleClass() == null ? "ground" : blueprint.meta().vehicleClass(),
                blueprint.meta() == null ? null : blueprint.meta().description());
        return BlueprintValidator.validate(snapshot, registryForValidation, limits);
    }

    // ---- read-only views ---------------------------------------------

    public java.util.Map<String, Blueprint.PartEntry> parts() {
        return Collections.unmodifiableMap(blueprint.parts());
    }

    public java.util.Map<String, Blueprint.ModuleEntry> modules() {
        return Collections.unmodifiableMap(blueprint.modules());
    }

    public String root() {
        return blueprint.root();
    }

    public boolean canUndo() {
        return undoSnapshot != null;
    }

    // ---- internal helpers -------------------------------------------

    /** monotonically increasing key allocator, skipping any collisions */
    private String allocateNodeKey() {
        // The suffix advances even past taken keys, so keys are never reused within one editor
        // state. It only repeats after undo or replaceAll recompute it.
        String key;
        do {
            key = "n" + nextNodeSuffix;
            nextNodeSuffix++;
        } while (blueprint.parts().containsKey(key));
        return key;
    }

    /**
     * Takes the largest numeric suffix among keys of the form n<digits> and adds 1. Keys that do
     * not parse are ignored. For example, keys n0, n3 and nX give 4, and an empty parts map gives
     * 0.
     */
    private static int computeNextNodeSuffix(Blueprint bp) {
        int max = -1;
        for (String key : bp.parts().keySet()) {
            if (key.length() > 1 && key.charAt(0) == 'n') {
                try {
                    int n = Integer.parseInt(key.substring(1));
                    if (n > max) max = n;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return max + 1;
    }

    private static PartDef.Node findNodeById(PartDef def, String id) {
        // A null node id finds nothing, which attach reports as a missing parent node.
        if (id == null) return null;
        for (PartDef.Node n : def.nodes()) {
            if (id.equals(n.id())) return n;
        }
        return null;
    }

    private static PartDef.Slot findSlotById(PartDef def, String id) {
        for (PartDef.Slot s : def.slots()) {
            if (id.equals(s.id())) return s;
        }
        return null;
    }
}
