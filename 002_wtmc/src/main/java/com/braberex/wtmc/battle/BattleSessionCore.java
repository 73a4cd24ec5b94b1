package com.braberex.wtmc.battle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Pure session state, independent of the server platform — so the join /
 * start logic is unit-testable without a running server.
 */
public final class BattleSessionCore {

    /**
     * The state moves from LOBBY to RUNNING only in start() and to ENDED only in end(). Nothing in
     * this class sets it back to LOBBY.
     */
    private BattleState state = BattleState.LOBBY;
    /** Who is in the battle, and for which team. */
    private final Map<UUID, BattleTeam> teams = new LinkedHashMap<>();
    /** Each player's chosen vehicle blueprint name. */
    private final Map<UUID, String> vehicleChoices = new LinkedHashMap<>();
    /** Per-team spawn points and round-robin cursors. */
    private final List<SpawnPoint> redSpawns = new ArrayList<>();
    private final List<SpawnPoint> blueSpawns = new ArrayList<>();
    /**
     * Each cursor is an index into the matching spawn list. nextSpawn keeps it below the list
     * size, and clearSpawns sets it back to 0.
     */
    private int redSpawnCursor = 0;
    private int blueSpawnCursor = 0;

    /** Players counting down to their next respawn, mapped to the
     *  remaining ticks. */
    private final Map<UUID, Integer> respawnCountdowns = new LinkedHashMap<>();
    /** Per-player set of countdown thresholds (in ticks) already notified,
     *  so each threshold is reported only once per countdown. */
    private final Map<UUID, Set<Integer>> respawnNotified = new LinkedHashMap<>();

    /** Per-team tickets, kills and deaths for the HUD / defeat condition. */
    private final Map<BattleTeam, Integer> tickets = new EnumMap<>(BattleTeam.class);
    private final Map<BattleTeam, Integer> kills = new EnumMap<>(BattleTeam.class);
    private final Map<BattleTeam, Integer> deaths = new EnumMap<>(BattleTeam.class);
    /** Capture points of this battle. */
    private final List<CapturePoint> capturePoints = new ArrayList<>();
    /** Increments until the ticket-bleed interval elapses. */
    private int bleedTickCounter = 0;
    /** Set when the battle is decided; null until then or on a draw. */
    private BattleTeam winner;

    /** Per-player SP balances. Credited on start / kill / capture, spent
     *  via {@link #spendSp}. */
    private final Map<UUID, Integer> spBalances = new LinkedHashMap<>();
    /**
     * This stays false until start(). Players who join earlier get no balance entry, because
     * start() gives every rostered player the starting balance.
     */
    private boolean spInitialized = false;
    /** The tag whitelist active for this battle. Empty list =
     *  no filter (all parts available). Set in the Lobby; read-only once
     *  RUNNING. Use the {@link com.braberex.wtmc.battle.VehicleTagsFilter}
     *  to check blueprints against this list. */
    private List<String> allowedTags = new ArrayList<>();

    public BattleState state() { return state; }

    /**
     * Begins the battle if preflight passes. Throws with a player-facing
     * reason (joined list of blockers) if not ready.
     */
    public void start() {
        // The state check runs before startBlockers, and the state becomes RUNNING only once every
        // blocker is cleared. A failed start therefore leaves the session unchanged in LOBBY.
        requireState(BattleState.LOBBY, "start");
        List<String> blockers = startBlockers();
        if (!blockers.isEmpty()) {
            throw new IllegalStateException("cannot start: " + String.join("; ", blockers));
        }
        state = BattleState.RUNNING;
        // Seed the ticket pools and reset the kill/death counters.
        for (BattleTeam team : BattleTeam.values()) {
            // The pools are overwritten, not added to, so configureTickets only takes effect if it
            // is called before start().
            tickets.put(team, battleConfigStartTickets);
            kills.put(team, 0);
            deaths.put(team, 0);
        }
        bleedTickCounter = 0;
        // The winner is cleared here. It is set only by checkForWin or checkStalemate, each just
        // before calling end().
        winner = null;
        // SP credit: every participant gets a fresh balance on battle start.
        for (UUID player : teams.keySet()) {
            spBalances.put(player, startSpConfig);
        }
        // This is set after the loop, so ensureSpInitialized only tops up players who join after
        // this point.
        spInitialized = true;
    }

