package com.braberex.wtmc.client.gui;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.networking.EditModulePayload;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_5575;

import org.jspecify.annotations.Nullable;

/**
 * Edit Mode's module screen. Left pane lists every module slot the placed parts contribute
 * (parent key = blueprint node key); right pane lists all registered parts whose category matches
 * the selected slot's type. Clicking an entry sends EditModulePayload.
 */
@Environment(EnvType.CLIENT)
public final class ModuleScreen extends class_437 {
    /** slot.type() → PartDef category accepted in that slot. */
    private static final Map<String, String> SLOT_TYPE_TO_CATEGORY = Map.ofEntries(
            Map.entry("crew_seat", "crew"),
            Map.entry("ammo_rack", "ammo"),
            Map.entry("engine", "engine"),
            Map.entry("fuel_tank", "fuel_tank"),
            Map.entry("radio", "radio"),
            Map.entry("optics", "optics"),
            Map.entry("fire_ext", "fire_ext"),
            Map.entry("gearbox", "gearbox"),
            Map.entry("turret_drive", "turret_drive"),
            Map.entry("rangefinder", "rangefinder"),
            Map.entry("thermal", "thermal"));

    private static final int HEADER_HEIGHT = 30;
    private static final int ROW_HEIGHT = 22;
    private static final int PADDING = 6;
    /** Load field + hint height. */
    private static final int FIELD_HEIGHT = 18;
    private static final int COLOR_TEXT = 0xFFF0F3F2;
    private static final int COLOR_TEXT_DIM = 0xFF9EAAAE;
    private static final int COLOR_ACCENT = 0xFFF0B342;
    private static final int COLOR_HOVER_BG = 0x50303038;
    private static final int COLOR_SELECTED_BG = 0x50E08A2E;
    private static final int COLOR_PANEL_BORDER = 0xD07A898F;
    private static final int COLOR_EMPTY = 0xFF808080;
    /** Tint on rows that will take the compatible pending part. */
    private static final int COLOR_PENDING_OK_BG = 0x30E08A2E;
    /** While pending, rows that can't take this part dim out. */
    private static final int COLOR_DIMMED = 0xFF606060;

    private SlotRowList slotList;
    private ModuleRowList moduleList;
    private class_342 loadField;
    private class_4185 removeButton;
    private SlotRow selectedSlot;
    private Blueprint lastSeenBlueprint;
    /** Module waiting for a slot (full id), or null when normal editing applies. */
    private String pendingModuleId;
    /** PartDef category of the pending part — which slots it may go into. */
    private String pendingCategory;

    public ModuleScreen() {
        this(null);
    }

    /**
     * @param pendingModuleFullId a module the player picked to place ("wtmc:machinegun", …). The
     *     screen turns into a placement prompt: incompatible slot rows dim out, compatible slot
     *     rows highlight, and clicking one fits the part there directly (with the load field's text
     *     as the loadout for ammo parts) — no row selection in between. Unknown / non-module ids
     *     are ignored (plain screen).
     */
    public ModuleScreen(String pendingModuleFullId) {
        super(class_2561.method_43471("gui.wtmc.modules.title"));
        if (pendingModuleFullId != null) {
            PartDef def = WTMCMod.partRegistry().resolve(pendingModuleFullId);
            // Only parts of a module category enter pending mode. Anything else leaves the screen
            // in plain editing.
            if (def != null && PartDef.isModuleCategory(def.category())) {
                this.pendingModuleId = pendingModuleFullId;
                this.pendingCategory = def.category();
            }
        }
    }

