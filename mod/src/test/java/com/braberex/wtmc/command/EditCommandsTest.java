/*
 * Drives the /wtmc edit subcommands through one booted Game, checking chat, entity and render
 * output, the client's EditClientState and the server's EditSession. Before each test, noSession
 * undoes what the previous test may have left, so every test begins with no session, standing at
 * the origin and looking level. Tests that need a design call start with a hull id and then
 * inspect the live session through session(), which finds it by the client player's UUID. Some
 * tests also read files that the commands write under the game directory.
 */
package com.braberex.wtmc.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.edit.EditSession;
import com.braberex.wtmc.edit.EditSessionManager;

import java.nio.file.Files;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /wtmc edit, one subcommand a test, typed at the start's console (undo: edit/EditJobsTest e4; belt settings: edit/BeltJobsTest and blueprint/EditRulesTest). */
class EditCommandsTest {
    /**
     * Shared across tests, which is why noSession must clear everything a test changes.
     */
    static Game game;

    @BeforeAll
    static void boot() throws Exception {
        game = Game.boot();
    }

    @BeforeEach
    void noSession() {
        // Each step undoes one possible leftover: an open screen, a session, sneaking, a moved
        // position or a turned view. The tick then lets those changes apply.
        game.run("close", "/wtmc edit end", "sneak off", "tp 0.5 64 0.5", "look 0 0", "tick 1");
    }

    static String start(String hull) {
        // Returns the start's output together with two ticks run afterwards.
        return game.run("/wtmc edit start " + hull, "tick 2");
    }

    static EditSession session() {
        // Sessions are keyed by player UUID, so this finds the session belonging to the local
        // player.
        return EditSessionManager.get(class_310.method_1551().field_1724.method_5667());
    }

    @Test
    void startRefusesUnknownOrNonHullAndASecondStart() {
        // In order: an unknown id and a non-hull are refused with validation codes, a hull starts
        // a design, and a second start is refused while the first is open. The entity list shows
        // the single vehicle in editing mode.
        String out = game.run("/wtmc edit start wtmc_test:nope", "/wtmc edit start wtmc_test:tank_turret",
                "/wtmc edit start wtmc_test:tank_hull", "/wtmc edit start wtmc_test:boat_hull", "tick 1", "entities");
        assertTrue(out.contains("E001 [root] part reference 'wtmc_test:nope' could not be resolved")
                && out.contains("E003 [root] part 'wtmc_test:tank_turret' is category 'turret', expected 'hull'")
                && out.contains("Started a new design from 'wtmc_test:tank_hull'.")
                && out.contains("Already editing (1 part(s)). End it with '/wtmc edit end' first.")
                && out.contains("blueprint \"(unsaved)\" hp 200.0 destroyed false editing true"), out);
    }

    @Test
    void statusNeedsSessionListsPartsAndIssues() {
        // Checked before start, because noSession has left no session.
        assertTrue(game.run("/wtmc edit status").contains("No edit session. Start one with '/wtmc edit start <hullId>'."));
        start("wtmc_test:tank_hull");
        String out = game.run("/wtmc edit status");
        // A bare hull already carries 2 validation issues.
        assertTrue(out.contains("Editing: 1 part(s), 0 module(s), 0 belt(s), 0 view(s); selected part: none.")
                && out.contains("n0: wtmc_test:tank_hull (root)") && out.contains("2 validation issue(s):"), out);
    }

    @Test
    void pickSelectsOnlyAttachablePartsAndTellsTheClient() {
        start("wtmc_test:tank_hull");
        // The ids are checked in turn: an unknown id, a module, a part without a 'mount' node, and
        // finally an attachable turret, which is selected along with the name of its mount node.
        String out = game.run("/wtmc edit pick wtmc_test:nope", "/wtmc edit pick wtmc_test:crew",
                "/wtmc edit pick wtmc_test:boat_hull", "/wtmc edit pick wtmc_test:tank_turret");
        assertTrue(out.contains("Unknown part id: wtmc_test:nope") && out.contains("wtmc_test:crew is a module")
                && out.contains("has no 'mount' node") && out.contains("Selected: wtmc_test:tank_turret (mount: turret_ring)"), out);
        // The selection reaches the client state, not only the chat.
        assertEquals("wtmc_test:tank_turret", EditClientState.selectedPartId());
    }

