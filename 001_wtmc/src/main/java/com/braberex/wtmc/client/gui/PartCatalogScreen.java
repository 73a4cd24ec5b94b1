/*
 * Lists exterior parts from every registered pack as clickable rows and narrows them with category
 * chips. Clicking a row sends an EditPickPayload carrying "packId:partId" and closes the screen.
 * Setup adds the header buttons, lays the chips out in wrapping rows, sizes the scrolling list to
 * the space left below them, and then fills it. activeCategory is the shared state: chips read it
 * to choose their highlight and write it through setActiveCategory, which rebuilds every row from
 * the registry.
 */
package com.braberex.wtmc.client.gui;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.command.WTMCClientCommands;
import com.braberex.wtmc.networking.EditPickPayload;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jspecify.annotations.Nullable;

/**
 * Part picker: lists every exterior part of the registered packs, filtered by a row of
 * category chips, and sends an {@link EditPickPayload} to the server when a row is clicked.
 *
 * <p>Layout: header buttons (clear selection, export, clipboard import, modules), the
 * category chips below them (wrapping as needed), and one line per part below that — name
 * on the left, id + category + mount type on the right.
 */
@Environment(EnvType.CLIENT)
public final class PartCatalogScreen extends class_437 {

	/**
	 * "all" matches every row in matchesCategory. Every other entry must equal a PartDef category
	 * string exactly, and each entry also forms the chip's translation key
	 * "gui.wtmc.catalog.category.<entry>".
	 */
	private static final String[] PART_CATEGORIES = {
			"all", "hull", "turret", "gun", "mobility", "wheel",
			"armor_plate", "equipment", "decoration", "wing", "tail"
	};

	private static final int PADDING = 6;
	private static final int HEADER_HEIGHT = 22;
	private static final int CHIP_HEIGHT = 14;
	private static final int CHIP_GAP = 4;
	private static final int CHIP_PADDING_X = 6;

	private static final int ROW_HEIGHT = 22;

	/**
	 * Defaults to "all", so the first fill shows every exterior part.
	 */
	private String activeCategory = "all";
	private PartRowList rowList;

	private static final int COLOR_PANEL_BG = 0xC20A1013;
	private static final int COLOR_BORDER = 0xD07A898F;
	private static final int COLOR_TEXT = 0xFFF0F3F2;
	private static final int COLOR_TEXT_DIM = 0xFF9EAAAE;
	private static final int COLOR_ACCENT = 0xFFF0B342;
	private static final int COLOR_CHIP_BG = 0x80202028;
	private static final int COLOR_CHIP_HOVER = 0xA0303038;

	public PartCatalogScreen() {
		super(class_2561.method_43471("gui.wtmc.catalog.title"));
	}

	@Override
	protected void method_25426() {
		// Header buttons row.
		int headerButtonX = PADDING;
		this.method_37063(class_4185.method_46430(
				class_2561.method_43471("gui.wtmc.catalog.clear_selection"),
				b -> {
					ClientPlayNetworking.send(new EditPickPayload(""));
					this.method_25419();
				})
				.method_46433(headerButtonX, PADDING)
				.method_46437(60, 18)
				.method_46431());
		headerButtonX += 64;
		this.method_37063(class_4185.method_46430(
				class_2561.method_43471("gui.wtmc.catalog.export"),
				b -> {
					// Passes the export command text to the player's connection, then closes the
					// screen.
					this.field_22787.field_1724.field_3944.method_45730("wtmc edit export");
					this.method_25419();
				})
				.method_46433(headerButtonX, PADDING)
				.method_46437(60, 18)
				.method_46431());
		// Header buttons sit at x = 6, 70 and 134, each 60 px wide with a 4 px gap. The modules
		// button is instead anchored to the right edge at width - 76.
		headerButtonX += 64;
		this.method_37063(class_4185.method_46430(
				class_2561.method_43471("gui.wtmc.catalog.import"),
				b -> runClipboardImport())
				.method_46433(headerButtonX, PADDING)
				.method_46437(60, 18)
				.method_46431());
		this.method_37063(class_4185.method_46430(
				class_2561.method_43471("gui.wtmc.catalog.modules"),
				b -> this.field_22787.method_1507(new ModuleScreen()))
				.method_46433(this.field_22789 - 70 - PADDING, PADDING)
				.method_46437(70, 18)
				.method_46431());

		// Category chips below the header.
		int chipRowY = PADDING + HEADER_HEIGHT;
		// With chipRowY = 28, one chip row gives listY = 28 + 18 + 6 = 52 and two rows give 70.
		// The 18 px per row matches CHIP_HEIGHT + CHIP_GAP in layOutChips.
		int chipRows = layOutChips(chipRowY);

		int listY = chipRowY + chipRows * (CHIP_HEIGHT + 4) + 6;
		int listX = PADDING;
		int listWidth = this.field_22789 - PADDING * 2;
		int listHeight = this.field_22790 - listY - PADDING;
		rowList = new PartRowList(listWidth, listHeight, ROW_HEIGHT);
		// Place the list below the chip rows.
		rowList.method_73369(listWidth, listHeight, listX, listY);
		this.method_37063(rowList);
		// refreshRows writes into rowList, so it must run after the list is created.
		refreshRows();
	}

