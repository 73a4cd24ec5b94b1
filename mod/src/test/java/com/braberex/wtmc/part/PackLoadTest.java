/*
 * Builds one pack in a temporary folder, with a pack.json, a valid crew part and a crew part that
 * has no "name", and loads it through PackManager. The loaded packs are then wrapped in a
 * PartRegistry. The test checks that the bad part does not sink the pack: one pack is registered,
 * "demo:crew" resolves with its name, and an issue names both the file and the missing field.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P1/P2: a pack on disk is read by PackManager into a PartRegistry; a bad part file is reported, the rest loads. */
class PackLoadTest {

    @Test
    void packOnDiskLoadsIntoRegistryAndBadPartIsReported(@TempDir Path packs) throws Exception {
        // pack is the parts folder, not the pack root, so pack.json is written one level up under
        // demo.
        Path pack = Files.createDirectories(packs.resolve("demo").resolve("parts"));
        Files.writeString(packs.resolve("demo/pack.json"),
                "{\"format\":1,\"id\":\"demo\",\"version\":\"1.0.0\",\"name\":\"Demo\"}");
        Files.writeString(pack.resolve("crew.json"),
                "{\"id\":\"crew\",\"name\":\"Crew\",\"category\":\"crew\",\"mass_kg\":80,"
                        + "\"crew\":{\"role\":\"driver\"}}");
        Files.writeString(pack.resolve("broken.json"), "{\"id\":\"broken\",\"category\":\"crew\",\"mass_kg\":1}");

        PackManager manager = new PackManager(packs);
        manager.loadAll();
        // The registry is built from manager.packs() only after loadAll, so it holds only what
        // loading kept.
        PartRegistry registry = new PartRegistry(manager.packs());

        assertEquals(1, registry.packsById().size());
        PartDef crew = registry.resolve("demo:crew");
        assertNotNull(crew);
        assertEquals("Crew", crew.name());
        // Issues are matched on their toString text, and the whole issue list is the failure
        // message, so a miss shows everything that was reported.
        assertTrue(manager.issues().stream().anyMatch(i -> i.toString().contains("broken")
                && i.toString().contains("name")), manager.issues().toString());
    }
}
