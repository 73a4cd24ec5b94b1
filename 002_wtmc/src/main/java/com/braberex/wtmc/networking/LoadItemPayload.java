/*
 * Sends one ammo-load record of five fields. write puts them in a fixed order and read rebuilds
 * them in that same order, because Java evaluates constructor arguments left to right.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Ammo-load notification for a vehicle: whether the round is a smoke shell, its
 * caliber, shell name and item count.
 */
public record LoadItemPayload(int vehicleId, boolean smoke,
							  double caliberMm, String shellName, int count) implements class_8710 {

	public static final class_8710.class_9154<LoadItemPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "load_item"));

	public static final class_9139<class_9129, LoadItemPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> LoadItemPayload.read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static LoadItemPayload read(class_2540 buf) {
		// The fields are read as vehicleId, smoke, caliberMm, shellName (length limit 64), then
		// count. Moving any one of these arguments would misalign every field after it.
		return new LoadItemPayload(buf.method_10816(), buf.readBoolean(),
				buf.readDouble(), buf.method_10800(64), buf.method_10816());
	}

	public void write(class_2540 buf) {
		buf.method_10804(vehicleId);
		buf.method_52964(smoke);
		buf.method_52940(caliberMm);
		// This 64 limit must stay equal to the one passed to method_10800 in read.
		buf.method_10788(shellName, 64);
		buf.method_10804(count);
	}
}
