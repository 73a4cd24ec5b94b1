package com.braberex.wtmc.blueprint;

/**
 * Vehicle limits a blueprint is checked against: part count, mass,
 * dimensions, turrets, guns and crew.
 */
public final class Limits {

    private final int maxParts;
    private final double maxMassKg;
    private final double maxDimensionM;
    private final int maxTurrets;
    private final int maxGuns;
    private final int maxCrew;

    /**
     * No range checks are done here; zero or negative values are stored as given.
     */
    public Limits(int maxParts, double maxMassKg, double maxDimensionM,
                  int maxTurrets, int maxGuns, int maxCrew) {
        this.maxParts = maxParts;
        this.maxMassKg = maxMassKg;
        this.maxDimensionM = maxDimensionM;
        this.maxTurrets = maxTurrets;
        this.maxGuns = maxGuns;
        this.maxCrew = maxCrew;
    }

    /**
     * @return the default limits: 64 parts, 60,000,000 kg, 300 m, 8 turrets,
     *         16 guns, 32 crew
     */
    public static Limits defaults() {
        // Argument order is parts, mass in kg, dimension in metres, turrets, guns, crew.
        return new Limits(64, 60_000_000d, 300d, 8, 16, 32);
    }

    public int maxParts() {
        return maxParts;
    }

    public double maxMassKg() {
        return maxMassKg;
    }

    public double maxDimensionM() {
        return maxDimensionM;
    }

    public int maxTurrets() {
        return maxTurrets;
    }

    public int maxGuns() {
        return maxGuns;
    }

    public int maxCrew() {
        return maxCrew;
    }

    /**
     * @return a copy of these limits with {@code maxParts} replaced
     */
    public Limits withMaxParts(int maxParts) {
        // All fields are final, so this returns a new instance. The other five limits are copied
        // unchanged.
        return new Limits(maxParts, maxMassKg, maxDimensionM,
                maxTurrets, maxGuns, maxCrew);
    }
}
