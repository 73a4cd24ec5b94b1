// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Direction (intermediary class_2350): only its axes are used. */
public enum class_2350 {
    ;

    /** An axis of the world. */
    public enum class_2351 {
        field_11048, // X
        field_11052, // Y
        field_11051; // Z

        /** The coordinate of a vector on this axis. */
        public double choose(double x, double y, double z) {
            return this == field_11048 ? x : this == field_11052 ? y : z;
        }
    }
}
