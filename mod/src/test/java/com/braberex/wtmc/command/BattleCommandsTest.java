/*
 * Drives the /wtmc battle subcommands through one booted Game, feeding console lines and checking
 * the chat, title, entity and HUD text that run returns. The Game is booted once and shared, so
 * state carries from test to test. Each test rebuilds what it needs through lobby or ready before
 * its own lines. Only create is ordered, and it runs first because it must see that no session
 * exists yet. destroyBluesTank works on the active BattleSession directly, forcing a kill without
 * any shooting.
 */
package com.braberex.wtmc.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.Game;
import com.braberex.wtmc.battle.BattleSession;
import com.braberex.wtmc.battle.BattleTeam;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** B1–B11: /wtmc battle, one test a subcommand, typed at the console by the player and Bob, a second server player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleCommandsTest {

    /**
     * Shared by every test, so whatever one test leaves running is still there for the next until
     * lobby resets it.
     */
    static Game game;

    @BeforeAll
    static void boot() throws Exception {
        game = Game.boot();
        // Bob is added while the player stands at x 30.5. The player then returns to 0.5 64 0.5,
        // the position that later spawn and capture commands record.
        game.run("tp 30.5 64 0.5", "player Bob", "tp 0.5 64 0.5");
    }

    /** A fresh lobby (the last battle ended and its riders off their seats). */
    static String lobby(String... more) {
        // The 61 ticks pass before the teleport and the new create. The teleport puts the player
        // back where spawn and capture points are expected to land.
        game.run("/wtmc battle end", "tick 61", "tp 0.5 64 0.5", "/wtmc battle create");
        // Only the output of the caller's own lines is returned, so messages from the reset cannot
        // satisfy an assertion.
        return game.run(more);
    }

    /** Both teams with a spawn, a tank each and a capture point at RED's spawn. */
    static String ready(String... more) {
        // The player joins first and lands on RED, and Bob lands on BLUE (see join). Both choose
        // 'tank', and 'alpha' is recorded at the origin, the same spot as RED's spawn.
        lobby("/wtmc battle join", "/wtmc battle spawn red", "/wtmc battle vehicle tank", "/wtmc battle capture alpha",
                "player Bob /wtmc battle join", "player Bob /wtmc battle spawn blue", "player Bob /wtmc battle vehicle tank");
        return game.run(more);
    }

    @Test
    @Order(1)
    void create() {
        // Running first (Order 1) is what guarantees that no session has been created yet.
        assertTrue(game.run("/wtmc battle status").contains("No battle session. Run '/wtmc battle create' first."));
        // A second create replaces the lobby instead of failing, and the two messages must appear
        // back to back.
        String out = game.run("/wtmc battle create", "/wtmc battle create");
        assertTrue(out.contains("[chat] Battle lobby created.\n[chat] Battle lobby created (replacing the previous one)."), out);
    }

    @Test
    void join() {
        // No team is named: the first joiner goes to RED and the second to BLUE.
        String out = lobby("/wtmc battle join", "player Bob /wtmc battle join");
        assertTrue(out.contains("[chat] Joined team RED.") && out.contains("[Bob chat] Joined team BLUE."), out);
    }

    @Test
    void assign() {
        // 'bob' finds Bob, so the name lookup ignores case. An offline name and a team other than
        // red or blue are refused, and status shows the one assignment.
        String out = lobby("/wtmc battle assign bob red", "/wtmc battle assign Carl red", "/wtmc battle assign Bob green",
                "/wtmc battle status");
        assertTrue(out.contains("Assigned Bob to team RED.") && out.contains("No online player named 'Carl'.")
                && out.contains("team must be 'red' or 'blue' (got 'green')") && out.contains("RED: 1 player(s)"), out);
    }

    @Test
    void spawn() {
        // Each point takes the player's position and is numbered per team, so a repeat at the same
        // spot becomes #2 instead of being merged.
        String out = lobby("/wtmc battle spawn red", "/wtmc battle spawn red");
        assertTrue(out.contains("Added RED spawn point #1 at 0.5, 64.0, 0.5.") && out.contains("Added RED spawn point #2"), out);
    }

    @Test
    void spawnClear() {
        // Clearing BLUE's points leaves status at 0 spawns for BLUE.
        String out = lobby("/wtmc battle spawn blue", "/wtmc battle spawn clear blue", "/wtmc battle status");
        assertTrue(out.contains("Cleared BLUE spawn points.") && out.contains("BLUE: 0 player(s), 0 spawn(s)"), out);
    }

    @Test
    void capture() {
        // The quotes keep the space in the name, and a new point starts out neutral.
        String out = lobby("/wtmc battle capture \"north gate\"", "/wtmc battle status");
        assertTrue(out.contains("Added capture point 'north gate' at 0.5, 64.0, 0.5.")
                && out.contains("capture points: north gate neutral"), out);
    }

    @Test
    void vehicle() {
        // An unknown blueprint is refused before a known one is accepted.
        String out = lobby("/wtmc battle vehicle nosuch", "/wtmc battle vehicle tank");
        assertTrue(out.contains("No such blueprint: ") && out.contains("Vehicle set to 'tank'."), out);
    }

    @Test
    void tagsFilterTheVehicleChoice() {
        // With tags [air] the tank is refused and the plane accepted. Clearing the filter then
        // lets the tank through again.
        String out = lobby("/wtmc battle tags air", "/wtmc battle vehicle tank", "/wtmc battle vehicle plane",
                "/wtmc battle tags clear", "/wtmc battle vehicle tank");
        // The refusal counts the offending parts and then lists each one on its own chat line,
        // with its slot, part id and tags.
        assertTrue(out.contains("Cannot choose 'tank': 5 part(s) outside the allowed tags [air]:\n[chat]   hull: tank_hull [ground]"), out);
        assertTrue(out.contains("Vehicle set to 'plane'.\n[chat] Tags filter cleared (all parts allowed).\n[chat] Vehicle set to 'tank'."), out);
    }

    @Test
    void tagsSetAfterTheChoiceRefuseTheStart() {
        // The player's plane choice replaces the tank chosen in ready, and the tags set afterwards
        // are checked again at start.
        String out = ready("/wtmc battle vehicle plane", "/wtmc battle tags ground", "/wtmc battle start", "/wtmc battle status");
        assertTrue(out.contains("[chat] Cannot start the battle: Player's 'plane': 5 part(s) outside the allowed tags [ground]:\n[chat]   "), out);
        // A refused start leaves the session in LOBBY and bills nobody, so no 'Spent' line
        // appears.
        assertTrue(out.contains("[chat] Battle LOBBY") && !out.contains("Spent"), out);
    }

    @Test
    void startSpawnsMountsAndBills() {
        // An empty lobby reports all four of its blockers, starting with RED having no players.
        assertTrue(lobby("/wtmc battle start").contains("Cannot start the battle: 4 blocker(s):\n[chat]   RED has no players"));
        // One tick after start both players are seated. The spawn command is then refused because
        // points can be added only in LOBBY.
        String out = ready("/wtmc battle start", "tick 1", "entities", "/wtmc battle spawn red");
        // Each player is billed for a tank: 800 SP at the start minus 425 leaves 375.
        assertTrue(out.contains("Battle started: RED 1 vs BLUE 1.\n[chat] Spent 425 SP (375 left)\n[Bob chat] Spent 425 SP (375 left)"), out);
        // Splitting on the pattern yields one more piece than there are matches, so subtracting
        // one counts exactly two seated players.
        assertEquals(2, out.split("minecraft:player at [^\n]* riding #\\d+ wtmc:seat").length - 1, out);
        assertTrue(out.contains("Battle refused: cannot add a spawn point while battle is RUNNING (requires LOBBY)"), out);
    }

    @Test
    void matchCapturesBleedsAndReachesTheHud() {
        // 250 ticks let RED capture alpha, which sits on RED's spawn, and BLUE starts losing
        // tickets.
        String out = ready("/wtmc battle start", "tick 250", "/wtmc battle status", "hud");
        assertTrue(out.contains("[chat] alpha captured by Red") && out.contains("[Bob chat] alpha captured by Red"), out);
        // The capture has cost BLUE one ticket and RED none.
        assertTrue(out.contains("RED: 1 player(s), 1 spawn(s), 100 tickets, 0 kill(s) | BLUE: 1 player(s), 1 spawn(s), 99 tickets"), out);
        // The HUD shows the same ticket counts as status, along with the capture count and the
        // kill count.
        assertTrue(out.contains("texts: \"RED  100\" | \"99  BLUE\" | \"BATTLE\" | \"CAP  1  /  0  /  0\" | \"KILLS  0\" | \"SPAWN\" | \"475\""), out);
    }

    @Test
    void destroyedVehicleIsCreditedAndCountsDown() {
        // The tick lets the vehicles exist before destroyBluesTank searches the world for them.
        ready("/wtmc battle start", "tick 1");
        destroyBluesTank();
        // One tick registers the kill. The next 200 ticks cover the 10 s respawn countdown at 20
        // ticks per second.
        String out = game.run("tick 1", "/wtmc battle status", "tick 200");
        assertTrue(out.contains("[Bob chat] [wtmc battle] Your vehicle was destroyed. Respawning in 10s..."), out);
        // The kill is credited to RED and takes BLUE from 100 to 95 tickets, a cost of 5.
        assertTrue(out.contains("RED: 1 player(s), 1 spawn(s), 100 tickets, 1 kill(s) | BLUE: 1 player(s), 1 spawn(s), 95 tickets"), out);
        // The countdown announces the intermediate seconds, not only the first one.
        assertTrue(out.contains("Respawning in 5s...\n") && out.contains("Respawning in 3s...\n") && out.contains("Respawning in 1s...\n"), out);
        // 800 SP at the start, 425 for the first tank: the respawn is refused.
        assertTrue(out.contains("[Bob chat] Not enough SP: the vehicle costs 425, you have 375 (50 short)"), out);
    }

    @Test
    void killThatEmptiesTheTicketsEndsTheMatch() {
        ready();
        // With the tickets set to 5, the same 5-ticket loss as in the previous test empties BLUE's
        // pool.
        BattleSession.active().core().configureTickets(5);
        game.run("/wtmc battle start", "tick 1");
        destroyBluesTank();
        String out = game.run("tick 1", "/wtmc battle status");
        // The win is announced both in chat and as a title.
        assertTrue(out.contains("[chat] Battle over: Red wins\n[title] Battle over: Red wins"), out);
        // After the end the session still answers status, showing ENDED and the winner, and no
        // error line may appear.
        assertTrue(out.contains("Battle ENDED (winner RED)") && !out.contains("[error]"), out);
    }

    @Test
    void respawn() {
        // The seated player is refused a respawn. Carol joins mid-battle, picks the plane and
        // respawns straight away.
        String out = ready("/wtmc battle start", "tick 1", "/wtmc battle respawn", "player Carol /wtmc battle join",
                "player Carol /wtmc battle vehicle plane", "player Carol /wtmc battle respawn");
        assertTrue(out.contains("[chat] [wtmc battle] You already have a vehicle."), out);
        // With the teams even at one player each, Carol lands on RED. The plane costs 396, and 800
        // minus 396 leaves 404.
        assertTrue(out.contains("[Carol chat] Joined team RED.") && out.contains("[Carol chat] Spent 396 SP (404 left)\n[Carol chat] Respawned."), out);
    }

    @Test
    void end() {
        // Every vehicle line in the entity list reads 'destroyed false' while the vehicle stands.
        // The absence of that text after end and a tick shows that no live vehicle remains.
        String out = ready("/wtmc battle start", "tick 1", "/wtmc battle end", "/wtmc battle status", "tick 1", "entities");
        assertTrue(out.contains("Battle ended; its vehicles were despawned.") && out.contains("Battle ENDED"), out);
        assertFalse(out.contains("destroyed false"), out);
    }

    @Test
    void status() {
        // In LOBBY each side shows the default 100 tickets, no capture points yet and the tags
        // filter.
        String out = lobby("/wtmc battle join", "/wtmc battle tags ground", "/wtmc battle status");
        assertTrue(out.contains("[chat] Battle LOBBY | RED: 1 player(s), 0 spawn(s), 100 tickets, 0 kill(s) | BLUE: 0 player(s), "
                + "0 spawn(s), 100 tickets, 0 kill(s) | capture points: none | tags: ground"), out);
    }

    /** Bob's tank loses its ammo rack to the player's round (a full rack at roll 0 always cooks off). */
    static void destroyBluesTank() {
        BattleSession session = BattleSession.active();
        class_3218 world = session.world();
        // The shooter is the first RED player found, and orElseThrow fails the test if RED has
        // nobody.
        java.util.UUID shooter = session.core().teams().entrySet().stream()
                .filter(e -> e.getValue() == BattleTeam.RED).map(Map.Entry::getKey).findFirst().orElseThrow();
        // Every BLUE vehicle still standing is destroyed, so the loop also copes with more than
        // one.
        for (class_1297 e : world.entities()) {
            if (e instanceof VehicleEntity v && v.getTeam() == BattleTeam.BLUE && !v.isDestroyed()) {
                // The shooter is recorded on the vehicle before the hit, so the destruction can be
                // credited to RED.
                v.noteAttacker(shooter, world.method_75260());
                // Only the first AMMO module is struck, and the test fails if the tank has none.
                ModuleMap.Module ammo = v.getModuleMap().stream()
                        .filter(m -> m.kind() == ModuleMap.ModuleKind.AMMO).findFirst().orElseThrow();
                // The hit must both report true and leave the vehicle destroyed.
                assertTrue(v.applyModuleHit(world, ammo, 0.0) && v.isDestroyed());
            }
        }
    }
}