    // Configurable starting ticket count.
    private int battleConfigStartTickets = 100;

    /** Sets the starting ticket count used by the next {@link #start()}. */
    public void configureTickets(int startTickets) {
        this.battleConfigStartTickets = startTickets;
    }

    /** Ends the battle. Safe to call from any state (e.g. cleanup). */
    public void end() {
        if (state == BattleState.ENDED) return;
        state = BattleState.ENDED;
        // Pending countdowns are dropped so nobody respawns after the end. The winner is left as
        // the caller set it.
        respawnCountdowns.clear();
        respawnNotified.clear();
    }

    private void requireState(BattleState required, String action) {
        if (state != required) {
            throw new IllegalStateException("cannot " + action + " while battle is " + state
                    + " (requires " + required + ")");
        }
    }

    private void requireNotEnded(String action) {
        if (state == BattleState.ENDED) {
            throw new IllegalStateException("cannot " + action + " after the battle has ended");
        }
    }

    // --- Teams -------------------------------------------------------------

    /** Assigns a player to a team (allowed in the lobby and while RUNNING
     *  so mid-battle joiners can take part; only blocked once the battle
     *  has ENDED). */
    public void assign(UUID player, BattleTeam team) {
        requireNotEnded("assign a team");
        // Reassigning an existing player just moves them. Their SP balance and vehicle choice are
        // kept.
        teams.put(player, team);
        ensureSpInitialized(player);
    }

    /**
     * Auto-balanced join: assigns the player to the team with fewer
     * members — ties go to {@link BattleTeam#RED}. Allowed in the lobby and
     * mid-battle (see {@link #assign}); returns the team the player was
     * placed on.
     */
    public BattleTeam joinAuto(UUID player) {
        requireNotEnded("join a team");
        // The player's own current entry, if any, is counted too. Example: RED 2 and BLUE 2 gives
        // RED; RED 3 and BLUE 2 gives BLUE.
        BattleTeam chosen = countOf(BattleTeam.RED) <= countOf(BattleTeam.BLUE)
                ? BattleTeam.RED : BattleTeam.BLUE;
        teams.put(player, chosen);
        ensureSpInitialized(player);
        return chosen;
    }

    public BattleTeam teamOf(UUID player) {
        return teams.get(player);
    }

    public int countOf(BattleTeam team) {
        int n = 0;
        for (BattleTeam t : teams.values()) {
            if (t == team) n++;
        }
        return n;
    }

    /** Read-only view of the current team roster. */
    public Map<UUID, BattleTeam> teams() {
        return Collections.unmodifiableMap(teams);
    }

    // --- Spawns ------------------------------------------------------------

    /** Adds a spawn point for a team (lobby only). */
    public void addSpawn(BattleTeam team, SpawnPoint point) {
        requireState(BattleState.LOBBY, "add a spawn point");
        spawnListOf(team).add(point);
    }

    /** Clears all spawn points for a team and resets its round-robin cursor
     *  (lobby only). */
    public void clearSpawns(BattleTeam team) {
        requireState(BattleState.LOBBY, "clear spawn points");
        spawnListOf(team).clear();
        // Resetting the cursor makes the first spawn added afterwards the next one handed out.
        setSpawnCursor(team, 0);
    }

    public List<SpawnPoint> spawnsOf(BattleTeam team) {
        return Collections.unmodifiableList(spawnListOf(team));
    }

    private List<SpawnPoint> spawnListOf(BattleTeam team) {
        return team == BattleTeam.RED ? redSpawns : blueSpawns;
    }

    private void setSpawnCursor(BattleTeam team, int value) {
        if (team == BattleTeam.RED) redSpawnCursor = value;
        else blueSpawnCursor = value;
    }

    /**
     * Next spawn point for a team, round-robin. Returns {@code null} if the
     * team has none.
     */
    public SpawnPoint nextSpawn(BattleTeam team) {
        List<SpawnPoint> list = spawnListOf(team);
        if (list.isEmpty()) return null;
        int cursor = team == BattleTeam.RED ? redSpawnCursor : blueSpawnCursor;
        // Taking the modulo on read as well as on write keeps the index in range even if the list
        // size changed since the last call. Example with three points: the cursor goes 0, 1, 2,
        // then wraps to 0.
        SpawnPoint p = list.get(cursor % list.size());
        setSpawnCursor(team, (cursor + 1) % list.size());
        return p;
    }

