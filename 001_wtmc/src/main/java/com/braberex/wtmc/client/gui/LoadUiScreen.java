/*
 * Shows a scrollable modal for the vehicle with the given entity id. It has one row for each
 * distinct caliber/shell pair across the hull's weapons, an optional smoke row, and one row per
 * pylon node. method_25426 builds the rows and missile list, computes the layout, creates all row
 * buttons at the first slot's height, then calls reposition to place the visible slice and hide
 * the rest. Scrolling changes scrollRow and reruns reposition. Each tick compares a signature of
 * attached parts with the one taken at build time. Buttons only send payloads; stock is re-read
 * from the inventory on every draw.
 */
package com.braberex.wtmc.client.gui;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.hud.TacticalHudStyle;
import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.networking.LoadItemPayload;
import com.braberex.wtmc.networking.LoadMissilePayload;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The "Load" screen: load shells/smoke into this vehicle's weapons from the player's inventory and
 * assign or remove pylon missiles.
 *
 * <p>Client-only. Rows are built from the vehicle's hull part: its weapons' shells, smoke, and the
 * pylon nodes with their current occupant and accepted parts. Stock is read from the local
 * inventory; actions are sent to the server as {@link LoadItemPayload} / {@link LoadMissilePayload}.
 */
@Environment(EnvType.CLIENT)
public final class LoadUiScreen extends class_437 {

    /**
     * Layout constants in pixels. The panel width is also floored at 240 in the build step, so
     * MAX_PANEL_WIDTH only caps it.
     */
    private static final int MAX_PANEL_WIDTH = 420;
    private static final int PANEL_MARGIN = 10;
    private static final int HEADER_HEIGHT = 42;
    private static final int ROW_HEIGHT = 27;
    private static final int BUTTONS_WIDTH = 120;
    private static final int FOOTER_HEIGHT = 34;

    private enum Kind { SHELL, SMOKE, PYLON }

    /**
     * Shell rows use caliberMm and shellName. Smoke and pylon rows carry 0.0 and "", and only
     * pylon rows fill the last three fields (occupantPartId is null for an empty pylon).
     */
    private record Row(Kind kind, String label, double caliberMm, String shellName,
            /* pylon only */ String pylonNodeId, String occupantPartId, List<String> accepts) {}

    /**
     * fullId is "pack:id". buttonLabel is the bare id in upper case, so part "x" in pack "p" gives
     * "p:x" and "X".
     */
    private record MissileType(String fullId, String buttonLabel) {}

    /**
     * Pairs each row widget with its row index so reposition can compute its slot after a scroll.
     */
    private record RowButton(class_4185 widget, int rowIndex) {}

    private final int vehicleId;
    private final List<Row> rows = new ArrayList<>();
    private final List<MissileType> missileTypes = new ArrayList<>();
    private final List<RowButton> rowButtons = new ArrayList<>();
    /**
     * Signature captured at the end of each build; every tick compares the current one against it.
     */
    private String lastOccupancySignature = "";
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int rowStartY;
    private int viewportBottom;
    private int doneY;
    /**
     * Index of the first visible row. It is not reset when the screen is rebuilt, only clamped
     * into the new range.
     */
    private int scrollRow = 0;
    private int maxVisibleRows;
    private int maxScrollRow;

    public LoadUiScreen(int vehicleId) {
        super(class_2561.method_43471("gui.wtmc.load.title"));
        this.vehicleId = vehicleId;
    }

