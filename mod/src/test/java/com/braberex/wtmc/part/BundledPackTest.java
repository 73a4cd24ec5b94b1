/*
 * Loads the pack directory in the test resources and requires no load issues and exactly 25 parts
 * in wtmc_test. It then loads the OBJ mesh of each part that names a model; each mesh must have no
 * empty groups and a material named base.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** P1/P3 on the bundled content: the pack that the mod ships loads cleanly and every part's OBJ mesh loads. */
class BundledPackTest {

    @Test
    void bundledPackLoadsWithoutIssuesAndEveryMeshLoads() throws Exception {
        PackManager manager = new PackManager(Path.of(BundledPackTest.class.getResource("/wtmc_bundled/packs").toURI()));
        manager.loadAll();
        PartRegistry registry = new PartRegistry(manager.packs());

        assertTrue(manager.issues().isEmpty(), manager.issues().toString());
        PartPack pack = registry.packsById().get("wtmc_test");
        assertNotNull(pack);
        assertEquals(25, pack.parts().size());
        for (PartDef def : pack.parts().values()) {
            // A part without a model has no mesh to check.
            if (def.model() == null) {
                continue;
            }
            ObjMesh mesh = registry.getOrLoadMesh(def);
            assertNotNull(mesh, def.id());
            // Fails on any group with no faces, naming the part.
            assertTrue(mesh.groups.values().stream().allMatch(g -> !g.faces.isEmpty()), def.id());
            assertTrue(mesh.materials.containsKey("base"), def.id());
        }
    }
}
