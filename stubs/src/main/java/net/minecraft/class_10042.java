// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's LivingEntityRenderState (intermediary class_10042): adds the body's yaw. */
public class class_10042 extends class_10017 {
    public float field_53446; // bodyYaw

    public class_10042() {
    }
}
