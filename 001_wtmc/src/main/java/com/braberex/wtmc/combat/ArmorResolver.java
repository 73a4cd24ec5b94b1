/*
 * Resolves the armor thickness in millimetres and the material name for a hit on a part, read from
 * the part's PartDef.Armor. A hit normal is first reduced to one of five face ids, either in the
 * part's local frame or by projecting it onto supplied axes. That face is then looked up in
 * armor.groups, trying a "<group>_<face>" key before the bare face and using defaultMm as the last
 * fallback. Named plates match by exact key or by the longest prefix that ends at '_' or '.'.
 * Material lookups follow the same keys, and materialMultiplier lets a part's custom material
 * pairs override ArmorMaterial's table.
 */
package com.braberex.wtmc.combat;

import com.braberex.wtmc.part.PartDef;

import org.joml.Vector3f;

/**
 * 「パーツ+被弾面」から装甲厚と材質を解決する純粋関数集。
 * OBBローカル法線 → 正規化フェイスID、PartDef → 厚み・材質 を扱う。
 */
public final class ArmorResolver {

    private ArmorResolver() {}

    /** 装甲群名の接頭辞と、正規化フェイスID。 */
    public static final String ARMOR_GROUP_PREFIX = "armor_";
    public static final String FRONT = "front";
    public static final String REAR  = "rear";
    public static final String SIDE  = "side";
    public static final String TOP   = "top";
    public static final String BOTTOM = "bottom";

    /**
     * OBBローカル法線を正規化フェイスIDに変換する。
     * 最大成分の軸で判定し、同率なら Z優先 → 次に X優先。 +Z=前面(front)、-Z=後(rear)、X=側(side)、Y=上(top)/下(bottom)。
     *
     * @param localNormal OBBローカルの法線
     */
    public static String canonicalFace(Vector3f localNormal) {
        float ax = Math.abs(localNormal.x);
        float ay = Math.abs(localNormal.y);
        float az = Math.abs(localNormal.z);
        // Ties favour Z, then X: (0.6, 0, 0.6) is front and (0.5, 0.5, 0.1) is side, so top and
        // bottom need Y to be strictly largest. A zero vector gives front.
        if (az >= ax && az >= ay) return localNormal.z >= 0 ? FRONT : REAR;
        if (ax >= ay) return SIDE;
        return localNormal.y >= 0 ? TOP : BOTTOM;
    }

    /**
     * PartDef の armor から、被弾面の正規化フェイスの厚さを返す。
     * 該当グループなしなら {@code defaultMm}。def または armor が null なら 0。
     */
    public static double resolveThicknessMm(PartDef def, Vector3f localNormal) {
        if (def == null || def.armor() == null) return 0.0;
        PartDef.Armor armor = def.armor();
        String face = canonicalFace(localNormal);
        // Only the bare face id is tried here; group-qualified keys are not consulted.
        Double mm = armor.groups().get(face);
        return mm != null ? mm : armor.defaultMm();
    }

    /**
     * 法線を与えられた3軸へ射影し、正規化フェイスIDに変換する（規則は {@link #canonicalFace(Vector3f)} と同じ）。
     */
    public static String canonicalFaceInObbFrame(Vector3f rootLocalNormal,
                                                 Vector3f axisX, Vector3f axisY, Vector3f axisZ) {
        // Comparing the absolute projections is fair only when the three axes have equal length,
        // normally unit length.
        float dx = rootLocalNormal.dot(axisX);
        float dy = rootLocalNormal.dot(axisY);
        float dz = rootLocalNormal.dot(axisZ);
        float ax = Math.abs(dx);
        float ay = Math.abs(dy);
        float az = Math.abs(dz);
        if (az >= ax && az >= ay) return dz >= 0 ? FRONT : REAR;
        if (ax >= ay) return SIDE;
        return dy >= 0 ? TOP : BOTTOM;
    }

    /**
     * フェイスの厚さを解決する: {@code <group>_<face>} キーを優先し、無ければ {@code <face>}、
     * それも無ければ {@code defaultMm}。def または armor が null なら 0。
     */
    public static double resolveThicknessMmForFace(PartDef def, String relFace, String group) {
        if (def == null || def.armor() == null) return 0.0;
        PartDef.Armor armor = def.armor();
        if (group != null) {
            // For example, group "turret" and face "side" try "turret_side" first, then "side".
            Double grp = armor.groups().get(group + "_" + relFace);
            if (grp != null) return grp;
        }
        Double mm = armor.groups().get(relFace);
        return mm != null ? mm : armor.defaultMm();
    }