    // --- Vehicle choice -----------------------------------------------------

    /** Records the blueprint a player drives (lobby or while RUNNING so
     *  mid-battle joiners can pick one). */
    public void setVehicleChoice(UUID player, String blueprintName) {
        requireNotEnded("set a vehicle choice");
        vehicleChoices.put(player, blueprintName);
    }

    public String vehicleChoiceOf(UUID player) {
        return vehicleChoices.get(player);
    }

    // --- Preflight ---------------------------------------------------------

    /**
     * Checks the lobby readiness conditions. Empty list means the battle
     * can start.
     */
    public List<String> startBlockers() {
        List<String> blockers = new ArrayList<>();
        if (state != BattleState.LOBBY) {
            blockers.add("battle is not in LOBBY (currently " + state + ")");
            // Returning early means a session outside LOBBY reports only this one blocker.
            return blockers;
        }
        if (countOf(BattleTeam.RED) == 0) blockers.add("RED has no players");
        if (countOf(BattleTeam.BLUE) == 0) blockers.add("BLUE has no players");
        if (redSpawns.isEmpty()) blockers.add("RED has no spawn points");
        if (blueSpawns.isEmpty()) blockers.add("BLUE has no spawn points");
        // Every rostered player needs a vehicle choice, whether they came in through assign or
        // joinAuto. Choices recorded for players who are not on a team are ignored.
        for (Map.Entry<UUID, BattleTeam> e : teams.entrySet()) {
            if (vehicleChoiceOf(e.getKey()) == null) {
                blockers.add("player " + e.getKey() + " has not set a vehicle (see /wtmc battle vehicle)");
            }
        }
        return blockers;
    }

    // --- Respawn countdown -------------------------------------------------

    /**
     * Starts the respawn countdown for {@code player}. Calling again while
     * already counting resets the timer and the notified thresholds.
     * Throws unless the battle is RUNNING.
     */
    public void startRespawnCountdown(UUID player, int delayTicks) {
        requireState(BattleState.RUNNING, "start a respawn countdown");
        // A delay of 0 or less is reported as ready on the next tickRespawns call.
        respawnCountdowns.put(player, delayTicks);
        respawnNotified.put(player, new java.util.HashSet<Integer>());
    }

    /** True if {@code player} has an active spawn countdown pending. */
    public boolean isRespawning(UUID player) {
        return respawnCountdowns.containsKey(player);
    }

    /** Cancels the countdown (e.g. player left the battle / battle ended).
     *  No-op if no countdown was active. */
    public void cancelRespawnCountdown(UUID player) {
        respawnCountdowns.remove(player);
        respawnNotified.remove(player);
    }

    /**
     * Ticks every active countdown down by one. Returns the players whose
     * countdown is at or below zero after this tick. Returns an empty list
     * while the battle isn't RUNNING — countdowns are frozen then.
     */
    public List<UUID> tickRespawns() {
        // Countdowns are not removed here. A ready player keeps being returned, with the value
        // going further below zero, until cancelRespawnCountdown drops them.
        if (state != BattleState.RUNNING || respawnCountdowns.isEmpty()) return List.of();
        List<UUID> justReady = new ArrayList<>();
        for (Map.Entry<UUID, Integer> e : respawnCountdowns.entrySet()) {
            int remaining = e.getValue() - 1;
            e.setValue(remaining);
            if (remaining <= 0) justReady.add(e.getKey());
        }
        return justReady;
    }

    /** Remaining ticks for {@code player}'s countdown, or -1 if none active. */
    public int respawnTicksRemaining(UUID player) {
        return respawnCountdowns.getOrDefault(player, -1);
    }

    /** Records that a notification for this threshold was shown. Returns
     *  true only the FIRST time per threshold/player. */
    public boolean shouldNotify(UUID player, int remaining, int[] thresholdsTicks) {
        for (int threshold : thresholdsTicks) {
            // This matches only on exact equality. Since tickRespawns steps by 1, each threshold
            // from 1 up to the delay is hit once per countdown; thresholds above the delay are
            // never hit.
            if (remaining == threshold) {
                // This recreates the set if the countdown was already cancelled or never started.
                Set<Integer> notified = respawnNotified.computeIfAbsent(player,
                        k -> new java.util.HashSet<>());
                return notified.add(threshold);
            }
        }
        return false;
    }

