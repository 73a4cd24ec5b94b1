// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's WorldAccess (intermediary class_1936). */
public interface class_1936 extends class_1922, class_5539 {
    void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz); // addParticle

    net.minecraft.server.MinecraftServer method_8503(); // getServer
}