    /**
     * グループ名の厚さを解決する。キーの完全一致→最長プレフィックスの境界付きマッチ、無ければ defaultMm。
     */
    public static double resolveGroupThicknessMm(PartDef def, String group) {
        if (def == null || def.armor() == null) return 0.0;
        PartDef.Armor armor = def.armor();
        String matched = matchGroupKey(armor, group);
        Double mm = matched == null ? null : armor.groups().get(matched);
        return mm != null ? mm : armor.defaultMm();
    }

    /**
     * groupName に対する armor.groups のキーを解決する。完全一致、無ければ
     * 直後が '_' か '.' になる最長のプレフィックスキー。
     */
    public static String matchGroupKey(PartDef.Armor armor, String group) {
        if (armor == null || group == null) return null;
        if (armor.groups().containsKey(group)) return group;
        String best = null;
        for (String key : armor.groups().keySet()) {
            // With keys {"hull", "hull_upper"}, the group "hull_upper_left" matches both, and the
            // longer "hull_upper" wins; "hullx" matches nothing because 'x' is not a separator.
            if (group.startsWith(key) && group.length() > key.length()) {
                char next = group.charAt(key.length());
                if ((next == '_' || next == '.') && (best == null || key.length() > best.length())) best = key;
            }
        }
        return best;
    }

    /**
     * 装甲群名（例 "armor_front"）から {@code armor_} 接頭辞を除いて厚さを解決する。
     * 該当なしなら defaultMm。
     */
    public static double resolveArmorPlateThicknessMm(PartDef def, String armorGroupName) {
        return resolveGroupThicknessMm(def, stripArmorPrefix(armorGroupName));
    }

    /** {@link ArmorMaterial#multiplier(String, String)} のパーツ定義カスタム材質優先版。 */
    public static double materialMultiplier(PartDef def, String material, String shellType) {
        if (def != null && def.armor() != null) {
            double[] custom = def.armor().customMaterial(material);
            // Index 1 of the custom pair applies to chemical shells, matching the layout
            // ArmorMaterial uses.
            if (custom != null) return custom[ArmorMaterial.isChemical(shellType) ? 1 : 0];
        }
        return ArmorMaterial.multiplier(material, shellType);
    }

    /** {@code "armor_front"} → {@code "front"}（先頭の {@code armor_} プレフィックスを除去）。null はそのまま。 */
    private static String stripArmorPrefix(String armorGroupName) {
        if (armorGroupName == null) return null;
        String key = armorGroupName.startsWith(ARMOR_GROUP_PREFIX)
                ? armorGroupName.substring(ARMOR_GROUP_PREFIX.length())
                : armorGroupName;
        // drop any leading run of '.' / '_' separators
        while (!key.isEmpty() && (key.charAt(0) == '.' || key.charAt(0) == '_')) key = key.substring(1);
        return key;
    }

    /** OBBローカル法線のフェイスに対する材質。def または armor が null なら null。 */
    public static String resolveMaterial(PartDef def, Vector3f localNormal) {
        if (def == null || def.armor() == null) return null;
        return def.armor().materialFor(canonicalFace(localNormal));
    }

    /**
     * フェイスの材質を解決する: {@code <grp>_<face>} キーがあればその材質、無ければ {@code <face>} の材質。
     */
    public static String resolveMaterialForFace(PartDef def, String relFace, String grp) {
        if (def == null || def.armor() == null) return null;
        PartDef.Armor armor = def.armor();
        // The group-qualified material is used only when that key also has a thickness entry, so a
        // material-only "<grp>_<face>" entry is ignored.
        if (grp != null && armor.groups().containsKey(grp + "_" + relFace))
            return armor.materialFor(grp + "_" + relFace);
        return armor.materialFor(relFace);
    }

    /**
     * 装甲群名から {@code armor_} 接頭辞を除き、{@link #matchGroupKey} で当たったキー
     * （無ければ除去後の名前そのもの）の材質を返す。def または armor が null なら null。
     */
    public static String resolveArmorPlateMaterial(PartDef def, String armorGroupName) {
        if (def == null || def.armor() == null) return null;
        PartDef.Armor armor = def.armor();
        String grpKey = stripArmorPrefix(armorGroupName);
        String matched = matchGroupKey(armor, grpKey);
        // When no key matches, the stripped name itself is passed to materialFor.
        return armor.materialFor(matched != null ? matched : grpKey);
    }
}
