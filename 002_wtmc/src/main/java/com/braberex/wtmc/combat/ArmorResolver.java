package com.braberex.wtmc.combat;

import com.braberex.wtmc.part.PartDef;

import org.joml.Vector3f;

/**
 * Armor-thickness model: thickness is a property of a {@link PartDef}, not of
 * a model. Pure (no Minecraft dependencies).
 *
 * "face" is a BODY-LOCAL canonical side (front/rear/side/top/bottom). In the OBB
 * LOCAL space: nose = local +Z, top/bottom = +/-Y, sides = +/-X. A direction is
 * mapped to a face by the dominant axis.
 */
public final class ArmorResolver {
    private ArmorResolver() {}

    /**
     * Prefix of a model cube group naming an armor plate; the rest of the name
     * (without leading separators) is looked up in armor.groups.
     */
    public static final String ARMOR_GROUP_PREFIX = "armor_";

    public static final String FRONT = "front";
    public static final String REAR = "rear";
    public static final String SIDE = "side";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";


    /**
     * Only the relative size of the components matters, so the normal need not be unit length.
     * Both +X and -X map to SIDE, so one "side" entry covers both flanks.
     */
    public static String canonicalFace(Vector3f obbLocalNormal) {
        float ax = Math.abs(obbLocalNormal.x);
        float ay = Math.abs(obbLocalNormal.y);
        float az = Math.abs(obbLocalNormal.z);

        // Ties favour Z, then X: (1,0,1) gives FRONT, (1,1,0) gives SIDE. A zero vector gives
        // FRONT.
        if (az >= ax && az >= ay) {
            return obbLocalNormal.z >= 0f ? FRONT : REAR;
        }
        if (ax >= ay) {
            return SIDE;
        }
        return obbLocalNormal.y >= 0f ? TOP : BOTTOM;
    }

    /**
     * The plate thickness (mm) for the face a hit at the OBB-local outward
     * normal falls on. No armor on the part -> 0.0; no entry for the face -> defaultMm.
     */
    public static double resolveThicknessMm(PartDef def, Vector3f obbLocalNormal) {
        // No armor gives 0.0, which is not the same as defaultMm. defaultMm applies only to a part
        // that has armor but no entry for the face.
        if (def == null || def.armor() == null) return 0.0;
        PartDef.Armor armor = def.armor();
        String face = canonicalFace(obbLocalNormal);
        Double mm = armor.groups().get(face);
        return mm != null ? mm : armor.defaultMm();
    }

    /**
     * The canonical face of a ROOT-LOCAL contact normal, measured in the frame
     * of the given OBB axes (axisX, axisY, axisZ) by the dominant component.
     */
    public static String canonicalFaceInObbFrame(Vector3f rootLocalNormal, Vector3f axisX,
                                                 Vector3f axisY, Vector3f axisZ) {
        // Each dot product projects the normal onto one OBB axis. Axes of unequal length would
        // skew which component dominates.
        float dx = rootLocalNormal.dot(axisX);
        float dy = rootLocalNormal.dot(axisY);
        float dz = rootLocalNormal.dot(axisZ);

        float ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (az >= ax && az >= ay) {
            return dz >= 0f ? FRONT : REAR;
        }
        if (ax >= ay) {
            return SIDE;
        }
        return dy >= 0f ? TOP : BOTTOM;
    }

    /**
     * The plate thickness (mm) for a hit on a ROOT-LOCAL face of the SPECIFIC
     * animated group: {@code armor.groups.get(<animatedGroup>_<face>)}. If the group
     * isn't configured -- universal fallback {@code groups.get(<face>)}, then
     * {@code defaultMm}. Null armor -> 0.0 (zero resistance).
     */
    public static double resolveThicknessMmForFace(PartDef def, String face,
                                                   String animatedGroupName) {
        if (def == null || def.armor() == null) return 0.0;
        PartDef.Armor armor = def.armor();
        if (animatedGroupName != null) {
            // A combined key such as "turret_front" is tried before the plain face key.
            Double groupMm = armor.groups().get(animatedGroupName + "_" + face);
            if (groupMm != null) return groupMm;
        }
        Double mm = armor.groups().get(face);
        return mm != null ? mm : armor.defaultMm();
    }

