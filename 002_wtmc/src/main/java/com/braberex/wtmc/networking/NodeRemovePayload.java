/*
 * Sends a node removal as two strings, blueprint key and then node id. write emits them in that
 * order and read takes them back the same way.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Removes a node, by node id, from the blueprint identified by the key.
 */
public record NodeRemovePayload(String blueprintNodeKey, String nodeId) implements class_8710 {

	/**
	 * Path "node_remove" under "wtmc".
	 */
	public static final class_8710.class_9154<NodeRemovePayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "node_remove"));

	public static final class_9139<class_9129, NodeRemovePayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeRemovePayload read(class_2540 buf) {
		// Left-to-right argument evaluation makes the first string blueprintNodeKey and the second
		// nodeId.
		return new NodeRemovePayload(buf.method_19772(), buf.method_19772());
	}

	public void write(class_2540 buf) {
		buf.method_10814(blueprintNodeKey);
		buf.method_10814(nodeId);
	}
}
