/*
 * Copies a wheels pack from the test resources into the game's packs folder, reloads, then drives
 * belt editing through the game's command runner. Both tests share one booted game, so they depend
 * on bootWithWheelPack having run. session() reads the current player's edit session, and belted()
 * opens a new session from a share code of the BELTED design.
 */
package com.braberex.wtmc.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.blueprint.BlueprintIO;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E6 and /wtmc edit beltwidth from the start, with a pack of a wheeled hull
 * (wheel_mount nodes l1, l2 on the left, r1 on the right) and a wheel dropped into the packs folder and
 * reloaded, as a player adds a pack.
 */
class BeltJobsTest {
    static Game game;
    /** A design with one belt around the two left wheels. */
    static final String BELTED = "{\"format\":1,\"root\":\"n0\",\"parts\":{\"n0\":{\"part\":\"wheels:wheel_hull\"},"
            + "\"n1\":{\"part\":\"wheels:wheel\",\"at\":[\"n0\",\"l1\"]},\"n2\":{\"part\":\"wheels:wheel\",\"at\":[\"n0\",\"l2\"]}},"
            + "\"belts\":[{\"wheels\":[\"n1\",\"n2\"]}]}";

    @BeforeAll
    static void bootWithWheelPack() throws Exception {
        game = Game.boot();
        // Resolved through the class loader, so the wheels pack must be on the test classpath;
        // toURI lets Path.of treat it as a directory path.
        Path from = Path.of(BeltJobsTest.class.getResource("/wheels_pack/wheels").toURI());
        Path to = game.gameDir.resolve("wtmc/packs/wheels");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives the root first and then goes depth first, so each directory is
            // copied, as an empty directory, before the files inside it; the root relativizes to
            // an empty path, so its copy creates the target folder itself.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, to.resolve(from.relativize(f).toString()));
            }
        }
        String out = game.run("/wtmc reload");
        // The game's own pack has 25 parts, so 27 means the copied pack added exactly 2, the hull
        // and the wheel, with nothing refused.
        assertTrue(out.contains("2 pack(s), 27 part(s), 0 issue(s)"), out);
    }

    static EditSession session() {
        return EditSessionManager.get(class_310.method_1551().field_1724.method_5667());
    }

    static String belted() throws Exception {
        String code = BlueprintIO.toShareCode(BlueprintIO.load(new StringReader(BELTED)));
        // Any screen is closed and any session ended first, so the import opens a new session
        // rather than replacing one; two ticks let it land before the caller reads state.
        return game.run("close", "/wtmc edit end", "clipboard " + code, "/wtmcc import", "tick 2");
    }

    @Test
    void e6CtrlRightClickTwoWheelsMakeBeltThenRemoveFewerRefused() {
        // Three wheels are placed by aiming at fixed angles, two on the left mounts and one on r1,
        // and render comes before each use so the aimed node is current.
        game.run("close", "/wtmc edit end", "tp 0.5 64 0.5", "look 0 0", "/wtmc edit start wheels:wheel_hull", "tick 2",
                "/wtmc edit pick wheels:wheel", "look -14.7 -2.9", "render", "use", "tick 1",
                "look -9.2 -1.8", "render", "use", "tick 1", "look 9.2 -1.8", "render", "use", "tick 2");
        // The hull plus three wheels.
        assertEquals(4, session().editor().parts().size());
        // The first makebelt reports 0 selected; with control held, using on a wheel selects it,
        // and the second reports 1.
        String out = game.run("/wtmcc makebelt", "press LEFT_CONTROL 5", "tick 1", "look -14.7 -2.9", "use", "/wtmcc makebelt");
        assertTrue(out.contains("(現在 0 個選択中)") && out.contains("(現在 1 個選択中)"), out);
        // Selecting the second left wheel lets makebelt succeed, and belt 0 lists the wheels in
        // the order they were selected.
        out = game.run("look -9.2 -1.8", "use", "/wtmcc makebelt", "tick 1");
        assertTrue(out.contains("[wtmc] Made belt wrapping 2 wheel(s)."), out);
        assertEquals(List.of("n1", "n2"), session().editor().belts().get(0).wheels());
        // With one belt, index 3 is refused with E011, and index 0 removes the only belt.
        out = game.run("/wtmcc removebelt 3", "/wtmcc removebelt 0");
        assertTrue(out.contains("E011 [belts] belt index 3 does not exist (have 1)") && out.contains("Removed belt 0."), out);
    }

    @Test
    void beltWidthSetOnTheEditingVehicle() throws Exception {
        belted();
        // The check reads the vehicle's blueprint rather than the editor, so the width must reach
        // the editing vehicle itself.
        String out = game.run("/wtmc edit beltwidth 0 0.8", "tick 1");
        assertTrue(out.contains("Belt 0 width set to 0.8."), out);
        assertEquals(0.8, session().vehicle().getBlueprint().belts().get(0).width(), 1e-9);
    }
}
