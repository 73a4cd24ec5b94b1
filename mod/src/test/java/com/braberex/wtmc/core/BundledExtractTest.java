/*
 * Copies the shipped bundle into a temporary wtmc folder and loads its packs. It then edits one
 * file, deletes another and copies again, checking that only the missing file comes back.
 */
package com.braberex.wtmc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.part.PackManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P4 with the shipped bundle: extracted into a game's wtmc/ folder, it loads; a second start keeps the user's edits. */
class BundledExtractTest {

    @Test
    void bundleExtractsLoadsAndNeverOverwrites(@TempDir Path wtmcDir) throws Exception {
        // The bundle must be on the test classpath as a directory.
        Path bundle = Path.of(BundledExtractTest.class.getResource("/wtmc_bundled").toURI());
        int first = BundledContent.copyMissing(bundle, wtmcDir);
        PackManager manager = new PackManager(wtmcDir.resolve("packs"));
        manager.loadAll();
        assertEquals(1, manager.packs().size());
        assertTrue(manager.issues().isEmpty(), manager.issues().toString());

        Path tank = wtmcDir.resolve("blueprints/tank.wtbp");
        Files.writeString(tank, "{}");
        Files.delete(wtmcDir.resolve("blueprints/boat.wtbp"));
        // Only the deleted boat blueprint is restored, a count of 1, while the edited tank keeps
        // its '{}' content.
        assertEquals(1, BundledContent.copyMissing(bundle, wtmcDir));
        assertEquals("{}", Files.readString(tank));
        try (var files = Files.walk(bundle)) {
            // The first copy wrote every regular file in the bundle.
            assertEquals(files.filter(Files::isRegularFile).count(), first);
        }
    }
}
