/*
 * Builds a screen for loading ammunition into one vehicle, which is looked up by entity id in the
 * client world each time the screen initializes. Initialization reads the blueprint's root part
 * and merges its main and extra weapons into one row per caliber and shell type. It adds a smoke
 * row when the vehicle reports a smoke count of zero or more, then lays out three load buttons per
 * row. Rendering draws each row's label with the matching item count from the player's inventory.
 * Each button sends a LoadItemPayload carrying the row's data and a fixed count.
 */
package com.braberex.wtmc.client.gui;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.networking.LoadItemPayload;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * 搭載 (弾薬の積み込み) 画面。
 *
 * <p>車体パーツの武装ごとに口径と弾種の行を並べ、発煙筒が使える車両には発煙筒の行も加える。
 * 各行のボタンで手持ちの弾をサーバへ積み込み要求する。</p>
 */
@Environment(EnvType.CLIENT)
public final class LoadUiScreen extends class_437 {

    private final int vehicleId;

    @Environment(EnvType.CLIENT)
    private record Row(String label, boolean smoke, double caliberMm, String shellName) {}

    private final List<Row> rows = new ArrayList<>();

    public LoadUiScreen(int vehicleId) {
        super(class_2561.method_43471("gui.wtmc.load.title"));
        this.vehicleId = vehicleId;
    }

    @Override
    protected void method_25426() {
        // Rows are rebuilt on every initialization, so clearing first prevents duplicate rows.
        rows.clear();
        VehicleEntity v = resolveVehicle();
        if (v != null) {
            Blueprint bp = v.getBlueprint();
            // Each lookup step can give null (no blueprint, no root entry, or an unresolved part);
            // any null skips the weapon rows but still allows the smoke row.
            Blueprint.PartEntry rootEntry = bp == null ? null : bp.parts().get(bp.root());
            PartDef hullDef = rootEntry == null ? null : WTMCMod.partRegistry().resolve(rootEntry.part());
            if (hullDef != null) {
                List<PartDef.Weapon> weapons = new ArrayList<>();
                if (hullDef.weapon() != null) weapons.add(hullDef.weapon());
                weapons.addAll(hullDef.extraWeapons());
                Set<String> seen = new LinkedHashSet<>();
                for (PartDef.Weapon w : weapons) {
                    for (String shellName : w.shells().keySet()) {
                        // The key truncates the caliber to an int. For example, 75.0 mm and 75.6
                        // mm weapons with shell AP produce a single row, which carries the first
                        // weapon's exact caliber.
                        String key = (int) w.caliberMm() + ":" + shellName;
                        if (!seen.add(key)) continue;
                        rows.add(new Row(((int) w.caliberMm()) + "mm " + shellName, false, w.caliberMm(), shellName));
                    }
                }
            }
            // Only a smoke count of zero or more adds the smoke row.
            if (v.getSmokeLeft() >= 0) rows.add(new Row("発煙筒", true, 0, ""));
        }

        // Buttons sit right of the centre, starting at y 40 and spaced 24 px apart; the labels in
        // render start at y 46, level with each button row.
        int x = this.field_22789 / 2 + 10;
        int y = 40;
        for (Row row : rows) {
            addRowButtons(row, x, y);
            y += 24;
        }
        // The done button goes 10 px below the last row but is clamped to 30 px above the bottom
        // edge. For example, three rows end at y 112, which puts the button at 122 unless the
        // screen is shorter.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.screen.done"), b -> method_25419())
                .method_46434(this.field_22789 / 2 - 50, Math.min(this.field_22790 - 30, y + 10), 100, 20).method_46431());
    }

    /** 「1個 / 10個 / 全部」を積むボタンを並べる。 */
    private void addRowButtons(Row row, int x, int y) {
        // Buttons at x, x+36 and x+76 with widths 32, 36 and 40 leave 4 px gaps; each lambda
        // captures its own row.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+1"), b -> send(row, 1))
                .method_46434(x, y, 32, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+10"), b -> send(row, 10))
                .method_46434(x + 36, y, 36, 20).method_46431());
        // The "all" button requests a fixed 512 items, not the count the player holds.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("全部"), b -> send(row, 512))
                .method_46434(x + 76, y, 40, 20).method_46431());
    }

    private void send(Row row, int count) {
        // The requested count is sent unchanged; this screen does not compare it with
        // inventoryCount.
        ClientPlayNetworking.send(new LoadItemPayload(vehicleId, row.smoke(), row.caliberMm(), row.shellName(), count));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25394(g, mouseX, mouseY, partialTick);
        g.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
        int y = 46;
        if (rows.isEmpty()) {
            g.method_27534(this.field_22793, class_2561.method_43470("搭載できる武装がありません"), this.field_22789 / 2, y, 0xFFAAAAAA);
        }
        for (Row row : rows) {
            int have = inventoryCount(row);
            String text = row.label() + "  (所持: " + have + ")";
            // Rows with nothing held are drawn grey, but their buttons stay in place.
            g.method_27535(this.field_22793, class_2561.method_43470(text), this.field_22789 / 2 - 160, y, have > 0 ? 0xFFFFFFFF : 0xFF888888);
            y += 24;
        }
    }

    private int inventoryCount(Row row) {
        // Returns 0 when no client or player is available, so rendering still proceeds.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return 0;
        int n = 0;
        class_1661 inv = this.field_22787.field_1724.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            // Smoke rows match the smoke-charge item, and other rows use WTMCItems.matchesShell
            // with the row's caliber and shell name; stack counts are summed over every slot.
            if (row.smoke() ? s.method_31574(WTMCItems.SMOKE_CHARGE)
                    : WTMCItems.matchesShell(s, row.caliberMm(), row.shellName())) {
                n += s.method_7947();
            }
        }
        return n;
    }

    private VehicleEntity resolveVehicle() {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) return null;
        // The pattern match returns null both when no entity has this id and when the entity is
        // not a VehicleEntity.
        return this.field_22787.field_1687.method_8469(vehicleId) instanceof VehicleEntity v ? v : null;
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
