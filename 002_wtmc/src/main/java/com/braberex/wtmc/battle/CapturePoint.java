package com.braberex.wtmc.battle;

/**
 * One capture point on the battlefield.
 *
 * <h2>Capture rule</h2>
 * <p>A point fills when exactly one team is present. Capture progresses at
 * {@link BattleConfig#capturePerTick} per tick. Both teams at the point at
 * once stall the progress; a different team taking over restarts it from
 * 0. Reaching {@link BattleConfig#captureTicks} flips the owner.
 */
public final class CapturePoint {

    private final String name;
    private final double x, y, z;
    private BattleTeam owner;       // null until a side fully captures
    private int progress;           // 0..captureTicks
    private BattleTeam contestingTeam; // null when nobody is capturing

    public CapturePoint(String name, double x, double y, double z) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String name() { return name; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public BattleTeam owner() { return owner; }
    public int progress() { return progress; }
    public BattleTeam contestingTeam() { return contestingTeam; }

    /**
     * Advances the capture state one tick. {@code redInside}/{@code blueInside}
     * are the counts of each team's players present at the point. The point
     * fills only when exactly one team is present (and that team isn't
     * already the owner).
     *
     * @return true if this tick flipped ownership.
     */
    public boolean tick(int redInside, int blueInside, BattleConfig config) {
        boolean redPresent = redInside > 0;
        boolean bluePresent = blueInside > 0;
        // Both sides or nobody present: progress stays where it is; an
        // empty point also drops the contesting team.
        if (redPresent == bluePresent) {
            if (!redPresent) contestingTeam = null;
            return false;
        }
        BattleTeam present = redPresent ? BattleTeam.RED : BattleTeam.BLUE;
        // This fires on a team switch. It also fires on the first tick after the point was empty
        // or just flipped, since both of those clear contestingTeam.
        if (present != contestingTeam) {
            // Team switched: reset so previous enemy progress doesn't carry
            // over into the new team's flip.
            contestingTeam = present;
            progress = 0;
        }
        // Only the non-owning side can fill the gauge.
        if (present == owner) {
            // While the owner holds the point, progress is pinned at max. An enemy arriving alone
            // then resets it to 0 through the switch above before it starts filling.
            progress = config.captureTicks; // pinned at max while held
            return false;
        }
        // Example: captureTicks 100 and capturePerTick 3 flips the point after 34 ticks of sole
        // presence, since 102 is capped at 100.
        progress = Math.min(config.captureTicks, progress + config.capturePerTick);
        if (progress >= config.captureTicks) {
            owner = present;
            progress = 0;              // reset so the next contester starts from 0
            contestingTeam = null;
            return true;
        }
        return false;
    }
}
