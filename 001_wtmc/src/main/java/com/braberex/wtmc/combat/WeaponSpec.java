package com.braberex.wtmc.combat;

import com.braberex.wtmc.part.PartDef;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A weapon's firing + shell data, built from a {@link PartDef.Weapon} spec.
 * Each shell is keyed by name in {@link #shells}.
 */
public final class WeaponSpec {
    /** Ticks between units of a sustained-fire weapon other than rockets. */
    public static final int SUSTAINED_FIRE_INTERVAL_TICKS = 3;

    /** Ticks between rocket launches. */
    public static final int ROCKET_RIPPLE_INTERVAL_TICKS = 10;

    /** Minimum ticks between two bomb releases. */
    public static final int BOMB_RELEASE_DEBOUNCE_TICKS = 4;

    private final String type;
    private final double caliberMm;
    private final int reloadTicks;
    private final double dispersionMoa;
    private final Map<String, ShellSpec> shells;
    /** Firing sound-event location; {@code null} when unset. */
    private final String soundFire;
    private final String fireGroup;
    /** The weapon-card {@code guidance} word (e.g. {@code "saclos"}); null when unset. */
    private String guidance;

    /**
     * Builds with no fire group, so groupKey falls back to type.
     */
    private WeaponSpec(String type, double caliberMm, int reloadTicks,
                       double dispersionMoa, Map<String, ShellSpec> shells, String soundFire) {
        this(type, caliberMm, reloadTicks, dispersionMoa, shells, soundFire, null);
    }

    private WeaponSpec(String type, double caliberMm, int reloadTicks,
                       double dispersionMoa, Map<String, ShellSpec> shells, String soundFire,
                       String fireGroup) {
        this.fireGroup = fireGroup;
        this.type = type;
        this.caliberMm = caliberMm;
        this.reloadTicks = reloadTicks;
        this.dispersionMoa = dispersionMoa;
        // Map.copyOf throws on a null shell name or spec; the kept copy is immutable and keeps the
        // part file's shell order (number keys and R follow it).
        Map.copyOf(shells);
        this.shells = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(shells));
        this.soundFire = soundFire;
    }

    public String type() { return type; }
    /** Grouping identity: the weapon-card fire group name when
     *  set, else the {@link #type()}. */
    public String groupKey() {
        // An empty fire group counts as unset.
        return fireGroup != null && !fireGroup.isEmpty() ? fireGroup : type;
    }
    public String soundFire() { return soundFire; }
    public double caliberMm() { return caliberMm; }
    public int reloadTicks() { return reloadTicks; }
    public double dispersionMoa() { return dispersionMoa; }
    public Map<String, ShellSpec> shells() { return shells; }
    public ShellSpec shell(String name) { return shells.get(name); }

    /** Held-trigger weapons: machine guns, autocannons and rockets, which fire
     *  one unit per {@link #fireIntervalTicks} while held. */
    public boolean isSustainedFire() {
        // Constant-first equals: a null type is simply not sustained fire, rocket, bomb or
        // missile.
        return "mg".equals(type) || "autocannon".equals(type) || "rocket".equals(type);
    }

    /** Rocket weapon, fired at {@link #ROCKET_RIPPLE_INTERVAL_TICKS}. */
    public boolean isRocket() { return "rocket".equals(type); }

    public boolean isBomb() { return "bomb".equals(type); }

    public boolean isMissile() { return "missile".equals(type); }

    /** Ticks between a sustained-fire weapon's units (see {@link #isSustainedFire}). */
    public int fireIntervalTicks() { return isRocket() ? ROCKET_RIPPLE_INTERVAL_TICKS : SUSTAINED_FIRE_INTERVAL_TICKS; }

    /** Spec for a part, or null if it isn't a weapon. */
    public static WeaponSpec fromPart(PartDef part) {
        // A null part, or a part without weapon data, gives null.
        if (part == null || part.weapon() == null) return null;
        return fromWeapon(part.weapon());
    }

    public static WeaponSpec fromWeapon(PartDef.Weapon w) {
        if (w == null) return null;
        // Converts seconds to ticks at 20 ticks per second, rounded. Examples: 2.35 s gives 47
        // ticks, 0.12 s gives 2.
        int reloadTicks = (int) Math.round(w.reloadS() * 20.0);
        Map<String, ShellSpec> shells = new LinkedHashMap<>();
        for (var e : w.shells().entrySet()) {
            var s = e.getValue();
            shells.put(e.getKey(), new ShellSpec(
                e.getKey(), s.type(), s.velocityMs(), s.penMm(), s.penDistM(),
                s.heFillerG(), s.tracer(), s.displayName()));
        }
        var spec = new WeaponSpec(w.type(), w.caliberMm(), reloadTicks, w.dispersionMoa(),
            shells, w.soundFire(), w.fireGroup());
        // Guidance is the only field set after construction rather than through the constructor,
        // which is why it is not final.
        spec.guidance = w.guidance();
        return spec;
    }

    /** True when the weapon card declares {@code saclos} guidance (case-insensitive). */
    public boolean isSaclos() { return "saclos".equalsIgnoreCase(guidance); }
}
