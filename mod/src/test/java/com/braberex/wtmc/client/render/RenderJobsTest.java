/*
 * Runs two ordered tests on text render output. The first spawns a tank and checks the GPU pass.
 * It then closes a cached GPU buffer to force an error, and checks the fallback message and the
 * CPU output. The second test spawns nothing and reads the section of vehicle #3, so it relies on
 * the tank left by the first test; the order annotations keep that sequence. sections cuts the
 * output into blocks that begin at a chosen heading.
 */
package com.braberex.wtmc.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.render.gpu.ShaderpackDetection;
import com.braberex.wtmc.client.render.gpu.StaticMeshGpuCache;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** U2 and U1 in one session: the tank on the GPU path, its fallback, then the CPU path's parts and turret pose. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RenderJobsTest {

    /** The lines that one renderer or overlay drew: its heading line and the indented lines under it. */
    private static List<String> sections(String out, String heading) {
        List<String> found = new ArrayList<>();
        StringBuilder current = null;
        // Walks the lines once. A heading line opens a block, lines indented as "[render]   " join
        // the open block, and any other line closes it. Example: a heading, two indented lines and
        // then "[sound] x" yield one block of three lines.
        for (String line : out.split("\n")) {
            // This check runs before the heading check, so a heading that directly follows another
            // block closes that block first.
            if (!line.startsWith("[render]   ") && current != null) {
                found.add(current.toString());
                current = null;
            }
            if (line.startsWith("[render] " + heading)) {
                current = new StringBuilder(line);
            } else if (current != null) {
                current.append('\n').append(line);
            }
        }
        // A block still open when the output ends is kept.
        if (current != null) {
            found.add(current.toString());
        }
        return found;
    }

    @Test
    @Order(1)
    void gpuPathDrawsStaticMeshesAndFallsBackForTheSessionOnAnError() throws Exception {
        Game game = Game.boot();
        String gpu = game.run("/wtmc spawn tank", "tick 60", "render");
        assertTrue(gpu.contains("after entities StaticVehicleGpuRenderer: nothing drawn\n"
                + "[render]   gpu pass \"wtmc vehicles\" entity_cutout: 7 draws, 252 indices"), gpu);
        // Beside the GPU draws, the auto-track bands round the two sprockets go through the vertex consumers.
        assertTrue(gpu.contains("wtmc_test_tank_hull): 2 parts, 512 vertices, x -1.50..2.50 y 64.08..64.82 z 2.08..2.82"), gpu);
        assertFalse(ShaderpackDetection.isShaderpackActive());
        assertEquals(List.of("[render] after entities IrisStaticVehicleGpuRenderer: nothing drawn"),
                sections(gpu, "after entities IrisStaticVehicleGpuRenderer"), "no Iris pass without a shader pack");
        // Closes the buffer of the turret mesh's cache entry, so the next render meets an error
        // and prints the fallback message checked below.
        PartRegistry registry = WTMCMod.partRegistry();
        StaticMeshGpuCache.getOrUpload(registry.getOrLoadMesh(registry.resolve("wtmc_test:tank_turret")),
                ObjMeshRenderer.TINT_NONE, 1f, 0).gpuBuffer().close();
        String failing = game.run("render");
        assertTrue(failing.contains("falling back to the CPU render path for the rest of this session"), failing);
        // A further render shows that the fallback lasts: no gpu pass, and the turret is drawn
        // through the CPU layer with its 24 vertices.
        String cpu = game.run("render");
        assertFalse(cpu.contains("gpu pass"), cpu);
        assertTrue(cpu.contains("entity_cutout_no_cull(wtmc:textures/part/wtmc_test_tank_turret): 1 parts, 24 vertices"), cpu);
    }

    @Test
    @Order(2)
    void vehicleRendererDrawsPartsAtTheirPlacesWithTheTurretPoseAndTrackBands() throws Exception {
        Game game = Game.boot();
        // get(0) takes the first block headed by vehicle #3. The trailing space in the heading
        // keeps ids such as #30 from matching.
        String tank = sections(game.run("render"), "wtmc:vehicle #3 ").get(0);
        // The hull's mesh with its two track bands, then the turret on the ring and the gun on the turret.
        assertTrue(tank.contains("wtmc_test_tank_hull): 5 parts, 584 vertices, x -1.50..2.50 y 64.08..65.40 z 2.08..8.50"), tank);
        assertTrue(tank.contains("wtmc_test_tank_turret): 1 parts, 24 vertices, x -0.60..1.60 y 65.40..66.20 z 4.30..6.70"), tank);
        assertTrue(tank.contains("wtmc_test_tank_gun_100): 1 parts, 24 vertices, x 0.40..0.60 y 65.75..65.95 z 6.70..10.20"), tank);
        // Boards the tank and turns the view to yaw 90 so the turret traverses. The player then
        // sneaks and moves away before rendering. The gun's x range moves from 0.40..0.60 to the
        // negative side, which shows the turret pose is kept.
        game.run("tp 0.5 64 3", "use", "look 90 0", "tick 60", "sneak on", "tick 2", "sneak off", "tp -8 64 5.5",
                "look -90 0", "tick 1");
        String aimed = sections(game.run("render"), "wtmc:vehicle #3 ").get(0);
        assertTrue(aimed.contains("wtmc_test_tank_gun_100): 1 parts, 24 vertices, x -4.20..-0.70 y 65.75..65.95 z 5.40..5.60"), aimed);
    }
}
