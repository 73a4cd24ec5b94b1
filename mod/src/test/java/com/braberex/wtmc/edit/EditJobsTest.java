/*
 * Drives edit mode end to end in one booted game. Each test starts from a fresh session on a bare
 * tank hull, acts through keys, clicks, screens, commands and rendered frames, then checks chat
 * output and the session, client state or registry. freshSession closes screens, ends any session,
 * releases sneak and resets position and view, so test order does not matter. Aim depends on fixed
 * look angles from that start spot, and a render before use refreshes the aimed node. attachTurret
 * leaves the turret as part n1 on the turret ring.
 */
package com.braberex.wtmc.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.client.edit.EditClientState;

import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * E1–E5, E7–E10, E19–E22 from the start: an edit session on a bare tank hull 5 blocks ahead, driven with the
 * edit keys, clicks, screens and frames as a player does. Looking at (0, -15.6) from the start puts the
 * crosshair on the hull's turret ring node.
 */
class EditJobsTest {
    static Game game;

    @BeforeAll
    static void boot() throws Exception {
        game = Game.boot();
    }

    /** A new design on a bare tank hull; the previous one, and a screen left open, closed. */
    @BeforeEach
    void freshSession() {
        // Sneak is released here because e3 turns it on and leaves it on; two ticks let the new
        // session settle.
        game.run("close", "/wtmc edit end", "sneak off", "tp 0.5 64 0.5", "look 0 0", "/wtmc edit start wtmc_test:tank_hull", "tick 2");
    }

    static EditSession session() {
        return EditSessionManager.get(class_310.method_1551().field_1724.method_5667());
    }

    static String attachTurret() {
        // The render before use publishes the turret ring as the aimed node; the output is
        // returned for callers that check it.
        return game.run("/wtmc edit pick wtmc_test:tank_turret", "look 0 -15.6", "render", "use", "tick 1");
    }

    @Test
    void e1CatalogChipFiltersRowsRowPicksClearClears() {
        // The Turret chip should leave exactly one row, the turret.
        String out = game.run("key key.wtmc.catalog", "tick 1", "click Turret", "screen");
        assertTrue(out.contains("1 rows") && out.contains("row \"wtmc_test:tank_turret\""), out);
        out = game.run("click wtmc_test:tank_turret", "tick 1");
        assertTrue(out.contains("[wtmc] Selected: wtmc_test:tank_turret (mount: turret_ring)"), out);
        assertEquals("turret_ring", EditClientState.selectedMountType());
        // Clear must reset the selection both in the client state and in the server session.
        game.run("key key.wtmc.catalog", "tick 1", "click Clear", "tick 1");
        assertNull(EditClientState.selectedPartId());
        assertNull(session().selectedPartId());
    }

    @Test
    void e2RightClickOnAimedFreeNodeAttachesOnceMismatchRefused() {
        String out = attachTurret();
        // once: a click the client handles is not replayed on the server (that attached again, refused as occupied)
        assertTrue(out.contains("Attached 'wtmc_test:tank_turret' at n0/turret_ring.") && !out.contains("Cannot attach"), out);
        // The first part attached after the root n0 gets the id n1.
        assertTrue(session().editor().parts().containsKey("n1"));
        // the last frame's aim, with a part picked whose mount is not the node's type
        out = game.run("/wtmc edit pick wtmc_test:mg_762", "use");
        assertTrue(out.contains("E003 [n0] mount type 'attach_s' of part 'mg_762' does not match parent node type"), out);
    }

    @Test
    void e2RightClickOffAnyNodeIsSpentOnTheEditingVehicle() {
        // The took line shows creative entry 7 is the tank blueprint; using off any node must be
        // consumed by the editing vehicle.
        String out = game.run("creative 7", "look 0 20", "use", "hold 9", "tick 2", "entities");
        assertTrue(out.contains("[host] took 設計図: tank") && out.contains("wtmc:vehicle: client CONSUME"), out);
        assertEquals(1, out.split("wtmc:vehicle at", -1).length - 1, out); // the blueprint in hand spawned nothing
    }

