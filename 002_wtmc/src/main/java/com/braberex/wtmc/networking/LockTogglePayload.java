/*
 * Carries a lock-toggle request with no fields. write emits nothing and read returns a new empty
 * record without consuming bytes, so CODEC round-trips trivially.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Request to toggle the lock. Carries no data.
 */
public record LockTogglePayload() implements class_8710 {

	/**
	 * Path "lock_toggle" under namespace "wtmc", handed out by method_56479.
	 */
	public static final class_8710.class_9154<LockTogglePayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "lock_toggle"));

	public static final class_9139<class_9129, LockTogglePayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> LockTogglePayload.read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	/**
	 * Reads nothing, mirroring the empty write.
	 */
	public static LockTogglePayload read(class_2540 buf) {
		return new LockTogglePayload();
	}

	public void write(class_2540 buf) {
		// No body — pure action trigger.
	}
}
