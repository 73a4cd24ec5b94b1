// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/** Stand-in for Minecraft's LivingEntity (intermediary class_1309): an entity with health that can be hurt. */
public class class_1309 extends class_1297 {
    public boolean field_64356; // velocity changed by a knock-back (sent to the client)
    private float health = getMaxHealth();

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    @Override
    protected void method_5749(class_11368 view) {
        health = view.method_71423("Health", getMaxHealth());
    }

    @Override
    protected void method_5652(class_11372 view) {
        view.method_71464("Health", health);
    }

    public float getMaxHealth() {
        return 20f;
    }

    public float getHealth() {
        return health;
    }

    /** Counts down the time during which new damage is ignored. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (field_6008 > 0) field_6008--;
    }

    /**
     * Takes damage on the server: not when invulnerable or dead, not when a Fabric ALLOW_DAMAGE listener refuses it,
     * not while the last hit's cool-down (timeUntilRegen over 10) runs. A non-player that loses all health is removed.
     */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { // damage
        if (method_5655() || !method_5805()) return false;
        for (ServerLivingEntityEvents.AllowDamage listener : ServerLivingEntityEvents.ALLOW_DAMAGE.listeners()) {
            if (!listener.allowDamage(this, source, amount)) return false;
        }
        if (field_6008 > 10) return false;
        health = Math.max(0f, health - amount);
        field_6008 = 20;
        if (health <= 0f && !(this instanceof class_1657)) method_31472();
        return true;
    }

    @Override
    public boolean method_5805() { // isAlive
        return super.method_5805() && health > 0f;
    }

    @Override
    public boolean method_5863() { // canHit
        return !method_31481();
    }

    @Override
    public float method_49476() { // getStepHeight
        return 0.6f;
    }

    /** A plain living entity holds nothing. */
    public class_1799 method_5998(class_1268 hand) { // getStackInHand
        return class_1799.field_8037;
    }
}
