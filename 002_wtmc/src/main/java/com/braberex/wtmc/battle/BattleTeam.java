package com.braberex.wtmc.battle;

/**
 * The two battle teams.
 *
 * <h2>Wire ids</h2>
 * <p>{@link #wireId()} / {@link #fromWireId(int)} are the stable number form
 * of a team. {@code 0} is reserved for "neutral / unowned"; neither enum
 * constant maps it.
 */
public enum BattleTeam {

    /**
     * fromWireId matches wire ids explicitly, so any change here must be mirrored there. 0 stays
     * free for neutral.
     */
    RED(1, 0xFF5555),
    BLUE(2, 0x5555FF);

    private final int wireId;
    /** Team RGB color for HUD rendering. */
    private final int color;

    BattleTeam(int wireId, int color) {
        this.wireId = wireId;
        this.color = color;
    }

    /** Stable number encoding of the team. */
    public int wireId() { return wireId; }

    /** RGB color for HUD-side tinting (6-digit hex). */
    public int color() { return color; }

    public BattleTeam opposite() {
        return this == RED ? BLUE : RED;
    }

    /**
     * Decodes a wire id back to a team. {@code 0} -> {@code null} (neutral /
     * unowned).
     */
    public static BattleTeam fromWireId(int id) {
        return switch (id) {
            case 0 -> null;
            case 1 -> RED;
            case 2 -> BLUE;
            // Any id other than 0, 1 or 2 throws instead of falling back to a team.
            default -> throw new IllegalArgumentException("unknown team wire id: " + id);
        };
    }
}
