package com.braberex.wtmc.battle;

/**
 * A battle spawn point for one team: a world position and a facing yaw.
 * Platform-free so {@link BattleSessionCore} stays unit-testable.
 */
public record SpawnPoint(double x, double y, double z, float yaw) {
}
