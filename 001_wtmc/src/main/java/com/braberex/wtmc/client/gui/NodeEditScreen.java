/*
 * Holds an editable copy of one node's position and direction, seeded from the node definition
 * with the direction converted to yaw and pitch in degrees. The setup method lays out five numeric
 * text fields with nudge buttons below the header text. Each nudge rewrites its field's text and
 * mirrors the new value into the matching double. apply() reparses every field and, only when all
 * five parse, stores them and sends one NodeEditPayload keyed by blueprint key and node id.
 * Drawing places labels and the status line at offsets recomputed from the same layout constants.
 */
package com.braberex.wtmc.client.gui;

import com.braberex.wtmc.client.hud.TacticalHudStyle;
import com.braberex.wtmc.networking.NodeEditPayload;
import com.braberex.wtmc.part.NodeDirAngles;
import com.braberex.wtmc.part.PartDef;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Screen for editing a single node's {@code (pos, dirYaw, dirPitch)} with precise
 * numeric input; sends a {@link NodeEditPayload} on Apply.
 *
 * <p>The fields start out with the values from the node's definition.
 *
 * <p>The screen does <em>not</em> preview changes live; click Apply to commit.
 */
@Environment(EnvType.CLIENT)
public final class NodeEditScreen extends class_437 {

	/**
	 * The row step used when building widgets, ROW_GAP * 4 = 24, equals FIELD_HEIGHT + ROW_GAP =
	 * 24 used for the labels when drawing. Changing either constant alone shifts the labels away
	 * from their fields.
	 */
	private static final int PADDING = 8;
	private static final int FIELD_HEIGHT = 18;
	private static final int ROW_GAP = 6;
	private static final int LABEL_WIDTH = 70;
	private static final int FIELD_WIDTH = 70;
	private static final int NUDGE_BUTTON_WIDTH = 40;
	private static final int NUDGE_BUTTON_GAP = 4;

	private static final int COLOR_TEXT = 0xFFF0F3F2;
	private static final int COLOR_TEXT_DIM = 0xFF9EAAAE;
	private static final int COLOR_ACCENT = 0xFFF0B342;
	private static final int COLOR_ERROR = 0xFFFF6060;

	/**
	 * Only blueprintNodeKey and nodeId go into the payload; partName and nodeType are only drawn
	 * in the header.
	 */
	private final String blueprintNodeKey;
	private final String partName;
	private final String nodeId;
	private final String nodeType;

	/**
	 * Working values that nudges update. apply() overwrites them with whatever the fields contain,
	 * so the field text is what gets sent, not these doubles.
	 */
	private double px;
	private double py;
	private double pz;
	private double yawDeg;
	private double pitchDeg;

	private class_342 xField;
	private class_342 yField;
	private class_342 zField;
	private class_342 yawField;
	private class_342 pitchField;

	/**
	 * Starts empty; drawing skips the status line while its string is empty.
	 */
	private class_2561 statusMessage = class_2561.method_43473();

	/**
	 * pos() is read at indices 0 to 2, so it must hold at least three entries. toYawPitch's result
	 * is read as {yaw, pitch}.
	 */
	public NodeEditScreen(String blueprintNodeKey, String partName, PartDef.Node node) {
		super(class_2561.method_43469("gui.wtmc.node_edit.title", node.id()));
		this.blueprintNodeKey = blueprintNodeKey;
		this.partName = partName;
		this.nodeId = node.id();
		this.nodeType = node.type();
		double[] pos = node.pos();
		this.px = pos[0];
		this.py = pos[1];
		this.pz = pos[2];
		double[] yawPitch = NodeDirAngles.toYawPitch(node.dir());
		this.yawDeg = yawPitch[0];
		this.pitchDeg = yawPitch[1];
	}

