/*
 * Checks a blueprint against the loaded part packs and optional limits, and returns every problem
 * found as a list of coded issues, each with a severity. validate is the single entry point. It
 * first applies the format gate and the pack version requirements. It then resolves every part and
 * module id through the registry into two insertion-ordered maps, and builds the attachment tree
 * from each node's 'at'. The tree's reachable set and child lists are passed, with both resolved
 * maps, to each later check in a fixed order. Those checks skip most entries an earlier stage
 * already reported, and only an unsupported format stops the run early.
 */
package com.braberex.wtmc.blueprint;

import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.PartTransformResolver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Matrix4f;

/**
 * Validates a {@link Blueprint} against a {@link PartRegistry} and a set of {@link Limits}.
 * <p>
 * Every problem found is reported as a {@link ValidationIssue} in the returned list; checks continue after an
 * error wherever the resolved parts and modules allow it, so the caller gets the full list in one pass.
 */
public final class BlueprintValidator {

    /**
     * Used with matches(), so the whole trimmed requirement must be '>=', then optional
     * whitespace, then three dot-separated digit runs. For example '>= 1.4.0' passes, while
     * '1.4.0', '>=1.4' and '>=1.4.0-rc' are rejected as E002.
     */
    private static final Pattern DEP_PATTERN = Pattern.compile(">=\\s*(\\d+)\\.(\\d+)\\.(\\d+)");

