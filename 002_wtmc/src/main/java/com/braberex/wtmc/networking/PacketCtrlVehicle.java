/*
 * Sends a vehicle control snapshot of fourteen fields: three double position coordinates, then ten
 * floats for orientation, speed, driving inputs, aim, roll, collective and rotor spin, then a
 * stall flag. write emits them in declaration order and read rebuilds them in the same order.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Vehicle control packet: position, orientation, speed, driving inputs, turret and
 * gun aim, plus roll, collective, rotor spin and stall state.
 */
public record PacketCtrlVehicle(double posX, double posY, double posZ,
								float yaw, float pitch, float speed,
								float throttle, float steer,
								float turretYaw, float gunPitch,
				                float roll, float throttleOrCollective,
								float rotorSpinDegPerTick, boolean stalled) implements class_8710 {

    /**
     * This shorter form sets roll, throttleOrCollective and rotorSpinDegPerTick to 0 and stalled
     * to false. All fourteen fields are still written to the wire.
     */
    public PacketCtrlVehicle(double posX, double posY, double posZ, float yaw, float pitch, float speed,
                             float throttle, float steer, float turretYaw, float gunPitch) {
        this(posX, posY, posZ, yaw, pitch, speed, throttle, steer, turretYaw, gunPitch, 0f, 0f, 0f, false);
    }
    public static final class_8710.class_9154<PacketCtrlVehicle> ID =
			new class_8710.class_9154<>(class_2960.method_60655("wtmc", "ctrl_vehicle"));

	public static final class_9139<class_9129, PacketCtrlVehicle> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> PacketCtrlVehicle.read(buf));

	public static PacketCtrlVehicle read(class_2540 buf) {
		// Java evaluates these arguments left to right, so each read lines up with the matching
		// write call below. Adding a field means changing both methods.
		return new PacketCtrlVehicle(
				buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readFloat(), buf.readFloat(), buf.readFloat(),
				buf.readFloat(), buf.readFloat(),
				buf.readFloat(), buf.readFloat(),
				buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean()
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
		// Written last, so the final readBoolean in read picks it up.
		buf.method_52964(stalled);
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
