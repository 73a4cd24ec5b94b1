/*
 * Sends whether the repair key is held as a single boolean, written by write and read back with
 * readBoolean through CODEC.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Whether the player is holding the repair key: {@code true} while held,
 * {@code false} on release.
 */
public record RepairPayload(boolean holding) implements class_8710 {

	/**
	 * Path "repair" under "wtmc", returned by method_56479.
	 */
	public static final class_8710.class_9154<RepairPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "repair"));

	public static final class_9139<class_9129, RepairPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> RepairPayload.read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static RepairPayload read(class_2540 buf) {
		// Consumes the single boolean that write emitted.
		return new RepairPayload(buf.readBoolean());
	}

	public void write(class_2540 buf) {
		// Must stay paired with readBoolean in read.
		buf.method_52964(holding);
	}
}
