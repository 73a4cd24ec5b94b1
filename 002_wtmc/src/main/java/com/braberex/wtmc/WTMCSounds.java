/*
 * Registers fifteen sound events under the wtmc namespace in the game's sound registry. Each one
 * is kept both in a public static field and in a map keyed by its path, so code can use the field
 * or look up by path. All fields are null until register runs.
 */
package com.braberex.wtmc;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/**
 * WTMC sound events, registered under the {@code wtmc} namespace and looked up
 * by their path key.
 */
public final class WTMCSounds {

    public static class_3414 WEAPON_CANNON;
    public static class_3414 WEAPON_AUTOCANNON;
    public static class_3414 WEAPON_MG;
    public static class_3414 WEAPON_ROCKET;
    public static class_3414 WEAPON_MISSILE;
    public static class_3414 WEAPON_BOMB;
    public static class_3414 WEAPON_RELOAD;
    public static class_3414 ENGINE_DIESEL;
    public static class_3414 ENGINE_GAS;
    public static class_3414 ENGINE_TURBINE;
    public static class_3414 MOVE_TRACK;
    public static class_3414 MOVE_WHEEL;
    public static class_3414 DESTROY_VEHICLE;
    public static class_3414 IMPACT_HE;
    public static class_3414 IMPACT_AP;

    /**
     * Keys are bare paths such as "weapon.mg", not namespaced ids like "wtmc:weapon.mg".
     */
    private static final Map<String, class_3414> BY_KEY = new HashMap<>();

    private WTMCSounds() {
    }

    /**
     * Runs once during mod init, before any call to get.
     */
    public static void register() {
        WEAPON_CANNON = reg("weapon.cannon");
        WEAPON_AUTOCANNON = reg("weapon.autocannon");
        WEAPON_MG = reg("weapon.mg");
        WEAPON_ROCKET = reg("weapon.rocket");
        WEAPON_MISSILE = reg("weapon.missile");
        WEAPON_BOMB = reg("weapon.bomb");
        WEAPON_RELOAD = reg("weapon.reload");
        ENGINE_DIESEL = reg("engine.diesel");
        ENGINE_GAS = reg("engine.gas");
        ENGINE_TURBINE = reg("engine.turbine");
        MOVE_TRACK = reg("move.track");
        MOVE_WHEEL = reg("move.wheel");
        DESTROY_VEHICLE = reg("destroy.vehicle");
        IMPACT_HE = reg("impact.he");
        IMPACT_AP = reg("impact.ap");
    }

    /** Sound for the given key, falling back to the cannon sound if unknown. */
    public static class_3414 get(String key) {
        // An unknown or null key misses the map; for example, get("engine.jet") returns the cannon
        // sound.
        class_3414 ev = BY_KEY.get(key);
        return ev != null ? ev : WEAPON_CANNON;
    }

    private static class_3414 reg(String path) {
        // The id combines the mod id with the path, for example wtmc plus impact.he.
        class_2960 id = class_2960.method_60655(WTMCMod.MOD_ID, path);
        // The event is built from the same id it is registered under. The registered instance is
        // what gets stored and returned.
        class_3414 event = class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
        BY_KEY.put(path, event);
        return event;
    }
}