    /** Picks the next spawn point for {@code player} through the same
     *  round-robin path as the automatic respawn. Throws if a countdown is
     *  already running or the player has no team. */
    public SpawnPoint manualRespawn(UUID player) {
        requireState(BattleState.RUNNING, "manually respawn");
        if (isRespawning(player)) {
            throw new IllegalStateException("a respawn is already counting down automatically");
        }
        BattleTeam team = teamOf(player);
        if (team == null) {
            throw new IllegalStateException("player is not on a team");
        }
        // Returns null when the team has no spawn points.
        return nextSpawn(team);
    }

    // --- Tickets / kills / deaths / winner ---------------------------------

    public int ticketsOf(BattleTeam team) {
        // Before start() the pools are empty, so this reports the configured starting count.
        return tickets.getOrDefault(team, battleConfigStartTickets);
    }

    public int killsOf(BattleTeam team) {
        return kills.getOrDefault(team, 0);
    }

    public int deathsOf(BattleTeam team) {
        return deaths.getOrDefault(team, 0);
    }

    public BattleTeam winner() {
        return winner;
    }

    /**
     * Books a vehicle destruction against the kill/death ledger, subtracts
     * tickets per the configured ticket-per-kill rate from the side that
     * lost the vehicle, and triggers win detection.
     *
     * <p>Returns true if this kill ended the battle (a side hit 0 tickets).
     *
     * @param victimTeam  team whose vehicle blew up (deaths++).
     * @param killerTeam  team that destroyed it (kills++) — null if the
     *                    shooter wasn't on a team.
     */
    public boolean recordKill(BattleTeam victimTeam, BattleTeam killerTeam) {
        return recordKill(victimTeam, killerTeam, null);
    }

    /**
     * Records a vehicle destruction, bleeding the victim team's tickets and
     * crediting the killer's side. If {@code killerId} is non-null and the
     * kill was on an enemy, the killer also receives the configured per-kill
     * SP bounty.
     *
     * <p>Returns true if this kill ended the battle.
     */
    public boolean recordKill(BattleTeam victimTeam, BattleTeam killerTeam, UUID killerId) {
        // Kills outside RUNNING, including after the battle has ended, are not booked at all.
        if (victimTeam == null || state != BattleState.RUNNING) return false;
        deaths.merge(victimTeam, 1, Integer::sum);
        // A team kill, or a kill by a shooter without a team, still counts as a death but costs no
        // tickets and pays no SP. Example with the defaults: 100 tickets at 5 per enemy kill run
        // out after 20 kills.
        boolean enemyKill = killerTeam != null && killerTeam != victimTeam;
        if (enemyKill) {
            kills.merge(killerTeam, 1, Integer::sum);
            deductTickets(victimTeam, ticketsPerKill);
            if (killerId != null) {
                creditSp(killerId, spPerKillConfig);
            }
        }
        return checkForWin();
    }

    // Ticket rules. Defaults; override via configureTicketRates().
    private int ticketsPerKill = 5;
    private int ticketBleedPerInterval = 1;
    private int bleedIntervalTicks = 100;

    /** Configures the ticket rules. The bleed interval is at least 1 tick. */
    public void configureTicketRates(int ticketsPerKill, int ticketBleedPerInterval, int bleedIntervalTicks) {
        this.ticketsPerKill = ticketsPerKill;
        this.ticketBleedPerInterval = ticketBleedPerInterval;
        // A value below 1 is raised to 1, which bleeds on every tick. Example with the defaults: 1
        // ticket per 100 ticks drains a 100-ticket side in 10,000 ticks if it holds fewer points
        // the whole time.
        this.bleedIntervalTicks = Math.max(1, bleedIntervalTicks);
    }

    // Default SP economy rates. Override via configureSp() before start().
    private int startSpConfig = 800;
    private int spPerKillConfig = 150;
    private int spPerCaptureConfig = 100;

    /** Sets the SP economy parameters. Apply once before {@link #start()}. */
    public void configureSp(int startSp, int spPerKill, int spPerCapture) {
        this.startSpConfig = startSp;
        this.spPerKillConfig = spPerKill;
        this.spPerCaptureConfig = spPerCapture;
    }

