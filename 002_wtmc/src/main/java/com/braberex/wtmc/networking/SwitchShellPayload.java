package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Switch the active shell to {@link #index}, or cycle with {@link #CYCLE}.
 */
public record SwitchShellPayload(int index) implements class_8710 {

	public static final class_8710.class_9154<SwitchShellPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "switch_shell"));

	/**
	 * CYCLE is declared after CODEC, but as a compile-time constant its position does not matter.
	 */
	public static final class_9139<class_9129, SwitchShellPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> SwitchShellPayload.read(buf));

	/** Sentinel {@link #index}: cycle to the next shell. */
	public static final int CYCLE = -1;

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	/**
	 * Decodes whatever index was sent, with no range check here; -1 is the CYCLE sentinel.
	 */
	public static SwitchShellPayload read(class_2540 buf) {
		return new SwitchShellPayload(buf.method_10816());
	}

	public void write(class_2540 buf) {
		buf.method_10804(index);
	}
}
