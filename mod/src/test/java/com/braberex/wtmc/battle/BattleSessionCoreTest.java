/*
 * Tests BattleSessionCore with no game running. Each test builds a core, usually through lobby(),
 * moves it between LOBBY, RUNNING and ENDED with start and end, and checks what the core reports
 * back. The rules are seen only through return values, thrown IllegalStateExceptions and the team
 * and player counters. Each test therefore fixes two things: which calls are legal in each state,
 * and the exact numbers that the default and configured rates produce.
 */
package com.braberex.wtmc.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules of a battle (B1–B9): states, teams, start blockers, tickets and bleed, captures, respawns, SP. */
class BattleSessionCoreTest {

    /**
     * Fixed UUIDs keep player order and the start-blocker text, which contains a UUID, the same on
     * every run.
     */
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);
    static final SpawnPoint HERE = new SpawnPoint(0, 64, 0, 0f);

    /** A on RED, B on BLUE, a spawn each, both with a vehicle; still in the lobby. */
    static BattleSessionCore lobby() {
        BattleSessionCore core = new BattleSessionCore();
        core.assign(A, BattleTeam.RED);
        core.assign(B, BattleTeam.BLUE);
        // Spawns and vehicle choices are set here because without them startBlockers would refuse
        // start. Both teams share the one point HERE.
        core.addSpawn(BattleTeam.RED, HERE);
        core.addSpawn(BattleTeam.BLUE, HERE);
        core.setVehicleChoice(A, "tank");
        core.setVehicleChoice(B, "tank");
        return core;
    }

    @Test
    void statesMoveLobbyRunningEndedAndGuardTheirActions() {
        BattleSessionCore core = lobby();
        core.start();
        assertEquals(BattleState.RUNNING, core.state());
        // Only LOBBY may start, and the message names both the current state and the required one.
        assertEquals("cannot start while battle is RUNNING (requires LOBBY)", assertThrows(IllegalStateException.class, core::start).getMessage());
        assertThrows(IllegalStateException.class, () -> core.addSpawn(BattleTeam.RED, HERE));
        assertThrows(IllegalStateException.class, () -> core.clearSpawns(BattleTeam.RED));
        assertThrows(IllegalStateException.class, () -> core.setAllowedTags(List.of("air")));
        core.assign(C, BattleTeam.RED); // a late joiner gets the starting SP
        // 800 is the default starting SP, because this core never had configureSp called.
        assertEquals(800, core.spOf(C));
        core.end();
        // A second end is quietly accepted, not an error.
        core.end();
        assertEquals(BattleState.ENDED, core.state());
        // Once the battle is ENDED, joining, choosing a vehicle and respawning all throw.
        assertThrows(IllegalStateException.class, () -> core.joinAuto(C));
        assertThrows(IllegalStateException.class, () -> core.setVehicleChoice(C, "tank"));
        assertThrows(IllegalStateException.class, () -> core.manualRespawn(A));
    }

    @Test
    void joinAutoFillsTheSmallerTeamTiesToRed() {
        BattleSessionCore core = new BattleSessionCore();
        // From empty, a tie goes to RED, then BLUE trails and gets B, then the 1 to 1 tie goes to
        // RED again.
        assertEquals(List.of(BattleTeam.RED, BattleTeam.BLUE, BattleTeam.RED),
                List.of(core.joinAuto(A), core.joinAuto(B), core.joinAuto(C)));
        assertEquals(BattleTeam.BLUE, core.joinAuto(C)); // C's own RED place counts: 2 to 1
    }

    @Test
    void startBlockersNameEachMissingPiece() {
        BattleSessionCore core = new BattleSessionCore();
        // With nothing set up, all four blockers are listed, players before spawns and RED before
        // BLUE.
        assertEquals(List.of("RED has no players", "BLUE has no players", "RED has no spawn points", "BLUE has no spawn points"),
                core.startBlockers());
        core = lobby();
        core.assign(C, BattleTeam.BLUE);
        // Only C's missing vehicle is left, and the message includes C's UUID and the command
        // hint.
        assertEquals(List.of("player " + C + " has not set a vehicle (see /wtmc battle vehicle)"), core.startBlockers());
        BattleSessionCore refused = core;
        // start refuses with the blockers in its message and leaves the core in LOBBY.
        assertTrue(assertThrows(IllegalStateException.class, refused::start).getMessage().startsWith("cannot start: player"));
        assertEquals(BattleState.LOBBY, core.state());
        core.setVehicleChoice(C, "plane");
        assertEquals(List.of(), core.startBlockers());
    }

    @Test
    void enemyKillsCostTicketsAndPayTheKillerTeamKillsDoNot() {
        BattleSessionCore core = lobby();
        // With ten tickets per team the kill cost is easy to see: one enemy kill leaves BLUE at 5.
        core.configureTickets(10);
        core.start();
        // The arguments are the victim's team, the killer's team and the killer. The return value
        // tells whether this kill ended the battle.
        assertFalse(core.recordKill(BattleTeam.BLUE, BattleTeam.RED, A));
        // The kill pays A 150 SP, taking it from 800 to 950.
        assertEquals(List.of(5, 1, 950), List.of(core.ticketsOf(BattleTeam.BLUE), core.killsOf(BattleTeam.RED), core.spOf(A)));
        // A team kill still counts a death for BLUE, but it costs no tickets and pays B nothing.
        assertFalse(core.recordKill(BattleTeam.BLUE, BattleTeam.BLUE, B));
        assertEquals(List.of(5, 2, 800), List.of(core.ticketsOf(BattleTeam.BLUE), core.deathsOf(BattleTeam.BLUE), core.spOf(B)));
        // The second enemy kill takes BLUE from 5 to 0, which ends the battle with RED as winner.
        // A null killer is accepted.
        assertTrue(core.recordKill(BattleTeam.BLUE, BattleTeam.RED, null));
        assertEquals(BattleState.ENDED, core.state());
        assertEquals(BattleTeam.RED, core.winner());
        assertFalse(core.recordKill(BattleTeam.RED, BattleTeam.BLUE, B)); // nothing is booked after the end
        assertEquals(10, core.ticketsOf(BattleTeam.RED));
    }

    @Test
    void capturesNeedOneTeamAloneAndPayItsPlayersThenTheOtherSideBleeds() {
        BattleConfig cfg = new BattleConfig();
        cfg.captureTicks = 3;
        BattleSessionCore core = lobby();
        // With these rates, the fourth tickTickets call below takes 2 tickets from BLUE and leaves
        // RED at 100.
        core.configureTicketRates(5, 2, 4);
        core.addCapturePoint(new CapturePoint("alpha", 0, 64, 0));
        // The two-argument overload captures nothing while the battle is not RUNNING.
        assertEquals(List.of(), core.tickCaptures(List.of(new int[] {1, 0}), cfg)); // not RUNNING yet
        core.start();
        // Each int[] holds the RED and BLUE head counts at the matching point. The players map
        // says who gets paid on each team.
        Map<BattleTeam, List<UUID>> players = Map.of(BattleTeam.RED, List.of(A), BattleTeam.BLUE, List.of(B));
        for (int i = 0; i < 5; i++) core.tickCaptures(List.of(new int[] {1, 1}), cfg, List.of(players)); // contested
        // The contested ticks must give no progress, or RED would capture before its third tick
        // alone.
        for (int i = 0; i < 2; i++) assertEquals(List.of(), core.tickCaptures(List.of(new int[] {1, 0}), cfg, List.of(players)));
        CapturePoint alpha = core.tickCaptures(List.of(new int[] {1, 0}), cfg, List.of(players)).get(0);
        // Only A, on the capturing team, is paid: from 800 to 900.
        assertEquals(List.of(BattleTeam.RED, 900, 800), List.of(alpha.owner(), core.spOf(A), core.spOf(B)));
        for (int i = 0; i < 3; i++) assertFalse(core.tickTickets());
        assertFalse(core.tickTickets()); // the 4th tick bleeds the side holding fewer points
        assertEquals(List.of(100, 98), List.of(core.ticketsOf(BattleTeam.RED), core.ticketsOf(BattleTeam.BLUE)));
    }

    @Test
    void respawnCountdownNotifiesEachThresholdOnceAndSpawnsRoundRobin() {
        BattleSessionCore core = lobby();
        SpawnPoint second = new SpawnPoint(9, 64, 9, 90f);
        // RED now has two spawns, so manualRespawn hands out HERE and then second.
        core.addSpawn(BattleTeam.RED, second);
        core.start();
        assertEquals(List.of(HERE, second), List.of(core.manualRespawn(A), core.manualRespawn(A)));
        core.startRespawnCountdown(A, 3);
        // While a countdown is running, A cannot respawn manually.
        assertThrows(IllegalStateException.class, () -> core.manualRespawn(A));
        int[] thresholds = {2};
        assertEquals(List.of(), core.tickRespawns());
        // shouldNotify reports the threshold once. Asking again with the same remaining count
        // gives false.
        assertTrue(core.shouldNotify(A, core.respawnTicksRemaining(A), thresholds));
        assertFalse(core.shouldNotify(A, core.respawnTicksRemaining(A), thresholds));
        core.tickRespawns();
        // On the third tick A is returned as due to respawn.
        assertEquals(List.of(A), core.tickRespawns());
        core.cancelRespawnCountdown(A);
        assertEquals(-1, core.respawnTicksRemaining(A));
        // The spawn cursor has wrapped after HERE and second, so the next RED spawn is HERE again.
        assertEquals(HERE, core.nextSpawn(BattleTeam.RED));
    }

    @Test
    void stalemateEndsWhenNobodyCanFightAndTicketsDecide() {
        BattleSessionCore core = lobby();
        core.start();
        // BLUE's kill costs RED tickets, so BLUE is ahead when the stalemate is decided.
        core.recordKill(BattleTeam.RED, BattleTeam.BLUE, B);
        // No stalemate is declared while either predicate still accepts a player: A in the first
        // call, B in the second.
        assertFalse(core.checkStalemate(p -> p.equals(A), p -> false));
        assertFalse(core.checkStalemate(p -> false, p -> p.equals(B)));
        assertTrue(core.checkStalemate(p -> false, p -> false));
        assertEquals(BattleTeam.BLUE, core.winner());
        BattleSessionCore even = lobby();
        even.start();
        // Equal tickets end the battle with no winner.
        assertTrue(even.checkStalemate(p -> false, p -> false));
        assertNull(even.winner());
    }

    @Test
    void spIsSpentOnlyDownToZeroAndCheckedBeforeSpending() {
        BattleSessionCore core = lobby();
        // Starting SP becomes 500, so A can afford exactly 500.
        core.configureSp(500, 150, 100);
        core.start();
        assertTrue(core.canAfford(A, 500));
        core.spendSp(A, 425);
        assertFalse(core.canAfford(A, 425));
        // With 75 SP left, spending 425 does not throw. SP just stops at 0.
        core.spendSp(A, 425);
        assertEquals(0, core.spOf(A));
    }
}