    @Override
    protected void method_25426() {
        // The lists start below the header and the field row. For example, 30 + 18 + 2×6 gives 60,
        // and each list's height is the screen height minus 66.
        int listY = HEADER_HEIGHT + FIELD_HEIGHT + PADDING * 2;
        int listHeight = this.field_22790 - listY - PADDING;
        int half = this.field_22789 / 2;

        method_37063(class_4185.method_46430(class_2561.method_43471("gui.wtmc.modules.back"),
                b -> this.field_22787.method_1507(new PartCatalogScreen()))
                .method_46433(PADDING, PADDING).method_46437(100, 18)
                .method_46431());
        this.removeButton = class_4185.method_46430(class_2561.method_43471("gui.wtmc.modules.remove"),
                b -> removeSelected())
                .method_46433(this.field_22789 - 100 - PADDING, PADDING).method_46437(100, 18)
                .method_46431();
        // Remove starts disabled until an occupied slot is selected.
        this.removeButton.field_22763 = false;
        method_37063(removeButton);

        // Ammo load field — hidden unless an ammo part is pending placement with no slot selected.
        this.loadField = new class_342(this.field_22793, half + PADDING, HEADER_HEIGHT + PADDING, this.field_22789 - half - PADDING * 2, FIELD_HEIGHT,
                class_2561.method_43471("gui.wtmc.modules.load"));
        // The load field accepts up to 512 characters.
        this.loadField.method_1880(512);
        this.loadField.method_1862(false);
        method_37063(loadField);

        this.slotList = new SlotRowList(half - PADDING, listHeight, ROW_HEIGHT);
        this.slotList.method_73369(half - PADDING, listHeight, PADDING, listY);
        method_37063(slotList);
        this.moduleList = new ModuleRowList(this.field_22789 - half - PADDING * 2, listHeight, ROW_HEIGHT);
        this.moduleList.method_73369(this.field_22789 - half - PADDING * 2, listHeight, half + PADDING, listY);
        method_37063(moduleList);

        refreshSlotRows();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Re-pull the slot list whenever the blueprint changes (from us or anywhere else).
        Blueprint bp = currentBlueprint();
        // Blueprints are compared by reference, so any new instance triggers a rebuild, including
        // a switch to or from null when no editing vehicle is found. An edit that changed the same
        // instance in place would not be picked up here.
        if (bp != lastSeenBlueprint) {
            refreshSlotRows();
        }
    }

    private @Nullable Blueprint currentBlueprint() {
        VehicleEntity vehicle = findEditingVehicle();
        return vehicle == null ? null : vehicle.getBlueprint();
    }

    /** The editing vehicle nearest to the local player. */
    private @Nullable VehicleEntity findEditingVehicle() {
        class_310 mc = class_310.method_1551();
        // Without a world or a player there is no vehicle. Callers treat the resulting null
        // blueprint as having no slots.
        if (mc.field_1687 == null || mc.field_1724 == null) return null;
        // Only editing vehicles inside a 64-block box around the player are considered.
        class_238 box = class_238.method_30048(mc.field_1724.method_73189(), 64.0, 64.0, 64.0);
        List<VehicleEntity> editing = mc.field_1687.method_18023(class_5575.method_31795(VehicleEntity.class), box,
                VehicleEntity::isEditing);
        if (editing.isEmpty()) return null;
        VehicleEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (VehicleEntity v : editing) {
            // Squared distances are enough for comparison. On a tie the vehicle found first is
            // kept.
            double d = v.method_5858(mc.field_1724);
            if (d < bestSq) {
                bestSq = d;
                nearest = v;
            }
        }
        return nearest;
    }