	/**
	 * A chip wraps when it would pass the right edge, but never when it is first in its row (x >
	 * PADDING). A chip wider than the row therefore stays alone on its line and overhangs. The
	 * returned row count is at least 1.
	 */
	private int layOutChips(int firstRowY) {
		int x = PADDING;
		int y = firstRowY;
		int rows = 1;
		int maxWidth = this.field_22789 - PADDING * 2;
		for (String category : PART_CATEGORIES) {
			class_2561 label = categoryLabel(category);
			int chipWidth = textWidth(label) + CHIP_PADDING_X * 2;
			if (x + chipWidth > PADDING + maxWidth && x > PADDING) {
				x = PADDING;
				y += CHIP_HEIGHT + CHIP_GAP;
				rows++;
			}
			this.method_37063(new CategoryChip(category, label, x, y, chipWidth, CHIP_HEIGHT));
			x += chipWidth + CHIP_GAP;
		}
		return rows;
	}

	private int textWidth(class_2561 text) {
		return this.field_22793.method_27525(text);
	}

	private void setActiveCategory(String category) {
		this.activeCategory = category;
		refreshRows();
	}

	/**
	 * Packs come in the iteration order of packsById().values(), with part ids sorted within each
	 * pack. Non-exterior parts are dropped even under "all".
	 */
	private void refreshRows() {
		List<PartRow> entries = new ArrayList<>();
		PartRegistry registry = WTMCMod.partRegistry();
		for (PartPack pack : registry.packsById().values()) {
			List<String> partIds = new ArrayList<>(pack.parts().keySet());
			partIds.sort(String::compareTo);
			for (String partId : partIds) {
				PartDef def = pack.parts().get(partId);
				if (!PartDef.isExteriorCategory(def.category())) continue;
				if (!matchesCategory(def)) continue;
				entries.add(new PartRow(pack.id() + ":" + partId, def));
			}
		}
		rowList.replaceRows(entries);
	}

	private boolean matchesCategory(PartDef def) {
		if ("all".equals(activeCategory)) {
			return true;
		}
		return activeCategory.equals(def.category());
	}

	private static class_2561 categoryLabel(String category) {
		return class_2561.method_43471("gui.wtmc.catalog.category." + category);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Solid backdrop behind the header buttons and category chips.
		int controlPanelBottom = rowList.method_46427() - PADDING / 2;
		context.method_25294(0, 0, this.field_22789, controlPanelBottom, COLOR_PANEL_BG);
		context.method_73198(0, 0, this.field_22789, controlPanelBottom, COLOR_BORDER);
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_73198(rowList.method_46426(), rowList.method_46427(),
				rowList.method_25368(), rowList.method_25364(), COLOR_BORDER);

		// Title at the top-center.
		context.method_51439(this.field_22793, this.method_25440(),
				this.field_22789 / 2 - textWidth(this.method_25440()) / 2,
				HEADER_HEIGHT / 2 - this.field_22793.field_2000 / 2,
				COLOR_TEXT, true);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private void pick(String partId) {
		ClientPlayNetworking.send(new EditPickPayload(partId));
		this.method_25419();
	}

	/**
	 * The result message goes to the player either way. The screen stays open on failure.
	 */
	private void runClipboardImport() {
		WTMCClientCommands.ImportResult result = WTMCClientCommands.importFromClipboard(this.field_22787);
		this.field_22787.field_1724.method_7353(result.message(), false);
		if (result.success()) {
			this.method_25419();
		}
	}

	@Environment(EnvType.CLIENT)
	private final class CategoryChip extends class_339 {
		private final String category;

		CategoryChip(String category, class_2561 label, int x, int y, int width, int height) {
			super(x, y, width, height, label);
			this.category = category;
		}

		@Override
		protected void method_48579(class_332 context, int mouseX, int mouseY, float partialTick) {
			// The selected chip is filled with the accent colour and gets dark text. Hover shading
			// applies only to unselected chips.
			boolean selected = category.equals(activeCategory);
			int bg = selected ? COLOR_ACCENT : (this.method_49606() ? COLOR_CHIP_HOVER : COLOR_CHIP_BG);
			context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.method_25368(), this.method_46427() + this.method_25364(), bg);
			if (selected) {
				context.method_73198(this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), COLOR_ACCENT);
			}
			int textColor = selected ? 0xFF1A1000 : COLOR_TEXT;
			context.method_27534(PartCatalogScreen.this.field_22793,
					this.method_25369(),
					this.method_46426() + this.method_25368() / 2,
					this.method_46427() + this.method_25364() / 2 - PartCatalogScreen.this.field_22793.field_2000 / 2,
					textColor);
		}

