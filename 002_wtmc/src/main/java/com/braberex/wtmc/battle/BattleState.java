package com.braberex.wtmc.battle;

/**
 * Session lifecycle.
 */
public enum BattleState {
    /** Collecting players, teams and spawn points. */
    LOBBY,
    /** Battle in progress. */
    RUNNING,
    /** Battle finished (manually, or via ticket depletion / stalemate). */
    ENDED
}
