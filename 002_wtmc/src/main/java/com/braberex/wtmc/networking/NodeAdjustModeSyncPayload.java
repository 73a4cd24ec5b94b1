/*
 * Sends the node-adjust mode's enabled flag as a single boolean. write and read form the pair that
 * CODEC uses, with the decoder wired as a method reference.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record NodeAdjustModeSyncPayload(boolean enabled) implements class_8710 {
	/**
	 * Path "node_adjust_mode_sync"; the toggle request uses "node_adjust_mode_toggle" instead.
	 */
	public static final class_8710.class_9154<NodeAdjustModeSyncPayload> ID = new class_8710.class_9154<>(
			class_2960.method_60655("wtmc", "node_adjust_mode_sync"));
	public static final class_9139<class_9129, NodeAdjustModeSyncPayload> CODEC = class_8710.method_56484(
			(payload, buf) -> payload.write(buf), NodeAdjustModeSyncPayload::read);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeAdjustModeSyncPayload read(class_2540 buf) {
		return new NodeAdjustModeSyncPayload(buf.readBoolean());
	}

	public void write(class_2540 buf) {
		// Must stay paired with readBoolean in read.
		buf.method_52964(enabled);
	}
}
