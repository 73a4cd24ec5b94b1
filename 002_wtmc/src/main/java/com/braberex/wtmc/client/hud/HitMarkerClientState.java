/*
 * Holds static countdown timers for the hit marker and the damage-label text. trigger restarts
 * them and stores the outcome and labels, and tick, called once per client tick, counts both down
 * to zero. Rendering code polls isActive and isModuleTextActive. lastOutcome and lastDamageLabels
 * keep their values after the timers expire.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.combat.PenetrationCalc;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 命中結果のヒットマーカー表示と、ダメージを受けた部位ラベルの表示を管理する client state。
 */
@Environment(EnvType.CLIENT)
public final class HitMarkerClientState {

    /** ヒットマーカーの表示 tick 数 (20 tick = 1 秒)。 */
    public static final int DISPLAY_TICKS = 20;
    /** ダメージラベルの表示 tick 数。 */
    public static final int DAMAGE_TEXT_TICKS = 60;

    /**
     * The two counters run independently, so the labels can stay visible for 60 ticks after the
     * marker's 20 ticks have ended.
     */
    private static int ticksRemaining = 0;
    private static int damageTextTicksRemaining = 0;
    private static PenetrationCalc.Outcome lastOutcome = PenetrationCalc.Outcome.NON_PEN;
    private static List<String> lastDamageLabels = List.of();

    private HitMarkerClientState() {}

    /**
     * 命中 Outcome とダメージラベルを指定してヒットマーカー表示を開始する。
     * ラベルが null または空ならラベル表示は行わない。
     */
    public static void trigger(PenetrationCalc.Outcome outcome, List<String> damageLabels) {
        // The marker always restarts at the full duration, even when a previous hit is still
        // showing.
        ticksRemaining = DISPLAY_TICKS;
        lastOutcome = outcome;
        // A null list becomes an empty one, so lastDamageLabels never returns null.
        lastDamageLabels = damageLabels == null ? List.of() : damageLabels;
        damageTextTicksRemaining = lastDamageLabels.isEmpty() ? 0 : DAMAGE_TEXT_TICKS;
    }

    /** クライアント tick で呼ぶ。表示カウントを減らす。 */
    public static void tick() {
        // Each counter stops at zero, so extra calls after expiry have no effect.
        if (ticksRemaining > 0) {
            ticksRemaining--;
        }
        if (damageTextTicksRemaining > 0) {
            damageTextTicksRemaining--;
        }
    }

    public static boolean isActive() {
        return ticksRemaining > 0;
    }

    public static boolean isModuleTextActive() {
        return damageTextTicksRemaining > 0;
    }

    public static PenetrationCalc.Outcome lastOutcome() {
        return lastOutcome;
    }

    public static List<String> lastDamageLabels() {
        return lastDamageLabels;
    }
}
