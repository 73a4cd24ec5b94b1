/*
 * Registers the blueprint, shell and smoke-charge items and a creative tab, and fills that tab
 * when its entries are built. The tab lists a bare blueprint, then a stack for each loadable .wtbp
 * file in the blueprint folder, then one shell stack per caliber-and-shell-name pair found in the
 * registered part packs' weapons, then the smoke charge. shellStack and matchesShell are the
 * shared way to build and recognise shell stacks through the two shell components. register must
 * run after WTMCComponents.register, because the tab contents write those components.
 */
package com.braberex.wtmc.item;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.core.WTMCPaths;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;

/**
 * WTMC のアイテム群 (設計図・弾薬・煙幕弾) とクリエイティブタブ。
 * <p>
 * 弾薬 ({@link #SHELL}) は口径と弾種名を {@link WTMCComponents#SHELL_CALIBER} /
 * {@link WTMCComponents#SHELL_NAME} に持つ汎用アイテム。
 */
public final class WTMCItems {

    private WTMCItems() {}

    /**
     * One key is shared by the tab registration and the entries event, so both refer to the same
     * tab, wtmc:tab.
     */
    private static final class_5321<class_1761> TAB_KEY = class_5321.method_29179(
            class_7924.field_44688, id("tab"));

    public static BlueprintItem BLUEPRINT;
    /** 口径汎用の弾薬。口径と弾種名をコンポーネントに持つ。 */
    public static class_1792 SHELL;
    /** 煙幕弾。 */
    public static class_1792 SMOKE_CHARGE;

    public static void register() {
        class_5321<class_1792> blueprintKey =
                class_5321.method_29179(class_7924.field_41197, id("blueprint"));
        // BLUEPRINT is registered before the tab because the tab's icon supplier and entries
        // callback both reference it; the supplier is only run later.
        BLUEPRINT = class_2378.method_39197(
                class_7923.field_41178,
                blueprintKey,
                new BlueprintItem(new class_1792.class_1793().method_63686(blueprintKey)));

        class_5321<class_1792> shellKey =
                class_5321.method_29179(class_7924.field_41197, id("shell"));
        // Shells stack to 64 and smoke charges to 16, while blueprints are held at one by the
        // BlueprintItem constructor.
        SHELL = class_2378.method_39197(
                class_7923.field_41178,
                shellKey,
                new class_1792(new class_1792.class_1793().method_63686(shellKey).method_7889(64)));

        class_5321<class_1792> shellSmokeKey =
                class_5321.method_29179(class_7924.field_41197, id("smoke_charge"));
        SMOKE_CHARGE = class_2378.method_39197(
                class_7923.field_41178,
                shellSmokeKey,
                new class_1792(new class_1792.class_1793().method_63686(shellSmokeKey).method_7889(16)));

        class_2378.method_39197(
                class_7923.field_44687,
                TAB_KEY,
                FabricItemGroup.builder()
                        .method_47321(class_2561.method_43470("WTMC"))
                        .method_47320(() -> new class_1799(BLUEPRINT))
                        .method_47324());

        // タブには空の設計図、設計図フォルダ内の設計図、部品パックの弾薬、煙幕弾の順に並べる
        ItemGroupEvents.modifyEntriesEvent(TAB_KEY).register(entries -> {
            // This bare entry has no code component, so its tooltip shows "(empty blueprint)" and
            // using it does nothing.
            entries.method_45421(BLUEPRINT);
            // The blueprint folder and part packs are read when this callback runs, not at
            // registration time.
            for (class_1799 stack : blueprintStacks()) {
                entries.method_45420(stack);
            }
            for (class_1799 stack : shellStacks()) {
                entries.method_45420(stack);
            }
            entries.method_45421(SMOKE_CHARGE);
        });
    }

