/*
 * Boots one game, lists the creative tab and takes six entries by name into consecutive hotbar
 * slots. It then checks the tab contents, the tooltips, and what using the blueprint, wrench and
 * hangar does. All tests share the game and the hotbar set up in takeItems, so hold 1 to 6 refer
 * to the items taken there, in order. Each test moves to its own coordinates so spawned vehicles
 * do not overlap.
 */
package com.braberex.wtmc.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * I1-I4, I6, I7 from the start: the creative tab, then items taken from it into hotbar slots 1-6 (wrench, empty
 * blueprint, tank, tank_no_engine, APFSDS and AP shells), used and hovered as a player does.
 */
class ItemJobsTest {

    static Game game;
    /**
     * Raw output of the first creative listing, kept for the tab test.
     */
    static String tab;

    static void has(String out, String... parts) {
        // Checks each fragment on its own, so a failure names the missing fragment along with the
        // whole output.
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
    }

    @BeforeAll
    static void takeItems() throws Exception {
        game = Game.boot();
        tab = game.run("creative");
        // The entry prefix is 10 characters of tag plus 3 spaces, so substring(13) leaves "name
        // (count id)".
        List<String> entries = tab.lines().filter(l -> l.startsWith("[creative]   ")).map(l -> l.substring(13)).toList();
        for (String name : new String[] {"Wrench", "Blueprint", "設計図: tank", "設計図: tank_no_engine", "100mm APFSDS - 3BM8", "100mm AP"}) {
            // The trailing " (" part is cut off to match the bare name; creative entries count
            // from 1, so the index is shifted by one.
            int n = 1 + entries.stream().map(e -> e.substring(0, e.lastIndexOf(" ("))).toList().indexOf(name);
            // Each take is checked, so a later hold N really refers to the item expected there.
            has(game.run("creative " + n), "[host] took " + name);
        }
    }

    @Test
    void creativeTabListsBlueprintsShellsMissilesAndTools() {
        has(tab, "[creative] wtmc:tab \"WTMC\": 18 entries", "Hangar (1 wtmc:hangar)", "Blueprint (1 wtmc:blueprint)",
                "Wrench (1 wtmc:wrench)", "設計図: boat (1 wtmc:blueprint)", "設計図: heli (1 wtmc:blueprint)",
                "設計図: plane (1 wtmc:blueprint)", "設計図: tank (1 wtmc:blueprint)", "設計図: tank_no_engine (1 wtmc:blueprint)",
                "100mm AP (1 wtmc:shell)", "100mm APFSDS - 3BM8 (1 wtmc:shell)", "100mm HEAT (1 wtmc:shell)",
                "100mm HE (1 wtmc:shell)", "7mm Ball (1 wtmc:shell)", "80mm S-8 (1 wtmc:shell)", "250mm FAB-250 (1 wtmc:shell)",
                "R-73 missile (1 wtmc:missile)", "9M120 Ataka missile (1 wtmc:missile)", "Smoke Charge (1 wtmc:smoke_charge)");
    }

    @Test
    void blueprintItemSpawnsItsVehicleAheadAndAnEmptyOneDoesNothing() {
        // Slot 3 spawns the tank, slot 4 is refused for lacking an engine, and slot 2, the empty
        // blueprint, passes on client and server; despawn then clears the tank.
        String out = game.run("tp 0.5 64 -99.5", "look 30 -60", "hold 3", "use", "hold 4", "use", "hold 2", "use", "entities", "/wtmc despawn");
        // 5 blocks ahead horizontally at the player's height, yaw 30 snapped to 0; the item stays in hand
        has(out, "[actionbar] [wtmc] 'Test tank' をスポーンしました", "wtmc:vehicle at (-2.00, 64.00, -95.17) yaw 0.0",
                "[chat] [wtmc] スポーン不可: E006 [engine] no engine module occupies an engine slot",
                "[use] item wtmc:blueprint: client PASS, server PASS");
        // Only one of the three uses spawns a vehicle.
        assertEquals(1, out.split("をスポーンしました").length - 1, out);
        has(game.run("hold 3", "tooltip"), "Test tank");
    }

    @Test
    void blueprintAndShellTooltips() {
        has(game.run("hold 3", "tooltip"), "[tooltip] 設計図: tank\n[tooltip] Test tank\n[tooltip] by wtmc\n[tooltip] class: ground\n");
        has(game.run("hold 2", "tooltip"), "[tooltip] Blueprint\n[tooltip] (empty blueprint)\n");
        has(game.run("hold 5", "tooltip"), "[tooltip] 100mm APFSDS - 3BM8\n[tooltip] 3BM8\n");
        // The AP shell adds no line below its name, so the whole tooltip output is that single
        // line.
        assertEquals("[tooltip] 100mm AP\n", game.run("hold 6", "tooltip"));
    }

    @Test
    void wrenchRecoversAnIdleVehicleOnlyAsABlueprintItem() {
        // The first sneaking use is refused while someone is aboard; after the teleport the next
        // one recovers the tank as a blueprint item, then read from slot 7.
        String out = game.run("tp 100.5 64 0.5", "look 0 0", "/wtmc spawn tank", "tick 40", "tp 100.5 64 2.5", "hold 1", "use",
                "tick 1", "look 180 30", "sneak on", "use", "tick 1", "tp 100.5 64 2.5", "look 0 30", "use", "sneak off",
                "tick 1", "entities", "hold 7", "tooltip");
        has(out, "[actionbar] Can't recover: someone is aboard", "[actionbar] Recovered Test tank as a blueprint",
                "[tooltip] Blueprint: Test tank\n[tooltip] Test tank\n");
        // Neither the vehicle nor its seat remains near x 100 after recovery.
        assertFalse(out.contains("wtmc:vehicle at (100.50"), out);
        assertFalse(out.contains("wtmc:seat at (10"), out);
        // A hangar starts an edit from the tank blueprint, and then the wrench is used, sneaking,
        // on that editing vehicle.
        String editing = game.run("setblock 102 64 100 wtmc:hangar", "tp 100.5 64 100.5", "look -90 30", "hold 3", "use",
                "tick 1", "tp 102.5 64 104.5", "look 180 30", "hold 1", "sneak on", "use", "sneak off", "entities", "/wtmc edit end");
        // the edit handler spends a click on an editing vehicle: it is not recovered
        has(editing, "Started editing 'Test tank'.", "wtmc:vehicle: client CONSUME", "editing true");
        assertFalse(editing.contains("Recovered"), editing);
    }

    @Test
    void hangarStartsAnEditFromABlueprintThenReportsItAndHelpsEmptyHanded() {
        // The first hangar is used empty-handed from slot 9 and gives help, then with the tank
        // blueprint it starts an edit; the second hangar reports the running session.
        String out = game.run("setblock -98 64 200 wtmc:hangar", "setblock -120 64 200 wtmc:hangar", "tp -99.5 64 200.5",
                "look -90 30", "hold 9", "use", "hold 3", "use", "tick 1", "entities", "tp -117.5 64 200.5", "look 90 30", "use",
                "/wtmc edit end");
        has(out, "Empty-handed: use /wtmc edit start <hullId> to begin a new design, or hold a WTMC blueprint item and right-click again to load it.",
                "[chat] Started editing 'Test tank'.",
                "wtmc:vehicle at (-97.50, 66.50, 200.50) yaw -90.0 pitch 0.0 blueprint \"Test tank\" hp 200.0 destroyed false editing true",
                "[chat] Already editing: 5 part(s), 9 module(s).\n[chat] No validation issues.");
    }
}