	@Override
	protected void method_25426() {
		// The 46 px offset leaves room for the three header lines drawn from PADDING, and it must
		// match posLabelY in drawing. Rows land at y = 54 (X), 78 (Y), 102 (Z), 136 (yaw), 160
		// (pitch), and 194 for the action buttons.
		int y = PADDING + 46;
		// Position row — three number fields with +/- nudge buttons.
		int labelX = PADDING;
		int fieldX = labelX + LABEL_WIDTH;
		// Nudge buttons start 8 px right of the field's right edge.
		int buttonsX = fieldX + FIELD_WIDTH + 8;

		xField = numberField(fieldX, y, px);
		addNudgeRow(buttonsX, y, xField, this::setPx);
		y += ROW_GAP * 4;
		yField = numberField(fieldX, y, py);
		addNudgeRow(buttonsX, y, yField, this::setPy);
		y += ROW_GAP * 4;
		zField = numberField(fieldX, y, pz);
		addNudgeRow(buttonsX, y, zField, this::setPz);
		y += ROW_GAP * 4 + 10;

		// Direction row — yaw / pitch (degrees).
		yawField = numberField(fieldX, y, yawDeg);
		addAngleNudgeRow(buttonsX, y, yawField, this::setYaw);
		y += ROW_GAP * 4;
		pitchField = numberField(fieldX, y, pitchDeg);
		addAngleNudgeRow(buttonsX, y, pitchField, this::setPitch);
		y += ROW_GAP * 4 + 10;

		// Action buttons.
		this.method_37063(class_4185
				.method_46430(class_2561.method_43471("gui.wtmc.node_edit.apply"), b -> apply())
				.method_46433(PADDING, y)
				.method_46437(90, FIELD_HEIGHT + 2)
				.method_46431());
		// Close sits 98 px over, which is the 90 px Apply width plus an 8 px gap.
		this.method_37063(class_4185
				.method_46430(class_2561.method_43471("gui.wtmc.node_edit.close"), b -> method_25419())
				.method_46433(PADDING + 98, y)
				.method_46437(90, FIELD_HEIGHT + 2)
				.method_46431());
	}

	/**
	 * Text is capped at 32 characters and starts with the formatted initial value.
	 */
	private class_342 numberField(int x, int y, double initialValue) {
		class_342 field = new class_342(this.field_22793, x, y, FIELD_WIDTH, FIELD_HEIGHT, class_2561.method_43473());
		field.method_1880(32);
		field.method_1852(formatNumber(initialValue));
		this.method_37063(field);
		return field;
	}

	private void addNudgeRow(int x, int y, class_342 field, DoubleConsumer setter) {
		// Labels keep the sign: 0.05 becomes "+0.05" and -0.25 stays "-0.25".
		double[] steps = new double[] { -0.25, -0.05, +0.05, +0.25 };
		int cursor = x;
		for (double step : steps) {
			String label = (step > 0 ? "+" : "") + formatNumber(step);
			this.method_37063(class_4185
					.method_46430(class_2561.method_43470(label), b -> {
						// Reads the current field text rather than the stored double, so a nudge
						// continues from a typed value. Unparsable text counts as 0, so "abc"
						// followed by +0.25 gives 0.25.
						double current = parseOrZero(field.method_1882());
						double next = current + step;
						field.method_1852(formatNumber(next));
						setter.accept(next);
					})
					.method_46433(cursor, y)
					.method_46437(NUDGE_BUTTON_WIDTH, FIELD_HEIGHT)
					.method_46431());
			cursor += NUDGE_BUTTON_WIDTH + NUDGE_BUTTON_GAP;
		}
	}

	private void addAngleNudgeRow(int x, int y, class_342 field, DoubleConsumer setter) {
		double[] steps = new double[] { -15.0, +15.0 };
		int cursor = x;
		for (double step : steps) {
			// The cast gives "+15°" and "-15°". Values are not wrapped, so 180 nudged by +15 gives
			// 195.
			String label = (step > 0 ? "+" : "") + (int) step + "°";
			this.method_37063(class_4185
					.method_46430(class_2561.method_43470(label), b -> {
						double current = parseOrZero(field.method_1882());
						double next = current + step;
						field.method_1852(formatNumber(next));
						setter.accept(next);
					})
					.method_46433(cursor, y)
					.method_46437(NUDGE_BUTTON_WIDTH, FIELD_HEIGHT)
					.method_46431());
			cursor += NUDGE_BUTTON_WIDTH + NUDGE_BUTTON_GAP;
		}
	}

	private void setPx(double v) { this.px = v; }
	private void setPy(double v) { this.py = v; }
	private void setPz(double v) { this.pz = v; }
	private void setYaw(double v) { this.yawDeg = v; }
	private void setPitch(double v) { this.pitchDeg = v; }