    @Test
    void exportGivesShareCodeThatImportsBack() throws Exception {
        start("wtmc_test:tank_hull");
        // A view is set first so the export carries one, and the import is later checked for it.
        String out = game.run("/wtmc edit viewpos 0 0 3 0", "/wtmc edit export");
        // The code is cut from the first occurrence of that prefix up to the end of its line.
        String code = out.substring(out.indexOf("H4sI")).lines().findFirst().orElseThrow();
        Blueprint bp = BlueprintIO.fromShareCode(code);
        assertEquals("wtmc_test:tank_hull", bp.parts().get("n0").part());
        // The session is ended first, so the import has to open a new one. The code goes onto the
        // clipboard and the client command imports it from there.
        out = game.run("/wtmc edit end", "clipboard " + code, "/wtmcc import", "tick 1");
        assertTrue(out.contains("Imported design into a new edit session."), out);
        assertEquals(1, session().editor().views().size());
    }

    @Test
    void saveWritesBlueprintThatSpawns() throws Exception {
        // The bundled tank blueprint is turned into a share code and imported, so the session
        // holds a design that can be spawned.
        String tank = BlueprintIO.toShareCode(BlueprintIO.load(game.gameDir.resolve("wtmc/blueprints/tank.wtbp")));
        game.run("clipboard " + tank, "/wtmcc import", "tick 1");
        // A name containing '..' and '/' is refused. A valid name is saved and can be spawned by
        // that name straight away.
        String out = game.run("/wtmc edit save ../x", "/wtmc edit save my_tank", "/wtmc spawn my_tank");
        assertTrue(out.contains("Blueprint names may only use letters, digits, '_' and '-' (got '../x')")
                && out.contains("Saved 'my_tank'") && out.contains("Spawned 'my_tank'"), out);
        // The saved file's meta name is the name given to save.
        assertEquals("my_tank", BlueprintIO.load(game.gameDir.resolve("wtmc/blueprints/my_tank.wtbp")).meta().name());
        // Removes the spawned vehicle so it does not carry over into later tests.
        game.run("/wtmc despawn");
    }

    @Test
    void endDiscardsSessionAndItsVehicle() {
        // Before start there is nothing to end.
        assertTrue(game.run("/wtmc edit end").contains("No edit session to end."));
        start("wtmc_test:tank_hull");
        // Node-adjust mode is switched on before ending so the test can check that end switches it
        // off again.
        String out = game.run("key key.wtmc.node_adjust_toggle", "tick 1", "/wtmc edit end", "tick 1", "entities",
                "/wtmc edit status");
        // After end no entity is in editing mode and status finds no session.
        assertTrue(out.contains("Edit session ended; unsaved changes were discarded.") && !out.contains("editing true")
                && out.contains("No edit session."), out);
        assertFalse(EditClientState.isNodeAdjustModeEnabled()); // a later session's right-click attaches again
    }

    @Test
    void addnodeAddsNodeWhereTheSelectedPartIsAimed() {
        start("wtmc_test:tank_hull");
        // addnode refuses an unknown type, then refuses while no part is chosen. The toggle key
        // turns on node-adjust mode, looking down and using picks the hull, and the third call
        // adds the node.
        String out = game.run("/wtmc edit addnode bogus", "/wtmc edit addnode wheel_mount",
                "key key.wtmc.node_adjust_toggle", "tick 1", "look 0 -5", "use", "tick 1", "/wtmc edit addnode wheel_mount");
        // The node's name is its type plus a counter, wheel_mount_1 here.
        assertTrue(out.contains("Unknown node type 'bogus'") && out.contains("No part selected for node adjust")
                && out.contains("Added node 'wheel_mount_1' (wheel_mount) to 'wtmc_test:tank_hull'."), out);
        // The node is recorded as added both in the server's registry and in the client's adjust
        // target.
        assertTrue(session().registry().isAddedNode("wtmc_test:tank_hull", "wheel_mount_1"));
        assertTrue(EditClientState.adjustTargetIsAddedNode());
    }

    @Test
    void removenodeTogglesRemoveModeLeftClickRemovesAimedNode() {
        start("wtmc_test:tank_hull");
        // removenode requires node-adjust mode to be on.
        assertTrue(game.run("/wtmc edit removenode").contains("Node-adjust mode is off. Press N first."));
        // The same setup as in the addnode test: the hull is picked and wheel_mount_1 is added so
        // it can be removed.
        game.run("key key.wtmc.node_adjust_toggle", "tick 1", "look 0 -5", "use", "tick 1", "/wtmc edit addnode wheel_mount");
        // The first removenode turns remove mode on, the attack removes the aimed node, and the
        // second removenode turns the mode off.
        String out = game.run("/wtmc edit removenode", "tick 1", "render", "attack", "/wtmc edit removenode");
        // The removal message is in Japanese and is matched exactly as written.
        assertTrue(out.contains("Node-remove mode: ON.") && out.contains("ノード 'wheel_mount_1' を削除しました")
                && out.contains("Node-remove mode: OFF."), out);
        assertFalse(EditClientState.isNodeRemoveModeEnabled());
    }

