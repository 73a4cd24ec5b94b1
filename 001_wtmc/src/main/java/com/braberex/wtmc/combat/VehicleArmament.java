/*
 * Builds the list of weapon mounts a vehicle blueprint carries and answers queries about them by
 * weapon group and munition. build walks the blueprint's parts in order and resolves each through
 * the registry. It records one Mount for a part's primary weapon and one for each extra weapon,
 * each with its own AmmoSupply and muzzle group. Mounts live in an insertion-ordered map, so every
 * query returns them in build order.
 */
package com.braberex.wtmc.combat;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/** All weapon mounts, muzzle bindings, and ammo supplies of a vehicle. */
public final class VehicleArmament {
    /**
     * nodeKey is always the blueprint part key, even for extra weapons whose map key carries a
     * #index suffix.
     */
    public static final class Mount {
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
     * Keys are the part key for a primary weapon and the part key plus "#" plus an index for
     * extras, such as k and k#0.
     */
    private final LinkedHashMap<String, Mount> mountsByNodeKey;

    private VehicleArmament(LinkedHashMap<String, Mount> mountsByNodeKey) {
        this.mountsByNodeKey = mountsByNodeKey;
    }

    public List<Mount> mounts() { return List.copyOf(mountsByNodeKey.values()); }
    /**
     * Looks up by map key, so a plain part key finds only that part's primary weapon; extras need
     * the #index form.
     */
    public Mount mount(String nodeKey) { return mountsByNodeKey.get(nodeKey); }
    /**
     * Counts every mount, extras included.
     */
    public int gunCount() { return mountsByNodeKey.size(); }

    /** Distinct weapon groups. Grouping key = WeaponSpec.groupKey(). */
    public List<String> weaponTypes() {
        // Insertion order lists the groups in the order of their first mount.
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (Mount mount : mountsByNodeKey.values()) {
            types.add(mount.weapon().spec().groupKey());
        }
        return List.copyOf(types);
    }

    /** All mounts of one weapon group, in stable order. */
    public List<Mount> mountsOfType(String weaponType) {
        List<Mount> result = new ArrayList<>();
        for (Mount m : mountsByNodeKey.values()) {
            if (m.weapon().spec().groupKey().equals(weaponType)) result.add(m);
        }
        return result;
    }

    /**
     * Munition types a weapon group can fire: for guns, the first mount's shells;
     * for missile groups, the shells of all missile mounts in the group.
     */
    public List<String> munitionTypesOfGroup(String weaponGroup) {
        List<Mount> group = mountsOfType(weaponGroup);
        if (group.isEmpty()) return List.of();
        boolean missiles = group.stream().anyMatch(m -> m.weapon().spec().isMissile());
        if (!missiles) return List.copyOf(group.get(0).weapon().spec().shells().keySet());
        // Within a missile group, non-missile mounts add no shell names.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Mount mount : group) {
            if (mount.weapon().spec().isMissile()) {
                result.addAll(mount.weapon().spec().shells().keySet());
            }
        }
        return List.copyOf(result);
    }

