package com.braberex.wtmc.networking;

import com.braberex.wtmc.combat.PenetrationCalc;

import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Hit feedback: how the round interacted with the target plus the labels of the
 * damaged components.
 *
 * <p>The labels travel as a single comma-joined string.
 */
public record HitMarkerPayload(PenetrationCalc.Outcome outcome,
							   List<String> damageLabels) implements class_8710 {

	/**
	 * Null becomes an empty list; the copy is immutable and throws if any element is null.
	 */
	public HitMarkerPayload {
		damageLabels = damageLabels == null ? List.of() : List.copyOf(damageLabels);
	}

	/** Convenience for a hit with no component labels. */
	public HitMarkerPayload(PenetrationCalc.Outcome outcome) {
		this(outcome, List.of());
	}

	public static final class_8710.class_9154<HitMarkerPayload> ID =
			new class_8710.class_9154<>(
					class_2960.method_60655("wtmc", "hit_marker"));

	public static final class_9139<class_9129, HitMarkerPayload> CODEC =
			class_8710.method_56484((value, buf) -> value.write(buf), buf -> HitMarkerPayload.read(buf));

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	public static HitMarkerPayload read(class_2540 buf) {
		// Read as a signed byte, so any value outside 0..values.length-1 falls back to NON_PEN
		// below.
		int ordinal = buf.readByte();
		// Both ends use 4096 as the string limit, so keep the two values equal.
		String csv = buf.method_10800(4096);
		PenetrationCalc.Outcome[] values = PenetrationCalc.Outcome.values();
		PenetrationCalc.Outcome out = (ordinal >= 0 && ordinal < values.length)
				? values[ordinal] : PenetrationCalc.Outcome.NON_PEN;
		// Splits the writer's String.join(",") back into labels; limit -1 keeps empties.
		List<String> labels = csv.isEmpty() ? List.of() : List.of(csv.split(",", -1));
		return new HitMarkerPayload(out, labels);
	}

	/**
	 * Outcome travels by ordinal, so both sides need the same Outcome constant order.
	 */
	public void write(class_2540 buf) {
		buf.method_52997(outcome.ordinal());
		// Labels must not contain commas, or read splits them into extra labels. A single empty
		// label joins to "" and reads back as no labels.
		buf.method_10788(String.join(",", damageLabels), 4096);
	}
}
