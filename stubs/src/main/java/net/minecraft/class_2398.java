// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ParticleTypes (intermediary class_2398). */
public final class class_2398 {
    /**
     * These types are plain named objects in this stub, whereas Minecraft registers each of them
     * in its particle type registry.
     */
    public static final class_2400 field_11203 = new class_2400("poof");
    public static final class_2400 field_11204 = new class_2400("cloud");
    public static final class_2400 field_11205 = new class_2400("crit");
    public static final class_2400 field_11221 = new class_2400("explosion_emitter");
    public static final class_2400 field_11236 = new class_2400("explosion");
    public static final class_2400 field_11237 = new class_2400("large_smoke");
    public static final class_2400 field_11239 = new class_2400("lava");
    public static final class_2400 field_11240 = new class_2400("flame");
    public static final class_2400 field_11251 = new class_2400("smoke");
    public static final class_2400 field_17430 = new class_2400("campfire_cosy_smoke");
    public static final class_2396<class_9381> field_17909 = new class_2396<>("flash");
    public static final class_2400 field_22246 = new class_2400("ash");
    public static final class_2400 field_46911 = new class_2400("white_smoke");
    public static final class_2400 field_49140 = new class_2400("gust");

    private class_2398() {
    }
}
