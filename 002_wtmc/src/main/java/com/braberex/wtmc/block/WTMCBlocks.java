/*
 * Creates the hangar block and its item under the shared id wtmc:hangar, stores them in the public
 * static fields, and adds the item to the creative tab keyed wtmc:tab. register() must run before
 * anything reads HANGAR or HANGAR_ITEM, which stay null until then.
 */
package com.braberex.wtmc.block;

import com.braberex.wtmc.WTMCMod;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Registers the hangar block and its block item, and adds the item to the
 *  WTMC creative tab. */
public final class WTMCBlocks {
    private WTMCBlocks() {}

    public static HangarBlock HANGAR;
    public static class_1747 HANGAR_ITEM;

    private static class_2960 id(String path) {
        return class_2960.method_60655("wtmc", path);
    }

    public static void register() {
        // Hangar block + its block item.
        class_2960 hangarId = id("hangar");
        class_5321<class_2248> hangarKey = class_5321.method_29179(class_7924.field_41254, hangarId);
        // The settings start from those of class_2246.field_10340 and override three of them. The
        // final call binds them to hangarKey, the same key passed to method_39197 below.
        class_4970.class_2251 props = class_4970.class_2251.method_9630(class_2246.field_10340)
                .method_31710(class_3620.field_16023)
                .method_9626(class_2498.field_11544)
                .method_9632(3.0f)
                .method_63500(hangarKey);

        HANGAR = class_2378.method_39197(class_7923.field_41175, hangarKey, new HangarBlock(props));

        // The item key reuses hangarId, so the block and item share the path 'hangar' in their
        // separate registries. The item settings are bound to this key too.
        class_5321<class_1792> hangarItemKey = class_5321.method_29179(class_7924.field_41197, hangarId);
        // HANGAR must already be assigned here, because the class_1747 wraps it.
        HANGAR_ITEM = class_2378.method_39197(class_7923.field_41178, hangarItemKey,
                new class_1747(HANGAR, new class_1792.class_1793().method_63686(hangarItemKey)));

        // Add the hangar to the WTMC creative tab.
        class_5321<class_1761> tabKey = class_5321.method_29179(
                class_7924.field_44688, id("tab"));
        // The listener appends HANGAR_ITEM whenever that tab's entries are built. It only adds to
        // the tab with this key; no tab is created here.
        ItemGroupEvents.modifyEntriesEvent(tabKey).register(entries ->
                entries.method_45421(HANGAR_ITEM));

        WTMCMod.LOGGER.info("[wtmc] Blocks registered: hangar");
    }
}