    @Test
    void e3ShiftLeftClickDetachesPartRootRefused() throws Exception {
        attachTurret();
        // With sneak on, attacking the attached turret detaches it.
        String out = game.run("sneak on", "look 0 -20", "attack", "tick 1");
        assertTrue(out.contains("[actionbar] [wtmc] Detached 'n1'."), out);
        Thread.sleep(600); // held-click guard
        // The next attack lands on the hull, which is the root, so it is refused and one part
        // remains.
        out = game.run("attack");
        assertTrue(out.contains("The root part cannot be detached."), out);
        assertEquals(1, session().editor().parts().size());
    }

    @Test
    void e4UndoRevertsLastEditThenNothingToUndo() {
        attachTurret();
        // The first undo reverts the attach; the second finds nothing, since the fresh session had
        // no earlier edits.
        String out = game.run("key key.wtmc.undo", "tick 1", "key key.wtmc.undo", "tick 1");
        assertTrue(out.contains("Undid last operation.") && out.contains("[wtmc] Nothing to undo."), out);
        assertEquals(1, session().editor().parts().size());
    }

    @Test
    void e5ModuleScreenFitsReplacesRemovesAndLoadsAmmo() {
        attachTurret();
        // Adds a gun at the current aim before the module edits.
        game.run("/wtmc edit pick wtmc_test:tank_gun_100", "render", "use", "tick 1");
        // In the Modules tab, slot n0/engine gets the diesel, then the piston engine replaces it,
        // then Remove clears the slot; each step reports in chat.
        String out = game.run("key key.wtmc.catalog", "tick 1", "click Modules", "click n0/engine",
                "click wtmc_test:engine_diesel", "tick 2", "click wtmc_test:engine_piston", "tick 2", "click Remove", "tick 2");
        assertTrue(out.contains("Fitted 'wtmc_test:engine_diesel' at 'n0/engine'.")
                && out.contains("Fitted 'wtmc_test:engine_piston' at 'n0/engine'.")
                && out.contains("Removed module at 'n0/engine'."), out);
        // an empty rack's first shell slider starts full: "<shell>*40"
        game.run("click n0/ammo", "click wtmc_test:ammo_100", "tick 2", "close");
        // The load list has one entry per shell, so 40 entries with one distinct id mean the first
        // slider is full.
        List<String> load = session().editor().modules().get("n0/ammo").load();
        assertEquals(40, load.size());
        assertEquals(1, load.stream().distinct().count(), load.toString());
    }

    @Test
    void e7ImportFromClipboardRefusesBadCodesReplacesUndoablyOrOpensSession() throws Exception {
        // Three refusals in turn: an empty clipboard, a short string that is not a share code, and
        // a 30001-character string reported as too long.
        String out = game.run("clipboard", "/wtmcc import", "clipboard QUJD", "/wtmcc import",
                "clipboard " + "A".repeat(30_001), "/wtmcc import");
        assertTrue(out.contains("The clipboard is empty") && out.contains("Not a valid share code")
                && out.contains("Share code too long: 30001 characters"), out);
        // The saved tank blueprint, whose root part is named hull, encoded as a share code.
        String tank = BlueprintIO.toShareCode(BlueprintIO.load(game.gameDir.resolve("wtmc/blueprints/tank.wtbp")));
        out = game.run("clipboard " + tank, "key key.wtmc.catalog", "tick 1", "click Import", "tick 2");
        assertTrue(out.contains("Replaced current edit session with the imported design"), out);
        assertEquals("hull", session().editor().root());
        // The replacement is undoable: undo brings back the bare hull design with root n0.
        game.run("key key.wtmc.undo", "tick 1");
        assertEquals("n0", session().editor().root());
        // With no session running, the same clipboard opens a new one holding the tank's 5 parts.
        out = game.run("/wtmc edit end", "/wtmcc import", "tick 2");
        assertTrue(out.contains("Imported design into a new edit session."), out);
        assertEquals(5, session().editor().parts().size());
    }

    @Test
    void e8NodeAdjustToggleWarnsOnce() {
        // Three toggles from OFF give ON, OFF, ON, so the mode ends enabled on both client and
        // session.
        String out = game.run("key key.wtmc.node_adjust_toggle", "tick 1", "key key.wtmc.node_adjust_toggle", "tick 1",
                "key key.wtmc.node_adjust_toggle", "tick 1");
        // split with limit -1 keeps trailing empty strings, so pieces minus one counts every
        // occurrence; the warning must appear only on the first enabling.
        assertEquals(1, out.split("affect EVERY vehicle", -1).length - 1, out);
        assertTrue(out.contains("Node-adjust mode: OFF.") && out.contains("Node-adjust mode: ON."), out);
        assertTrue(EditClientState.isNodeAdjustModeEnabled() && session().isNodeAdjustMode());
    }

