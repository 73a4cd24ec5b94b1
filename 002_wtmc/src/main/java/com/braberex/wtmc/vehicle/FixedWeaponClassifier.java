/*
 * Decides whether a gun is fixed by walking from its part entry up the parent chain. It reports
 * not fixed only when some ancestor holds the entry below it through a "turret_ring" node. Null
 * input, a missing parent or definition, a repeated key, or reaching the top all count as fixed.
 */
package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.HashSet;
import java.util.Set;

public final class FixedWeaponClassifier {

    private FixedWeaponClassifier() {}

    public static boolean isFixed(Blueprint bp, PartRegistry registry, String gunNodeKey) {
        if (bp == null || registry == null || gunNodeKey == null) return true;
        Blueprint.PartEntry gun = bp.parts().get(gunNodeKey);
        if (gun == null) return true;

        Set<String> visited = new HashSet<>();
        String currentKey = gunNodeKey;
        Blueprint.PartEntry currentEntry = gun;

        // An entry whose at() is null ends the walk as a root.
        while (currentEntry != null && currentEntry.at() != null) {
            // Stops a parent cycle such as A→B→A from looping forever.
            if (!visited.add(currentKey)) return true;

            String parentKey = currentEntry.parentNodeKey();
            if (parentKey == null || !bp.parts().containsKey(parentKey)) return true;

            Blueprint.PartEntry parentEntry = bp.parts().get(parentKey);
            PartDef parentDef = registry.resolve(parentEntry.part());
            if (parentDef == null) return true;

            // The ring must be the parent's node that the child hangs from, found by the child's
            // parentNodeId.
            PartDef.Node attachInParent = findNode(parentDef, currentEntry.parentNodeId());
            if (attachInParent != null && "turret_ring".equals(attachInParent.type())) {
                return false;
            }

            currentEntry = parentEntry;
            currentKey = parentKey;
        }
        return true;
    }

    private static PartDef.Node findNode(PartDef def, String id) {
        // The first node with a matching id wins.
        if (def == null || id == null) return null;
        for (PartDef.Node n : def.nodes()) {
            if (id.equals(n.id())) return n;
        }
        return null;
    }
}
