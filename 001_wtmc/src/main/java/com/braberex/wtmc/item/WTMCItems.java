/*
 * Registers the WTMC items and a creative tab whose entries are built from blueprint files on disk
 * and from the part packs in the registry. register() must run first, because the stack builders
 * read the item fields it sets and the component types from WTMCComponents. Shell and missile
 * stacks keep their identity in components (caliber plus shell name, or full part id), and the
 * matchers and specificShellName read those back. Item models are picked from normalised weapon,
 * shell and part names.
 */
package com.braberex.wtmc.item;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.part.PartDef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

/** WTMC items and their creative tab. */
public final class WTMCItems {
    /**
     * The same key ties the registered group to the entries callback below.
     */
    private static final class_5321<class_1761> TAB_KEY = class_5321.method_29179(
            class_7924.field_44688, id("tab"));

    public static BlueprintItem BLUEPRINT;
    public static class_1792 SHELL;
    public static class_1792 SMOKE_CHARGE;
    public static class_1792 MISSILE;
    public static WrenchItem WRENCH;

    private WTMCItems() {
    }

    public static void register() {
        class_5321<class_1792> blueprintKey = class_5321.method_29179(
                class_7924.field_41197, id("blueprint"));
        // Each item's settings get its own registry key before the item is built, and the item is
        // then registered under that key.
        BLUEPRINT = class_2378.method_39197(class_7923.field_41178, blueprintKey,
                new BlueprintItem(new class_1792.class_1793().method_63686(blueprintKey)));

        class_5321<class_1792> shellKey = class_5321.method_29179(
                class_7924.field_41197, id("shell"));
        // Shells stack to 64; smoke charges and missiles below stack to 16.
        SHELL = class_2378.method_39197(class_7923.field_41178, shellKey,
                new ShellItem(new class_1792.class_1793().method_63686(shellKey).method_7889(64)));

        class_5321<class_1792> smokeKey = class_5321.method_29179(
                class_7924.field_41197, id("smoke_charge"));
        SMOKE_CHARGE = class_2378.method_39197(class_7923.field_41178, smokeKey,
                new class_1792(new class_1792.class_1793().method_63686(smokeKey).method_7889(16)));

        class_5321<class_1792> missileKey = class_5321.method_29179(
                class_7924.field_41197, id("missile"));
        MISSILE = class_2378.method_39197(class_7923.field_41178, missileKey,
                new class_1792(new class_1792.class_1793().method_63686(missileKey).method_7889(16)));

        class_5321<class_1792> wrenchKey = class_5321.method_29179(
                class_7924.field_41197, id("wrench"));
        WRENCH = class_2378.method_39197(class_7923.field_41178, wrenchKey,
                new WrenchItem(new class_1792.class_1793().method_63686(wrenchKey)));

        // The tab is titled WTMC and uses a plain blueprint stack as its icon.
        class_2378.method_39197(class_7923.field_44687, TAB_KEY,
                FabricItemGroup.builder()
                        .method_47321(class_2561.method_43470("WTMC"))
                        .method_47320(() -> new class_1799(BLUEPRINT))
                        .method_47324());
        // Entries are added in a fixed order: blank blueprint, wrench, one stack per blueprint
        // file, shell stacks, missile stacks, then the smoke charge. The file and pack scans run
        // inside the callback, so they see whatever files and packs exist each time it runs.
        ItemGroupEvents.modifyEntriesEvent(TAB_KEY).register(entries -> {
            entries.method_45421(BLUEPRINT);
            entries.method_45421(WRENCH);
            for (class_1799 stack : blueprintStacks()) {
                entries.method_45420(stack);
            }
            for (class_1799 stack : shellStacks()) {
                entries.method_45420(stack);
            }
            for (class_1799 stack : missileStacks()) {
                entries.method_45420(stack);
            }
            entries.method_45421(SMOKE_CHARGE);
        });
    }

    /** One display stack per blueprint file in the blueprints directory (test_ files skipped). */
    private static java.util.List<class_1799> blueprintStacks() {
        var out = new java.util.ArrayList<class_1799>();
        // If the directory can't be listed, the IOException is swallowed and the empty list is
        // returned.
        try (var files = java.nio.file.Files.list(com.braberex.wtmc.core.WTMCPaths.blueprintsDir())) {
            // Paths are sorted, so tab order follows the file names; only .wtbp files are read.
            files.filter(p -> p.getFileName().toString().endsWith(".wtbp")).sorted().forEach(p -> {
                String base = p.getFileName().toString().replace(".wtbp", "");
                if (base.startsWith("test_")) return; // test fragments don't get their own slot
                try {
                    // A file whose load throws an IOException gets no stack, and the remaining
                    // files are still loaded.
                    Blueprint bp = BlueprintIO.load(p);
                    var stack = new class_1799(BLUEPRINT);
                    BlueprintItem.writeBlueprint(stack, bp);
                    // The blueprint is written into the stack first, then the name component is
                    // set to a label built from the file name.
                    stack.method_57379(class_9334.field_49631,
                            class_2561.method_43470("設計図: " + base).method_27694(st -> st.method_10978(false)));
                    out.add(stack);
                } catch (java.io.IOException ignored) {
                    // skip unreadable file
                }
            });
        } catch (java.io.IOException ignored) {
            // no blueprint listing available
        }
        return out;
    }