		@Override
		public void method_25348(class_11909 click, boolean doubled) {
			// Clicking any chip, including the active one, rebuilds all rows.
			setActiveCategory(category);
		}

		@Override
		protected void method_47399(class_6382 narration) {
			narration.method_37034(class_6381.field_33788, this.method_25369());
		}
	}

	/**
	 * Scrollable list holding one row per part.
	 */
	@Environment(EnvType.CLIENT)
	private static final class PartRowList extends class_4280<PartRow> {
		PartRowList(int width, int height, int itemHeight) {
			super(class_310.method_1551(), width, height, 0, itemHeight);
		}

		void replaceRows(List<PartRow> entries) {
			super.method_25314(entries);
		}

		@Override
		public @Nullable class_364 method_25399() {
			return super.method_25336();
		}
	}

	@Environment(EnvType.CLIENT)
	private final class PartRow extends class_4280.class_4281<PartRow> {
		private final String fullId;
		private final PartDef def;
		private final String mountType;

		/**
		 * mountType is the type of the first node with id "mount", or null when there is none;
		 * null omits the mount suffix in the row text.
		 */
		PartRow(String fullId, PartDef def) {
			this.fullId = fullId;
			this.def = def;
			String mount = null;
			for (PartDef.Node node : def.nodes()) {
				if ("mount".equals(node.id())) {
					mount = node.type();
					break;
				}
			}
			this.mountType = mount;
		}

		@Override
		public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float tickDelta) {
			int x = this.method_46426();
			int y = this.method_46427();
			int width = this.method_25368();
			int height = this.method_25364();

			if (hovered) {
				context.method_25294(x, y, x + width, y + height, COLOR_CHIP_HOVER);
				context.method_25294(x, y, x + 2, y + height, COLOR_ACCENT);
			}

			int textY = y + height / 2 - PartCatalogScreen.this.field_22793.field_2000 / 2;
			context.method_51433(PartCatalogScreen.this.field_22793, def.name(),
					x + PADDING, textY, COLOR_TEXT, false);

			// For fullId "p:x" with category "gun" and mount type "t", this gives "p:x  [gun]
			// mount:t".
			String meta = fullId + "  [" + def.category() + "]"
					+ (mountType != null ? " mount:" + mountType : "");
			// Right-aligned with a 4 px margin. Math.max keeps it at least 12 px past the end of
			// the name, so on narrow rows it is pushed right, possibly past the row edge, rather
			// than drawn over the name.
			int metaX = x + width - PartCatalogScreen.this.field_22793.method_1727(meta) - 4;
			context.method_51433(PartCatalogScreen.this.field_22793, meta,
					Math.max(metaX, x + PADDING + PartCatalogScreen.this.field_22793.method_1727(def.name()) + 12),
					textY, COLOR_TEXT_DIM, false);
		}

		@Override
		public boolean method_25402(class_11909 click, boolean doubled) {
			// Picks only when the click lies inside this row; otherwise it returns false without
			// sending anything.
			if (this.method_25405(click.comp_4798(), click.comp_4799())) {
				pick(fullId);
				return true;
			}
			return false;
		}

		@Override
		public class_2561 method_37006() {
			return class_2561.method_43470(fullId);
		}
	}
}
