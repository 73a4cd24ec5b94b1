package com.braberex.wtmc.combat;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * An assembled vehicle's weapon mounts — which parts carry a weapon, the
 * parsed {@link WeaponSpec} and {@link AmmoSupply} for each, and the muzzle
 * group it fires from. A pure derivation of the {@link Blueprint} + {@link
 * PartRegistry}: a part with {@code weapon()} set contributes one mount, and
 * each of its extra weapons contributes another.
 */
public final class VehicleArmament {

    /** One weapon mount, in deterministic {@link Blueprint#parts()} iteration
     *  order. {@code nodeKey} is the blueprint tree NODE key, not the part id. */
    public static final class Mount {
        /**
         * This is the same for a part's primary mount and its extra mounts; only the map key tells
         * them apart.
         */
        private final String nodeKey;
        private final Weapon weapon;
        private final String muzzleGroup;

        Mount(String nodeKey, Weapon weapon, String muzzleGroup) {
            this.nodeKey = nodeKey;
            this.weapon = weapon;
            this.muzzleGroup = muzzleGroup;
        }

        public String nodeKey() { return nodeKey; }
        public Weapon weapon() { return weapon; }
        public String muzzleGroup() { return muzzleGroup; }
    }

    /**
     * Insertion order gives the mount order, which weaponTypes and mountsOfType follow.
     */
    private final LinkedHashMap<String, Mount> mounts;

    private VehicleArmament(LinkedHashMap<String, Mount> mounts) {
        this.mounts = mounts;
    }

    public List<Mount> mounts() {
        // Returns a copy, so callers cannot change the mount set.
        return List.copyOf(mounts.values());
    }

    /** The mount registered under {@code nodeKey}, or {@code null} when there is none. */
    public Mount mount(String nodeKey) {
        // Takes the map key. A plain node key finds only the primary weapon; extras are found as
        // nodeKey#index.
        return mounts.get(nodeKey);
    }

    public int gunCount() {
        return mounts.size();
    }

    /** Distinct weapon group keys in mount order, skipping machine guns ({@code "mg"}). */
    public List<String> weaponTypes() {
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (Mount m : mounts.values()) {
            // Only "mg" is skipped here, and mountsOfType still returns machine-gun mounts.
            if ("mg".equals(m.weapon().spec().type())) continue;
            types.add(m.weapon().spec().groupKey());
        }
        return List.copyOf(types);
    }

    /** All mounts whose weapon group key equals {@code weaponType}. */
    public List<Mount> mountsOfType(String weaponType) {
        List<Mount> result = new ArrayList<>();
        for (Mount m : mounts.values()) {
            if (m.weapon().spec().groupKey().equals(weaponType)) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Build the armament from an assembled {@code bp}. A part's primary weapon
     * is keyed by its node key, its extra weapons by {@code nodeKey#index}.
     * A null blueprint, null registry or an all-unresolvable blueprint yields
     * an empty armament; degrade, never throw.
     */
    public static VehicleArmament build(Blueprint bp, PartRegistry registry) {
        LinkedHashMap<String, Mount> mounts = new LinkedHashMap<>();
        if (bp == null || registry == null) return new VehicleArmament(mounts);

        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            PartDef def = registry.resolve(e.getValue().part());
            // Parts the registry cannot resolve contribute no mounts.
            if (def == null) continue;
            if (def.weapon() != null) {
                WeaponSpec spec = WeaponSpec.fromPart(def);
                // Ammo is built from the whole blueprint for this caliber, separately for each
                // mount.
                AmmoSupply ammo = AmmoSupply.build(bp, registry, spec.caliberMm());
                // With no animated groups there is nothing to pick a muzzle from, so the mount
                // gets none.
                String muzzleGroup = def.animatedGroups().isEmpty() ? null
                    : AnimatedGroupPose.primaryMuzzleGroup(def.animatedGroups()).orElse(null);
                mounts.put(nodeKey, new Mount(nodeKey, new Weapon(spec, ammo), muzzleGroup));
            }
            List<PartDef.Weapon> extras = def.extraWeapons();
            for (int i = 0; i < extras.size(); i++) {
                PartDef.Weapon w = extras.get(i);
                WeaponSpec spec = WeaponSpec.fromWeapon(w);
                // Extras that yield no spec are skipped.
                if (spec == null) continue;
                AmmoSupply ammo = AmmoSupply.build(bp, registry, spec.caliberMm());
                // Fall back to the part's primary muzzle group when the extra weapon names none.
                String muzzleGroup = w.muzzleGroup();
                if (muzzleGroup == null && !def.animatedGroups().isEmpty()) {
                    muzzleGroup = AnimatedGroupPose.primaryMuzzleGroup(def.animatedGroups()).orElse(null);
                }
                // i counts every extra, including skipped ones, so keys keep the extra's list
                // index and may have gaps.
                mounts.put(nodeKey + "#" + i, new Mount(nodeKey, new Weapon(spec, ammo), muzzleGroup));
            }
        }
        return new VehicleArmament(mounts);
    }
}
