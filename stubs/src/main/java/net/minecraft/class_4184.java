// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's Camera (intermediary class_4184): sits at the focused entity's eyes looking along its
 * yaw and pitch, or up to 4 blocks behind in third person.
 */
public class class_4184 {
    private static final Vector3f field_52123 = new Vector3f(0, 0, -1); // HORIZONTAL: forward
    private static final Vector3f field_52124 = new Vector3f(0, 1, 0); // VERTICAL: up
    private static final Vector3f field_52125 = new Vector3f(-1, 0, 0); // DIAGONAL: left
    private class_1297 field_18711; // focusedEntity
    private final Vector3f field_18714 = new Vector3f(field_52123); // horizontalPlane
    private final Vector3f field_18715 = new Vector3f(field_52124); // verticalPlane
    private final Vector3f field_18716 = new Vector3f(field_52125); // diagonalPlane
    private float field_18717; // pitch
    private float field_18718; // yaw
    private boolean field_18719; // thirdPerson
    private final Quaternionf field_21518 = new Quaternionf(); // rotation
    private class_243 pos = new class_243(0, 0, 0);
    private float lastTickDelta;

    public class_4184() {
    }

    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) { // update
        this.field_18711 = focusedEntity;
        this.field_18719 = thirdPerson;
        this.lastTickDelta = tickDelta;
        method_19325(focusedEntity.method_36454() + (inverseView ? 180 : 0), inverseView ? -focusedEntity.method_36455() : focusedEntity.method_36455());
        method_19322(focusedEntity.method_33571());
        if (thirdPerson) {
            method_19324(-method_19318(4.0f), 0, 0);
        }
    }

    public void method_19325(float yaw, float pitch) { // setRotation
        this.field_18718 = yaw;
        this.field_18717 = pitch;
        field_21518.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), (float) -Math.toRadians(pitch), 0);
        field_18714.set(field_52123).rotate(field_21518);
        field_18715.set(field_52124).rotate(field_21518);
        field_18716.set(field_52125).rotate(field_21518);
    }

    public void method_19322(class_243 pos) { // setPos
        this.pos = pos;
    }

    /** Moves along the camera's own axes: forward, up, left. */
    public void method_19324(float forward, float up, float left) { // moveBy
        Vector3f d = new Vector3f(field_18714).mul(forward).add(new Vector3f(field_18715).mul(up)).add(new Vector3f(field_18716).mul(left));
        method_19322(new class_243(pos.field_1352 + d.x, pos.field_1351 + d.y, pos.field_1350 + d.z));
    }

    /** How far the camera may back off before a block is in the way (0.1 short of it). */
    public float method_19318(float distance) { // clipToSpace
        class_243 end = new class_243(pos.field_1352 - field_18714.x * distance, pos.field_1351 - field_18714.y * distance,
                pos.field_1350 - field_18714.z * distance);
        class_239 hit = field_18711.method_73183().method_17742(new class_3959(pos, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, field_18711));
        if (hit.method_17783() != class_239.class_240.field_1332) {
            return distance;
        }
        return (float) Math.max(0, Math.min(distance, hit.method_17784().method_1022(pos) - 0.1));
    }

    public float method_55437() { // getLastTickDelta
        return lastTickDelta;
    }

    public class_243 method_71156() { // getCameraPos
        return pos;
    }

    public Quaternionf rotation() {
        return field_21518;
    }

    public float yaw() {
        return field_18718;
    }

    public float pitch() {
        return field_18717;
    }

    public class_1297 focusedEntity() {
        return field_18711;
    }

    public boolean thirdPerson() {
        return field_18719;
    }
}
