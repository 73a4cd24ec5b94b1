package com.braberex.wtmc.combat;

import com.braberex.wtmc.part.PartDef;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static weapon spec built from a weapon {@link PartDef} (type / caliber / reload / dispersion / shells).
 * Runtime state lives in {@link Weapon}.
 */
public final class WeaponSpec {

    /** 連射型 (mg / autocannon) の発射間隔 tick。 */
    public static final int SUSTAINED_FIRE_INTERVAL_TICKS = 3;

    /** rocket の発射間隔 tick。 */
    public static final int ROCKET_RIPPLE_INTERVAL_TICKS = 10;

    /** bomb 投下後に RELOADING に入る短い debounce tick。 */
    public static final int BOMB_RELEASE_DEBOUNCE_TICKS = 4;

    private final String type;
    private final double caliberMm;
    private final int reloadTicks;
    private final double dispersionMoa;
    private final Map<String, ShellSpec> shells;
    private final String soundFire; // short name / wtmc:* id; null = family default in WeaponSounds
    /**
     * firing group 名。null または空文字のとき {@link #groupKey()} は {@link #type()} を返す。
     */
    private final String fireGroup;

    private WeaponSpec(String type, double caliberMm, int reloadTicks,
                       double dispersionMoa, Map<String, ShellSpec> shells, String soundFire) {
        this(type, caliberMm, reloadTicks, dispersionMoa, shells, soundFire, null);
    }

    private WeaponSpec(String type, double caliberMm, int reloadTicks,
                       double dispersionMoa, Map<String, ShellSpec> shells, String soundFire, String fireGroup) {
        this.fireGroup = fireGroup;
        this.type = type;
        this.caliberMm = caliberMm;
        this.reloadTicks = reloadTicks;
        this.dispersionMoa = dispersionMoa;
        // Map.copyOf stores an unmodifiable copy and rejects null keys or values, so later changes
        // to the caller's map never reach the spec.
        this.shells = Map.copyOf(shells);
        this.soundFire = soundFire;
    }

    public String type() { return type; }

    /**
     * 同じ fire group を共有する部品をまとめる key。{@link #fireGroup} が null / 空文字のとき
     * {@link #type()} を返す。
     */
    public String groupKey() {
        // An empty fireGroup is treated like null, so parts with no group share their type as the
        // key.
        return (fireGroup != null && !fireGroup.isEmpty()) ? fireGroup : type;
    }

    /**
     * 発射音の short name / {@code wtmc:*} id。null なら family default
     * ({@link WeaponSounds#keyFor(String, String)} 参照)。
     */
    public String soundFire() { return soundFire; }
    public double caliberMm() { return caliberMm; }
    public int reloadTicks() { return reloadTicks; }
    public double dispersionMoa() { return dispersionMoa; }
    public Map<String, ShellSpec> shells() { return shells; }
    public ShellSpec shell(String name) { return shells.get(name); }

    /** mg / autocannon / rocket は連射型。 */
    public boolean isSustainedFire() {
        // Type strings are compared exactly and case-sensitively, so "MG" is not sustained fire.
        return "mg".equals(type) || "autocannon".equals(type) || "rocket".equals(type);
    }

    public boolean isRocket() { return "rocket".equals(type); }

    public boolean isBomb() { return "bomb".equals(type); }

    public boolean isMissile() { return "missile".equals(type); }

    /** 連射型の cooldown interval。rocket は {@link #ROCKET_RIPPLE_INTERVAL_TICKS}、
     *  それ以外は {@link #SUSTAINED_FIRE_INTERVAL_TICKS}。 */
    public int fireIntervalTicks() {
        // At 20 ticks per second, mg and autocannon fire every 3 ticks (about 6.7 shots per
        // second) and rockets every 10 ticks (2 per second).
        return isRocket() ? ROCKET_RIPPLE_INTERVAL_TICKS : SUSTAINED_FIRE_INTERVAL_TICKS;
    }

    /**
     * weapon を持つ PartDef から WeaponSpec を作る。part または weapon が無ければ null。
     */
    public static WeaponSpec fromPart(PartDef part) {
        if (part == null || part.weapon() == null) return null;
        return fromWeapon(part.weapon());
    }

    /**
     * {@link PartDef.Weapon} から WeaponSpec を作る。null なら null。
     */
    public static WeaponSpec fromWeapon(PartDef.Weapon w) {
        if (w == null) return null;
        // reloadS (秒) を tick (20 tick/秒) に丸める。
        int reloadTicks = (int) Math.round(w.reloadS() * 20);
        Map<String, ShellSpec> shells = new LinkedHashMap<>();
        for (Map.Entry<String, PartDef.Shell> e : w.shells().entrySet()) {
            PartDef.Shell s = e.getValue();
            // The map key is also stored as the ShellSpec name, so a shell's name always equals
            // its key.
            shells.put(e.getKey(), new ShellSpec(
                    e.getKey(), s.type(), s.velocityMs(), s.penMm(), s.penDistM(), s.heFillerG(), s.tracer()));
        }
        return new WeaponSpec(w.type(), w.caliberMm(), reloadTicks, w.dispersionMoa(), shells, w.soundFire(),
                w.fireGroup());
    }
}
