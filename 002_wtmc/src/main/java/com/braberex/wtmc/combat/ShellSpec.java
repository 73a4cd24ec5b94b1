package com.braberex.wtmc.combat;

/**
 * Decoded ammo coefficients of one shell: name, type, muzzle velocity (m/s),
 * per-distance penetration table, optional HE filler mass and tracer flag.
 *
 * <p>Array fields are defensively copied on construction and on access.
 * {@code heFillerG} may be null.
 */
public final class ShellSpec {

    private final String name;
    private final String type;
    private final double velocityMs;
    /** Per-distance-index penetration value (mm). May be null. */
    private final double[] penMm;
    /** Per-distance-index range (m). May be null. */
    private final double[] penDistM;
    /**
     * Boxed so that a shell without HE filler is null rather than zero.
     */
    private final Double heFillerG;
    private final boolean tracer;

    public ShellSpec(
        String name, String type, double velocityMs,
        double[] penMm, double[] penDistM,
        Double heFillerG, boolean tracer
    ) {
        this.name = name;
        this.type = type;
        this.velocityMs = velocityMs;
        // Cloning means later writes to the caller's array do not change this shell.
        this.penMm = penMm == null ? null : penMm.clone();
        this.penDistM = penDistM == null ? null : penDistM.clone();
        this.heFillerG = heFillerG;
        this.tracer = tracer;
    }

    public String name() { return name; }
    public String type() { return type; }
    public double velocityMs() { return velocityMs; }
    /**
     * Each call returns a fresh copy. Callers reading many entries should keep one copy rather
     * than call this in a loop.
     */
    public double[] penMm() { return penMm == null ? null : penMm.clone(); }
    public double[] penDistM() { return penDistM == null ? null : penDistM.clone(); }
    public Double heFillerG() { return heFillerG; }
    public boolean tracer() { return tracer; }
}
