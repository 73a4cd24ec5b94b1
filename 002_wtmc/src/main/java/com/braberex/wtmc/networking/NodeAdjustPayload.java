/*
 * Sends a node nudge as two strings followed by three doubles. write emits blueprintNodeKey,
 * nodeId, dx, dy and dz in that order, and read consumes them in the same order through the
 * constructor's left-to-right argument evaluation.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Nudges a node, by {@code nodeId} within the given blueprint, by a
 * {@code dx/dy/dz} delta.
 */
public record NodeAdjustPayload(String blueprintNodeKey, String nodeId,
								double dx, double dy, double dz) implements class_8710 {

	public static final class_8710.class_9154<NodeAdjustPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "node_adjust"));

	public static final class_9139<class_9129, NodeAdjustPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeAdjustPayload read(class_2540 buf) {
		// The two string reads land in blueprintNodeKey and then nodeId, and the three doubles in
		// dx, dy and dz. Reordering these arguments would swap fields with no error.
		return new NodeAdjustPayload(buf.method_19772(), buf.method_19772(),
				buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	public void write(class_2540 buf) {
		buf.method_10814(blueprintNodeKey);
		buf.method_10814(nodeId);
		buf.method_52940(dx);
		buf.method_52940(dy);
		buf.method_52940(dz);
	}
}
