// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Minecraft's Entity (intermediary class_1297): keeps its id, uuid, position (and last tick's),
 * rotation, velocity, ground contact, age, fire, riders and vehicle, and its tracked data (built from
 * {@link #method_5693} when it is made). {@link #method_5784} moves its box against the world's solid blocks.
 */
public abstract class class_1297 implements class_5568 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public boolean field_5960; // noClip
    public int field_6008; // timeUntilRegen
    public final class_2945 field_6011; // dataTracker
    public int field_6012; // age
    public float field_6017; // fallDistance

    private final class_1299<?> type;
    private final class_1937 world;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z, prevX, prevY, prevZ;
    private float yaw, pitch, prevYaw, prevPitch, bodyYaw;
    private class_243 velocity = class_243.field_1353;
    private class_238 box;
    private boolean onGround, removed, noGravity, invisible, sneaking;
    private int fireTicks;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_1297 vehicle;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222();
        method_5693(builder);
        this.field_6011 = builder.build();
        method_5814(0, 0, 0);
    }

    protected abstract void method_5693(class_2945.class_9222 builder); // initDataTracker

    protected abstract void method_5749(class_11368 view); // readCustomData

    protected abstract void method_5652(class_11372 view); // writeCustomData

    // ---- identity ----

    public class_1299<?> getType() {
        return type;
    }

    @Override
    public int method_5628() { // getId
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public UUID method_5667() { // getUuid
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public class_1937 method_73183() { // getEntityWorld
        return world;
    }

    /** The type's translated name (entity.<namespace>.<path>). */
    public class_2561 method_5476() { // getDisplayName
        class_2960 id = type.key() == null ? class_2960.method_60655("minecraft", "entity") : type.key().method_29177();
        return class_2561.method_43471("entity." + id.method_12836() + "." + id.method_12832());
    }

    // ---- position and rotation ----

    public double method_23317() { // getX
        return x;
    }

    public double method_23318() { // getY
        return y;
    }

    public double method_23321() { // getZ
        return z;
    }

    public class_243 method_73189() { // getEntityPos
        return new class_243(x, y, z);
    }

    @Override
    public class_2338 method_24515() { // getBlockPos
        return class_2338.method_49638(method_73189());
    }

    /** Moves the entity (and its box) to the position. */
    public void method_5814(double x, double y, double z) { // setPosition
        this.x = x;
        this.y = y;
        this.z = z;
        double w = type == null ? 0 : type.width() / 2.0;
        this.box = new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }

    /** Places the entity and turns it, as it is where it was last tick too (no motion to draw between). */
    public void method_5808(double x, double y, double z, float yaw, float pitch) { // refreshPositionAndAngles
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        this.prevX = x;
        this.prevY = y;
        this.prevZ = z;
        this.prevYaw = this.yaw;
        this.prevPitch = this.pitch;
    }

    public float method_36454() { // getYaw
        return yaw;
    }

    public float method_36455() { // getPitch
        return pitch;
    }

    public void method_36456(float yaw) { // setYaw
        this.yaw = yaw;
    }

    public void method_36457(float pitch) { // setPitch
        this.pitch = pitch;
    }

    public float getBodyYaw() {
        return bodyYaw;
    }

    public void method_5636(float bodyYaw) { // setBodyYaw
        this.bodyYaw = bodyYaw;
    }

    public class_238 method_5829() { // getBoundingBox
        return box;
    }

    public float method_17682() { // getHeight
        return type == null ? 0 : type.height();
    }

    /** Height of the eyes above the feet. */
    public float getEyeHeight() {
        return method_17682() * 0.85f;
    }

    public class_243 method_33571() { // getEyePos
        return new class_243(x, y + getEyeHeight(), z);
    }

    /** The eye position between last tick's and this tick's (tickDelta 0..1). */
    public class_243 method_5836(float tickDelta) { // getCameraPosVec
        return new class_243(prevX + (x - prevX) * tickDelta, prevY + (y - prevY) * tickDelta + getEyeHeight(),
                prevZ + (z - prevZ) * tickDelta);
    }

    /** The unit vector the entity looks along: yaw 0 looks to +Z, yaw 90 to -X, pitch 90 straight down. */
    public static class_243 rotationVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch);
        double w = Math.toRadians(yaw);
        return new class_243(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public class_243 method_5720() { // getRotationVector
        return rotationVector(pitch, yaw);
    }

    public class_243 method_5828(float tickDelta) { // getRotationVec
        return rotationVector(prevPitch + (pitch - prevPitch) * tickDelta, prevYaw + (yaw - prevYaw) * tickDelta);
    }

    public double method_5649(double x, double y, double z) { // squaredDistanceTo
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 p) { // squaredDistanceTo
        return method_5649(p.field_1352, p.field_1351, p.field_1350);
    }

    public double method_5858(class_1297 other) { // squaredDistanceTo
        return method_5649(other.x, other.y, other.z);
    }

    public float method_5739(class_1297 other) { // distanceTo
        return (float) Math.sqrt(method_5858(other));
    }

    // ---- motion ----

    public class_243 method_18798() { // getVelocity
        return velocity;
    }

    public void method_18799(class_243 velocity) { // setVelocity
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) { // setVelocity
        this.velocity = new class_243(x, y, z);
    }

    public void method_5762(double x, double y, double z) { // addVelocity
        this.velocity = velocity.method_1031(x, y, z);
    }

    public boolean method_24828() { // isOnGround
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float method_49476() { // getStepHeight
        return 0f;
    }

    /**
     * Moves the box by the movement, stopped by the solid blocks it would enter (each axis in turn: y, x, z);
     * steps up onto blocks up to the step height. Sets onGround when a downward movement was stopped and
     * clears the velocity on each stopped axis. Without collision (noClip) it just moves.
     */
    public void method_5784(class_1313 type, class_243 movement) { // move
        if (field_5960) {
            method_5814(x + movement.field_1352, y + movement.field_1351, z + movement.field_1350);
            return;
        }
        class_243 moved = collide(box, movement);
        boolean blockedX = moved.field_1352 != movement.field_1352;
        boolean blockedZ = moved.field_1350 != movement.field_1350;
        boolean landed = movement.field_1351 < 0 && moved.field_1351 != movement.field_1351;
        float step = method_49476();
        if (step > 0 && (blockedX || blockedZ) && (onGround || landed)) {
            class_243 up = collide(box, new class_243(0, step, 0));
            class_238 raised = box.method_989(0, up.field_1351, 0);
            class_243 across = collide(raised, new class_243(movement.field_1352, 0, movement.field_1350));
            class_238 over = raised.method_989(across.field_1352, 0, across.field_1350);
            class_243 down = collide(over, new class_243(0, Math.min(movement.field_1351, 0) - up.field_1351, 0));
            class_243 stepped = new class_243(across.field_1352, up.field_1351 + down.field_1351, across.field_1350);
            if (horizontalSq(stepped) > horizontalSq(moved)) {
                moved = stepped;
                blockedX = moved.field_1352 != movement.field_1352;
                blockedZ = moved.field_1350 != movement.field_1350;
                landed = true;
            }
        }
        method_5814(x + moved.field_1352, y + moved.field_1351, z + moved.field_1350);
        boolean blockedY = moved.field_1351 != movement.field_1351;
        this.onGround = landed || (movement.field_1351 < 0 && blockedY);
        if (onGround) field_6017 = 0;
        if (blockedX || blockedY || blockedZ) {
            method_18800(blockedX ? 0 : velocity.field_1352, blockedY ? 0 : velocity.field_1351, blockedZ ? 0 : velocity.field_1350);
        }
    }

    private static double horizontalSq(class_243 v) {
        return v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350;
    }

    /** How far the box can go along the movement before a solid block stops it, axis by axis (y, x, z). */
    private class_243 collide(class_238 from, class_243 movement) {
        List<class_238> solids = new ArrayList<>();
        class_238 swept = from.method_18804(movement).method_1014(1.0E-7);
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int bx = (int) Math.floor(swept.field_1323); bx <= (int) Math.floor(swept.field_1320); bx++) {
            for (int by = (int) Math.floor(swept.field_1322) - 1; by <= (int) Math.floor(swept.field_1325); by++) {
                for (int bz = (int) Math.floor(swept.field_1321); bz <= (int) Math.floor(swept.field_1324); bz++) {
                    pos.method_10103(bx, by, bz);
                    for (class_238 b : world.method_8320(pos).method_26220(world, pos).method_1090()) {
                        solids.add(b.method_989(bx, by, bz));
                    }
                }
            }
        }
        double dy = clip(solids, from, movement.field_1351, 1);
        class_238 b = from.method_989(0, dy, 0);
        double dx = clip(solids, b, movement.field_1352, 0);
        b = b.method_989(dx, 0, 0);
        double dz = clip(solids, b, movement.field_1350, 2);
        return new class_243(dx, dy, dz);
    }

    /** The part of distance d along the axis (0 x, 1 y, 2 z) the box can move before it touches a solid. */
    private static double clip(List<class_238> solids, class_238 box, double d, int axis) {
        for (class_238 s : solids) {
            double[] lo = {box.field_1323, box.field_1322, box.field_1321};
            double[] hi = {box.field_1320, box.field_1325, box.field_1324};
            double[] slo = {s.field_1323, s.field_1322, s.field_1321};
            double[] shi = {s.field_1320, s.field_1325, s.field_1324};
            boolean overlaps = true;
            for (int i = 0; i < 3; i++) {
                if (i != axis && (hi[i] <= slo[i] + 1.0E-7 || lo[i] >= shi[i] - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            if (d > 0 && hi[axis] <= slo[axis] + 1.0E-7) {
                d = Math.min(d, slo[axis] - hi[axis]);
            } else if (d < 0 && lo[axis] >= shi[axis] - 1.0E-7) {
                d = Math.max(d, shi[axis] - lo[axis]);
            }
        }
        return d;
    }

    public void method_5875(boolean noGravity) { // setNoGravity
        this.noGravity = noGravity;
    }

    public boolean hasNoGravity() {
        return noGravity;
    }

    // ---- riding ----

    /** Gets on the vehicle (off any other first); false when that would make a loop or the vehicle is full. */
    public boolean method_5804(class_1297 vehicle) { // startRiding
        if (vehicle == this || vehicle == this.vehicle || vehicle.method_31481() || method_5821(vehicle)
                || !vehicle.passengers.isEmpty()) {
            return false;
        }
        if (this.vehicle != null) method_5848();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.updatePassengerPosition(this);
        return true;
    }

    /** Gets off the vehicle; a living entity is put where the vehicle lets riders off. */
    public void method_5848() { // stopRiding
        class_1297 from = this.vehicle;
        if (from == null) return;
        this.vehicle = null;
        from.passengers.remove(this);
        if (this instanceof class_1309 living && !removed) {
            class_243 p = from.method_24829(living);
            method_5814(p.field_1352, p.field_1351, p.field_1350);
        }
    }

    public class_1297 method_5854() { // getVehicle
        return vehicle;
    }

    public boolean method_5765() { // hasVehicle
        return vehicle != null;
    }

    public boolean method_5782() { // hasPassengers
        return !passengers.isEmpty();
    }

    public class_1297 method_31483() { // getFirstPassenger
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public List<class_1297> passengers() {
        return List.copyOf(passengers);
    }

    public boolean method_5821(class_1297 entity) { // hasPassengerDeep
        for (class_1297 p : passengers) {
            if (p == entity || p.method_5821(entity)) return true;
        }
        return false;
    }

    public class_1309 method_5642() { // getControllingPassenger
        return null;
    }

    /** Where a passenger rides: on top of this entity. */
    public class_243 method_52538(class_1297 passenger) { // getPassengerRidingPos
        return new class_243(x, y + method_17682(), z);
    }

    /** Puts the passenger where it rides. */
    public void updatePassengerPosition(class_1297 passenger) {
        class_243 p = method_52538(passenger);
        passenger.method_5814(p.field_1352, p.field_1351, p.field_1350);
    }

    /** Where a rider is let off: on top of this entity. */
    public class_243 method_24829(class_1309 passenger) { // updatePassengerForDismount
        return new class_243(x, box.field_1325, z);
    }

    // ---- state ----

    /** One tick: remembers this tick's position and rotation as last tick's, ages, burns down the fire. */
    public void method_5773() { // tick
        prevX = x;
        prevY = y;
        prevZ = z;
        prevYaw = yaw;
        prevPitch = pitch;
        field_6012++;
        if (fireTicks > 0) fireTicks--;
    }

    /** Removes the entity: it and its riders get off, and the world drops it. */
    public void method_31472() { // discard
        if (removed) return;
        removed = true;
        method_5848();
        for (class_1297 p : List.copyOf(passengers)) {
            p.method_5848();
        }
    }

    public boolean method_31481() { // isRemoved
        return removed;
    }

    public boolean method_5805() { // isAlive
        return !removed;
    }

    public boolean method_5809() { // isOnFire
        return fireTicks > 0;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    public void method_5648(boolean invisible) { // setInvisible
        this.invisible = invisible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean method_5715() { // isSneaking
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5851() { // isGlowing
        return false;
    }

    public boolean method_7325() { // isSpectator
        return false;
    }

    public boolean method_5655() { // isInvulnerable
        return false;
    }

    public boolean method_5863() { // canHit
        return false;
    }

    public float method_5871() { // getTargetingMargin
        return 0f;
    }

    public boolean method_5810() { // isPushable
        return false;
    }

    public boolean method_30948(class_1297 other) { // isCollidable
        return false;
    }

    /** Right-click by a player; the base entity does nothing. */
    public class_1269 method_5688(class_1657 player, class_1268 hand) { // interact
        return class_1269.field_5811;
    }

    /** An entity without health takes no damage. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { // damage
        return false;
    }

    public void method_5783(class_3414 sound, float volume, float pitch) { // playSound
        world.method_43128(null, x, y, z, sound, class_3419.field_15254, volume, pitch);
    }

    // ---- saving ----

    /** Writes the entity (its type, uuid, position, rotation, motion, fire, then its own data). */
    public final void writeData(class_11372 view) {
        view.method_71469("id", String.valueOf(type));
        view.method_71469("UUID", uuid.toString());
        view.putDouble("X", x);
        view.putDouble("Y", y);
        view.putDouble("Z", z);
        view.method_71464("Yaw", yaw);
        view.method_71464("Pitch", pitch);
        view.putDouble("MotionX", velocity.field_1352);
        view.putDouble("MotionY", velocity.field_1351);
        view.putDouble("MotionZ", velocity.field_1350);
        view.method_71472("OnGround", onGround);
        view.method_71465("Fire", fireTicks);
        method_5652(view);
    }

    /** Reads what {@link #writeData} wrote (the type is the reader's to choose). */
    public final void readData(class_11368 view) {
        String saved = view.method_71428("UUID", "");
        if (!saved.isEmpty()) uuid = UUID.fromString(saved);
        method_5808(view.getDouble("X", 0), view.getDouble("Y", 0), view.getDouble("Z", 0),
                view.method_71423("Yaw", 0f), view.method_71423("Pitch", 0f));
        method_18800(view.getDouble("MotionX", 0), view.getDouble("MotionY", 0), view.getDouble("MotionZ", 0));
        onGround = view.method_71433("OnGround", false);
        fireTicks = view.method_71424("Fire", 0);
        method_5749(view);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
