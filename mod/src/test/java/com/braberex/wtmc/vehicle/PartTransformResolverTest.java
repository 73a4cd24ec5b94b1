/*
 * Resolves part transforms for the bundled tank blueprint loaded from test resources and checks
 * where each part sits, then repeats with the turret turned 90 degrees. PartTransformResolver
 * returns a map from part key to matrix, kept in a fixed order, and these tests read only the
 * translations; a null blueprint gives an empty map.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartRegistry;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** U1's part places on the bundled tank: each part at its parent's node, the turret's children turning with it. */
class PartTransformResolverTest {

    /**
     * Translation of the matrix stored under key.
     */
    private static Vector3f at(Map<String, Matrix4f> transforms, String key) {
        return transforms.get(key).getTranslation(new Vector3f());
    }

    private static void assertAt(float x, float y, float z, Vector3f p) {
        assertEquals(x, p.x, 1e-4f, p.toString());
        assertEquals(y, p.y, 1e-4f, p.toString());
        assertEquals(z, p.z, 1e-4f, p.toString());
    }

    @Test
    void partsSitAtTheirNodesAndTurretChildrenFollowTheTurretYaw() throws Exception {
        // The manager must load all packs before the registry is built from its packs.
        PackManager manager = new PackManager(Path.of(getClass().getResource("/wtmc_bundled/packs").toURI()));
        manager.loadAll();
        PartRegistry registry = new PartRegistry(manager.packs());
        Blueprint tank = BlueprintIO.load(Path.of(getClass().getResource("/wtmc_bundled/blueprints/tank.wtbp").toURI()));
        assertTrue(PartTransformResolver.resolve(null, registry).isEmpty());

        Map<String, Matrix4f> rest = PartTransformResolver.resolve(tank, registry);
        // Keys come back in this order, hull first, and the hull stays at the identity matrix.
        assertEquals(List.of("hull", "turret", "era", "gun", "mg"), List.copyOf(rest.keySet()));
        assertEquals(new Matrix4f(), rest.get("hull"));
        assertAt(0, 1.4f, 0, at(rest, "turret"));
        assertAt(0, 0.9f, 3.05f, at(rest, "era"));
        assertAt(0, 1.85f, 1.2f, at(rest, "gun"));
        assertAt(0.5f, 2.2f, -0.3f, at(rest, "mg"));
        // The turret upright on its ring: its own +Y is the hull's +Y.
        assertAt(0, 1, 0, rest.get("turret").transformDirection(new Vector3f(0, 1, 0)));

        // A turret yaw of 90 degrees leaves the turret and era where they were, so era does not
        // turn with the turret.
        Map<String, Matrix4f> turned = PartTransformResolver.resolve(tank, registry, Map.of("turret", 90f));
        assertAt(0, 1.4f, 0, at(turned, "turret"));
        assertAt(0, 0.9f, 3.05f, at(turned, "era"));
        Vector3f gun = at(turned, "gun");
        // The gun's forward offset of 1.2 swings onto the x axis. Its sign is read from gun.x, so
        // the direction of turning is not fixed, and mg's (0.5, -0.3) must turn with the same
        // sign.
        assertEquals(1.2f, Math.abs(gun.x), 1e-4f, gun.toString());
        assertAt(gun.x, 1.85f, 0, gun);
        assertAt(Math.signum(gun.x) * -0.3f, 2.2f, -Math.signum(gun.x) * 0.5f, at(turned, "mg"));
    }
}
