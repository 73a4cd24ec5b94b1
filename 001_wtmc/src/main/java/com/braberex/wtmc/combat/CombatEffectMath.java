package com.braberex.wtmc.combat;

import java.util.Locale;

/** Pure formulas shared by combat visuals.
 * CombatEffectMath: ユーティリティクラス（インスタンス化不可能）
 */
public final class CombatEffectMath {
    private CombatEffectMath() {
    }

    /**
     * 砲口スケール（種類・口径から計算。範囲は種別ごとにクランプ）。
     * @param type 種類（"cannon"/"autocannon"/"mg"/"rocket"/"missile"）
     * @param caliberMm 口径（mm）
     * @return スケール（0.45 以上、種別ごとに上限あり。未知の種類は 1.0）
     */
    public static double muzzleScale(String type, double caliberMm) {
        // Flooring the caliber at 1 keeps sqrt real for zero or negative input. Example: cannon
        // 120 mm gives sqrt(1.6) ≈ 1.26, and mg 7.62 mm gives sqrt(0.6) ≈ 0.78.
        double base = Math.max(1.0D, caliberMm);
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "cannon" -> clamp(Math.sqrt(base / 75.0D), 0.75D, 2.10D);
            case "autocannon" -> clamp(Math.sqrt(base / 30.0D), 0.65D, 1.30D);
            case "mg" -> clamp(Math.sqrt(base / 12.7D), 0.45D, 0.90D);
            case "rocket", "missile" -> clamp(Math.sqrt(base / 90.0D), 0.80D, 1.70D);
            default -> 1.0D;
        };
    }

    /**
     * グレネード位置を放物線でlerp。
     * @param start 開始位置 [x,y,z]
     * @param end 終了位置 [x,y,z]
     * @param progress 進度（0～1、自動的にクランプ）
     * @param arcHeight アーク高さ（ブロック単位）
     * @return 補間位置 [x,y,z]
     */
    public static double[] grenadePosition(double[] start, double[] end, double progress, double arcHeight) {
        double t = clamp(progress, 0.0D, 1.0D);
        double inverse = 1.0D - t;
        // 4·h·t·(1−t) is 0 at both ends and exactly h at t = 0.5. Negative heights flatten the
        // path to a straight line.
        double arc = 4.0D * Math.max(0.0D, arcHeight) * t * inverse;
        return new double[]{
                start[0] * inverse + end[0] * t,
                start[1] * inverse + end[1] * t + arc,
                start[2] * inverse + end[2] * t
        };
    }

    /**
     * 煙半径（年齢に応じて 0.65 → 3.5 へ 1-(1-t)^2 で拡大）。
     * @param ageTicks 年齢
     * @return 半径（ブロック単位）
     */
    public static double smokeRadius(int ageTicks) {
        double t = clamp(ageTicks / 70.0D, 0.0D, 1.0D);
        // Full size 3.5 is reached at 70 ticks. Example: age 35 gives t = 0.5, so the radius is
        // 0.65 + 2.85·0.75 ≈ 2.79.
        return 0.65D + 2.85D * (1.0D - Math.pow(1.0D - t, 2.0D));
    }

    /**
     * 煙密度（開始時に濃くなり、終了前に薄くなる。ageTicks==durationTicks で0。無効入力は0）。
     * @param ageTicks 年齢（<0 は 0 を返す）
     * @param durationTicks 持続時間（<=0 は 0 を返す）
     * @return 密度（0～1）
     */
    public static double smokeDensity(int ageTicks, int durationTicks) {
        if (durationTicks <= 0 || ageTicks < 0 || ageTicks >= durationTicks) {
            return 0.0D;
        }
        double grow = clamp(ageTicks / 45.0D, 0.0D, 1.0D);
        // Growth is complete at 45 ticks. The fade window is a quarter of the duration, held to
        // 30–120 ticks. Example: duration 200 gives a window of 50, so at age 170 fade is 30/50 =
        // 0.6 and density is 0.6.
        int fadeTicks = Math.min(120, Math.max(30, durationTicks / 4));
        double fade = clamp((double) (durationTicks - ageTicks) / fadeTicks, 0.0D, 1.0D);
        return grow * fade;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
