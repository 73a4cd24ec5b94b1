/*
 * Sends one blueprint node key as a string. write and read each handle exactly that one string,
 * and cleared() builds an instance whose key is empty.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Selects the blueprint node that node adjust targets.
 *
 * <p>{@link #cleared()} (empty key) drops the selected target.
 */
public record NodeAdjustSelectPayload(String blueprintNodeKey) implements class_8710 {

	public static NodeAdjustSelectPayload cleared() {
		return new NodeAdjustSelectPayload("");
	}

	/**
	 * Path "node_adjust_select" under "wtmc", returned by method_56479.
	 */
	public static final class_8710.class_9154<NodeAdjustSelectPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "node_adjust_select"));

	/**
	 * The decoder is a lambda that calls read, the same as a method reference would.
	 */
	public static final class_9139<class_9129, NodeAdjustSelectPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf),
					buf -> read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static NodeAdjustSelectPayload read(class_2540 buf) {
		return new NodeAdjustSelectPayload(buf.method_19772());
	}

	public void write(class_2540 buf) {
		// Must stay paired with the single method_19772 call in read.
		buf.method_10814(blueprintNodeKey);
	}
}