    private void refreshSlotRows() {
        Blueprint bp = currentBlueprint();
        // The blueprint is recorded before rows are built, so the tick check only fires on the
        // next change.
        this.lastSeenBlueprint = bp;
        List<SlotRow> rows = new ArrayList<>();
        if (bp != null) {
            PartRegistry registry = WTMCMod.partRegistry();
            for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
                String nodeKey = e.getKey();
                PartDef def = registry.resolve(e.getValue().part());
                // Placed parts whose id does not resolve contribute no slot rows.
                if (def == null) continue;
                for (PartDef.Slot slot : def.slots()) {
                    // This key must match both slotKey() and the keys of bp.modules(). For
                    // example, node "hull" and slot "ammo0" give "hull/ammo0".
                    String slotKey = nodeKey + "/" + slot.id();
                    Blueprint.ModuleEntry occupant = bp.modules().get(slotKey);
                    rows.add(new SlotRow(nodeKey, slot, occupant));
                }
            }
        }
        slotList.replaceRows(rows);
        // Keep the currently-selected slot picked across the rebuild.
        if (selectedSlot != null) {
            SlotRow again = null;
            for (SlotRow row : rows) {
                if (row.slotKey().equals(selectedSlot.slotKey())) {
                    again = row;
                    break;
                }
            }
            // selectSlot always runs, so the right pane and the sliders are rebuilt from the fresh
            // occupant. The sliders re-seed from its current load.
            selectSlot(again);
        } else {
            selectSlot(null);
        }
    }

    private void selectSlot(@Nullable SlotRow row) {
        this.selectedSlot = row;
        // Remove is enabled only while the selected slot has an occupant.
        this.removeButton.field_22763 = row != null && row.occupant != null;
        // The load field only shows while an ammo part is pending and no slot is selected; it then
        // hints the shell names the vehicle's weapons can fire.
        boolean pendingAmmoNoRow = pendingModuleId != null && "ammo".equals(pendingCategory) && row == null;
        this.loadField.method_1862(pendingAmmoNoRow);
        if (pendingAmmoNoRow) {
            this.loadField.method_47404(class_2561.method_43470(availableShellNames()));
        } else {
            // Leaving the pending-ammo, no-selection state discards any text typed into the load
            // field.
            this.loadField.method_1852("");
        }
        rebuildShellSliders(row);
        // Rebuild the right pane based on the selected slot's type: every registered part of the
        // accepted category.
        List<ModuleRow> candidates = new ArrayList<>();
        if (row != null) {
            // Slot types missing from SLOT_TYPE_TO_CATEGORY list no candidates and never accept a
            // pending part.
            String acceptedCategory = SLOT_TYPE_TO_CATEGORY.get(row.slot.type());
            if (acceptedCategory != null) {
                PartRegistry registry = WTMCMod.partRegistry();
                for (PartPack pack : registry.packsById().values()) {
                    // Ids are copied before sorting so the pack's own map is left untouched. Packs
                    // follow packsById order, while parts within a pack are sorted by id.
                    List<String> ids = new ArrayList<>(pack.parts().keySet());
                    ids.sort(String::compareTo);
                    for (String partId : ids) {
                        PartDef def = pack.parts().get(partId);
                        if (acceptedCategory.equals(def.category())) {
                            // The full id is "pack:part", the same form resolve() accepts.
                            candidates.add(new ModuleRow(pack.id() + ":" + partId, def));
                        }
                    }
                }
            }
        }
        this.moduleList.replaceRows(candidates);
    }

    /** Comma-separated shell names available for the ammo load hint (from attached weapons). */
    private String availableShellNames() {
        Set<String> names = new LinkedHashSet<>();
        for (PartDef.Weapon w : vehicleWeapons()) {
            names.addAll(w.shells().keySet());
        }
        // The LinkedHashSet drops duplicate shell names and keeps first-seen order.
        return String.join(",", names);
    }

    /** Weapons mounted on the editing vehicle's body + attached parts. */
    private List<PartDef.Weapon> vehicleWeapons() {
        List<PartDef.Weapon> weapons = new ArrayList<>();
        Blueprint bp = currentBlueprint();
        if (bp == null) return weapons;
        PartRegistry registry = WTMCMod.partRegistry();
        for (Blueprint.PartEntry entry : bp.parts().values()) {
            PartDef def = registry.resolve(entry.part());
            if (def == null) continue;
            if (def.weapon() != null) weapons.add(def.weapon());
            weapons.addAll(def.extraWeapons());
        }
        return weapons;
    }

    /** One slider per shell type valid for the selected ammo slot; drag to set the loaded quantity. */
    private final List<ShellSlider> shellSliders = new ArrayList<>();
    /** Current counts of shells that got no slider; kept in the load when sliders are applied. */
    private final Map<String, Integer> hiddenShellCounts = new LinkedHashMap<>();

    private void rebuildShellSliders(@Nullable SlotRow row) {
        // Old sliders must be removed from the screen's widgets before the list is cleared;
        // otherwise they would stay drawn and clickable with no way to reach them.
        for (ShellSlider s : shellSliders) method_37066(s);
        shellSliders.clear();
        hiddenShellCounts.clear();
        if (row == null || !"ammo_rack".equals(row.slot.type())) return;
        // Caliber of the current occupant's ammo part: only weapons of that caliber can feed this
        // rack, so only their shells get sliders.
        Double occupantCaliber = null;
        if (row.occupant != null) {
            PartDef moduleDef = WTMCMod.partRegistry().resolve(row.occupant.module());
            if (moduleDef != null && moduleDef.ammo() != null) occupantCaliber = moduleDef.ammo().caliberMm();
        }
        Set<String> shells = new LinkedHashSet<>();
        for (PartDef.Weapon w : vehicleWeapons()) {
            // Calibers must match exactly. With no occupant, or an occupant that has no ammo data,
            // every weapon's shells are offered.
            if (occupantCaliber != null && w.caliberMm() != occupantCaliber) continue;
            shells.addAll(w.shells().keySet());
        }
        if (shells.isEmpty()) return;
        // Capacity is the slot size cut to an int and never below 1, or 999 when the slot has no
        // size. For example, size 0.5 gives 1 and size 42.7 gives 42.
        int capacity = row.slot.size() != null ? (int) Math.max(1, row.slot.size()) : 999;
        // Seed from the current load; the first shell seeds a full magazine when there's no load
        // yet (selecting an empty slot → initial drag = full load).
        Map<String, Integer> current = new LinkedHashMap<>();
        if (row.occupant != null && row.occupant.load() != null) {
            // The load holds one entry per round, so ["AP","AP","HE"] counts as AP=2 and HE=1.
            for (String s : row.occupant.load()) current.merge(s, 1, Integer::sum);
        }
        int half = this.field_22789 / 2;
        int x0 = half + PADDING;
        int totalWidth = this.field_22789 - half - PADDING * 2;
        // Each slider gets at least 60 px. When the pane is too narrow for all shells, the later
        // ones stop once fewer than 40 px remain and get no slider. For example, totalWidth 300
        // with 3 shells gives each = 100 and widths of 98.
        int each = Math.max(60, totalWidth / shells.size());
        int i = 0;
        boolean emptySlot = current.isEmpty();
        for (String shell : shells) {
            int initial = current.getOrDefault(shell, 0);
            // With no existing load, the first shell starts at full capacity and the others at 0.
            if (emptySlot && i == 0) initial = capacity;
            int x = x0 + i * each;
            // Each width leaves a 2 px gap and is clipped to the space left in the pane.
            int w = Math.min(each - 2, x0 + totalWidth - x);
            if (w < 40) {
                hiddenShellCounts.put(shell, current.getOrDefault(shell, 0));
                continue;
            }
            ShellSlider slider = new ShellSlider(x, HEADER_HEIGHT + PADDING, w, 18, shell, capacity, initial);
            shellSliders.add(slider);
            method_37063(slider);
            i++;
        }
    }

    /** Sum of every other shell's count — the slider's remaining headroom. */
    private int sliderTotalExcept(ShellSlider except) {
        int total = 0;
        for (int n : hiddenShellCounts.values()) total += n;
        for (ShellSlider s : shellSliders) if (s != except) total += s.count();
        return total;
    }

    /** Drag a fraction of the slot capacity → sets this shell's count; syncs the occupant. */
    @Environment(EnvType.CLIENT)
    private final class ShellSlider extends class_357 {
        private final String shellName;
        private final int capacity;

        ShellSlider(int x, int y, int width, int height, String shellName, int capacity, int initial) {
            // The slider value is the fraction initial / capacity.
            super(x, y, width, height, class_2561.method_43470(shellName + " ×" + initial), (double) initial / capacity);
            this.shellName = shellName;
            this.capacity = capacity;
        }

        int count() {
            // The count rounds value × capacity, so a value of 0.5125 with capacity 40 gives 20.5,
            // which rounds to 21.
            return (int) Math.round(this.field_22753 * capacity);
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(shellName + " ×" + count()));
        }

        @Override
        protected void method_25344() {
            // Mutual cap: a drag only grows into the remaining headroom (capacity − other shells).
            int headroom = capacity - sliderTotalExcept(this);
            // The value is clamped back to the headroom, or to 0 if the others already exceed
            // capacity. For example, with capacity 40 and others at 30, a drag to 15 snaps to
            // 10/40 = 0.25.
            if (count() > headroom) this.field_22753 = (double) Math.max(0, headroom) / capacity;
            method_25346();
        }

        @Override
        public void method_25357(class_11909 click) {
            // The value is sent only after the base release handling, once per release rather than
            // per drag step.
            super.method_25357(click);
            applySlidersToOccupant();
        }
    }

    /** Mirror the shell sliders into the occupant's load (live, on release). */
    private void applySlidersToOccupant() {
        // The payload reuses the occupant's module id, so an empty slot has nothing to reload.
        if (selectedSlot == null || selectedSlot.occupant == null || shellSliders.isEmpty()) return;
        List<String> tokens = sliderLoadTokens();
        if (tokens.isEmpty()) return; // never wipe an existing load with an all-zero sweep
        ClientPlayNetworking.send(new EditModulePayload(selectedSlot.nodeKey, selectedSlot.slot.id(),
                selectedSlot.occupant.module(), String.join(",", tokens)));
    }

    /** The sliders' load, plus the shells that got no slider, as "name*count" tokens. */
    private List<String> sliderLoadTokens() {
        List<String> tokens = new ArrayList<>();
        for (ShellSlider s : shellSliders) {
            // The load string has the form "name*count", comma-joined, for example "AP*21,HE*10".
            // Shells with a count of 0 are left out.
            if (s.count() > 0) tokens.add(s.shellName + "*" + s.count());
        }
        for (Map.Entry<String, Integer> e : hiddenShellCounts.entrySet()) {
            if (e.getValue() > 0) tokens.add(e.getKey() + "*" + e.getValue());
        }
        return tokens;
    }

    /**
     * Click on a right-pane row: apply that module to the selected slot. Ammo racks take the
     * sliders' loadout, or the load field's text when there are no sliders.
     */
    private void fitModule(String moduleFullId) {
        if (selectedSlot == null) return;
        String loadCsv = "";
        if ("ammo_rack".equals(selectedSlot.slot.type())) {
            if (!shellSliders.isEmpty()) {
                loadCsv = String.join(",", sliderLoadTokens());
            } else {
                loadCsv = loadField.method_1882().trim();
            }
        }
        ClientPlayNetworking.send(new EditModulePayload(selectedSlot.nodeKey, selectedSlot.slot.id(), moduleFullId, loadCsv));
    }

    /** Does this slot row take the pending part (exact slot type ↔ part category)? */
    private boolean slotAccepts(SlotRow row) {
        // The comparison is null-safe, since the map lookup returns null for unmapped slot types.
        return pendingCategory != null && pendingCategory.equals(SLOT_TYPE_TO_CATEGORY.get(row.slot.type()));
    }

    /** Fit the pending module into this slot right away (ammo pending: the load field's text is
     *  the loadout). */
    private void fitPending(SlotRow row) {
        // The loadout comes from the field typed while no slot was selected. For non-ammo parts an
        // empty load is sent.
        String loadCsv = "ammo".equals(pendingCategory) ? loadField.method_1882().trim() : "";
        ClientPlayNetworking.send(new EditModulePayload(row.nodeKey, row.slot.id(), pendingModuleId, loadCsv));
        // Pending mode ends locally as soon as the request is sent, and the screen returns to
        // normal slot selection.
        this.pendingModuleId = null;
        this.pendingCategory = null;
        this.loadField.method_1862(false);
        this.loadField.method_1852("");
    }

    private static String moduleDisplayName(String fullId) {
        PartDef def = WTMCMod.partRegistry().resolve(fullId);
        return def != null ? def.name() : fullId;
    }

    private void removeSelected() {
        if (selectedSlot == null) return;
        // Sending an empty module id and an empty load is how this screen asks for the slot to be
        // cleared.
        ClientPlayNetworking.send(new EditModulePayload(selectedSlot.nodeKey, selectedSlot.slot.id(), "", ""));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Panel borders.
        context.method_73198(slotList.method_46426(), slotList.method_46427(), slotList.method_25368(), slotList.method_25364(), COLOR_PANEL_BORDER);
        context.method_73198(moduleList.method_46426(), moduleList.method_46427(), moduleList.method_25368(), moduleList.method_25364(), COLOR_PANEL_BORDER);

        // Title + headers.
        context.method_51439(this.field_22793, method_25440(), this.field_22789 / 2 - this.field_22793.method_1727(method_25440().getString()) / 2, HEADER_HEIGHT / 2 - this.field_22793.field_2000 / 2, COLOR_TEXT, true);
        if (pendingModuleId != null) {
            class_2561 hint = class_2561.method_43469("gui.wtmc.modules.pending_hint",
                    moduleDisplayName(pendingModuleId));
            context.method_51439(this.field_22793, hint, PADDING, HEADER_HEIGHT + PADDING + 4, COLOR_ACCENT, false);
        } else if (selectedSlot == null) {
            class_2561 rightHint = class_2561.method_43471("gui.wtmc.modules.select_hint");
            context.method_51439(this.field_22793, rightHint, this.field_22789 / 2 + PADDING, HEADER_HEIGHT + PADDING + 4, COLOR_TEXT_DIM, false);
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }

    // ---------- Left pane: slot rows ----------

    @Environment(EnvType.CLIENT)
    private static final class SlotRowList extends class_4280<SlotRow> {
        SlotRowList(int width, int height, int rowHeight) {
            super(class_310.method_1551(), width, height, 0, rowHeight);
        }

        void replaceRows(List<SlotRow> rows) {
            super.method_25314(rows);
        }

        @Override
        public @Nullable class_364 method_25399() {
            return super.method_25336();
        }
    }

    @Environment(EnvType.CLIENT)
    private final class SlotRow extends class_4280.class_4281<SlotRow> {
        final String nodeKey;
        final PartDef.Slot slot;
        final Blueprint.ModuleEntry occupant;

        SlotRow(String nodeKey, PartDef.Slot slot, Blueprint.ModuleEntry occupant) {
            this.nodeKey = nodeKey;
            this.slot = slot;
            this.occupant = occupant;
        }

        String slotKey() {
            return nodeKey + "/" + slot.id();
        }

        @Override
        public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            int x = this.method_46426();
            int y = this.method_46427();
            int width = this.method_25368();
            int height = this.method_25364();
            boolean pendingMode = ModuleScreen.this.pendingModuleId != null;
            // Outside pending mode every row counts as compatible, so nothing is dimmed.
            boolean compatible = !pendingMode || ModuleScreen.this.slotAccepts(this);
            // The selection highlight is suppressed while a part is pending; only compatible rows
            // are tinted.
            boolean isSelected = !pendingMode && ModuleScreen.this.selectedSlot != null
                    && ModuleScreen.this.selectedSlot.slotKey().equals(slotKey());
            if (pendingMode && compatible) {
                // Pending placement: tinted accepting rows, stronger tint on hover.
                context.method_25294(x, y, x + width, y + height, hovered ? COLOR_SELECTED_BG : COLOR_PENDING_OK_BG);
                context.method_25294(x, y, x + 2, y + height, COLOR_ACCENT);
            } else if (isSelected) {
                context.method_25294(x, y, x + width, y + height, COLOR_SELECTED_BG);
                context.method_25294(x, y, x + 2, y + height, COLOR_ACCENT);
            } else if (hovered && compatible) {
                context.method_25294(x, y, x + width, y + height, COLOR_HOVER_BG);
                context.method_25294(x, y, x + 2, y + height, COLOR_ACCENT);
            }
            int centerY = y + height / 2;
            int textY = centerY - ModuleScreen.this.field_22793.field_2000 / 2;
            // The label reads like "hull/ammo0  [ammo_rack/main]", and the "/role" part appears
            // only when the slot has a role.
            String label = slotKey() + "  [" + slot.type() + (slot.role() != null ? "/" + slot.role() : "") + "]";
            context.method_51433(ModuleScreen.this.field_22793, label, x + 6, textY, compatible ? COLOR_TEXT : COLOR_DIMMED, false);
            String occupantText = occupant == null
                    ? class_2561.method_43471("gui.wtmc.modules.empty").getString()
                    : moduleDisplayName(occupant.module());
            // The occupant text is right-aligned 4 px from the row edge.
            int occX = x + width - ModuleScreen.this.field_22793.method_1727(occupantText) - 4;
            int occColor = !compatible ? COLOR_DIMMED : (occupant == null ? COLOR_EMPTY : COLOR_ACCENT);
            context.method_51433(ModuleScreen.this.field_22793, occupantText, occX, textY, occColor, false);
        }

        @Override
        public boolean method_25402(class_11909 click, boolean doubled) {
            // Clicks outside this row return false so the list can handle them elsewhere.
            if (this.method_25405(click.comp_4798(), click.comp_4799())) {
                if (ModuleScreen.this.pendingModuleId != null) {
                    // While placing a pending part, a compatible row is a drop target: fit right
                    // away. Incompatible rows ignore clicks.
                    if (ModuleScreen.this.slotAccepts(this)) ModuleScreen.this.fitPending(this);
                    // The click is consumed even on an incompatible row, so it neither selects the
                    // row nor falls through.
                    return true;
                }
                ModuleScreen.this.selectSlot(this);
                return true;
            }
            return false;
        }

        @Override
        public class_2561 method_37006() {
            return class_2561.method_43470(slotKey());
        }
    }

    // ---------- Right pane: compatible module rows ----------

    @Environment(EnvType.CLIENT)
    private static final class ModuleRowList extends class_4280<ModuleRow> {
        ModuleRowList(int width, int height, int rowHeight) {
            super(class_310.method_1551(), width, height, 0, rowHeight);
        }

        void replaceRows(List<ModuleRow> rows) {
            super.method_25314(rows);
        }

        @Override
        public @Nullable class_364 method_25399() {
            return super.method_25336();
        }
    }

    @Environment(EnvType.CLIENT)
    private final class ModuleRow extends class_4280.class_4281<ModuleRow> {
        private final String fullId;
        private final PartDef def;

        ModuleRow(String fullId, PartDef def) {
            this.fullId = fullId;
            this.def = def;
        }

        @Override
        public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            int x = this.method_46426();
            int y = this.method_46427();
            int width = this.method_25368();
            int height = this.method_25364();
            if (hovered) {
                context.method_25294(x, y, x + width, y + height, COLOR_HOVER_BG);
                context.method_25294(x, y, x + 2, y + height, COLOR_ACCENT);
            }
            int centerY = y + height / 2;
            int textY = centerY - ModuleScreen.this.field_22793.field_2000 / 2;
            context.method_51433(ModuleScreen.this.field_22793, def.name(), x + 6, textY, COLOR_TEXT, false);
            // Mass is shown without decimals, so 12.6 becomes "13kg".
            String meta = fullId + "  " + String.format("%.0fkg", def.massKg());
            int metaX = x + width - ModuleScreen.this.field_22793.method_1727(meta) - 4;
            // The meta text is kept at least 12 px right of the name so the two never overlap,
            // even if it then runs past the row edge.
            context.method_51433(ModuleScreen.this.field_22793, meta, Math.max(metaX, x + 6 + ModuleScreen.this.field_22793.method_1727(def.name()) + 12), textY, COLOR_TEXT_DIM, false);
        }

        @Override
        public boolean method_25402(class_11909 click, boolean doubled) {
            if (this.method_25405(click.comp_4798(), click.comp_4799())) {
                ModuleScreen.this.fitModule(fullId);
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
