package com.braberex.wtmc.combat;

import java.util.List;
import java.util.Map;

/**
 * Pure (Minecraft-free) decision of WHICH critical part to repair next.
 *
 * <p>Priority: ENGINE → FUEL → FIRE_EXT → AMMO, taking the first module whose
 * state is not OK (a missing state counts as OK). An already-OK part is never
 * repaired.
 */
public final class RepairLogic {

    private RepairLogic() {}

    private static final List<ModuleMap.ModuleKind> BEFORE_FIRE_EXT =
        List.of(ModuleMap.ModuleKind.ENGINE, ModuleMap.ModuleKind.FUEL);
    private static final List<ModuleMap.ModuleKind> AFTER_FIRE_EXT =
        List.of(ModuleMap.ModuleKind.AMMO);

    /**
     * @return the node key of the next part to repair, or {@code null} if no
     * critical module is out of the OK state (nothing to repair)
     */
    public static String pickNextRepairTarget(List<ModuleMap.Module> modules,
                                              Map<String, ModuleDamageLogic.ModuleState> states,
                                              String fireExtKey) {
        // ENGINE → FUEL
        String k = pickFromKinds(modules, states, BEFORE_FIRE_EXT);
        // Any engine or fuel module that is not OK wins before the fire extinguisher is looked at.
        if (k != null) return k;
        // FIRE_EXT (single — it needs its real key, passed in)
        if (fireExtKey != null) {
            // The extinguisher is looked up by its key only, never through the modules list.
            ModuleDamageLogic.ModuleState s = states.getOrDefault(
                fireExtKey, ModuleDamageLogic.ModuleState.OK);
            if (s != ModuleDamageLogic.ModuleState.OK) return fireExtKey;
        }
        // AMMO
        return pickFromKinds(modules, states, AFTER_FIRE_EXT);
    }

    /** Convenience overload without a fire extinguisher. */
    public static String pickNextRepairTarget(List<ModuleMap.Module> modules,
                                              Map<String, ModuleDamageLogic.ModuleState> states) {
        return pickNextRepairTarget(modules, states, null);
    }

    private static String pickFromKinds(List<ModuleMap.Module> modules,
                                        Map<String, ModuleDamageLogic.ModuleState> states,
                                        List<ModuleMap.ModuleKind> kinds) {
        for (ModuleMap.ModuleKind kind : kinds) {
            // Within one kind, the order of the modules list decides, and the first non-OK module
            // is returned.
            for (ModuleMap.Module m : modules) {
                if (m.kind() != kind) continue;
                // A module with no recorded state counts as OK and is skipped.
                ModuleDamageLogic.ModuleState s = states.getOrDefault(
                    m.key(), ModuleDamageLogic.ModuleState.OK);
                if (s != ModuleDamageLogic.ModuleState.OK) return m.key();
            }
        }
        return null;
    }
}