    @Test
    void e9RightClickSelectsPartMoveKeysNudgeItsNodeRootRefused() {
        attachTurret();
        // from above the hull, so the turret is the first part under the crosshair
        game.run("key key.wtmc.node_adjust_toggle", "tick 1", "tp 0.5 66 0.5", "look 0 2.3", "use",
                "key key.wtmc.node_move_z_plus", "tick 1", "press LEFT_SHIFT 2", "key key.wtmc.node_move_y_plus", "tick 2");
        // The override is a delta on the hull's node, shared by every vehicle: the plain z move
        // gave 0.05 and the shifted y move gave 0.25.
        assertArrayEquals(new double[] {0, 0.25, 0.05},
                session().registry().getNodeOverride("wtmc_test:tank_hull", "turret_ring"), 1e-9);
        // Looking at the hull and using selects the root, and a move of the root is refused.
        String out = game.run("look 0 10", "use", "key key.wtmc.node_move_z_plus", "tick 1");
        assertTrue(out.contains("ルートパーツは移動できません"), out);
    }

    @Test
    void e10ShiftRightClickOnNodeOpensNodeEditApplyBadNumberRefused() {
        // Holding shift while using on the node opens the node editor; non-numeric text in field
        // #1 keeps the screen open with an error.
        String out = game.run("key key.wtmc.node_adjust_toggle", "tick 1", "look 0 -15.6", "render",
                "press LEFT_SHIFT 3", "tick 1", "use", "tick 1", "click #1", "type abc", "click Apply", "screen");
        assertTrue(out.contains("[screen] NodeEditScreen \"Edit node turret_ring\"") && out.contains("\"Not a number\""), out);
        // A number in field #1 applies, and the registry's resolved hull shows it as the first
        // node's x.
        game.run("click #1", "type 0.5", "click Apply", "close");
        assertEquals(0.5, WTMCMod.partRegistry().resolve("wtmc_test:tank_hull").nodes().get(0).pos()[0], 1e-9);
    }

    @Test
    void e19EditStatusHudShowsDesignAndIssueCounts() {
        // The bare hull gives one part, no modules, 20000 kg shown as 20.00 t, and two
        // spawn-blocking issues; e22 shows the missing engine is one of them.
        String out = game.run("hud");
        assertTrue(out.contains("wtmc:edit_status") && out.contains("\"parts 1 / modules 0\" | \"mass 20.00 t\"")
                && out.contains("\"SPAWN_BLOCK 2\""), out);
    }

    @Test
    void e20XrayKeyTogglesXrayDrawing() {
        // One frame is rendered with xray on and must draw the translucent iron block; after xray
        // is turned off, the next frame must not.
        String out = game.run("key key.wtmc.xray", "tick 1", "render", "key key.wtmc.xray", "tick 1");
        assertTrue(out.contains("entity_translucent(minecraft:textures/block/iron_block.png)"), out);
        assertFalse(game.run("render").contains("iron_block"));
    }

    @Test
    void e21OverlayPublishesAimedAndFreeNodes() {
        game.run("/wtmc edit pick wtmc_test:tank_turret", "look 0 -15.6", "render");
        // The aimed key ends with the node path n0/turret_ring, and the overlay lists two free
        // nodes.
        assertTrue(EditClientState.aimedNodeKey().endsWith("#n0/turret_ring"), EditClientState.aimedNodeKey());
        assertEquals(2, EditClientState.lastFreeNodes().size());
        // Looking up, away from the hull, clears the aim on the next frame.
        game.run("look 0 30", "render");
        assertNull(EditClientState.aimedNodeKey());
    }

    @Test
    void e22BareDesignSavesButIsRefusedAtSpawn() {
        // Saving does not run the spawn check, but spawning does and lists both blocking issues.
        String out = game.run("/wtmc edit save bare", "/wtmc spawn bare");
        assertTrue(out.contains("Saved 'bare'") && out.contains("Cannot spawn 'bare': 2 blocking issue(s)")
                && out.contains("E006 [engine] no engine module occupies an engine slot"), out);
    }
}