    @Override
    protected void method_25426() {
        // Clearing first means a repeated run rebuilds from scratch instead of appending duplicate
        // rows and buttons.
        rows.clear();
        missileTypes.clear();
        rowButtons.clear();

        VehicleEntity vehicle = resolveVehicle();
        if (vehicle != null) {
            Blueprint bp = vehicle.getBlueprint();
            // A missing blueprint or root entry leaves hullDef null, which yields no shell or
            // pylon rows; only the smoke row can still appear.
            Blueprint.PartEntry rootEntry = bp == null ? null : bp.parts().get(bp.root());
            PartDef hullDef = rootEntry == null ? null : WTMCMod.partRegistry().resolve(rootEntry.part());
            if (hullDef != null) {
                List<PartDef.Weapon> weapons = new ArrayList<>();
                if (hullDef.weapon() != null) weapons.add(hullDef.weapon());
                weapons.addAll(hullDef.extraWeapons());
                Set<String> seen = new LinkedHashSet<>();
                for (PartDef.Weapon w : weapons) {
                    for (String shellName : w.shells().keySet()) {
                        // The caliber is truncated to an int for the key, so weapons of 120.0 and
                        // 120.5 mm with the same shell name share one row, which keeps the first
                        // weapon's exact caliber.
                        String key = ((int) w.caliberMm()) + ":" + shellName;
                        if (!seen.add(key)) continue;
                        rows.add(new Row(Kind.SHELL, ((int) w.caliberMm()) + "mm  " + shellName,
                                w.caliberMm(), shellName, null, null, List.of()));
                    }
                }
            }
            // A negative smoke count produces no smoke row; zero still shows one.
            if (vehicle.getSmokeLeft() >= 0) {
                rows.add(new Row(Kind.SMOKE, class_2561.method_43471("gui.wtmc.load.smoke").getString(),
                        0.0, "", null, null, List.of()));
            }
            // Pylons come only from the hull part's own nodes, and the missile list is enumerated
            // only when there is at least that hull.
            if (hullDef != null && bp != null) {
                for (PartDef.Node node : hullDef.nodes()) {
                    if (!"pylon".equals(node.type())) continue;
                    String occupant = occupantPartAt(bp, bp.root(), node.id());
                    rows.add(new Row(Kind.PYLON, pylonLabel(node), 0.0, "", node.id(), occupant, node.accepts()));
                }
                missileTypes.addAll(enumerateMissileTypes());
            }
        }
        // With no vehicle this stores "", matching what the tick check computes while the vehicle
        // stays unresolved.
        lastOccupancySignature = occupancySignature(vehicle);

        // Size the modal to the content (capped to screen), then vertically centre it. The row list
        // scrolls if it doesn't fit; Done stays below the list.
        this.panelWidth = Math.max(240, Math.min(MAX_PANEL_WIDTH, this.field_22789 - PANEL_MARGIN * 2));
        this.panelX = (this.field_22789 - this.panelWidth) / 2;
        this.rowStartY = 0;
        int maxPanelHeight = this.field_22790 - 16;
        int chromeHeight = HEADER_HEIGHT + FOOTER_HEIGHT;
        // Example: screen height 240 gives maxPanelHeight 224, chrome 76, and (224 - 76) / 27 = 5
        // rows. With 8 rows that means maxVisibleRows 5 and maxScrollRow 3.
        int maxRowsThatFit = Math.max(1, (maxPanelHeight - chromeHeight) / ROW_HEIGHT);
        this.maxVisibleRows = Math.min(rows.size(), maxRowsThatFit);
        // With no rows the minimum above gives 0. Forcing 1 keeps one row of viewport height for
        // the empty-list message.
        if (this.maxVisibleRows < 1) this.maxVisibleRows = 1;
        this.maxScrollRow = Math.max(0, rows.size() - this.maxVisibleRows);
        this.scrollRow = class_3532.method_15340(this.scrollRow, 0, this.maxScrollRow);

        int viewportHeight = this.maxVisibleRows * ROW_HEIGHT;
        int panelHeight = HEADER_HEIGHT + viewportHeight + FOOTER_HEIGHT;
        // Continuing the example: 5 rows make panelHeight 76 + 135 = 211, so panelY = (240 - 211)
        // / 2 = 14. It never goes above 8.
        this.panelY = Math.max(8, (this.field_22790 - panelHeight) / 2);
        this.rowStartY = this.panelY + HEADER_HEIGHT;
        this.viewportBottom = this.rowStartY + viewportHeight;
        // Done sits 8 pixels below the list, inside the footer height.
        this.doneY = this.viewportBottom + 8;

        int buttonX = panelX + panelWidth - PANEL_MARGIN - BUTTONS_WIDTH;
        for (int i = 0; i < rows.size(); i++) {
            // Every row gets its buttons now, even rows that are scrolled out; reposition decides
            // which ones show.
            addRowButtons(rows.get(i), i, buttonX);
        }
        // The Done button is added directly rather than through record, so reposition never hides
        // or moves it.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.screen.done"), b -> method_25419())
                .method_46434(panelX + panelWidth - 110, doneY, 100, 20).method_46431());
        // Must run after all buttons exist. Otherwise every row's buttons would stay stacked at
        // the first slot.
        reposition();
    }

    private void addRowButtons(Row row, int rowIndex, int x) {
        // Provisional y only; reposition overwrites it for visible buttons.
        int y = rowStartY + 3;
        switch (row.kind()) {
            case SHELL, SMOKE -> {
                // The three widths, 32, 36 and 40, with 4-pixel gaps span 116 of the 120-pixel
                // action column. "All" sends a count of 512.
                record(class_4185.method_46430(class_2561.method_43470("+1"),
                        b -> sendItem(row, 1)).method_46434(x, y, 32, 20).method_46431(), rowIndex);
                record(class_4185.method_46430(class_2561.method_43470("+10"),
                        b -> sendItem(row, 10)).method_46434(x + 36, y, 36, 20).method_46431(), rowIndex);
                record(class_4185.method_46430(class_2561.method_43471("gui.wtmc.load.all"),
                        b -> sendItem(row, 512)).method_46434(x + 76, y, 40, 20).method_46431(), rowIndex);
            }
            case PYLON -> {
                // An occupied pylon gets only a removal button, which sends an empty part id with
                // load set to false.
                if (row.occupantPartId() != null) {
                    record(class_4185.method_46430(class_2561.method_43470("取り外す"),
                            b -> sendMissile(row.pylonNodeId(), "", false)).method_46434(x, y, BUTTONS_WIDTH, 20).method_46431(), rowIndex);
                } else {
                    List<MissileType> allowed = new ArrayList<>();
                    for (MissileType mt : missileTypes) if (rowAccepts(row, mt.fullId())) allowed.add(mt);
                    // At most three missile buttons sharing the column. Three give bw = (120 - 8)
                    // / 3 = 37, at x, x + 41 and x + 82. Two give 58 each. With none allowed, no
                    // button is added.
                    int n = Math.min(3, allowed.size());
                    int bw = n > 0 ? (BUTTONS_WIDTH - (n - 1) * 4) / n : BUTTONS_WIDTH;
                    for (int i = 0; i < n; i++) {
                        MissileType mt = allowed.get(i);
                        int bx = x + i * (bw + 4);
                        record(class_4185.method_46430(class_2561.method_43470(mt.buttonLabel()),
                                b -> sendMissile(row.pylonNodeId(), mt.fullId(), true)).method_46434(bx, y, bw, 20).method_46431(), rowIndex);
                    }
                }
            }
        }
    }

    private void record(class_4185 w, int rowIndex) {
        method_37063(w);
        rowButtons.add(new RowButton(w, rowIndex));
    }

    /** Show only the buttons for the visible row slice; hide and disable the rest. */
    private void reposition() {
        for (RowButton rb : rowButtons) {
            // Example: scrollRow 2 puts row 4 in slot 2, at rowStartY + 54 + 3. Rows 0 and 1 get
            // negative slots and are hidden.
            int slot = rb.rowIndex() - scrollRow;
            boolean visible = slot >= 0 && slot < maxVisibleRows;
            rb.widget().field_22764 = visible;
            // Hidden buttons are also made inactive so they cannot be clicked while off-list.
            rb.widget().field_22763 = visible;
            if (visible) rb.widget().method_46419(rowStartY + slot * ROW_HEIGHT + 3);
        }
    }

    private void sendItem(Row row, int count) {
        // The smoke flag comes from the row kind. Smoke rows still send their placeholder caliber
        // 0.0 and empty shell name.
        ClientPlayNetworking.send(new LoadItemPayload(vehicleId, row.kind() == Kind.SMOKE,
                row.caliberMm(), row.shellName(), count));
    }

    private void sendMissile(String pylonNodeId, String missilePartId, boolean load) {
        ClientPlayNetworking.send(new LoadMissilePayload(vehicleId, pylonNodeId, missilePartId, load));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (maxScrollRow > 0 && verticalAmount != 0) {
            // Moves exactly one row per wheel event whatever its magnitude; a positive amount
            // scrolls toward the top. The event is consumed only when the list can scroll.
            scrollRow = class_3532.method_15340(scrollRow - (int) Math.signum(verticalAmount), 0, maxScrollRow);
            reposition();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25393() {
        VehicleEntity vehicle = resolveVehicle();
        String sig = occupancySignature(vehicle);
        // Any change to which part sits on which node triggers the call, not only pylon changes.
        // The vehicle becoming unresolvable also counts, since its signature drops to "".
        if (!sig.equals(lastOccupancySignature)) method_41843();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x6504080A);

        // The 26 pixels below doneY cover the 20-pixel Done button plus a margin.
        int panelBottom = doneY + 26;
        TacticalHudStyle.drawPanel(context, panelX, panelY, panelWidth, Math.max(30, panelBottom - panelY), 0xFFF0B342);

        // X of the action buttons; the stock cell is right-aligned just left of it.
        int buttonX = panelX + panelWidth - PANEL_MARGIN - BUTTONS_WIDTH;
        // Clip the scrolling list to the viewport.
        context.method_44379(panelX + 4, rowStartY, panelX + panelWidth - 4, viewportBottom);
        for (int slot = 0; slot < maxVisibleRows; slot++) {
            int i = scrollRow + slot;
            // Stops early when there are fewer rows than slots, for example the single forced slot
            // of an empty list.
            if (i >= rows.size()) break;
            Row row = rows.get(i);
            int rowY = rowStartY + slot * ROW_HEIGHT;
            boolean have = rowHasStock(row);
            context.method_25294(panelX + 7, rowY, panelX + panelWidth - 7, rowY + ROW_HEIGHT - 2, have ? 0x78303A3E : 0x60303639);
            // A 2-pixel stripe at the row's left edge, green when the row has stock or an
            // occupant.
            context.method_25294(panelX + 7, rowY, panelX + 9, rowY + ROW_HEIGHT - 2, have ? 0xFF75D38A : 0x90505E63);
            // Example: a 420-wide panel puts buttonX 290 right of panelX, giving 220 pixels for
            // the label. The floor is 48.
            int labelWidth = Math.max(48, buttonX - panelX - 70);
            String visibleLabel = this.field_22793.method_27523(row.label(), labelWidth);

            String stockStr;
            int stockColor;
            int labelColor;
            // Pylon rows show the occupant's name in green, or "空" in grey when empty, instead of
            // a count.
            if (row.kind() == Kind.PYLON) {
                if (row.occupantPartId() != null) {
                    stockStr = missileShortName(row.occupantPartId());
                    stockColor = 0xFF75D38A;
                    labelColor = 0xFFF0F3F2;
                } else {
                    stockStr = "空";
                    stockColor = 0xFF9EAAAE;
                    labelColor = 0xFF9EAAAE;
                }
            } else {
                int cnt = inventoryCount(row);
                stockStr = String.valueOf(cnt);
                // A zero count is drawn in red and the label is greyed.
                stockColor = cnt > 0 ? 0xFF75D38A : 0xFFFF5A4F;
                labelColor = cnt > 0 ? 0xFFF0F3F2 : 0xFF9EAAAE;
            }
            context.method_51433(this.field_22793, visibleLabel, panelX + 14, rowY + 8, labelColor, true);
            // Right-aligned so the stock text ends 8 pixels left of the action column.
            context.method_51433(this.field_22793, stockStr,
                    buttonX - 8 - this.field_22793.method_1727(stockStr), rowY + 8, stockColor, true);
        }
        // Ends the clipping started for the row list, so the title and headings below are not cut.
        context.method_44380();

        super.method_25394(context, mouseX, mouseY, deltaTicks);

        context.method_51439(this.field_22793, this.field_22785, panelX + PANEL_MARGIN, panelY + 7, 0xFFF0F3F2, true);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.wtmc.load.subtitle"), panelX + PANEL_MARGIN, panelY + 20, 0xFF9EAAAE, false);
        // Column headings anchored to the row's own left/right cells so they line up:
        // label left, stock/occupant flush against the action column.
        int headingY = rowStartY - 11;
        context.method_51439(this.field_22793, class_2561.method_43471("gui.wtmc.load.item"),
                panelX + PANEL_MARGIN + 2, headingY, 0xFF9EAAAE, false);
        class_2561 stockHeading = class_2561.method_43471("gui.wtmc.load.stock");
        context.method_51439(this.field_22793, stockHeading,
                buttonX - 8 - this.field_22793.method_27525(stockHeading), headingY, 0xFF9EAAAE, false);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.wtmc.load.action"),
                buttonX + 38, headingY, 0xFF9EAAAE, false);
        // Centred in the single slot that the build step forces when there are no rows.
        if (rows.isEmpty()) {
            context.method_27534(this.field_22793, class_2561.method_43471("gui.wtmc.load.empty"),
                    this.field_22789 / 2, rowStartY + 8, 0xFF9EAAAE);
        }
        if (maxScrollRow > 0) {
            // Counts of rows hidden above and below. For example, scrollRow 1 with maxScrollRow 3
            // shows "▲1  ▼2", on the Done button's line.
            String hint = "▲" + scrollRow + "  ▼" + (maxScrollRow - scrollRow) + "   (スクロール)";
            context.method_51433(this.field_22793, hint, panelX + PANEL_MARGIN + 2, doneY + 6, 0xFF9EAAAE, false);
        }
    }

    /** Pylon rows track their own occupancy; item rows are available only when stock exists. */
    private boolean rowHasStock(Row row) {
        if (row.kind() == Kind.PYLON) return row.occupantPartId() != null;
        return inventoryCount(row) > 0;
    }

    /** Sum of the player's inventory stacks that match this shell/smoke row. */
    private int inventoryCount(Row row) {
        // Without a client or player, every item row counts as empty.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return 0;
        int count = 0;
        class_1661 inventory = this.field_22787.field_1724.method_31548();
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            // Smoke rows match the smoke charge item. Shell rows match on the row's exact caliber
            // and shell name through WTMCItems.
            if (row.kind() == Kind.SMOKE ? stack.method_31574(WTMCItems.SMOKE_CHARGE)
                    : WTMCItems.matchesShell(stack, row.caliberMm(), row.shellName())) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /** Every pylon missile part across all loaded packs, as "pack:id", deduplicated in registry order. */
    private static List<MissileType> enumerateMissileTypes() {
        List<MissileType> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Order follows the registry's pack map and each pack's part map. The set drops a repeated
        // "pack:id".
        for (PartPack pack : WTMCMod.partRegistry().packsById().values()) {
            for (PartDef def : pack.parts().values()) {
                if (!WTMCItems.isPylonMissile(def)) continue;
                String fullId = pack.id() + ":" + def.id();
                if (!seen.add(fullId)) continue;
                out.add(new MissileType(fullId, def.id().toUpperCase(Locale.ROOT)));
            }
        }
        return out;
    }

    /** A pylon accepts a part if its {@code accepts} list is empty or names it in bare or full-id form. */
    private static boolean rowAccepts(Row row, String partFullId) {
        // Example: accepts ["x"] admits "p:x" through its bare form, and ["p:x"] admits it by full
        // id. An empty list admits every missile type.
        if (row.accepts().isEmpty()) return true;
        int colon = partFullId.indexOf(':');
        String bare = colon >= 0 ? partFullId.substring(colon + 1) : partFullId;
        for (String a : row.accepts()) {
            if (a.equals(partFullId) || a.equals(bare)) return true;
        }
        return false;
    }

    private static String occupantPartAt(Blueprint bp, String rootKey, String pylonNodeId) {
        // Returns the first placed entry attached to this node of the root part. With several such
        // entries, the parts map order decides. Entries with a null position are skipped.
        for (Blueprint.PartEntry e : bp.parts().values()) {
            if (e.at() == null) continue;
            if (rootKey.equals(e.parentNodeKey()) && pylonNodeId.equals(e.parentNodeId())) return e.part();
        }
        return null;
    }

    private static String missileShortName(String partFullId) {
        PartDef def = WTMCMod.partRegistry().resolve(partFullId);
        // Prefers the part's display name; an unresolved id or a null name falls back to the bare
        // id after the colon.
        if (def != null && def.name() != null) return def.name();
        int colon = partFullId.indexOf(':');
        return colon >= 0 ? partFullId.substring(colon + 1) : partFullId;
    }

    /** "右外翼" / "中央前" next to each pylon row so the player knows which station it is. */
    private static String pylonLabel(PartDef.Node node) {
        double[] p = node.pos();
        // A missing or short position array counts as 0 on that axis.
        double x = p != null && p.length > 0 ? p[0] : 0;
        double z = p != null && p.length > 2 ? p[2] : 0;
        double ax = Math.abs(x);
        // Below 1.0 on x the pylon is central, "前" for positive z and "後" otherwise, including z =
        // 0.
        if (ax < 1.0) return "中央" + (z > 0 ? "前" : "後");
        String side = x < 0 ? "右" : "左";
        // Example: x = -6.0 gives ax = 6.0, above 5.5 but not above 7.0, so "外翼", with "右" for
        // negative x: "右外翼".
        String station = ax > 7.0 ? "翼端" : ax > 5.5 ? "外翼" : ax > 3.5 ? "内翼" : "中翼";
        return side + station;
    }

    private String occupancySignature(VehicleEntity vehicle) {
        if (vehicle == null) return "";
        Blueprint bp = vehicle.getBlueprint();
        if (bp == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Blueprint.PartEntry e : bp.parts().values()) {
            if (e.at() == null) continue;
            // Covers every placed part in the blueprint, in the map's iteration order, as
            // "node=part;" pairs.
            sb.append(e.parentNodeId()).append('=').append(e.part()).append(';');
        }
        return sb.toString();
    }

    private VehicleEntity resolveVehicle() {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) return null;
        // Looked up by entity id on each call, so a despawned or non-vehicle entity yields null
        // rather than a stale reference.
        return this.field_22787.field_1687.method_8469(this.vehicleId) instanceof VehicleEntity vehicle ? vehicle : null;
    }

    @Override
    public boolean method_25421() { return false; }
}
