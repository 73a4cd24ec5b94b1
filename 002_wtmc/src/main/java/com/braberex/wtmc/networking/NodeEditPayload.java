/*
 * Sends a node's full placement as two strings and five doubles: blueprint key, node id, position
 * px/py/pz, then yaw and pitch in degrees. write and read walk these fields in the same order.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Sets a node's position and aim direction (yaw/pitch in degrees) within the
 * given blueprint.
 */
public record NodeEditPayload(String blueprintNodeKey, String nodeId,
							  double px, double py, double pz,
							  double dirYawDeg, double dirPitchDeg) implements class_8710 {

	public static final class_8710.class_9154<NodeEditPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "node_edit"));

	public static final class_9139<class_9129, NodeEditPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeEditPayload read(class_2540 buf) {
		// Arguments evaluate left to right, so the five doubles fill px, py, pz, dirYawDeg and
		// dirPitchDeg in the order write emits them.
		return new NodeEditPayload(buf.method_19772(), buf.method_19772(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readDouble());
	}

	/**
	 * This order is the wire format, and read must change whenever it changes.
	 */
	public void write(class_2540 buf) {
		buf.method_10814(blueprintNodeKey);
		buf.method_10814(nodeId);
		buf.method_52940(px);
		buf.method_52940(py);
		buf.method_52940(pz);
		buf.method_52940(dirYawDeg);
		buf.method_52940(dirPitchDeg);
	}
}
