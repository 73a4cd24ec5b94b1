/*
 * Carries one vehicle control snapshot: position, orientation and speed, driver throttle and
 * steering, turret and gun angles, visual roll, collective, rotor spin, a stall flag and an
 * optional aim point. read and write move the sixteen components in one fixed order. Position goes
 * first as doubles, the stall boolean is fourteenth, and every other component is a float. CODEC
 * pairs the two methods, so a new field has to go into both at the same position.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 车辆控制包：驾驶员输入 + 炮塔瞄准角。
 *
 * <p>位置 X/Y/Z 用 double，朝向角/输入用 float。
 */
public record PacketCtrlVehicle(
        double posX, double posY, double posZ,
        float yaw, float pitch, float speed,
        float throttle, float steer,
        float turretYaw, float gunPitch,
        // 视觉翻滚角（度）
        float roll,
        // 平台=throttle，直升机=collective
        float throttleOrCollective,
        // 主旋翼视觉转速（度/tick）
        float rotorSpinDegPerTick,
        boolean stalled,
        // 瞄准点 XZ（NaN,NaN = 无瞄准点）
        float aimHullX, float aimHullZ
) implements class_8710 {

    public static final class_8710.class_9154<PacketCtrlVehicle> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "ctrl_vehicle"));

    public static final class_9139<class_9129, PacketCtrlVehicle> CODEC =
            class_8710.method_56484(PacketCtrlVehicle::write, PacketCtrlVehicle::read);

    /** 简化构造：多出的字段置 0 / false，瞄准点置 NaN。 */
    public PacketCtrlVehicle(double posX, double posY, double posZ, float yaw, float pitch,
                             float speed, float throttle, float steer, float turretYaw, float gunPitch) {
        // Callers that supply only the first ten values get zero roll, collective and rotor spin
        // and no stall. Both aim coordinates become NaN, and AnimatedGroupPose.followerAimTarget
        // treats a NaN in either one as no aim point, falling back to channel yaw plus rest yaw.
        this(posX, posY, posZ, yaw, pitch, speed, throttle, steer, turretYaw, gunPitch, 0f, 0f, 0f, false,
                Float.NaN, Float.NaN);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Ten floats follow the three doubles, then the boolean, then the two aim floats; this
     * sequence must mirror write exactly.
     */
    public static PacketCtrlVehicle read(class_2540 buf) {
        return new PacketCtrlVehicle(
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readFloat(),
                buf.readFloat()
        );
    }

    public void write(class_2540 buf) {
        buf.method_52940(posX);
        buf.method_52940(posY);
        buf.method_52940(posZ);
        buf.method_52941(yaw);
        buf.method_52941(pitch);
        buf.method_52941(speed);
        buf.method_52941(throttle);
        buf.method_52941(steer);
        buf.method_52941(turretYaw);
        buf.method_52941(gunPitch);
        buf.method_52941(roll);
        buf.method_52941(throttleOrCollective);
        buf.method_52941(rotorSpinDegPerTick);
        // The stall flag sits between rotor spin and the aim point, matching where read calls
        // readBoolean.
        buf.method_52964(stalled);
        buf.method_52941(aimHullX);
        buf.method_52941(aimHullZ);
    }
}
