/*
 * Sends the machine-gun firing flag as one boolean, written by write and read back with
 * readBoolean through CODEC.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Machine-gun firing state: {@code true} while firing, {@code false} otherwise.
 */
public record MgFirePayload(boolean firing) implements class_8710 {

	/**
	 * Path "fire_mg" is distinct from the main gun's "fire", so the two payload types are told
	 * apart by identifier.
	 */
	public static final class_8710.class_9154<MgFirePayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "fire_mg"));

	public static final class_9139<class_9129, MgFirePayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> MgFirePayload.read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static MgFirePayload read(class_2540 buf) {
		return new MgFirePayload(buf.readBoolean());
	}

	public void write(class_2540 buf) {
		// Must stay paired with readBoolean in read.
		buf.method_52964(firing);
	}
}
