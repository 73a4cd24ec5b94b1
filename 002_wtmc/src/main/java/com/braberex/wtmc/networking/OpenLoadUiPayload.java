/*
 * Sends one vehicle id integer. write and read use the matching method_10804 and method_10816
 * pair, the same pair LoadItemPayload uses for its vehicleId.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Opens the ammo-load UI for the given vehicle.
 */
public record OpenLoadUiPayload(int vehicleId) implements class_8710 {

	/**
	 * Path "open_load_ui" under "wtmc", returned by method_56479.
	 */
	public static final class_8710.class_9154<OpenLoadUiPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "open_load_ui"));

	public static final class_9139<class_9129, OpenLoadUiPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> OpenLoadUiPayload.read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static OpenLoadUiPayload read(class_2540 buf) {
		// Consumes exactly the one integer that write emitted.
		return new OpenLoadUiPayload(buf.method_10816());
	}

	public void write(class_2540 buf) {
		buf.method_10804(vehicleId);
	}
}