    /** Shell names of all missile mounts. */
    public List<String> missileTypes() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Mount mount : mountsByNodeKey.values()) {
            if (mount.weapon().spec().isMissile()) result.addAll(mount.weapon().spec().shells().keySet());
        }
        return List.copyOf(result);
    }

    /** True when any mount of the group is a missile launcher. */
    public boolean isMissileGroup(String weaponGroup) {
        if (weaponGroup == null) return false;
        for (Mount mount : mountsByNodeKey.values()) {
            if (weaponGroup.equals(mount.weapon().spec().groupKey())
                && mount.weapon().spec().isMissile()) return true;
        }
        return false;
    }

    /** Missile launchers of the group that carry the given missile type. */
    public List<Mount> missileMounts(String weaponGroup, String missileType) {
        // A null group, or a null or empty missile type, returns an empty list at once.
        if (weaponGroup == null || missileType == null || missileType.isEmpty()) return List.of();
        List<Mount> result = new ArrayList<>();
        for (Mount mount : mountsByNodeKey.values()) {
            WeaponSpec spec = mount.weapon().spec();
            if (spec.isMissile()
                && weaponGroup.equals(spec.groupKey())
                && spec.shell(missileType) != null) {
                result.add(mount);
            }
        }
        return List.copyOf(result);
    }

    public static VehicleArmament build(Blueprint bp, PartRegistry registry) {
        LinkedHashMap<String, Mount> mounts = new LinkedHashMap<>();
        // A missing blueprint or registry gives an armament with no mounts rather than null.
        if (bp == null || registry == null) return new VehicleArmament(mounts);
        for (var e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            PartDef def = registry.resolve(e.getValue().part());
            // Parts the registry cannot resolve get no mount.
            if (def == null) continue;
            // Primary weapon (weapon body).
            if (def.weapon() != null) {
                WeaponSpec spec = WeaponSpec.fromPart(def);
                // A pylon missile with no matching ammo module gets a single-shell supply named by
                // its first shell. Every other primary weapon draws from the blueprint's ammo
                // modules of its caliber.
                AmmoSupply ammo = isSelfContainedPylonMissile(bp, registry, def)
                    ? AmmoSupply.single(firstShellName(def.weapon()))
                    : AmmoSupply.build(bp, registry, spec.caliberMm());
                Weapon weapon = new Weapon(spec, ammo);
                // With no animated groups, or none found by primaryMuzzleGroup, the muzzle group
                // is null.
                String muzzleGroup = def.animatedGroups().isEmpty() ? null
                    : AnimatedGroupPose.primaryMuzzleGroup(def.animatedGroups()).orElse(null);
                mounts.put(nodeKey, new Mount(nodeKey, weapon, muzzleGroup));
            }
            // Extra weapons: mounted on this body, but the map key must be unique.
            List<PartDef.Weapon> extras = def.extraWeapons();
            for (int i = 0; i < extras.size(); i++) {
                PartDef.Weapon w = extras.get(i);
                WeaponSpec spec = WeaponSpec.fromWeapon(w);
                // A skipped extra still uses up its index, so keys can run k#0 then k#2.
                if (spec == null) continue;
                // Extras always build their supply from caliber; the pylon self-contained check
                // applies only to the primary weapon.
                AmmoSupply ammo = AmmoSupply.build(bp, registry, spec.caliberMm());
                Weapon weapon = new Weapon(spec, ammo);
                String muzzleGroup = w.muzzleGroup();
                // An extra weapon's own muzzle group takes priority; otherwise it shares the
                // body's primary one.
                if (muzzleGroup == null && !def.animatedGroups().isEmpty()) {
                    muzzleGroup = AnimatedGroupPose.primaryMuzzleGroup(def.animatedGroups()).orElse(null);
                }
                mounts.put(nodeKey + "#" + i, new Mount(nodeKey, weapon, muzzleGroup));
            }
        }
        return new VehicleArmament(mounts);
    }

    /** Missile weapon part that has a "mount" node of type "pylon". */
    public static boolean isPylonMissilePart(PartDef def) {
        if (def.weapon() == null || !"missile".equals(def.weapon().type())) return false;
        for (PartDef.Node n : def.nodes()) {
            if ("mount".equals(n.id()) && "pylon".equals(n.type())) return true;
        }
        return false;
    }

    /** A pylon-missile part is self-contained only when no ammo module in the
     *  blueprint matches its caliber. */
    public static boolean isSelfContainedPylonMissile(Blueprint bp, PartRegistry registry, PartDef def) {
        // Only pylon missile parts can be self-contained, and null inputs give false.
        if (bp == null || registry == null || !isPylonMissilePart(def)) return false;
        double caliberMm = def.weapon().caliberMm();
        for (var entry : bp.modules().values()) {
            PartDef mod = registry.resolve(entry.module());
            if (mod != null && mod.ammo() != null
                && Double.compare(mod.ammo().caliberMm(), caliberMm) == 0) return false;
        }
        return true;
    }

    private static String firstShellName(PartDef.Weapon w) {
        // Returns the first key in the shells map's iteration order, or null when the map is
        // empty.
        for (String name : w.shells().keySet()) return name;
        return null;
    }
}