    /** スロット type → 許可される module category 対応表。 */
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
            Map.entry("thermal", "thermal")
    );

    /**
     * Only static methods are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private BlueprintValidator() {
    }

    /**
     * @param limits 上限値、{@code null} で上限チェックをスキップ
     */
    public static List<ValidationIssue> validate(Blueprint bp, PartRegistry registry, Limits limits) {
        // Issues accumulate in discovery order: load warnings, then format, pack requirements,
        // unresolved parts and modules, and then each structural check in turn.
        List<ValidationIssue> issues = new ArrayList<>();
        // Warnings collected while the blueprint was loaded are added first, so they are returned
        // even when the format check below returns early.
        issues.addAll(bp.loadWarnings());

        // Only format 1 and below are accepted. A newer format returns at once with just the load
        // warnings and E007, and none of the later checks run.
        if (bp.format() > 1) {
            issues.add(new ValidationIssue("E007", ValidationIssue.Severity.SAVE_BLOCK, "format",
                    "blueprint format " + bp.format() + " is newer than supported (max 1)"));
            return issues;
        }

        // A null registry is treated as having no packs, so every required pack below is reported
        // as not loaded (E001).
        Map<String, PartPack> packsById = registry == null ? Map.of() : registry.packsById();

        // Each requires entry maps a pack id to a version expression. A missing pack, a malformed
        // expression and a too-old version are each reported, and the loop moves on to the next
        // pack.
        for (Map.Entry<String, String> req : bp.requires().entrySet()) {
            String packId = req.getKey();
            String requirement = req.getValue();
            PartPack pack = packsById.get(packId);
            if (pack == null) {
                issues.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK, packId,
                        "required pack '" + packId + "' is not loaded"));
                continue;
            }
            // A null requirement becomes the empty string, which fails the pattern and is reported
            // as E002 instead of throwing.
            Matcher m = DEP_PATTERN.matcher(requirement == null ? "" : requirement.trim());
            if (!m.matches()) {
                issues.add(new ValidationIssue("E002", ValidationIssue.Severity.SPAWN_BLOCK, packId,
                        "requirement '" + requirement + "' on pack '" + packId
                                + "' is not a supported '>=x.y.z' expression"));
                continue;
            }
            // The captured groups are rejoined without '>=' so that compareSemver sees a plain
            // 'x.y.z'; for '>= 2.0.1' this gives '2.0.1'.
            String required = m.group(1) + "." + m.group(2) + "." + m.group(3);
            // Only a loaded version strictly lower than the requirement fails. For example, loaded
            // '1.9.9' against '2.0.0' compares 1 < 2 on the first field and reports E002, while an
            // equal version passes.
            if (compareSemver(pack.version(), required) < 0) {
                issues.add(new ValidationIssue("E002", ValidationIssue.Severity.SPAWN_BLOCK, packId,
                        "requires pack '" + packId + "' " + requirement + " but loaded version is " + pack.version()));
            }
        }

        // Parts that resolve are kept under their node key in blueprint iteration order.
        // Unresolved parts are reported here and left out, which is how later checks recognise
        // them as already reported. With a null registry nothing resolves.
        Map<String, PartDef> resolvedParts = new LinkedHashMap<>();
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            String fullId = e.getValue().part();
            PartDef def = registry == null ? null : registry.resolve(fullId);
            if (def == null) {
                issues.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK, nodeKey,
                        "part reference '" + fullId + "' could not be resolved"));
                continue;
            }
            resolvedParts.put(nodeKey, def);
        }
        // Modules are resolved the same way, keyed by their full 'nodeKey/slotId' module key. A
        // module on a resolved node can therefore still be absent here when its own id fails.
        Map<String, PartDef> resolvedModules = new LinkedHashMap<>();
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            String key = e.getKey();
            String fullId = e.getValue().module();
            PartDef def = registry == null ? null : registry.resolve(fullId);
            if (def == null) {
                issues.add(new ValidationIssue("E001", ValidationIssue.Severity.SPAWN_BLOCK, key,
                        "module reference '" + fullId + "' could not be resolved"));
                continue;
            }
            resolvedModules.put(key, def);
        }

        // Runs before the consistency checks because they rely on the reachable set and the child
        // lists it returns. When the root is invalid, that set is empty and the reachable-filtered
        // checks find nothing.
        TreeInfo tree = validateTree(bp, issues);

        // 以降の整合性チェックはパーツ/モジュール定義が解決できた部分について可能な限り実行する(途中で止めない方針)
        validateNodeTypes(bp, resolvedParts, tree, issues);
        // Slots and categories are checked for every module, including modules on unreachable
        // nodes, while the guns used for ammo matching come only from reachable parts.
        validateSlotsAndAmmo(bp, resolvedParts, resolvedModules, tree, issues);
        // The whole limits check is skipped when limits is null.
        validateLimits(bp, resolvedParts, resolvedModules, tree, limits, issues);
        // Runs even when the tree is broken. With an empty reachable set it reports all three E006
        // issues, because nothing counts toward them.
        validateRequired(bp, resolvedParts, resolvedModules, tree, issues);
        // Adds only WARN-severity issues.
        validateWarnings(bp, resolvedParts, resolvedModules, tree, issues);
        // Runs last and resolves part transforms on its own, separately from the offset
        // calculation used for the dimension limit.
        validateBelts(bp, resolvedParts, registry, issues);
        return issues;
    }

    /**
     * Checks each belt: at least two wheels, every key an existing node of category {@code wheel},
     * and all off-centerline wheels on the same side of the vehicle.
     */
    private static void validateBelts(Blueprint bp, Map<String, PartDef> resolvedParts, PartRegistry registry, List<ValidationIssue> issues) {
        // Transforms are resolved only when the blueprint has at least one belt.
        if (bp.belts().isEmpty()) {
            return;
        }
        // Resolved once for the whole blueprint and then looked up per wheel. A wheel with no
        // entry in this map is skipped for the side test.
        Map<String, Matrix4f> transforms = PartTransformResolver.resolve(bp, registry);
        for (Blueprint.BeltEntry belt : bp.belts()) {
            // The count is of listed keys, so a belt naming the same wheel twice still passes.
            // Fewer than two keys reports one E011 and skips the rest of that belt.
            if (belt.wheels().size() < 2) {
                issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK, "belts",
                        "a belt needs at least 2 wheel node keys"));
                continue;
            }
            // Stays null until the first wheel that is clearly off the centerline; that wheel
            // fixes the side every later wheel of this belt is compared with.
            Boolean sideIsLeft = null;
            for (String nodeKey : belt.wheels()) {
                // Tested against the blueprint's own parts. A key naming a node whose part failed
                // to resolve passes here and is skipped on the next step, so it is not reported
                // twice.
                if (!bp.parts().containsKey(nodeKey)) {
                    issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                            "belt references node key '" + nodeKey + "' which does not exist in this blueprint"));
                    continue;
                }
                PartDef def = resolvedParts.get(nodeKey);
                if (def == null) {
                    continue; // E001 already reported for this node by validate
                }
                if (!"wheel".equals(def.category())) {
                    issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                            "belt references node '" + nodeKey + "' which is category '" + def.category() + "', expected 'wheel'"));
                    continue;
                }
                // One side only: a single belt must not mix wheels from the left and right of the vehicle.
                Matrix4f transform = transforms.get(nodeKey);
                if (transform == null) {
                    continue;
                }
                // m30 is the x component of the transform's translation. Above 0.05 counts as left
                // and below -0.05 as right, so x = 1.2 is left, x = -1.2 is right and x = 0.03
                // falls in the centerline band.
                boolean isLeft = transform.m30() > 0.05F;
                boolean isRight = transform.m30() < -0.05F;
                if (!isLeft && !isRight) {
                    continue; // dead-on-centerline wheels aren't this check's concern
                }
                // Each later wheel on the other side adds its own E011. A belt of left, right,
                // right wheels therefore reports two issues, both against the right-side wheels.
                if (sideIsLeft == null) {
                    sideIsLeft = isLeft;
                } else if (sideIsLeft != isLeft) {
                    issues.add(new ValidationIssue("E011", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                            "belt mixes wheels from both sides of the vehicle (node '" + nodeKey
                                    + "' is on the opposite side from an earlier wheel in this belt)"));
                }
            }
        }
    }

    /** {@link #validateTree} が到達可能ノード集合と子関係を後段の処理で利用できるように返す情報。 */
    private static final class TreeInfo {
        /**
         * Starts empty and is replaced by the BFS result only when the root is valid. An empty set
         * makes every reachable filter in later checks skip all parts.
         */
        Set<String> reachable = new LinkedHashSet<>();
        /**
         * Holds only attachments that passed every check in validateTree, in parts iteration
         * order. A rejected node therefore has no parent edge and ends up unreachable.
         */
        Map<String, List<String>> childrenOf = new LinkedHashMap<>();
    }

    // --- 1. 木構造 ---

    private static TreeInfo validateTree(Blueprint bp, List<ValidationIssue> issues) {
        // Builds parent-to-children edges from each node's 'at', then walks them breadth-first
        // from the root to find what is reachable.
        TreeInfo tree = new TreeInfo();
        Map<String, Blueprint.PartEntry> parts = bp.parts();
        String root = bp.root();
        // A null, empty or unknown root stops the tree check here with an empty reachable set, so
        // no per-node attachment or reachability issues are reported.
        if (root == null || root.isEmpty() || !parts.containsKey(root)) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, "root",
                    "root node key '" + root + "' does not exist in parts"));
            return tree;
        }

        Blueprint.PartEntry rootEntry = parts.get(root);
        // A root with 'at' is reported but is still used as the root; its attachment is ignored
        // because the loop below skips the root.
        if (rootEntry.at() != null) {
            issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, root,
                    "root node must not have 'at' (found attachment to "
                            + rootEntry.parentNodeKey() + "/" + rootEntry.parentNodeId() + ")"));
        }

        // Parts are iterated in order, so the first node to claim a parent attachment point keeps
        // it and each later claimant is rejected.
        Map<String, String> firstUserOfSlot = new HashMap<>(); // "parentKey/parentNodeId" -> 最初にそれを参照したnodeKey
        for (Map.Entry<String, Blueprint.PartEntry> e : parts.entrySet()) {
            String nodeKey = e.getKey();
            if (nodeKey.equals(root)) {
                continue;
            }
            Blueprint.PartEntry entry = e.getValue();
            // Each rejection below skips adding the edge. The node therefore also gets a second
            // E004 as unreachable in the final pass.
            if (entry.at() == null) {
                issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "non-root node has no 'at' (parent attachment) specified"));
                continue;
            }
            String parentKey = entry.parentNodeKey();
            String parentNodeId = entry.parentNodeId();
            if (parentKey == null || !parts.containsKey(parentKey)) {
                issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "'at' refers to parent node key '" + parentKey + "' which does not exist in parts"));
                continue;
            }
            // A node naming itself as parent would form a one-node cycle; it is reported here
            // directly.
            if (parentKey.equals(nodeKey)) {
                issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "'at' refers to itself as parent"));
                continue;
            }
            // For example, two nodes both attached at 'turret/gun_mount' share this key, and
            // whichever the parts map yields first is kept.
            String slotKey = parentKey + "/" + parentNodeId;
            String existing = firstUserOfSlot.get(slotKey);
            if (existing != null) {
                issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "parent node '" + slotKey + "' is already used by node '" + existing
                                + "' (a parent node accepts at most one child)"));
                continue;
            }
            firstUserOfSlot.put(slotKey, nodeKey);
            tree.childrenOf.computeIfAbsent(parentKey, k -> new ArrayList<>()).add(nodeKey);
        }

        // rootから到達可能かをBFSで検査（循環や孤立サブツリーを検出）
        Set<String> visited = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        // Seeding visited with the root means an attachment that points back at the root never
        // re-queues it.
        visited.add(root);
        queue.add(root);
        while (!queue.isEmpty()) {
            String cur = queue.poll();
            List<String> children = tree.childrenOf.getOrDefault(cur, List.of());
            for (String child : children) {
                // Set.add returns false for a node already visited, so each node is queued at most
                // once.
                if (visited.add(child)) {
                    queue.add(child);
                }
            }
        }
        tree.reachable = visited;
        // Anything not reached gets E004 here. That includes nodes on a cycle, such as A at B with
        // B at A, and the children of a rejected node.
        for (String nodeKey : parts.keySet()) {
            if (!visited.contains(nodeKey)) {
                issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "node is not reachable from root (cyclic attachment or orphaned subtree)"));
            }
        }
        return tree;
    }

    // --- 2. ノード整合性 ---

    private static void validateNodeTypes(Blueprint bp, Map<String, PartDef> resolvedParts, TreeInfo tree,
                                          List<ValidationIssue> issues) {
        // For each reachable non-root attachment, checks that the child has a 'mount' node, that
        // the named node exists on the parent part, and that both node types are equal.
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            if (nodeKey.equals(bp.root())) {
                continue;
            }
            if (!tree.reachable.contains(nodeKey)) {
                continue; // 木構造エラーは validateTree で既に報告済み
            }
            Blueprint.PartEntry entry = e.getValue();
            if (entry.at() == null) {
                continue; // "at"無しの場合は validateTree で報告済み
            }

            // Both ends must have resolved; a missing definition on either side was already
            // reported as E001.
            PartDef child = resolvedParts.get(nodeKey);
            PartDef parent = resolvedParts.get(entry.parentNodeKey());
            if (child == null || parent == null) {
                continue; // 未解決パーツは validate で報告済み
            }

            // A child with no node whose id is exactly 'mount' cannot be attached, and is reported
            // as E003.
            PartDef.Node mountNode = findNodeById(child, "mount");
            if (mountNode == null) {
                issues.add(new ValidationIssue("E003", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "part '" + child.id() + "' has no 'mount' node so it cannot be attached to anything"));
                continue;
            }
            PartDef.Node parentNode = findNodeById(parent, entry.parentNodeId());
            if (parentNode == null) {
                issues.add(new ValidationIssue("E004", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "parent node id '" + entry.parentNodeId() + "' does not exist on part '" + parent.id() + "'"));
                continue;
            }
            // Types are compared with String.equals, so they must match exactly, including case.
            if (!mountNode.type().equals(parentNode.type())) {
                issues.add(new ValidationIssue("E003", ValidationIssue.Severity.SAVE_BLOCK, nodeKey,
                        "mount type '" + mountNode.type() + "' of part '" + child.id()
                                + "' does not match parent node type '" + parentNode.type()
                                + "' ('" + entry.parentNodeKey() + "/" + entry.parentNodeId() + "')"));
            }
        }
    }

    /**
     * Returns the first node with this id, or null when id is null or nothing matches. It serves
     * both the child's 'mount' lookup and the parent's attachment node lookup.
     */
    private static PartDef.Node findNodeById(PartDef def, String id) {
        if (id == null) {
            return null;
        }
        for (PartDef.Node n : def.nodes()) {
            if (id.equals(n.id())) {
                return n;
            }
        }
        return null;
    }

    // --- 3. スロット整合性 & 4. 弾薬整合性 ---

    private static void validateSlotsAndAmmo(Blueprint bp, Map<String,PartDef> resolvedParts,
                                             Map<String, PartDef> resolvedModules, TreeInfo tree, List<ValidationIssue> issues) {
        // Gathered from every reachable part, both its main weapon and its extra weapons, before
        // the module loop, so each ammo rack is compared with the vehicle's full gun list.
        List<PartDef.Weapon> guns = new ArrayList<>(); // 4.で使うため到達可能な部品の武器を先に集めておく
        for (Map.Entry<String, PartDef> e : resolvedParts.entrySet()) {
            if (!tree.reachable.contains(e.getKey())) {
                continue;
            }
            if (e.getValue().weapon() != null) {
                guns.add(e.getValue().weapon());
            }
            guns.addAll(e.getValue().extraWeapons());
        }

        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            String key = e.getKey();
            Blueprint.ModuleEntry entry = e.getValue();
            // The key is split at its first '/': 'hull/rack1' gives node 'hull' and slot 'rack1',
            // and 'a/b/c' gives node 'a' and slot 'b/c'.
            int slash = key.indexOf('/');
            if (slash < 0) {
                issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK, key,
                        "module key must be of the form 'nodeKey/slotId'"));
                continue;
            }
            String nodeKey = key.substring(0, slash);
            String slotId = key.substring(slash + 1);
            PartDef ownerPart = resolvedParts.get(nodeKey);
            // Checked against the blueprint's parts, not the resolved map. An unknown node is
            // therefore E008, while a known but unresolved node is skipped just below.
            if (!bp.parts().containsKey(nodeKey)) {
                issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK, key,
                        "module slot refers to node key '" + nodeKey + "' which does not exist in parts"));
                continue;
            }
            if (ownerPart == null) {
                continue; // 未解決パーツ自体は validate で報告済み
            }
            PartDef.Slot slot = findSlotById(ownerPart, slotId);
            if (slot == null) {
                issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK, key,
                        "slot id '" + slotId + "' does not exist on part '" + ownerPart.id() + "'"));
                continue;
            }
            PartDef module = resolvedModules.get(key);
            if (module == null) {
                continue; // 未解決モジュールは validate で報告済み
            }
            // Slot types outside the fixed table are reported as unknown before the module's
            // category is looked at.
            String expectedCategory = SLOT_TYPE_TO_CATEGORY.get(slot.type());
            if (expectedCategory == null) {
                issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK, key,
                        "slot type '" + slot.type() + "' is not a known slot type"));
                continue;
            }
            // For example, a 'crew_seat' slot accepts only a 'crew' module. An 'engine' module
            // there gives E008 and skips the ammo check.
            if (!expectedCategory.equals(module.category())) {
                issues.add(new ValidationIssue("E008", ValidationIssue.Severity.SPAWN_BLOCK, key,
                        "module category '" + module.category() + "' is not accepted by slot type '"
                                + slot.type() + "' (expects '" + expectedCategory + "')"));
                continue;
            }

            // Only an ammo_rack slot holding a module that has passed the category check, and so
            // is of category 'ammo', reaches the load checks.
            if ("ammo_rack".equals(slot.type())) {
                validateAmmoLoad(key, entry, module, slot, guns, issues);
            }
        }
    }

    private static void validateAmmoLoad(String key, Blueprint.ModuleEntry entry, PartDef ammoModule,
                                         PartDef.Slot slot, List<PartDef.Weapon> guns, List<ValidationIssue> issues) {
        // A null load counts as empty and passes every check in this method; empty racks are
        // warned about separately in validateWarnings.
        List<String> load = entry.load() == null ? List.of() : entry.load();
        // A null slot size means no capacity is enforced. With size 2 and a load of three rounds,
        // 3 > 2 reports E009.
        if (slot.size() != null && load.size() > slot.size()) {
            issues.add(new ValidationIssue("E009", ValidationIssue.Severity.SPAWN_BLOCK, key,
                    "ammo load has " + load.size() + " rounds but slot capacity is " + slot.size()));
        }
        // An ammo module with no ammo definition uses -1.0, which matches only a gun whose caliber
        // is also -1.0.
        double ammoCaliber = ammoModule.ammo() == null ? -1.0 : ammoModule.ammo().caliberMm();
        boolean caliberMatchesAnyGun = false;
        for (PartDef.Weapon gun : guns) {
            // Calibers are compared with exact double equality, so 75.0 matches 75.0 but not
            // 75.00001.
            if (gun.caliberMm() == ammoCaliber) {
                caliberMatchesAnyGun = true;
                break;
            }
        }
        // With no reachable guns the caliber check is skipped, but the shell check below then
        // reports every loaded round.
        if (!guns.isEmpty() && !caliberMatchesAnyGun) {
            issues.add(new ValidationIssue("E009", ValidationIssue.Severity.SPAWN_BLOCK, key,
                    "ammo caliber " + ammoCaliber + "mm does not match any gun's caliber_mm on this vehicle"));
        }
        // Each load entry is checked on its own, so a name repeated three times and missing from
        // all guns adds three E009 issues.
        for (String shellName : load) {
            boolean foundInAnyGun = false;
            for (PartDef.Weapon gun : guns) {
                if (gun.shells().containsKey(shellName)) {
                    foundInAnyGun = true;
                    break;
                }
            }
            if (!foundInAnyGun) {
                issues.add(new ValidationIssue("E009", ValidationIssue.Severity.SPAWN_BLOCK, key,
                        "shell type '" + shellName + "' is not defined by any gun's 'shells' on this vehicle"));
            }
        }
    }

    /**
     * Returns the first slot whose id equals the given id, or null. Here the id comes from a
     * substring of a module key, so it is never null.
     */
    private static PartDef.Slot findSlotById(PartDef def, String id) {
        for (PartDef.Slot s : def.slots()) {
            if (id.equals(s.id())) {
                return s;
            }
        }
        return null;
    }

    // --- 5. 上限 ---

    private static void validateLimits(Blueprint bp, Map<String, PartDef> resolvedParts,
                                       Map<String, PartDef> resolvedModules, TreeInfo tree, Limits limits,
                                       List<ValidationIssue> issues) {
        if (limits == null) {
            return;
        }

        // Counts every resolved part and module, reachable or not. Entries that failed to resolve
        // are not counted.
        int totalCount = resolvedParts.size() + resolvedModules.size();
        if (totalCount > limits.maxParts()) {
            issues.add(new ValidationIssue("E005", ValidationIssue.Severity.SPAWN_BLOCK, "parts",
                    "total part+module count " + totalCount + " exceeds limit " + limits.maxParts()));
        }

        // Mass likewise sums all resolved parts and modules, regardless of reachability.
        double totalMass = 0.0;
        for (PartDef p : resolvedParts.values()) {
            totalMass += p.massKg();
        }
        for (PartDef m : resolvedModules.values()) {
            totalMass += m.massKg();
        }
        if (totalMass > limits.maxMassKg()) {
            issues.add(new ValidationIssue("E005", ValidationIssue.Severity.SPAWN_BLOCK, "mass",
                    "total mass " + totalMass + " kg exceeds limit " + limits.maxMassKg() + " kg"));
        }

        int turretCount = 0;
        int gunCount = 0;
        // Turrets and guns are counted by part category, on reachable parts only, unlike the
        // totals above. Weapons carried by parts of other categories do not add to the gun count.
        for (Map.Entry<String, PartDef> e : resolvedParts.entrySet()) {
            if (!tree.reachable.contains(e.getKey())) {
                continue;
            }
            String category = e.getValue().category();
            if ("turret".equals(category)) {
                turretCount++;
            }
            if ("gun".equals(category)) {
                gunCount++;
            }
        }
        if (turretCount > limits.maxTurrets()) {
            issues.add(new ValidationIssue("E005", ValidationIssue.Severity.SPAWN_BLOCK, "turrets",
                    "turret count " + turretCount + " exceeds limit " + limits.maxTurrets()));
        }
        if (gunCount > limits.maxGuns()) {
            issues.add(new ValidationIssue("E005", ValidationIssue.Severity.SPAWN_BLOCK, "guns",
                    "gun count " + gunCount + " exceeds limit " + limits.maxGuns()));
        }

        int crewCount = 0;
        // Crew are counted by module category across all resolved modules, without checking which
        // slot or node they sit in.
        for (PartDef m : resolvedModules.values()) {
            if ("crew".equals(m.category())) {
                crewCount++;
            }
        }
        if (crewCount > limits.maxCrew()) {
            issues.add(new ValidationIssue("E005", ValidationIssue.Severity.SPAWN_BLOCK, "crew",
                    "crew count " + crewCount + " exceeds limit " + limits.maxCrew()));
        }

        // ワールド座標系の概算外形寸法（各部品のhitboxをワールドオフセット付きで重ねる。厳密な当たり判定ではない）
        double[] worldMin = null;
        double[] worldMax = null;
        // Offsets are pure translations: each box is shifted by its part's offset without any
        // rotation.
        Map<String, double[]> worldOffset = computeWorldOffsets(bp, resolvedParts, tree);
        for (Map.Entry<String, PartDef> e : resolvedParts.entrySet()) {
            String nodeKey = e.getKey();
            if (!tree.reachable.contains(nodeKey)) {
                continue;
            }
            PartDef def = e.getValue();
            double[] offset = worldOffset.get(nodeKey);
            // A part whose chain from the root broke in computeWorldOffsets has no offset and is
            // left out of the extent.
            if (offset == null) {
                continue;
            }
            // Parts with no hitbox, an auto hitbox or no boxes yield null and are left out as
            // well.
            double[][] aabb = approximateLocalAabb(def);
            if (aabb == null) {
                continue;
            }
            double[] mn = {aabb[0][0] + offset[0], aabb[0][1] + offset[1], aabb[0][2] + offset[2]};
            double[] mx = {aabb[1][0] + offset[0], aabb[1][1] + offset[1], aabb[1][2] + offset[2]};
            // The first placed box seeds fresh arrays, and each later one widens them per axis. A
            // root box with x from -1 to 1 at offset 0 and a child box with x from -0.5 to 0.5 at
            // offset 3 give x from -1 to 3.5.
            if (worldMin == null) {
                worldMin = mn;
                worldMax = mx;
            } else {
                for (int i = 0; i < 3; i++) {
                    worldMin[i] = Math.min(worldMin[i], mn[i]);
                    worldMax[i] = Math.max(worldMax[i], mx[i]);
                }
            }
        }
        // When no part contributed a box, there is nothing to measure and no dimension issue is
        // raised.
        if (worldMin != null) {
            for (int i = 0; i < 3; i++) {
                // Continuing the example, the x extent is 3.5 - (-1) = 4.5 m, reported if it
                // exceeds maxDimensionM. Each axis is checked and reported separately.
                double dim = worldMax[i] - worldMin[i];
                if (dim > limits.maxDimensionM()) {
                    String axis = i == 0 ? "x" : i == 1 ? "y" : "z";
                    issues.add(new ValidationIssue("E005", ValidationIssue.Severity.SPAWN_BLOCK, "dimension:" + axis,
                            "approximate " + axis + "-axis extent " + dim + " m exceeds limit "
                                    + limits.maxDimensionM() + " m"));
                }
            }
        }
    }

    /** 各部品のワールド座標オフセットを、rootからのBFSでpos/mount整列から計算する。 */
    private static Map<String, double[]> computeWorldOffsets(Blueprint bp, Map<String, PartDef> resolvedParts, TreeInfo tree) {
        // Walks the child lists built by validateTree breadth-first from the root, which sits at
        // the origin, so each parent is placed before its children.
        Map<String, double[]> offsets = new LinkedHashMap<>();
        String root = bp.root();
        // A missing or unresolved root gives an empty map, which leaves every part without an
        // offset and skips the dimension check.
        if (root == null || !resolvedParts.containsKey(root)) {
            return offsets;
        }
        offsets.put(root, new double[]{0, 0, 0});
        Deque<String> queue = new ArrayDeque<>();
        queue.add(root);
        Set<String> done = new HashSet<>();
        done.add(root);
        while (!queue.isEmpty()) {
            String cur = queue.poll();
            for (String child : tree.childrenOf.getOrDefault(cur, List.of())) {
                // done keeps a child from being processed twice.
                if (!done.add(child)) {
                    continue;
                }
                Blueprint.PartEntry childEntry = bp.parts().get(child);
                PartDef childDef = resolvedParts.get(child);
                PartDef parentDef = resolvedParts.get(cur);
                double[] parentOffset = offsets.get(cur);
                // If either definition or the parent's offset is missing, the child gets no offset
                // and is not queued, so its whole subtree stays unplaced.
                if (childDef != null && parentDef != null && parentOffset != null) {
                    PartDef.Node mountNode = findNodeById(childDef, "mount");
                    PartDef.Node parentNode = findNodeById(parentDef, childEntry.parentNodeId());
                    if (mountNode != null && parentNode != null) {
                        double[] parentNodeWorld = {
                                parentOffset[0] + parentNode.pos()[0],
                                parentOffset[1] + parentNode.pos()[1],
                                parentOffset[2] + parentNode.pos()[2]
                        };
                        // Shifts the child so its mount lands on the parent's attachment node:
                        // child offset = parent offset + parent node pos - mount pos. With parent
                        // offset (0,0,0), node pos (0,1.2,0) and mount pos (0,-0.3,0), the child
                        // offset is (0,1.5,0).
                        double[] childOffset = {
                                parentNodeWorld[0] - mountNode.pos()[0],
                                parentNodeWorld[1] - mountNode.pos()[1],
                                parentNodeWorld[2] - mountNode.pos()[2]
                        };
                        offsets.put(child, childOffset);
                        queue.add(child);
                    }
                }
            }
        }
        return offsets;
    }

    /** hitbox の箱を包む局所AABBの近似（寸法上限チェックの概算用）。 */
    private static double[][] approximateLocalAabb(PartDef def) {
        // A part with no hitbox returns null and adds nothing to the extent.
        if (def.hitbox() == null) {
            return null;
        }
        if (def.hitbox().isAuto()) {
            // 自動生成hitboxはここでは寸法を計算できない＝寸法上限チェックの対象外
            return null;
        }
        // min and max start as the first box's own arrays and are widened per axis by each later
        // box, giving a box that encloses all of them. Both stay null when there are no boxes.
        double[] min = null;
        double[] max = null;
        for (PartDef.Box box : def.hitbox().boxes()) {
            double[] bmin = box.min();
            double[] bmax = box.max();
            if (min == null) {
                min = bmin;
                max = bmax;
            } else {
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], bmin[i]);
                    max[i] = Math.max(max[i], bmax[i]);
                }
            }
        }
        // Returned as {min, max}, each an x, y, z triple.
        return min == null ? null : new double[][]{min, max};
    }

    // --- 6. 必須 ---

    private static void validateRequired(Blueprint bp, Map<String, PartDef> resolvedParts,
                                         Map<String, PartDef> resolvedModules, TreeInfo tree, List<ValidationIssue> issues) {
        // Only the meta class 'air' switches the required seat role to 'pilot'; a missing meta or
        // any other class requires 'driver'.
        boolean isAir = bp.meta() != null && "air".equals(bp.meta().vehicleClass());
        String requiredDriverRole = isAir ? "pilot" : "driver";

        boolean hasDriver = false;
        boolean hasEngine = false;
        boolean hasMobility = false;

        // Modules with a key lacking '/', on unreachable nodes, unresolved, or in a slot that does
        // not exist do not count and are skipped.
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            String key = e.getKey();
            int slash = key.indexOf('/');
            if (slash < 0) {
                continue;
            }
            String nodeKey = key.substring(0, slash);
            String slotId = key.substring(slash + 1);
            if (!tree.reachable.contains(nodeKey)) {
                continue;
            }
            PartDef ownerPart = resolvedParts.get(nodeKey);
            PartDef module = resolvedModules.get(key);
            if (ownerPart == null || module == null) {
                continue;
            }
            PartDef.Slot slot = findSlotById(ownerPart, slotId);
            if (slot == null) {
                continue;
            }
            // A driver needs all three: a crew_seat slot, a crew-category module, and a slot role
            // equal to the required role. A crew module in a 'gunner' seat does not count.
            if ("crew_seat".equals(slot.type()) && "crew".equals(module.category())
                    && requiredDriverRole.equals(slot.role())) {
                hasDriver = true;
            }
            // An engine counts only when an engine-category module sits in an engine-type slot.
            if ("engine".equals(slot.type()) && "engine".equals(module.category())) {
                hasEngine = true;
            }
        }
        for (Map.Entry<String, PartDef> e : resolvedParts.entrySet()) {
            if (!tree.reachable.contains(e.getKey())) {
                continue;
            }
            // Any reachable part with a mobility definition meets the mobility requirement,
            // whatever its category.
            if (e.getValue().mobility() != null) {
                hasMobility = true;
            }
        }

        // Each missing requirement adds its own E006, so an empty reachable set yields three
        // issues.
        if (!hasDriver) {
            issues.add(new ValidationIssue("E006", ValidationIssue.Severity.SPAWN_BLOCK, "crew",
                    "no crew occupies a '" + requiredDriverRole + "' crew_seat"));
        }
        if (!hasEngine) {
            issues.add(new ValidationIssue("E006", ValidationIssue.Severity.SPAWN_BLOCK, "engine",
                    "no engine module occupies an engine slot"));
        }
        if (!hasMobility) {
            issues.add(new ValidationIssue("E006", ValidationIssue.Severity.SPAWN_BLOCK, "mobility",
                    "no mobility-category exterior part is attached"));
        }
    }

    // --- 警告（保存ブロックなし） ---

    private static void validateWarnings(Blueprint bp, Map<String, PartDef> resolvedParts,
                                         Map<String, PartDef> resolvedModules, TreeInfo tree, List<ValidationIssue> issues) {
        // ammo モジュールの未装填
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            // Every module whose resolved category is 'ammo' is checked, reachable or not and in
            // whatever slot; a null or empty load gives W101.
            String key = e.getKey();
            PartDef module = resolvedModules.get(key);
            if (module != null && "ammo".equals(module.category())) {
                List<String> load = e.getValue().load();
                if (load == null || load.isEmpty()) {
                    issues.add(new ValidationIssue("W101", ValidationIssue.Severity.WARN, key,
                            "ammo module has zero rounds loaded"));
                }
            }
        }

        // 無人砲塔（turretカテゴリ/gunnerロールが空）
        for (Map.Entry<String, PartDef> e : resolvedParts.entrySet()) {
            String nodeKey = e.getKey();
            if (!tree.reachable.contains(nodeKey)) {
                continue;
            }
            PartDef part = e.getValue();
            // Only reachable turret-category parts are checked for gunner seats.
            if (!"turret".equals(part.category())) {
                continue;
            }
            for (PartDef.Slot slot : part.slots()) {
                // Each crew_seat slot with role 'gunner' is looked up by its 'nodeKey/slotId'
                // module key. A seat with no module, an unresolved module or a non-crew module
                // counts as unoccupied.
                if ("crew_seat".equals(slot.type()) && "gunner".equals(slot.role())) {
                    String moduleKey = nodeKey + "/" + slot.id();
                    PartDef occupant = resolvedModules.get(moduleKey);
                    boolean occupied = occupant != null && "crew".equals(occupant.category());
                    if (!occupied) {
                        issues.add(new ValidationIssue("W101", ValidationIssue.Severity.WARN, moduleKey,
                                "turret gunner seat is unoccupied"));
                    }
                }
            }
        }

        // air で合計 lift_area_m2 が 0
        String vehicleClass = bp.meta() == null ? null : bp.meta().vehicleClass();
        // Only the 'air' and 'sea' classes get these checks; any other class or a missing meta
        // adds neither W102 nor W103.
        if ("air".equals(vehicleClass)) {
            double liftTotal = 0.0;
            for (Map.Entry<String, PartDef> e : resolvedParts.entrySet()) {
                if (!tree.reachable.contains(e.getKey())) {
                    continue;
                }
                PartDef part = e.getValue();
                if (part.wing() != null) {
                    // Lift areas are summed over reachable parts that have a wing, and a total of
                    // zero or less triggers W102.
                    liftTotal += part.wing().liftAreaM2();
                }
            }
            if (liftTotal <= 0.0) {
                issues.add(new ValidationIssue("W102", ValidationIssue.Severity.WARN, "meta.class",
                        "vehicle class is 'air' but total wing lift_area_m2 is 0"));
            }
        } else if ("sea".equals(vehicleClass)) {
            double buoyancyTotal = 0.0;
            for (Map.Entry<String, PartDef> e : resolvedParts.entrySet()) {
                if (!tree.reachable.contains(e.getKey())) {
                    continue;
                }
                PartDef part = e.getValue();
                if ("hull".equals(part.category()) && part.buoyancy() != null) {
                    // Only reachable hull-category parts with a buoyancy entry count. An auto
                    // entry adds a fixed 1.0 in place of a volume, and otherwise the declared
                    // volume is added.
                    buoyancyTotal += part.buoyancy().isAuto() ? 1.0 : part.buoyancy().valueM3();
                }
            }
            if (buoyancyTotal <= 0.0) {
                issues.add(new ValidationIssue("W103", ValidationIssue.Severity.WARN, "meta.class",
                        "vehicle class is 'sea' but total hull buoyancy_m3 is 0"));
            }
        }
    }

    // --- semver補助 ---

    /** @return 負:a < b, 0:等しい, 正:a > b */
    private static int compareSemver(String a, String b) {
        // Both versions are parsed into three integers and compared field by field, and the first
        // difference decides. '1.10.0' against '1.9.0' compares 10 with 9 and returns positive,
        // unlike a string compare.
        int[] va = parseSemver(a);
        int[] vb = parseSemver(b);
        for (int i = 0; i < 3; i++) {
            int cmp = Integer.compare(va[i], vb[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Missing fields and null input stay 0, so '2' parses as 2.0.0 and null as 0.0.0. Fields after
     * the third are ignored.
     */
    private static int[] parseSemver(String s) {
        int[] out = {0, 0, 0};
        if (s == null) {
            return out;
        }
        String[] parts = s.trim().split("\\.");
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            try {
                // Everything from the first non-digit onward is dropped, so '3-beta' becomes 3. A
                // field that starts with a non-digit, such as 'v1', becomes empty and parseInt
                // throws.
                out[i] = Integer.parseInt(parts[i].replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException ignored) {
                // A field that cannot be parsed, whether empty or too large for an int, counts as
                // 0.
                out[i] = 0;
            }
        }
        return out;
    }
}
