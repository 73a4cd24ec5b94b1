package com.braberex.wtmc.part;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory part registry. Supports in-session overlays:
 *   - Node position offsets (apply on resolve, do NOT mutate base)
 *   - Added nodes, removed nodes and absolute node overrides
 * Mesh cache retains parsed {@link ObjMesh}es by "packId:partId".
 */
public final class PartRegistry {

    /**
     * Keyed by pack id in the order of the constructor list; a pack id that repeats overwrites the
     * earlier pack's value but keeps the earlier key position.
     */
    private final Map<String, PartPack> packsById = new LinkedHashMap<>();
    /**
     * Keyed "packId:partId" and evicted only by replacePartDefInMemory. Override changes never
     * touch it, so a base def and its patched form share one parsed mesh.
     */
    private final Map<String, ObjMesh> meshCache = new LinkedHashMap<>();

    /** Per (partId, nodeId) position offset added on resolve. Outer key is full "packId:partId". */
    private final Map<String, Map<String, double[]>> nodeOverrides = new ConcurrentHashMap<>();
    /** Nodes added in-session. Outer key is full "packId:partId". */
    private final Map<String, Map<String, PartDef.Node>> addedNodes = new ConcurrentHashMap<>();
    /** Nodes removed in-session (hidden until the part's overrides are cleared).
     *  Outer key is full "packId:partId"; inner is set of removed nodeIds. */
    private final Map<String, java.util.Set<String>> removedNodes = new ConcurrentHashMap<>();
    /** Per (fullPartId, nodeId) ABSOLUTE override — replaces node's pos AND dir wholesale.
     *  Each entry is a 6-element array: [px,py,pz,dx,dy,dz]. Mutually compatible with
     *  nodeOverrides (which is a delta on top of base) but at resolve() time abs wins. */
    private final Map<String, Map<String, double[]>> nodeAbsOverrides = new ConcurrentHashMap<>();
    /** Bumped whenever any override map mutates. */
    private volatile long overrideVersion = 0L;
    /** Cache of patched PartDef per (fullPartId). Cleared when overrides change. */
    private final Map<String, PartDef> patchedDefCache = new ConcurrentHashMap<>();

    /**
     * The registry holds the list's PartPack instances. It does not copy them;
     * replacePartDefInMemory later swaps in rebuilt packs.
     */
    public PartRegistry(List<PartPack> packs) {
        for (PartPack pack : packs) {
            packsById.put(pack.id(), pack);
        }
    }

    public Map<String, PartPack> packsById() {
        return Collections.unmodifiableMap(packsById);
    }

    /**
     * Returns null for a null id, an id without ':', an unknown pack or an unknown part. Otherwise
     * returns the base def, or a patched copy when any in-session overlay exists for the id.
     */
    public PartDef resolve(String fullId) {
        if (fullId == null) return null;
        // Splits at the first colon, so "a:b:c" looks up pack "a" and part "b:c".
        int sep = fullId.indexOf(':');
        if (sep < 0) return null;
        String packId = fullId.substring(0, sep);
        String partId = fullId.substring(sep + 1);
        PartPack pack = packsById.get(packId);
        if (pack == null) return null;
        PartDef def = pack.parts().get(partId);
        if (def == null) return null;

        Map<String, double[]> overrides = nodeOverrides.get(fullId);
        Map<String, PartDef.Node> added = addedNodes.get(fullId);
        java.util.Set<String> removed = removedNodes.get(fullId);
        Map<String, double[]> absOverrides = nodeAbsOverrides.get(fullId);
        boolean hasOverrides = overrides != null && !overrides.isEmpty();
        boolean hasAdded = added != null && !added.isEmpty();
        boolean hasRemoved = removed != null && !removed.isEmpty();
        boolean hasAbsOverrides = absOverrides != null && !absOverrides.isEmpty();
        // With no overlays the pack's own instance is returned, which lets ownerPack match it by
        // identity.
        if (!hasOverrides && !hasAdded && !hasRemoved && !hasAbsOverrides) return def;

        // One patched def is cached per full id. Every mutator removes this entry, so the next
        // call rebuilds it from the current maps. Absent or empty overlay maps are passed as empty
        // maps so the builder never sees null.
        return patchedDefCache.computeIfAbsent(fullId, k -> applyNodeOverrides(def,
                hasOverrides ? overrides : Map.of(),
                hasAdded ? added : Map.of(),
                hasRemoved ? removed : Set.of(),
                hasAbsOverrides ? absOverrides : Map.of()));
    }

