package com.braberex.wtmc.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** E1, E5, E10 and C12: the catalog, module, node and load screens, opened and worked as a player would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenJobsTest {
    static Game game;

    @BeforeAll
    static void startADesign() throws Exception {
        game = Game.boot();
        game.run("/wtmc edit start wtmc_test:tank_hull", "tick 5");
    }

    private static void assertShows(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), text + " in\n" + out);
        }
    }

    @Test
    @Order(1)
    void partCatalogFiltersByCategoryAndPicksAPart() {
        String out = game.run("key key.wtmc.catalog 1", "tick 1", "screen", "click Turret", "screen", "click Test tank turret");
        assertShows(out, "[screen] PartCatalogScreen \"Part Catalog\"", "list @6,70 415x164: 13 rows",
                "#4 button \"Modules\"", "#9 widget \"Mobility\"",
                "list @6,70 415x164: 1 rows", "#16 row \"wtmc_test:tank_turret\": \"Test tank turret\"",
                "[chat] [wtmc] Selected: wtmc_test:tank_turret (mount: turret_ring)");
    }

    @Test
    @Order(2)
    void moduleScreenListsSlotsAndFitsAndRemovesAModule() {
        String out = game.run("key key.wtmc.catalog 1", "tick 1", "click Modules", "click n0/engine", "screen",
                "click Diesel engine", "tick 2", "screen", "click Remove", "tick 2", "screen", "close");
        assertShows(out, "[screen] ModuleScreen \"Modules\"", "#4 row \"n0/engine\": \"n0/engine  [engine]\" | \"(empty)\" (selected)",
                "row \"wtmc_test:engine_diesel\": \"Diesel engine\" | \"wtmc_test:engine_diesel  1200kg\"",
                "[actionbar] [wtmc] Fitted 'wtmc_test:engine_diesel' at 'n0/engine'.",
                "#4 row \"n0/engine\": \"n0/engine  [engine]\" | \"Diesel engine\"", "#2 button \"Remove\" @",
                "[actionbar] [wtmc] Removed module at 'n0/engine'.", "#2 button \"Remove\" (inactive)");
    }

    @Test
    @Order(3)
    void nodeEditScreenShowsTheNodeAndAppliesTypedValues() {
        String out = game.run("key key.wtmc.node_adjust_toggle 1", "tick 2", "tp 0.5 64 0.5", "look 0 -15.6", "render",
                "press LEFT_SHIFT 2", "tick 1", "use", "tick 1", "screen", "click #1", "type 0.5", "click Apply", "screen",
                "close", "render", "key key.wtmc.node_adjust_toggle 1", "tick 2");
        assertShows(out, "[screen] NodeEditScreen \"Edit node turret_ring\"", "label \"Part: Test tank hull\"",
                "label \"Type: turret_ring\"", "#1 field: \"0.0\"", "#6 field: \"1.4\"", "#19 field: \"90.0\"",
                "now \"0.5\"", "label \"Applied\"",
                "after entities EditNodeOverlay:\n[render]   lines: 2 parts, 96 vertices, x 0.42..1.07 ");
    }

    @Test
    @Order(4)
    void loadScreenShowsStockAndLoadsSmokeCharges() {
        String out = game.run("tp 20.5 64 0.5", "look 0 0", "/wtmc spawn tank", "tick 60", "give wtmc:smoke_charge 3",
                "tp 20.5 64 3", "sneak on", "use", "tick 1", "screen", "click +1", "tick 1", "screen", "click Done", "screen", "sneak off");
        assertShows(out, "[screen] LoadUiScreen \"Load Vehicle\"", "label \"Smoke charge\"", "label \"3\" @273,118",
                "#3 button \"All\"", "[actionbar] [wtmc] 発煙筒 +1 (計 7)", "label \"2\" @273,118", "[error] no screen is open");
    }
}
