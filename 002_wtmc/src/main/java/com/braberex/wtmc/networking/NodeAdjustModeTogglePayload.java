/*
 * Carries a node-adjust mode toggle request with no fields. write leaves the buffer untouched and
 * read returns a new empty record, so CODEC round-trips an empty body.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record NodeAdjustModeTogglePayload() implements class_8710 {
	/**
	 * Path "node_adjust_mode_toggle" under "wtmc".
	 */
	public static final class_8710.class_9154<NodeAdjustModeTogglePayload> ID = new class_8710.class_9154<>(
			class_2960.method_60655("wtmc", "node_adjust_mode_toggle"));
	public static final class_9139<class_9129, NodeAdjustModeTogglePayload> CODEC = class_8710.method_56484(
			(payload, buf) -> payload.write(buf), NodeAdjustModeTogglePayload::read);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeAdjustModeTogglePayload read(class_2540 buf) {
		return new NodeAdjustModeTogglePayload();
	}

	/**
	 * Writes nothing, and read consumes nothing to match.
	 */
	public void write(class_2540 buf) {
	}
}
