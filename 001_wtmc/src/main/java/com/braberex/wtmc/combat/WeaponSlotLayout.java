package com.braberex.wtmc.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Pure helper for the number-key weapon slots.
 *
 * <p>Produces one flat list of weapon/shell choices whose positions stay stable
 * for key presses.
 */
public final class WeaponSlotLayout {

    private WeaponSlotLayout() {}

    /**
     * Flattens weapon groups and their per-group shell lists into number-key
     * choices. Group order is the list order; within a group, the shells keep
     * their order. A null shell list means no entries for that group.
     */
    public static List<Choice> flatten(List<String> weaponTypes,
                                      IntFunction<List<String>> shellsForGroup) {
        // Null inputs give an empty list, not an error.
        if (weaponTypes == null || shellsForGroup == null) return List.of();

        List<Choice> choices = new ArrayList<>();
        for (int groupIndex = 0; groupIndex < weaponTypes.size(); groupIndex++) {
            List<String> shells = shellsForGroup.apply(groupIndex);
            // The group index still advances past a group with no shell list, so later choices
            // keep their groupIndex.
            if (shells == null) continue;
            for (int shellIndex = 0; shellIndex < shells.size(); shellIndex++) {
                choices.add(new Choice(
                    groupIndex,
                    shellIndex,
                    weaponTypes.get(groupIndex),
                    shells.get(shellIndex)
                ));
            }
        }
        // Immutable copy, so callers cannot reorder the key mapping.
        return List.copyOf(choices);
    }

    /** One selectable weapon/shell pair in the stable number-key ordering. */
    public record Choice(int groupIndex, int shellIndex, String weaponType, String shellName) {}
}