    private void deductTickets(BattleTeam team, int amount) {
        int current = ticketsOf(team);
        // Tickets are clamped at 0, so the <= 0 checks in checkForWin fire exactly at 0.
        tickets.put(team, Math.max(0, current - amount));
    }

    /** Hits if EITHER side is out; first to 0 loses. Both at 0 = draw. */
    private boolean checkForWin() {
        if (state != BattleState.RUNNING) return false;
        // Each deduction hits only one team, so both sides can be out at once only if both started
        // at 0 or less.
        boolean redOut = ticketsOf(BattleTeam.RED) <= 0;
        boolean blueOut = ticketsOf(BattleTeam.BLUE) <= 0;
        if (!redOut && !blueOut) return false;
        // The winner is written before end(), which leaves it untouched.
        winner = redOut && blueOut ? null : (redOut ? BattleTeam.BLUE : BattleTeam.RED);
        end();
        return true;
    }

    /**
     * Ticks the capture-point ticket bleed. Every {@code bleedIntervalTicks}
     * the team holding fewer capture points than the other loses
     * {@code ticketBleedPerInterval} from their pool.
     *
     * @return true if this tick caused a win (a side hit 0 tickets).
     */
    public boolean tickTickets() {
        // With no capture points, the interval counter does not advance at all.
        if (state != BattleState.RUNNING || capturePoints.isEmpty()) return false;
        bleedTickCounter++;
        if (bleedTickCounter < bleedIntervalTicks) return false;
        // The counter restarts even on a tie, so the next bleed check is a full interval away.
        bleedTickCounter = 0;
        int redHeld = 0, blueHeld = 0;
        for (CapturePoint cp : capturePoints) {
            // Unowned points count for neither side.
            if (cp.owner() == BattleTeam.RED) redHeld++;
            else if (cp.owner() == BattleTeam.BLUE) blueHeld++;
        }
        if (redHeld == blueHeld) return false; // tie -> no bleed this tick
        BattleTeam majorityTeam = redHeld > blueHeld ? BattleTeam.RED : BattleTeam.BLUE;
        BattleTeam bleedingTeam = majorityTeam.opposite();
        deductTickets(bleedingTeam, ticketBleedPerInterval);
        return checkForWin();
    }

    // --- Capture points --------------------------------------------------

    public void addCapturePoint(CapturePoint point) {
        requireNotEnded("add a capture point");
        capturePoints.add(point);
    }

    public java.util.List<CapturePoint> capturePoints() {
        return Collections.unmodifiableList(capturePoints);
    }

    /**
     * Advances each capture point one tick given the per-point team occupancy.
     *
     * @param occupancyPerPoint each entry is [redCount, blueCount] for the
     *                          respective point index.
     * @return list of capture points that flipped owners this tick.
     */
    public java.util.List<CapturePoint> tickCaptures(java.util.List<int[]> occupancyPerPoint,
                                                     BattleConfig config) {
        return tickCaptures(occupancyPerPoint, config, null);
    }

    /**
     * Same as {@link #tickCaptures(java.util.List, BattleConfig)} but also
     * pays the configured per-capture SP bounty. {@code playersPerPoint} is
     * parallel to {@code occupancyPerPoint} — it lists each point's players
     * grouped by team, so only the CAPTURING side is credited. Pass
     * {@code null} to skip the SP payout.
     */
    public java.util.List<CapturePoint> tickCaptures(java.util.List<int[]> occupancyPerPoint,
                                                     BattleConfig config,
                                                     java.util.List<java.util.Map<BattleTeam, java.util.List<UUID>>> playersPerPoint) {
        if (state != BattleState.RUNNING) return java.util.List.of();
        java.util.List<CapturePoint> changed = new ArrayList<>();
        // Points and occupancy entries are paired by index. Points beyond the shorter list are not
        // ticked in this call.
        for (int i = 0; i < capturePoints.size() && i < occupancyPerPoint.size(); i++) {
            CapturePoint cp = capturePoints.get(i);
            int[] counts = occupancyPerPoint.get(i);
            // counts[0] is RED and counts[1] is BLUE, so each array needs at least two entries.
            boolean justCaptured = cp.tick(counts[0], counts[1], config);
            if (justCaptured) {
                changed.add(cp);
                // Pay the capture bounty to the capturing team's players
                // present on this point.
                if (playersPerPoint != null && i < playersPerPoint.size()) {
                    java.util.Map<BattleTeam, java.util.List<UUID>> byTeam = playersPerPoint.get(i);
                    // After a flip, owner() returns the capturing team, so only that team's listed
                    // players are paid.
                    java.util.List<UUID> credited = byTeam == null ? null : byTeam.get(cp.owner());
                    if (credited != null) {
                        for (UUID player : credited) creditSp(player, spPerCaptureConfig);
                    }
                }
            }
        }
        return changed;
    }

