/*
 * Carries two strings, a selected node key and a new node id. write puts them in that order and
 * read takes them back in the same order, since Java evaluates the constructor arguments left to
 * right.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record NodeAddedSyncPayload(String selectedNodeKey, String newNodeId) implements class_8710 {
	public static final class_8710.class_9154<NodeAddedSyncPayload> ID = new class_8710.class_9154<>(
			class_2960.method_60655("wtmc", "node_added_sync"));
	public static final class_9139<class_9129, NodeAddedSyncPayload> CODEC = class_8710.method_56484((payload, buf) -> payload.write(buf), NodeAddedSyncPayload::read);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeAddedSyncPayload read(class_2540 buf) {
		// The first string read becomes selectedNodeKey and the second becomes newNodeId.
		return new NodeAddedSyncPayload(buf.method_19772(), buf.method_19772());
	}

	public void write(class_2540 buf) {
		buf.method_10814(this.selectedNodeKey);
		buf.method_10814(this.newNodeId);
	}
}