    /**
     * Finds the pack by part id, then accepts the def only if it is the pack's own instance or the
     * currently cached patched copy. Returns null for anything else, including defs from before a
     * replacement.
     */
    public PartPack ownerPack(PartDef partDef) {
        if (partDef == null) return null;
        for (PartPack pack : packsById.values()) {
            PartDef owned = pack.parts().get(partDef.id());
            if (owned != null && owned.id().equals(partDef.id())) {
                // Match by identity OR by patched form — pack.parts() holds the original
                // PartDef instance(s). resolve() may return a patched copy with
                // node overrides applied; that copy is not identical, but still
                // belongs to this pack.
                if (owned == partDef || isPatchedFormOf(pack, owned, partDef)) {
                    return pack;
                }
            }
        }
        return null;
    }

    private boolean isPatchedFormOf(PartPack pack, PartDef original, PartDef candidate) {
        // Since resolve() keys by "packId:partId", check whether patchedDefCache currently holds candidate.
        String fullId = pack.id() + ":" + original.id();
        // Identity against the current cache entry only. A patched def handed out before a later
        // override change no longer matches, because that change removed the entry.
        return patchedDefCache.get(fullId) == candidate;
    }

    /**
     * Returns null for a def without a model, a def no pack owns, or an IOException on the OBJ.
     * Failures are not cached, so they are retried on every call.
     */
    public ObjMesh getOrLoadMesh(PartDef partDef) {
        if (partDef == null || partDef.model() == null || partDef.model().isEmpty()) return null;
        PartPack pack = ownerPack(partDef);
        if (pack == null) return null;
        // The part id is used and not the def instance, so all patched forms of a part hit the
        // same cache entry.
        String cacheKey = pack.id() + ":" + partDef.id();
        ObjMesh cached = meshCache.get(cacheKey);
        if (cached != null) return cached;

        PackSource source = pack.source();
        try (InputStream in = source.open(partDef.model())) {
            ObjMesh mesh = ObjParser.parse(in);

            // Best-effort material auto-parse: resolve library names relative
            // to the OBJ directory. Missing or unreadable files are
            // skipped — no hard error.
            for (String mtlName : List.copyOf(mesh.materials.keySet())) {
                // The material names come from a copy taken before the loop, so the loop does not
                // walk the live map that parseInto receives through mesh.
                String mtlPath = resolveSibling(partDef.model(), mtlName);
                if (mtlPath != null && source.exists(mtlPath)) {
                    try (InputStream mtlIn = source.open(mtlPath)) {
                        // A failing material file skips only that file. An IOException from the
                        // OBJ itself goes to the outer catch and yields null.
                        MtlParser.parseInto(mesh, mtlIn);
                    } catch (IOException ignored) { /* skip */ }
                }
            }

            // Hide groups matching any hiddenGroups prefix
            if (!partDef.hiddenGroups().isEmpty()) {
                // The first matching prefix hides the group. Groups that match no prefix keep the
                // visibility they were parsed with.
                for (ObjMesh.Group g : mesh.groups.values()) {
                    for (String prefix : partDef.hiddenGroups()) {
                        if (g.name != null && g.name.startsWith(prefix)) {
                            g.visible = false;
                            break;
                        }
                    }
                }
            }

            // Auto-detect armor plates: groups matching any prefix in
            // the armor's plate groups are registered as extra armor groups.
            if (partDef.armor() != null && !partDef.armor().plateGroups().isEmpty()) {
                java.util.Set<String> plateNames = new HashSet<>();
                for (ObjMesh.Group g : mesh.groups.values()) {
                    if (g.name == null) continue;
                    for (String prefix : partDef.armor().plateGroups()) {
                        if (g.name.startsWith(prefix)) {
                            plateNames.add(g.name); break;
                        }
                    }
                }
                // The extra armor group set is only assigned when at least one group matched.
                if (!plateNames.isEmpty()) mesh.setExtraArmorGroups(plateNames);
            }

            // The mesh is stored only after hiding and plate detection, so a cache hit returns it
            // already post-processed.
            meshCache.put(cacheKey, mesh);
            return mesh;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * For example "models/tank/hull.obj" and "hull.mtl" give "models/tank/hull.mtl". A model path
     * without '/' returns the sibling name unchanged.
     */
    private static String resolveSibling(String modelPath, String siblingName) {
        int slash = modelPath.lastIndexOf('/');
        if (slash < 0) return siblingName;
        return modelPath.substring(0, slash + 1) + siblingName;
    }

    /** Set a position offset for a node (delta from the base definition). Pass null to clear. */
    public void setNodeOverride(String fullPartId, String nodeId, double[] delta) {
        // The delta is cloned on store, so later changes to the caller's array have no effect.
        // Only indexes 0–2 are read when resolving.
        if (fullPartId == null || nodeId == null) return;
        // The per-part map is created even when clearing with null, which leaves an empty map
        // behind. resolve treats an empty map as no overrides.
        Map<String, double[]> perPart = nodeOverrides.computeIfAbsent(fullPartId, k -> new ConcurrentHashMap<>());
        if (delta == null) {
            perPart.remove(nodeId);
        } else {
            perPart.put(nodeId, delta.clone());
        }
        // Dropping the cached patched def and bumping the version happen on every call, even when
        // nothing changed.
        patchedDefCache.remove(fullPartId);
        overrideVersion++;
    }

    /** Get current override (delta) for node, or null. */
    public double[] getNodeOverride(String fullPartId, String nodeId) {
        Map<String, double[]> perPart = nodeOverrides.get(fullPartId);
        if (perPart == null) return null;
        double[] delta = perPart.get(nodeId);
        // Returns a copy, so callers cannot edit the stored delta in place.
        return delta == null ? null : delta.clone();
    }

    /** All overrides for a part. */
    public Map<String, double[]> nodeOverridesFor(String fullPartId) {
        Map<String, double[]> perPart = nodeOverrides.get(fullPartId);
        if (perPart == null || perPart.isEmpty()) return Map.of();
        // Defensive copy
        Map<String, double[]> copy = new LinkedHashMap<>();
        for (var e : perPart.entrySet()) copy.put(e.getKey(), e.getValue().clone());
        return copy;
    }

    /** Drop all overrides, added nodes and removed nodes for the part. */
    public void clearNodeOverrides(String fullPartId) {
        // All four overlay maps are cleared. The cache and version are touched only if at least
        // one of them had an entry.
        boolean hadOverrides = nodeOverrides.remove(fullPartId) != null;
        boolean hadAdded = addedNodes.remove(fullPartId) != null;
        boolean hadRemoved = removedNodes.remove(fullPartId) != null;
        boolean hadAbsOverrides = nodeAbsOverrides.remove(fullPartId) != null;
        if (hadOverrides || hadAdded || hadRemoved || hadAbsOverrides) {
            patchedDefCache.remove(fullPartId);
            overrideVersion++;
        }
    }

    /** Mark a node as removed in-session. Equivalent to a quick soft-delete:
     *  the resolved PartDef simply omits the node. The base definition is not
     *  touched; the node stays hidden until the part's overrides are cleared.
     *  If the node was added in-session (i.e. not in the base PartDef yet),
     *  we delegate to removeAddedNode so addedNodes is kept consistent.
     */
    public boolean removeNode(String fullPartId, String nodeId) {
        if (fullPartId == null || nodeId == null) return false;
        // Added-in-session nodes: must remove from addedNodes, not removedNodes.
        if (isAddedNode(fullPartId, nodeId)) return removeAddedNode(fullPartId, nodeId);
        // Existence is checked on the resolved def. A node that is already removed is not found
        // there, so a second removal returns false.
        PartDef def = resolve(fullPartId);
        if (def == null) return false;
        boolean exists = def.nodes().stream().anyMatch(n -> nodeId.equals(n.id()));
        if (!exists) return false;
        // A concurrent key set, matching the concurrent maps used for the other overlays.
        java.util.Set<String> perPart = removedNodes.computeIfAbsent(fullPartId, k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
        boolean added = perPart.add(nodeId);
        if (added) {
            // Drop any prior position overrides for this node.
            Map<String, double[]> overridesForPart = nodeOverrides.get(fullPartId);
            if (overridesForPart != null) overridesForPart.remove(nodeId);
            Map<String, double[]> absOverridesForPart = nodeAbsOverrides.get(fullPartId);
            if (absOverridesForPart != null) absOverridesForPart.remove(nodeId);
            patchedDefCache.remove(fullPartId);
            overrideVersion++;
        }
        return added;
    }

    /** True if the node is currently flagged as removed for this part. */
    public boolean isRemovedNode(String fullPartId, String nodeId) {
        java.util.Set<String> perPart = removedNodes.get(fullPartId);
        return perPart != null && perPart.contains(nodeId);
    }

    /** All currently-removed node ids for a part (defensive copy). */
    public java.util.Set<String> removedNodeIds(String fullPartId) {
        java.util.Set<String> perPart = removedNodes.get(fullPartId);
        return perPart == null ? Set.of() : Set.copyOf(perPart);
    }

    /**
     * Set an absolute (position + direction) override for a node. Replaces
     * node.pos AND node.dir at resolve() time. Pass null to clear.
     */
    public void setNodeAbsOverride(String fullPartId, String nodeId, double[] posAndDir) {
        // The array must hold at least 6 values: pos in indexes 0–2 and dir in indexes 3–5. It is
        // cloned on store.
        if (fullPartId == null || nodeId == null) return;
        Map<String, double[]> perPart = nodeAbsOverrides.computeIfAbsent(fullPartId, k -> new ConcurrentHashMap<>());
        if (posAndDir == null) perPart.remove(nodeId);
        else perPart.put(nodeId, posAndDir.clone());
        patchedDefCache.remove(fullPartId);
        overrideVersion++;
    }

    public double[] getNodeAbsOverride(String fullPartId, String nodeId) {
        Map<String, double[]> perPart = nodeAbsOverrides.get(fullPartId);
        if (perPart == null) return null;
        double[] v = perPart.get(nodeId);
        return v == null ? null : v.clone();
    }

    public java.util.Set<String> nodeAbsOverrideIds(String fullPartId) {
        Map<String, double[]> perPart = nodeAbsOverrides.get(fullPartId);
        return perPart == null ? Set.of() : Set.copyOf(perPart.keySet());
    }

    /** Bumped whenever any override map mutates. */
    public long overrideVersion() {
        return overrideVersion;
    }

    /** Build a new PartDef with position deltas applied to nodes and added
     *  nodes folded into the node list. Doesn't mutate original. Removed
     *  nodes are filtered out. Absolute overrides replace pos+dir wholesale. */
    private static PartDef applyNodeOverrides(PartDef def,
                                              Map<String, double[]> overrides,
                                              Map<String, PartDef.Node> added,
                                              java.util.Set<String> removed,
                                              Map<String, double[]> absOverrides) {
        // Added nodes are appended after the base nodes, in the per-part map's iteration order.
        List<PartDef.Node> baseNodes = new ArrayList<>(def.nodes());
        for (PartDef.Node n : added.values()) baseNodes.add(n);

        List<PartDef.Node> patchedNodes = new ArrayList<>(baseNodes.size());
        for (PartDef.Node n : baseNodes) {
            // Removed nodes are filtered out of the resolved def entirely.
            if (removed.contains(n.id()) && added.get(n.id()) != n) continue;
            // The removed set hides only base nodes; an added node with the same id stays.
            double[] pos = n.pos();
            double[] dir = n.dir();
            double[] delta = overrides.get(n.id());
            if (delta != null) {
                // The delta is added to the base pos. For example (1, 0, 2) plus (0.5, 0, 0) gives
                // (1.5, 0, 2). dir is left as is.
                pos = new double[] { pos[0] + delta[0], pos[1] + delta[1], pos[2] + delta[2] };
            }
            double[] abs = absOverrides.get(n.id());
            // This runs after the delta, so an absolute entry overwrites both pos and dir, and the
            // delta has no effect.
            if (abs != null) {
                pos = new double[] { abs[0], abs[1], abs[2] };
                dir = new double[] { abs[3], abs[4], abs[5] };
            }
            // Untouched nodes are reused by reference, so only changed nodes become new instances.
            if (pos == n.pos() && delta == null && abs == null) {
                patchedNodes.add(n);
            } else {
                PartDef.Node moved = new PartDef.Node(n.id(), n.type(), pos, dir, n.traverse(), n.animatedGroup());
                moved.setAccepts(n.accepts());
                patchedNodes.add(moved);
            }
        }
        // Every field except the node list is carried over from the base def.
        PartDef patched = new PartDef(
                def.format(), def.id(), def.name(), def.category(),
                def.model(), def.texture(), def.massKg(), def.structureHp(),
                patchedNodes, def.slots(), def.armor(), def.hitbox(), def.tags(),
                def.weapon(), def.mobility(), def.engine(), def.crew(),
                def.ammo(), def.fuel(), def.wing(), def.wheel(),
                def.buoyancy(), def.doubleSided(), def.animatedGroups(), def.groupAliases(),
                def.gearbox(), def.extraWeapons(), def.turretDrive(), def.rangefinder());
        patched.setThermal(def.thermal());
        patched.setLandingGear(def.landingGear());
        patched.setJetExhaust(def.jetExhaust());
        patched.setControlSurfaces(def.controlSurfaces());
        patched.setHiddenGroups(def.hiddenGroups());
        return patched;
    }

    /**
     * Add a new node in-session. Returns true if added (false if id clashes
     * with existing base or added node, or part not found).
     */
    public boolean addNode(String fullPartId, PartDef.Node node) {
        // Returns false for a null part id, a null node, or a null or empty node id.
        if (fullPartId == null || node == null || node.id() == null || node.id().isEmpty()) return false;
        PartDef def = resolve(fullPartId);
        if (def == null) return false;
        // Ids are checked against the resolved list, which is base nodes plus added nodes minus
        // removed nodes.
        for (PartDef.Node existing : def.nodes()) {
            if (existing.id().equals(node.id())) return false;
        }
        java.util.Map<String, PartDef.Node> perPart = addedNodes.computeIfAbsent(fullPartId, k -> new ConcurrentHashMap<>());
        // The node is stored by reference and is not copied.
        perPart.put(node.id(), node);
        patchedDefCache.remove(fullPartId);
        overrideVersion++;
        return true;
    }

    /** Remove an in-session added node (does not touch base pack). Also drops any
     *  delta and absolute override entries keyed by the same nodeId so a re-add doesn't
     *  inherit a stale position offset. */
    public boolean removeAddedNode(String fullPartId, String nodeId) {
        // Only the delta and absolute entries are dropped with the node. Clears the cache and bumps
        // the version only when a node was actually removed.
        if (fullPartId == null || nodeId == null) return false;
        Map<String, PartDef.Node> perPart = addedNodes.get(fullPartId);
        if (perPart == null) return false;
        if (perPart.remove(nodeId) != null) {
            Map<String, double[]> overridesForPart = nodeOverrides.get(fullPartId);
            if (overridesForPart != null) overridesForPart.remove(nodeId);
            Map<String, double[]> absOverridesForPart = nodeAbsOverrides.get(fullPartId);
            if (absOverridesForPart != null) absOverridesForPart.remove(nodeId);
            patchedDefCache.remove(fullPartId);
            overrideVersion++;
            return true;
        }
        return false;
    }

    /** True if the given node was added in-session to the part. */
    public boolean isAddedNode(String fullPartId, String nodeId) {
        Map<String, PartDef.Node> perPart = addedNodes.get(fullPartId);
        return perPart != null && perPart.containsKey(nodeId);
    }

    /** Defensive copy of added node ids for a part. */
    public java.util.Set<String> addedNodeIds(String fullPartId) {
        Map<String, PartDef.Node> perPart = addedNodes.get(fullPartId);
        return perPart == null ? Set.of() : Set.copyOf(perPart.keySet());
    }

    /** Generate an auto-incrementing node id with given type prefix for a part. */
    public String suggestNodeId(String fullPartId, String type) {
        // For type "wheel" with wheel_1 and wheel_2 already present this gives "wheel_3". Ids come
        // from the resolved def. An unknown part always gets "<type>_1".
        PartDef def = resolve(fullPartId);
        java.util.Set<String> existingIds = new HashSet<>();
        if (def != null) {
            for (PartDef.Node n : def.nodes()) existingIds.add(n.id());
        }
        int i = 1;
        String candidate;
        do {
            candidate = type + "_" + i;
            i++;
        } while (existingIds.contains(candidate));
        return candidate;
    }

    /**
     * Replace a PartDef in its owning pack's in-memory map directly.
     * Side effects: rebuilds the pack record with the new def and
     * invalidates the per-part node-override and mesh caches so any subsequent
     * {@link #resolve(String)} starts from the fresh definition.
     *
     * <p>This is a deliberately lightweight mutation hook — analogous to
     * {@link #addNode} / {@link #removeNode} / {@link #setNodeOverride} —
     * not a full disk save.
     */
    public void replacePartDefInMemory(PartPack pack, PartDef newDef) {
        // Only the argument's id is used. The registry's current pack for that id is the one that
        // gets rebuilt.
        if (pack == null || newDef == null) return;
        PartPack current = packsById.get(pack.id());
        if (current == null) return;
        Map<String, PartDef> parts = new LinkedHashMap<>(current.parts());
        // put replaces an existing def with the same id or appends a new one.
        parts.put(newDef.id(), newDef);
        PartPack updated = new PartPack(
                current.id(), current.version(), current.name(), current.authors(),
                current.description(), current.dependencies(), current.license(),
                current.source(), parts);
        // The old def instance is no longer in parts(), so ownerPack stops matching it and the
        // mesh for it is not reached again.
        packsById.put(current.id(), updated);
        // Drop stale overrides and cached mesh tied to the new def's id.
        clearNodeOverrides(current.id() + ":" + newDef.id());
        // With overrides and the mesh dropped, the next resolve starts from newDef and the next
        // getOrLoadMesh reparses the model.
        meshCache.remove(current.id() + ":" + newDef.id());
    }
}