	/**
	 * Used only by nudges. apply() uses tryParse instead, so bad text is treated as 0 when nudging
	 * but is rejected when applying.
	 */
	private static double parseOrZero(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * Rounds to three places, so 0.12345 becomes "0.123". NaN and Infinity, which
	 * Double.parseDouble accepts, format without a dot and skip the trimming.
	 */
	private static String formatNumber(double v) {
		// Up to 3 decimals, strip trailing zeros for a clean look like "0.25" / "-180.0".
		String s = String.format(Locale.ROOT, "%.3f", v);
		if (s.contains(".")) {
			s = s.replaceAll("0+$", "");
			if (s.endsWith(".")) s = s + "0";
		}
		return s;
	}

	/**
	 * All or nothing: if any field fails to parse, no stored value changes, nothing is sent, and
	 * only the red error status is set.
	 */
	private void apply() {
		Double x = tryParse(xField.method_1882());
		Double y = tryParse(yField.method_1882());
		Double z = tryParse(zField.method_1882());
		Double yaw = tryParse(yawField.method_1882());
		Double pitch = tryParse(pitchField.method_1882());
		if (x == null || y == null || z == null || yaw == null || pitch == null) {
			statusMessage = class_2561
					.method_43471("gui.wtmc.node_edit.invalid_number")
					.method_27661()
					.method_27694(s -> s.method_36139(COLOR_ERROR));
			return;
		}
		this.px = x;
		this.py = y;
		this.pz = z;
		this.yawDeg = yaw;
		this.pitchDeg = pitch;
		ClientPlayNetworking.send(new NodeEditPayload(
				blueprintNodeKey, nodeId, px, py, pz, yawDeg, pitchDeg));
		// No explicit style is applied, so the message takes the accent colour passed when
		// drawing.
		statusMessage = class_2561
				.method_43471("gui.wtmc.node_edit.applied");
	}

	/**
	 * Empty or blank text throws NumberFormatException after trimming and yields null.
	 */
	private static Double tryParse(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// The panel is capped at 344 px, or at the screen width minus padding. It is drawn before
		// the widgets so they appear on top of it.
		int panelWidth = Math.min(this.field_22789 - PADDING, 344);
		TacticalHudStyle.drawPanel(context, PADDING / 2, PADDING / 2,
				panelWidth, this.field_22790 - PADDING,
				COLOR_ACCENT);
		super.method_25394(context, mouseX, mouseY, delta);

		int headerY = PADDING;
		context.method_51439(this.field_22793, this.method_25440(),
				PADDING, headerY, COLOR_TEXT, true);
		headerY += this.field_22793.field_2000 + 2;
		context.method_51439(this.field_22793,
				class_2561.method_43469("gui.wtmc.node_edit.part_label", partName),
				PADDING, headerY, COLOR_TEXT_DIM, false);
		headerY += this.field_22793.field_2000 + 2;
		context.method_51439(this.field_22793,
				class_2561.method_43469("gui.wtmc.node_edit.type_label", nodeType),
				PADDING, headerY, COLOR_TEXT_DIM, false);

		// Section labels.
		int posLabelY = PADDING + 46;
		context.method_51433(this.field_22793, "X", PADDING, posLabelY + 5, COLOR_TEXT, false);
		context.method_51433(this.field_22793, "Y",
				PADDING, posLabelY + FIELD_HEIGHT + ROW_GAP + 5, COLOR_TEXT, false);
		context.method_51433(this.field_22793, "Z",
				PADDING, posLabelY + (FIELD_HEIGHT + ROW_GAP) * 2 + 5, COLOR_TEXT, false);

		// 54 + 24 * 3 + 10 = 136, which matches the yaw row built during setup.
		int dirLabelY = posLabelY + (FIELD_HEIGHT + ROW_GAP) * 3 + 10;
		context.method_51439(this.field_22793,
				class_2561.method_43471("gui.wtmc.node_edit.yaw"),
				PADDING, dirLabelY + 5, COLOR_TEXT, false);
		context.method_51439(this.field_22793,
				class_2561.method_43471("gui.wtmc.node_edit.pitch"),
				PADDING, dirLabelY + FIELD_HEIGHT + ROW_GAP + 5, COLOR_TEXT, false);

		int statusY = dirLabelY + (FIELD_HEIGHT + ROW_GAP) * 2 + 10 + FIELD_HEIGHT + 8;
		if (!statusMessage.getString().isEmpty()) {
			context.method_51439(this.field_22793, statusMessage,
					PADDING, statusY, COLOR_ACCENT, false);
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
