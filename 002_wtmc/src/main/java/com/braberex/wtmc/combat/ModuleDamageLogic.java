package com.braberex.wtmc.combat;

import java.util.Map;

/**
 * Pure (no-Minecraft) module damage resolution. Deterministic: caller
 * pre-rolls the random outcome (rand ∈ [0,1)); here we only apply state
 * transitions, the ammo detonation probability and the derived predicates.
 */
public final class ModuleDamageLogic {

    private ModuleDamageLogic() {}

    /** Per-module state. */
    public enum ModuleState {
        OK, DAMAGED, DESTROYED
    }

    /**
     * Result of applying a hit to a module.
     *
     * @param newState     module state after this hit
     * @param ignites      a fire should start on the vehicle (engine/fuel)
     * @param detonated    the ammo module detonated
     * @param changed      module state actually changed
     */
    public record HitOutcome(
            ModuleState newState,
            boolean ignites,
            boolean detonated,
            boolean changed
    ) { }

    /**
     * Resolves a penetrating hit on a module.
     *
     * @param kind          module kind
     * @param currentState  module state before this hit
     * @param ammoFractionRemaining ammo modules only: 0 empty .. 1 full; ignored otherwise
     * @param rand          pre-rolled uniform [0,1); compared against threshold probabilities
     */
    public static HitOutcome resolveHit(
            ModuleMap.ModuleKind kind,
            ModuleState currentState,
            double ammoFractionRemaining,
            double rand,
            DamageModelConfig cfg
    ) {
        // The switch has no default, so adding a ModuleKind will not compile until it gets a
        // branch here. Hits on a DESTROYED module (or a non-OK crew seat) report changed=false and
        // never ignite or detonate.
        return switch (kind) {
            case CREW -> {
                // A crew seat has only one step: OK becomes DAMAGED, and it never reaches
                // DESTROYED here. The rand value is not used for crew.
                if (currentState != ModuleState.OK) {
                    yield new HitOutcome(currentState, false, false, false);
                }
                yield new HitOutcome(ModuleState.DAMAGED, false, false, true);
            }
            case ENGINE -> {
                if (currentState == ModuleState.DESTROYED) {
                    yield new HitOutcome(ModuleState.DESTROYED, false, false, false);
                }
                // An engine takes two hits: OK becomes DAMAGED, then DAMAGED becomes DESTROYED.
                // Each hit rolls for fire against the same engineFireChance.
                if (currentState == ModuleState.OK) {
                    boolean ignites = rand < cfg.engineFireChance;
                    yield new HitOutcome(ModuleState.DAMAGED, ignites, false, true);
                }
                boolean ignites = rand < cfg.engineFireChance;
                yield new HitOutcome(ModuleState.DESTROYED, ignites, false, true);
            }
            case FUEL -> {
                if (currentState == ModuleState.DESTROYED) {
                    yield new HitOutcome(ModuleState.DESTROYED, false, false, false);
                }
                // Fuel goes straight to DESTROYED from either OK or DAMAGED, so a single roll
                // decides the fire.
                boolean ignites = rand < cfg.fuelFireChance;
                yield new HitOutcome(ModuleState.DESTROYED, ignites, false, true);
            }
            case AMMO -> {
                if (currentState == ModuleState.DESTROYED) {
                    yield new HitOutcome(ModuleState.DESTROYED, false, false, false);
                }
                // Example: ammoDetonationBase 0.6 with the rack half full gives p = 0.3. A rand of
                // 0.25 detonates, and 0.35 does not.
                double p = ammoDetonationProbability(ammoFractionRemaining, cfg);
                boolean detonates = rand < p;
                yield new HitOutcome(ModuleState.DESTROYED, false, detonates, true);
            }
        };
    }

    /** Cookoff probability for an ammo module at the given fractional inventory. */
    public static double ammoDetonationProbability(double fractionRemaining, DamageModelConfig cfg) {
        // Fractions outside [0,1] are clamped, so an over-full rack never pushes p above
        // ammoDetonationBase, and an empty rack gives 0.
        double f = Math.max(0.0, Math.min(1.0, fractionRemaining));
        return cfg.ammoDetonationBase * f;
    }

    /** A crew seat is KO when damaged or destroyed. */
    public static boolean isCrewKo(ModuleState state) {
        return state != ModuleState.OK;
    }

    /**
     * The vehicle is destroyed when any ammo module detonated, HP reached
     * zero, or every crew seat is KO.
     *
     * @param crewStates  per-seat states, any non-OK counts as KO
     * @param anyAmmoDetonated whether any ammo module has cooked off
     * @param currentHp   vehicle HP after damage applied
     */
    public static boolean isDestroyed(Map<String, ModuleState> crewStates,
                                      boolean anyAmmoDetonated,
                                      double currentHp) {
        if (anyAmmoDetonated) return true;
        // Negative HP counts as destroyed as well.
        if (currentHp <= 0) return true;
        // allMatch on an empty stream is true. This guard stops a vehicle with no crew seats from
        // counting as destroyed.
        if (!crewStates.isEmpty()) {
            boolean allKo = crewStates.values().stream().allMatch(ModuleDamageLogic::isCrewKo);
            if (allKo) return true;
        }
        return false;
    }

    /** Mobility lost when the driver seat is KO or any engine is destroyed. */
    public static boolean isMobilityDisabled(ModuleState driverState, boolean anyEngineDestroyed) {
        return isCrewKo(driverState) || anyEngineDestroyed;
    }

    /** Gunnery lost while the gunner seat is KO. */
    public static boolean isGunneryDisabled(ModuleState gunnerState) {
        return isCrewKo(gunnerState);
    }
}