    @Test
    void savenodeWritesThePartWhoseNodeTheSelectionMoved() throws Exception {
        start("wtmc_test:tank_hull");
        // savenode requires a part chosen in node-adjust mode.
        assertTrue(game.run("/wtmc edit savenode").contains("No part selected for node adjust"));
        // the turret, selected from above the hull, hangs from the hull's turret ring: U lifts that node
        game.run("/wtmc edit pick wtmc_test:tank_turret", "look 0 -15.6", "render", "use", "tick 1",
                "key key.wtmc.node_adjust_toggle", "tick 1", "tp 0.5 66 0.5", "look 0 2.3", "use",
                "key key.wtmc.node_move_y_plus", "tick 2");
        // The first call writes the hull, the part that owns the turret ring. The second finds no
        // change since that write.
        String out = game.run("/wtmc edit savenode", "/wtmc edit savenode");
        assertTrue(out.contains("Wrote the nodes of 'wtmc_test:tank_hull'") && out.contains("No node changes on"), out);
        // The pack's own part file under the game directory is what gets rewritten.
        String file = Files.readString(game.gameDir.resolve("wtmc/packs/wtmc_test/parts/tank_hull.json"));
        // Whitespace is stripped so only the content is compared. After the lift, the ring's
        // position reads 0.0, 1.45.
        assertTrue(file.replaceAll("\\s", "").contains("\"id\":\"turret_ring\",\"type\":\"turret_ring\",\"pos\":[0.0,1.45"), file);
    }

    @Test
    void mirrorRefusesRootUnknownKeyAndBadValue() {
        start("wtmc_test:tank_hull");
        // Aiming down at the hull and using it attaches the selected turret, which becomes n1.
        game.run("/wtmc edit pick wtmc_test:tank_turret", "look 0 -15.6", "render", "use");
        // Refused in turn are the root n0, a missing n9 and a value other than true or false. Then
        // n1 is mirrored and status reports it.
        String out = game.run("/wtmc edit mirror n0 true", "/wtmc edit mirror n9 true", "/wtmc edit mirror n1 yes",
                "/wtmc edit mirror n1 true", "/wtmc edit status");
        assertTrue(out.contains("the root part cannot be mirrored") && out.contains("node key 'n9' does not exist")
                && out.contains("mirror must be 'true' or 'false' (got 'yes')")
                && out.contains("n1: wtmc_test:tank_turret at n0/turret_ring (mirrored)"), out);
    }

    @Test
    void viewposSetsExistingOrNextView() {
        start("wtmc_test:tank_hull");
        // Views are 0-based. With none yet, only index 0 is accepted, and setting it creates the
        // view.
        String out = game.run("/wtmc edit viewpos 1 0 3 0", "/wtmc edit viewpos 0 0 3 -1", "tick 1");
        assertTrue(out.contains("View 1 does not exist (have 0; use 0..0).")
                && out.contains("View 0 position set to (0.0, 3.0, -1.0)."), out);
        // The position reaches the vehicle's blueprint, not only the editor, with y equal to 3.
        assertEquals(3f, session().vehicle().getBlueprint().views().get(0).pos().y());
    }

    @Test
    void viewdistIsClamped() {
        start("wtmc_test:tank_hull");
        // With no views yet, the call creates view 0, and the requested 100 is clamped to 32.
        assertTrue(game.run("/wtmc edit viewdist 0 100").contains("View 0 distance set to 32.0."));
    }

    @Test
    void clearviewDropsEveryView() {
        start("wtmc_test:tank_hull");
        // The first call creates view 0 and the second creates the next index, 1.
        String out = game.run("/wtmc edit viewpos 0 0 3 0", "/wtmc edit viewpos 1 0 2 1", "/wtmc edit clearview");
        assertTrue(out.contains("Cleared all views."), out);
        assertTrue(session().editor().views().isEmpty());
    }

    @Test
    void removeviewRemovesExistingViewOnly() {
        start("wtmc_test:tank_hull");
        // viewdist on index 1 creates a second view with distance 6. Removing index 2 fails
        // because there are only two views, and removing 0 shifts view 1 down.
        String out = game.run("/wtmc edit viewpos 0 0 3 0", "/wtmc edit viewdist 1 6", "/wtmc edit removeview 2",
                "/wtmc edit removeview 0");
        assertTrue(out.contains("View 2 does not exist (have 2).") && out.contains("Removed view 0."), out);
        // The surviving view, formerly index 1, now sits at index 0 and keeps its distance of 6.
        assertEquals(6f, session().editor().views().get(0).dist());
    }
}
