/*
 * Loads the bundled packs from the wtmc_bundled/packs folder on the test classpath into one static
 * PartRegistry when the class initialises. Blueprints are read by name from
 * wtmc_bundled/blueprints, and stats combines one blueprint with the registry through
 * VehicleStats.compute. Load failures become IllegalStateException. Thrown during static
 * initialisation, that leaves the class unusable for the rest of the run.
 */
package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartRegistry;

import java.nio.file.Path;

/** The bundled pack and blueprints, loaded once per test JVM, for the physics tests' stats. */
final class Bundled {
    static final PartRegistry REGISTRY = registry();

    private Bundled() {
    }

    private static PartRegistry registry() {
        try {
            // Path.of on the resource URI needs the resources to be plain files, as they are in a
            // build's resource folder.
            PackManager manager = new PackManager(Path.of(Bundled.class.getResource("/wtmc_bundled/packs").toURI()));
            manager.loadAll();
            return new PartRegistry(manager.packs());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Blueprint blueprint(String name) {
        try {
            return BlueprintIO.load(Path.of(Bundled.class.getResource("/wtmc_bundled/blueprints/" + name + ".wtbp").toURI()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static VehicleStats stats(String name) {
        return VehicleStats.compute(blueprint(name), REGISTRY);
    }
}
