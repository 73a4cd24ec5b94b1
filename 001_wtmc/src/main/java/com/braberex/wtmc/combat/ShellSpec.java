/*
 * Immutable description of one shell type: internal name, display label, type, muzzle velocity in
 * m/s, penetration values paired with distances in metres, optional HE filler mass and tracer
 * flag. Both array fields are cloned when stored and when read, so callers can never change the
 * held tables.
 */
package com.braberex.wtmc.combat;

public final class ShellSpec {
    private final String name;
    private final String displayName;
    private final String type;
    private final double velocityMs;
    private final double[] penMm;
    private final double[] penDistM;
    private final Double heFillerG;
    private final boolean tracer;

    public ShellSpec(String name, String type, double velocityMs,
                     double[] penMm, double[] penDistM, Double heFillerG, boolean tracer) {
        // Passes a null display name, so the label falls back to name.
        this(name, type, velocityMs, penMm, penDistM, heFillerG, tracer, null);
    }

    public ShellSpec(String name, String type, double velocityMs,
                     double[] penMm, double[] penDistM, Double heFillerG, boolean tracer,
                     String displayName) {
        this.name = name;
        // A null or blank label gives displayName the value of name; for example, a label of two
        // spaces yields name itself.
        this.displayName = displayName == null || displayName.isBlank() ? name : displayName;
        this.type = type;
        this.velocityMs = velocityMs;
        this.penMm = penMm == null ? null : penMm.clone();
        this.penDistM = penDistM == null ? null : penDistM.clone();
        this.heFillerG = heFillerG;
        this.tracer = tracer;
    }

    public String name() { return name; }
    public String displayName() { return displayName; }
    public String type() { return type; }
    public double velocityMs() { return velocityMs; }
    public double[] penMm() { return penMm == null ? null : penMm.clone(); }
    public double[] penDistM() { return penDistM == null ? null : penDistM.clone(); }
    public Double heFillerG() { return heFillerG; }
    public boolean tracer() { return tracer; }
}
