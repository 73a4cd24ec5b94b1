// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's EntityRenderState (intermediary class_10017): what a renderer draws an entity from. */
public class class_10017 {
    public double field_53325; // x
    public double field_53326; // y
    public double field_53327; // z
    public class_2561 field_53337; // displayName
    public class_243 field_53338; // nameLabelPos
    public int field_61820; // light

    public class_10017() {
    }
}
