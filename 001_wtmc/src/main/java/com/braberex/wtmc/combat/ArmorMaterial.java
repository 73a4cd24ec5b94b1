/*
 * Converts an armor material name and a shell type into a thickness multiplier. normalize folds
 * the material to a known key, with "rha" as the fallback. isChemical decides which of the
 * material's two values applies, and multiplier combines both steps.
 */
package com.braberex.wtmc.combat;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 装甲材質ごとの厚み乗数。
 *
 * 乗数は {@code [対徹甲, 対化学弾]} の2値ペア。RHAは常に1.0（基準値）。
 *  - cast     : ×0.9 / ×0.9
 *  - composite: ×1.25 / ×1.8
 *  - aluminum : ×0.55 / ×0.55
 *  - structural: ×0.45 / ×0.45
 *  - era(爆発反応装甲): ×1.35 / ×3.0
 */
public final class ArmorMaterial {

    private ArmorMaterial() {}

    /** 無指定時の既定はRHA。 */
    public static final String DEFAULT = "rha";

    /**
     * Must name the same materials as the keys of MULTIPLIERS; a name listed here but missing
     * there would fall through to the 1.0 result in multiplier.
     */
    public static final Set<String> KNOWN = Set.of(
            "rha", "cast", "composite", "aluminum", "structural", "era");

    /** 化学弾とみなす弾種。2番目の乗数欄を使う。 */
    private static final Set<String> CHEMICAL_SHELL_TYPES = Set.of("heat", "he");

    /** 材質 → {対徹甲乗数, 対化学弾乗数}。 */
    private static final Map<String, double[]> MULTIPLIERS = Map.of(
            "rha",        new double[]{1.00, 1.00},
            "cast",       new double[]{0.90, 0.90},
            "composite",  new double[]{1.25, 1.80},
            "aluminum",   new double[]{0.55, 0.55},
            "structural", new double[]{0.45, 0.45},
            "era",        new double[]{1.35, 3.00});

    /** 前後空白と大文字小文字を畳んで正規化。未知/null はRHA。 */
    public static String normalize(String material) {
        if (material == null) return DEFAULT;
        // Locale.ROOT keeps the lowercasing independent of the default locale. For example, "
        // Composite " becomes "composite" and "steel" becomes "rha".
        String key = material.trim().toLowerCase(Locale.ROOT);
        return KNOWN.contains(key) ? key : DEFAULT;
    }

    /** 化学弾か（HEAT/HE）。未知の弾種は徹甲扱い。 */
    public static boolean isChemical(String shellType) {
        // Lowercases but does not trim, so "HEAT" counts as chemical while " heat" does not.
        return shellType != null && CHEMICAL_SHELL_TYPES.contains(shellType.toLowerCase(Locale.ROOT));
    }

    /**
     * 厚み乗数。材質と弾種の生文字列を受ける（未知の材質はRHA扱い）。
     */
    public static double multiplier(String material, String shellType) {
        double[] mult = MULTIPLIERS.get(normalize(material));
        if (mult == null) return 1.0;
        // For example, composite against "HEAT" gives 1.80, and against any non-chemical type
        // gives 1.25.
        return isChemical(shellType) ? mult[1] : mult[0];
    }
}