    // --- SP (in-battle currency) ----------------------------------------
    // All credit/spend paths go through here so the ledger has one
    // source of truth.

    /** Gives {@code player} the starting balance if the battle has started
     *  and the player has no balance yet. */
    private void ensureSpInitialized(UUID player) {
        // A player joining after start() starts at the same balance as
        // everyone else instead of zero.
        if (spInitialized && !spBalances.containsKey(player)) {
            spBalances.put(player, startSpConfig);
        }
    }

    /** Current SP balance for {@code player}, or {@code startSpConfig} if
     *  unknown. */
    public int spOf(UUID player) {
        // Unknown players read as having the starting balance, so canAfford and spendSp treat them
        // as already credited.
        return spBalances.getOrDefault(player, startSpConfig);
    }

    /** Adds {@code amount} to the player's balance. Used for the per-kill
     *  bounty and per-capture bonus. No-ops for non-positive amounts. */
    public void creditSp(UUID player, int amount) {
        if (amount <= 0) return;
        // Without this, merge would store only the bounty for a late joiner who has no entry yet.
        ensureSpInitialized(player);
        spBalances.merge(player, amount, Integer::sum);
    }

    /** True iff the player can afford {@code cost} (balance >= cost). */
    public boolean canAfford(UUID player, int cost) {
        return spOf(player) >= cost;
    }

    /** Subtracts {@code cost} from the player's balance (clamped at 0).
     *  Caller should have checked {@link #canAfford} before calling. */
    public void spendSp(UUID player, int cost) {
        int current = spOf(player);
        // This writes an entry even for a player who had none, starting from the balance that spOf
        // reports.
        spBalances.put(player, Math.max(0, current - cost));
    }

    /** Sets the tags filter. Pass an empty list (or null) to disable the
     *  filter. Only callable in LOBBY so the rule can't shift mid-match. */
    public void setAllowedTags(List<String> tags) {
        requireState(BattleState.LOBBY, "set the tags filter");
        // The list is copied, so later changes to the caller's list cannot shift the filter.
        this.allowedTags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    }

    /** Read-only view of the battle's tags whitelist. Empty list = no filter. */
    public List<String> allowedTags() {
        return Collections.unmodifiableList(allowedTags);
    }

    // --- Stalemate / end conditions -------------------------------------

    /** Ends the battle when no player has a live vehicle and none can
     *  afford a respawn; the winner is decided by tickets (draw if equal).
     *  Both inputs are {@code UUID -> boolean} so tests can stub them.
     *  Returns true if the battle was ended. */
    public boolean checkStalemate(java.util.function.Predicate<UUID> hasLiveVehicle,
                                  java.util.function.Predicate<UUID> canAffordRespawn) {
        if (state != BattleState.RUNNING) return false;
        // An empty roster is never treated as a stalemate.
        if (teams.isEmpty()) return false;
        for (Map.Entry<UUID, BattleTeam> e : teams.entrySet()) {
            UUID player = e.getKey();
            // The loop stops at the first player who can still fight, so the predicates may not be
            // called for every player.
            if (hasLiveVehicle.test(player)) return false;
            if (canAffordRespawn.test(player)) return false;
        }
        // No live combatants and nobody can afford a respawn → decide winner
        // by ticket pools (or draw if equal).
        int redTickets = ticketsOf(BattleTeam.RED);
        int blueTickets = ticketsOf(BattleTeam.BLUE);
        // Example: RED 40 and BLUE 25 gives RED; equal pools give a draw.
        winner = redTickets == blueTickets ? null
                : redTickets > blueTickets ? BattleTeam.RED : BattleTeam.BLUE;
        end();
        return true;
    }
}