    /**
     * 設計図フォルダの .wtbp ファイルを設計図アイテムとして列挙する。
     * ファイル名順で安定に並ぶ。
     */
    private static List<class_1799> blueprintStacks() {
        List<class_1799> out = new ArrayList<>();
        // If listing the folder fails, the tab simply gets no file-based blueprints;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(WTMCPaths.blueprintsDir())) {
            // All paths share one directory, so sorting by path orders them by file name.
            files.filter(p -> p.getFileName().toString().endsWith(".wtbp"))
                    .sorted()
                    .forEach(p -> {
                        // replace strips every ".wtbp" in the name, not only the suffix; for
                        // example "tiger.wtbp" becomes "tiger", and that base also names the
                        // stack.
                        String base = p.getFileName().toString().replace(".wtbp", "");
                        // test_ で始まるファイルはタブに出さない
                        if (base.startsWith("test_")) {
                            return;
                        }
                        try {
                            // A file that fails to load with IOException is skipped without
                            // stopping the rest of the listing.
                            Blueprint bp = BlueprintIO.load(p);
                            class_1799 stack = new class_1799(BLUEPRINT);
                            BlueprintItem.writeBlueprint(stack, bp);
                            // 表示名はファイル名から付ける
                            stack.method_57379(class_9334.field_49631, class_2561
                                    .method_43470("設計図: " + base)
                                    .method_27694(s -> s.method_10978(false)));
                            out.add(stack);
                        } catch (IOException ignored) {
                            // 読めないファイルはタブから外すだけで止めない
                        }
                    });
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * 部品パックの武装に登場する口径・弾種の組ごとに弾薬スタックを 1 つずつ作る。
     * 重複は口径 (整数 mm) と弾種名で判定する。
     */
    private static List<class_1799> shellStacks() {
        List<class_1799> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (PartPack pack : WTMCMod.partRegistry().packsById().values()) {
            for (var def : pack.parts().values()) {
                // The primary weapon, when present, is checked before the extra weapons, so its
                // shells win any duplicate key within a part.
                List<PartDef.Weapon> weapons = new ArrayList<>();
                if (def.weapon() != null) {
                    weapons.add(def.weapon());
                }
                weapons.addAll(def.extraWeapons());
                for (var w : weapons) {
                    for (String shellName : w.shells().keySet()) {
                        // Calibers are truncated for the key, so 75.0 mm "APHE" and 75.9 mm "APHE"
                        // both give "75:APHE"; only the first one met gets a stack, and that stack
                        // keeps its exact caliber.
                        String key = (int) w.caliberMm() + ":" + shellName;
                        if (seen.add(key)) {
                            out.add(shellStack(w.caliberMm(), shellName, 1));
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * 口径と弾種名をコンポーネントに持つ弾薬スタックを生成する。
     */
    public static class_1799 shellStack(double caliberMm, String shellName, int count) {
        // The display name truncates the caliber; for example, 12.7 and "API" give "12mm API".
        class_1799 stack = new class_1799(SHELL, count);
        stack.method_57379(WTMCComponents.SHELL_CALIBER, caliberMm);
        stack.method_57379(WTMCComponents.SHELL_NAME, shellName);
        // 表示名は「口径mm 弾種名」
        stack.method_57379(class_9334.field_49631, class_2561
                .method_43470((int) caliberMm + "mm " + shellName)
                .method_27694(s -> s.method_10978(false)));
        return stack;
    }

    /** スタックが指定の口径・弾種名の弾薬かを判定する。 */
    public static boolean matchesShell(class_1799 stack,
                                       double caliberMm, String shellName) {
        // Empty stacks and stacks of any other item never match.
        if (stack.method_7960() || !stack.method_31574(SHELL)) {
            return false;
        }
        Double c = stack.method_58694(WTMCComponents.SHELL_CALIBER);
        String n = stack.method_58694(WTMCComponents.SHELL_NAME);
        // The caliber must match exactly under Double.compare, so 75.0 does not match 75.00001.
        // shellName must be non-null because equals is called on it; a missing stored name just
        // yields false.
        return c != null && Double.compare(c, caliberMm) == 0 && shellName.equals(n);
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("wtmc", path);
    }
}