    /** One stack per unique (caliber + shell name) across all registered parts. */
    private static List<class_1799> shellStacks() {
        List<class_1799> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (var pack : WTMCMod.partRegistry().packsById().values()) {
            for (var def : pack.parts().values()) {
                // The main weapon is listed before the extra weapons, so when both declare the
                // same caliber and shell, the main weapon's displayName is the one used.
                var weapons = new ArrayList<PartDef.Weapon>();
                if (def.weapon() != null) weapons.add(def.weapon());
                weapons.addAll(def.extraWeapons());
                for (var w : weapons) {
                    if ("missile".equals(w.type())) continue; // missiles are not shell stacks
                    for (var e : w.shells().entrySet()) {
                        // The key keeps the full caliber, so 12.7 and 12.9 with the same shell get
                        // separate stacks. Only the first one seen per key gets a stack, and its
                        // displayName is used.
                        String key = w.caliberMm() + ":" + e.getKey();
                        if (!seen.add(key)) continue;
                        // The weapon type is passed on so the model can depend on it; for example,
                        // every rocket weapon's shells get the rocket shell model.
                        out.add(shellStack(w.caliberMm(), e.getKey(), 1, w.type(),
                                e.getValue().displayName()));
                    }
                }
            }
        }
        return out;
    }

    /** A shell ammo stack carrying caliber + shell name as item components. */
    public static class_1799 shellStack(double caliberMm, String shellName, int count) {
        // This public form passes no weapon type. The empty type normalises to an empty token, so
        // the model is chosen from the shell name alone and no pack name is added to the label.
        return shellStack(caliberMm, shellName, count, "");
    }

    /** A one-shell model sample for UI and previews. */
    public static class_1799 shellIconStack(String weaponType, String shellName) {
        // Uses caliber 0, so the label reads e.g. "0mm HEAT"; only the model choice depends on the
        // weapon type.
        return shellStack(0.0D, shellName, 1, weaponType);
    }

    private static class_1799 shellStack(double caliberMm, String shellName, int count,
                                        String weaponType) {
        return shellStack(caliberMm, shellName, count, weaponType, null);
    }

    /**
     * Builds every shell stack: caliber and shell name go into components, then the model id and
     * the name label are derived from them.
     */
    private static class_1799 shellStack(double caliberMm, String shellName, int count,
                                        String weaponType, String specificName) {
        var stack = new class_1799(SHELL, count);
        stack.method_57379(WTMCComponents.SHELL_CALIBER, caliberMm);
        stack.method_57379(WTMCComponents.SHELL_NAME, shellName);
        stack.method_57379(class_9334.field_54199, shellModelIdFor(weaponType, shellName));
        stack.method_57379(class_9334.field_49631,
                class_2561.method_43470(shellDisplayLabel(caliberMm, shellName, specificName)).method_27694(s -> s.method_10978(false)));
        return stack;
    }

    static String shellDisplayLabel(double caliberMm, String shellName, String specificName) {
        // The int cast truncates the caliber: 12.7 with "AP" gives "12mm AP". With a specific name
        // of "M8" the label becomes "12mm AP - M8", while a specific name of "ap" is dropped as a
        // case-insensitive repeat.
        String generic = (int) caliberMm + "mm " + shellName;
        return specificName != null && !specificName.isBlank()
                && !specificName.equalsIgnoreCase(shellName)
                ? generic + " - " + specificName : generic;
    }

    /**
     * Builds one missile stack per pylon-mounted missile part, identified by pack id plus part id;
     * a repeated full id is skipped.
     */
    private static List<class_1799> missileStacks() {
        List<class_1799> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (var pack : WTMCMod.partRegistry().packsById().values()) {
            for (var def : pack.parts().values()) {
                if (!isPylonMissile(def)) continue;
                String fullId = pack.id() + ":" + def.id();
                if (!seen.add(fullId)) continue;
                out.add(missileStack(fullId, def.name(), 1));
            }
        }
        return out;
    }

    /**
     * Only the main weapon is checked: it must have type missile, and the part needs a node with
     * id mount and type pylon. Extra weapons are not considered.
     */
    public static boolean isPylonMissile(PartDef def) {
        if (def.weapon() == null || !"missile".equals(def.weapon().type())) return false;
        for (var n : def.nodes()) {
            if ("mount".equals(n.id()) && "pylon".equals(n.type())) return true;
        }
        return false;
    }

    public static class_1799 missileStack(String partFullId, String displayName, int count) {
        var stack = new class_1799(MISSILE, count);
        stack.method_57379(WTMCComponents.MISSILE_PART_ID, partFullId);
        stack.method_57379(class_9334.field_54199, missileModelIdFor(partFullId));
        stack.method_57379(class_9334.field_49631,
                class_2561.method_43470(displayName).method_27694(s -> s.method_10978(false)));
        return stack;
    }