    /**
     * The plate thickness (mm) of a cube group: the armor.groups entry found by
     * {@link #matchGroupKey}, {@code defaultMm} if none matches. No armor on the part -> 0.0.
     */
    public static double resolveGroupThicknessMm(PartDef def, String groupName) {
        if (def == null || def.armor() == null) return 0.0;
        PartDef.Armor armor = def.armor();
        String key = matchGroupKey(armor, groupName);
        Double mm = key == null ? null : armor.groups().get(key);
        return mm != null ? mm : armor.defaultMm();
    }

    /**
     * The `armor.groups` key matching the cube's group: an exact key, otherwise
     * the longest key that prefixes the group name followed by '_' or '.'
     * ("slatbar" matches "slatbar_left" but not "slatbar2"). No match -> null.
     */
    public static String matchGroupKey(PartDef.Armor armor, String groupName) {
        if (armor == null || groupName == null) return null;
        // An exact key always wins over any prefix match.
        if (armor.groups().containsKey(groupName)) return groupName;
        String best = null;
        for (String key : armor.groups().keySet()) {
            // The length check keeps charAt in range. Example: with keys "slat" and "slat_bar",
            // the name "slat_bar_left" matches "slat_bar", the longer key.
            if (groupName.startsWith(key) && groupName.length() > key.length()) {
                char c = groupName.charAt(key.length());
                if ((c == '_' || c == '.') && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
        }
        return best;
    }

    /**
     * The plate thickness (mm) of an armor cube group "armor_<cubeGroup>" ->
     * group <cubeGroup> (stripping "armor_" and leading dots/underscores).
     * No armor -> 0.0.
     */
    public static double resolveArmorPlateThicknessMm(PartDef def, String armorGroupName) {
        // A null name makes matchGroupKey return null, so the result is defaultMm.
        return resolveGroupThicknessMm(def, stripArmorPrefix(armorGroupName));
    }

    private static String stripArmorPrefix(String armorGroupName) {
        if (armorGroupName == null) return null;
        // "armor_.hull" becomes "hull". A name without the prefix only loses its leading
        // separators.
        String key = armorGroupName.startsWith(ARMOR_GROUP_PREFIX)
                ? armorGroupName.substring(ARMOR_GROUP_PREFIX.length())
                : armorGroupName;
        // Strips every leading '.' or '_', so "armor__.left" becomes "left".
        while (!key.isEmpty() && (key.charAt(0) == '.' || key.charAt(0) == '_')) {
            key = key.substring(1);
        }
        return key;
    }

    /**
     * A plate's material at an OBB-local hit (by {@link #canonicalFace}).
     * No armor -> null.
     */
    public static String resolveMaterial(PartDef def, Vector3f obbLocalNormal) {
        if (def == null || def.armor() == null) return null;
        return def.armor().materialFor(canonicalFace(obbLocalNormal));
    }

    /**
     * The plate's material at a ROOT-LOCAL face of the specific animated group:
     * the {@code <animatedGroup>_<face>} entry if configured, otherwise the face's.
     * No armor -> null.
     */
    public static String resolveMaterialForFace(PartDef def, String face,
                                                String animatedGroupName) {
        if (def == null || def.armor() == null) return null;
        PartDef.Armor armor = def.armor();
        if (animatedGroupName != null
                && armor.groups().containsKey(animatedGroupName + "_" + face)) {
            // The combined key is tested in the thickness groups, so it selects the material only
            // when it also has a thickness entry.
            return armor.materialFor(animatedGroupName + "_" + face);
        }
        return armor.materialFor(face);
    }

    /**
     * A plate's material for an armor cube group
     * (key "armor_<cubeGroup>" -> group <cubeGroup>). No armor -> null.
     */
    public static String resolveArmorPlateMaterial(PartDef def, String armorGroupName) {
        if (def == null || def.armor() == null) return null;
        PartDef.Armor armor = def.armor();
        String stripped = stripArmorPrefix(armorGroupName);
        String key = matchGroupKey(armor, stripped);
        // If no key matches, the stripped name itself is passed to materialFor. With a null group
        // name, materialFor receives null.
        return armor.materialFor(key != null ? key : stripped);
    }
}
