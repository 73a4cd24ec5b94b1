/*
 * Sends the node-remove mode's enabled flag as one boolean, with write and read forming the pair
 * that CODEC uses.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record NodeRemoveModeSyncPayload(boolean enabled) implements class_8710 {
	/**
	 * Path "node_remove_mode_sync" is separate from the adjust mode's "node_adjust_mode_sync", so
	 * each mode's flag has its own payload type.
	 */
	public static final class_8710.class_9154<NodeRemoveModeSyncPayload> ID = new class_8710.class_9154<>(
			class_2960.method_60655("wtmc", "node_remove_mode_sync"));
	public static final class_9139<class_9129, NodeRemoveModeSyncPayload> CODEC = class_8710.method_56484(
			(payload, buf) -> payload.write(buf), NodeRemoveModeSyncPayload::read);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeRemoveModeSyncPayload read(class_2540 buf) {
		return new NodeRemoveModeSyncPayload(buf.readBoolean());
	}

	public void write(class_2540 buf) {
		// Must stay paired with readBoolean in read.
		buf.method_52964(enabled);
	}
}