    /** Picks the item model for a shell from its weapon type and shell name. */
    static class_2960 shellModelIdFor(String weaponType, String shellName) {
        // Checks run in order and the first match wins: rocket weapon type, then the named
        // missiles, then APFSDS/APDS, HEAT, HE and AP, else the generic shell. Order matters
        // because the tokens overlap: "HEAT" is caught before the HE test, and "APFSDS" before the
        // AP test.
        String type = normalizeModelToken(weaponType);
        String name = normalizeModelToken(shellName);
        if ("ROCKET".equals(type)) return id("shell_rocket");
        if (name.contains("R73")) return id("missile_r73");
        if (name.contains("R77")) return id("missile_r77");
        if (name.contains("KH31")) return id("missile_kh31");
        if (name.contains("APFSDS") || name.contains("APDS")) return id("shell_apfsds");
        if (name.contains("HEAT")) return id("shell_heat");
        // The HE_ / HE- prefixes are read before normalisation, which drops the separator.
        String upper = shellName == null ? "" : shellName.toUpperCase(java.util.Locale.ROOT);
        // "HE" and "HE_FRAG" both map to shell_he. "HEFRAG" has no separator and does not equal
        // HE, so it falls through the AP test to the generic model.
        if (name.equals("HE") || upper.startsWith("HE_") || upper.startsWith("HE-")) return id("shell_he");
        // Any remaining name containing AP, e.g. "APHE" or "APCBC", gets the AP model.
        if (name.contains("AP")) return id("shell_ap");
        return id("shell");
    }

    /** Picks the item model for a missile from its part id. */
    static class_2960 missileModelIdFor(String partFullId) {
        // Matching is on the end of the token, and the colon is kept, so "wtmc:r-73" becomes
        // "WTMC:R73" and gets the R73 model.
        String token = normalizeModelToken(partFullId);
        if (token.endsWith("R73")) return id("missile_r73");
        if (token.endsWith("R77")) return id("missile_r77");
        if (token.endsWith("KH31")) return id("missile_kh31");
        if (token.endsWith("ATAKA9M120")) return id("missile_ataka");
        return id("missile");
    }

    /**
     * Upper-cases with the root locale and strips hyphens, underscores and spaces. Null gives an
     * empty string, which matches none of the named checks.
     */
    private static String normalizeModelToken(String value) {
        if (value == null) return "";
        return value.toUpperCase(java.util.Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "");
    }

    public static boolean matchesMissile(class_1799 stack, String partFullId) {
        // Empty stacks and non-missile items never match; the part id must equal the stored id
        // exactly, with no normalisation.
        if (stack.method_7960() || !stack.method_31574(MISSILE)) return false;
        return partFullId.equals(stack.method_58694(WTMCComponents.MISSILE_PART_ID));
    }

    /** The pack-defined display name for a shell stack's caliber and shell name, or null. */
    static String specificShellName(class_1799 stack) {
        // Scans every pack on each call. The first weapon with exactly the same caliber and a
        // non-blank displayName wins. Like the shellStacks key, the caliber is not truncated.
        if (stack == null || stack.method_7960() || !stack.method_31574(SHELL)) return null;
        Double caliber = stack.method_58694(WTMCComponents.SHELL_CALIBER);
        String shellName = stack.method_58694(WTMCComponents.SHELL_NAME);
        // A stack missing either component gets no pack name.
        if (caliber == null || shellName == null) return null;
        for (var pack : WTMCMod.partRegistry().packsById().values()) {
            for (var def : pack.parts().values()) {
                var weapons = new java.util.ArrayList<PartDef.Weapon>();
                if (def.weapon() != null) weapons.add(def.weapon());
                weapons.addAll(def.extraWeapons());
                for (var weapon : weapons) {
                    // Double.compare needs exact equality, so a stack made with 12.7 won't match a
                    // weapon declaring 12.70001.
                    if (Double.compare(weapon.caliberMm(), caliber) != 0) continue;
                    var shell = weapon.shells().get(shellName);
                    if (shell != null && shell.displayName() != null && !shell.displayName().isBlank()) {
                        return shell.displayName();
                    }
                }
            }
        }
        return null;
    }

    public static boolean matchesShell(class_1799 stack, double caliberMm, String shellName) {
        if (stack.method_7960() || !stack.method_31574(SHELL)) return false;
        Double c = stack.method_58694(WTMCComponents.SHELL_CALIBER);
        String n = stack.method_58694(WTMCComponents.SHELL_NAME);
        // Uses the same exact-caliber rule as specificShellName, and the shell name comparison is
        // case-sensitive; a stack without both components never matches.
        return c != null && Double.compare(c, caliberMm) == 0 && shellName.equals(n);
    }

    private static class_2960 id(String p) {
        return class_2960.method_60655("wtmc", p);
    }
}
