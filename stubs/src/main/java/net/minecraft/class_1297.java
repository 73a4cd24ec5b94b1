// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Entity (intermediary class_1297). */
public abstract class class_1297 implements class_5568 {
    public boolean field_5960; // noClip
    public int field_6008; // timeUntilRegen
    public class_2945 field_6011; // dataTracker
    public int field_6012; // age
    public float field_6017; // fallDistance
    private final class_1299<?> type; // added by render: the renderer is looked up by the entity's type
    public class_1297(class_1299 a0, class_1937 a1) { this.type = a0; }
    public class_1299<?> getType() { return type; }
    public class_2561 method_5476() { return null; } // getDisplayName
    public void method_5636(float a0) { } // setBodyYaw
    public class_1309 method_5642() { return null; } // getControllingPassenger
    public void method_5648(boolean a0) { } // setInvisible
    public double method_5649(double a0, double a1, double a2) { return 0.0; } // squaredDistanceTo
    protected abstract void method_5652(class_11372 a0); // writeCustomData
    public boolean method_5655() { return false; } // isInvulnerable
    public class_1269 method_5688(class_1657 a0, class_1268 a1) { return null; } // interact
    protected abstract void method_5693(class_2945.class_9222 a0); // initDataTracker
    public double method_5707(class_243 a0) { return 0.0; } // squaredDistanceTo
    public boolean method_5715() { return false; } // isSneaking
    public class_243 method_5720() { return null; } // getRotationVector
    public float method_5739(class_1297 a0) { return 0f; } // distanceTo
    protected abstract void method_5749(class_11368 a0); // readCustomData
    public void method_5762(double a0, double a1, double a2) { } // addVelocity
    public boolean method_5765() { return false; } // hasVehicle
    public void method_5773() { } // tick
    public boolean method_5782() { return false; } // hasPassengers
    public void method_5783(class_3414 a0, float a1, float a2) { } // playSound
    public void method_5784(class_1313 a0, class_243 a1) { } // move
    public boolean method_5804(class_1297 a0) { return false; } // startRiding
    public boolean method_5805() { return false; } // isAlive
    public void method_5808(double a0, double a1, double a2, float a3, float a4) { } // refreshPositionAndAngles
    public boolean method_5809() { return false; } // isOnFire
    public boolean method_5810() { return false; } // isPushable
    public void method_5814(double a0, double a1, double a2) { } // setPosition
    public boolean method_5821(class_1297 a0) { return false; } // hasPassengerDeep
    public class_243 method_5828(float a0) { return null; } // getRotationVec
    public class_238 method_5829() { return null; } // getBoundingBox
    public class_243 method_5836(float a0) { return null; } // getCameraPosVec
    public void method_5848() { } // stopRiding
    public boolean method_5851() { return false; } // isGlowing
    public class_1297 method_5854() { return null; } // getVehicle
    public double method_5858(class_1297 a0) { return 0.0; } // squaredDistanceTo
    public boolean method_5863() { return false; } // canHit
    public float method_5871() { return 0f; } // getTargetingMargin
    public void method_5875(boolean a0) { } // setNoGravity
    public boolean method_7325() { return false; } // isSpectator
    public float method_17682() { return 0f; } // getHeight
    public class_243 method_18798() { return null; } // getVelocity
    public void method_18799(class_243 a0) { } // setVelocity
    public void method_18800(double a0, double a1, double a2) { } // setVelocity
    public double method_23317() { return 0.0; } // getX
    public double method_23318() { return 0.0; } // getY
    public double method_23321() { return 0.0; } // getZ
    public boolean method_24828() { return false; } // isOnGround
    public class_243 method_24829(class_1309 a0) { return null; } // updatePassengerForDismount
    public boolean method_30948(class_1297 a0) { return false; } // isCollidable
    public void method_31472() { } // discard
    public boolean method_31481() { return false; } // isRemoved
    public class_1297 method_31483() { return null; } // getFirstPassenger
    public class_243 method_33571() { return null; } // getEyePos
    public float method_36454() { return 0f; } // getYaw
    public float method_36455() { return 0f; } // getPitch
    public void method_36456(float a0) { } // setYaw
    public void method_36457(float a0) { } // setPitch
    public float method_49476() { return 0f; } // getStepHeight
    public class_243 method_52538(class_1297 a0) { return null; } // getPassengerRidingPos
    public boolean method_64397(class_3218 a0, class_1282 a1, float a2) { return false; } // damage
    public class_1937 method_73183() { return null; } // getEntityWorld
    public class_243 method_73189() { return null; } // getEntityPos
}
