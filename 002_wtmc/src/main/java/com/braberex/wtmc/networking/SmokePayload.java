/*
 * Carries a smoke-launcher request with no fields. write emits nothing and read returns a new
 * empty record without consuming bytes, so CODEC round-trips an empty body.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Request to fire the smoke launcher. Carries no data.
 */
public record SmokePayload() implements class_8710 {

	/**
	 * Path "smoke_fire" under "wtmc", distinct from "fire" and "fire_mg".
	 */
	public static final class_8710.class_9154<SmokePayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "smoke_fire"));

	public static final class_9139<class_9129, SmokePayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> SmokePayload.read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static SmokePayload read(class_2540 buf) {
		// Reads nothing, mirroring write.
		return new SmokePayload();
	}

	public void write(class_2540 buf) {
		// No body — pure action trigger.
	}
}
