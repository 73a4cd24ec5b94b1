/*
 * Exercises the registry's in-memory node changes on the bundled tank hull: delta and absolute
 * position overrides, added and removed nodes, and folding a change into the pack's own part
 * definition. A new registry is built from the pack files before each test, so changes do not
 * carry over. node() reads from the currently resolved hull, so it reflects any active change.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The in-memory node changes that node adjust, node edit, addnode, node removal and savenode (E9–E12) rest on. */
class NodeOverridesTest {
    static final String HULL = "wtmc_test:tank_hull";
    PartRegistry registry;

    @BeforeEach
    void loadPack() throws Exception {
        PackManager manager = new PackManager(Path.of(NodeOverridesTest.class.getResource("/wtmc_bundled/packs").toURI()));
        manager.loadAll();
        registry = new PartRegistry(manager.packs());
    }

    PartDef.Node node(String id) {
        // Null when the node is absent, as after it is removed.
        return registry.resolve(HULL).nodes().stream().filter(n -> n.id().equals(id)).findFirst().orElse(null);
    }

    @Test
    void deltaMovesNodeAbsoluteOverrideWinsClearingRestoresPackDef() {
        PartDef base = registry.resolve(HULL);
        // This is a delta: the turret ring's pack y of 1.4 plus 0.25 gives 1.65.
        registry.setNodeOverride(HULL, "turret_ring", new double[] {0, 0.25, 0});
        assertArrayEquals(new double[] {0, 1.65, 0}, node("turret_ring").pos(), 1e-9);
        // With an override active, resolve returns a different definition that is still owned by
        // the same pack.
        assertNotSame(base, registry.resolve(HULL));
        assertSame(registry.ownerPack(base), registry.ownerPack(registry.resolve(HULL)));
        // Six numbers, position then direction; the absolute override takes the place of the delta
        // result.
        registry.setNodeAbsOverride(HULL, "turret_ring", new double[] {1, 2, 3, 0, 0, 1});
        assertArrayEquals(new double[] {1, 2, 3}, node("turret_ring").pos(), 1e-9);
        assertArrayEquals(new double[] {0, 0, 1}, node("turret_ring").dir(), 1e-9);
        // Clearing the hull's overrides brings back the very same pack definition object.
        registry.clearNodeOverrides(HULL);
        assertSame(base, registry.resolve(HULL));
    }

    @Test
    void addedNodeGetsFreshIdRemovalDropsAddedAndHidesPackNodes() {
        double[] x = {1, 0, 0};
        // A new id is accepted, and an id the hull already has is refused.
        assertTrue(registry.addNode(HULL, new PartDef.Node("wheel_mount_1", "wheel_mount", x, x, null)));
        assertFalse(registry.addNode(HULL, new PartDef.Node("turret_ring", "wheel_mount", x, x, null)));
        // With wheel_mount_1 taken, the suggested id counts up to 2.
        assertEquals("wheel_mount_2", registry.suggestNodeId(HULL, "wheel_mount"));
        // An added node is deleted outright, so afterwards it counts as neither added nor removed.
        assertTrue(registry.removeNode(HULL, "wheel_mount_1"));
        assertFalse(registry.isAddedNode(HULL, "wheel_mount_1") || registry.isRemovedNode(HULL, "wheel_mount_1"));
        // A pack node is hidden instead, so it no longer resolves, and removing it again returns
        // false.
        assertTrue(registry.removeNode(HULL, "era_front"));
        assertNull(node("era_front"));
        assertFalse(registry.removeNode(HULL, "era_front"));
    }

    @Test
    void replacingPartDefMakesTheChangedNodesThePacksOwn() {
        registry.setNodeOverride(HULL, "turret_ring", new double[] {0, 0.05, 0});
        PartDef changed = registry.resolve(HULL);
        // Makes the overridden definition the pack's own, so the override is gone and y = 1.4 +
        // 0.05 = 1.45 now comes from the definition.
        registry.replacePartDefInMemory(registry.ownerPack(changed), changed);
        assertSame(changed, registry.resolve(HULL));
        assertNull(registry.getNodeOverride(HULL, "turret_ring"));
        assertEquals(1.45, node("turret_ring").pos()[1], 1e-9);
    }
}
