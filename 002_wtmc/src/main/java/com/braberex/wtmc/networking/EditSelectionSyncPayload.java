/*
 * Carries the current builder-mode selection, a part id and a mount type, as two strings under the
 * id wtmc:edit_selection_sync. Empty strings mean nothing is selected, which is what cleared
 * builds.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モードの現在の選択 (部品 id と取り付け種別) を同期する。
 * 空文字は選択なしを表す。
 */
public record EditSelectionSyncPayload(String partId, String mountType)
        implements class_8710 {

    /** 選択なしの同期。 */
    public static EditSelectionSyncPayload cleared() {
        // Both fields are empty, because no null is sent here: the string writes need real values,
        // and empty is the agreed marker for no selection.
        return new EditSelectionSyncPayload("", "");
    }

    public static final class_8710.class_9154<EditSelectionSyncPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_selection_sync"));

    public static final class_9139<class_9129, EditSelectionSyncPayload> CODEC =
            class_8710.method_56484(EditSelectionSyncPayload::write, EditSelectionSyncPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditSelectionSyncPayload read(class_2540 buf) {
        // The part id is read before the mount type, matching write.
        return new EditSelectionSyncPayload(buf.method_19772(), buf.method_19772());
    }

    public void write(class_2540 buf) {
        buf.method_10814(partId);
        buf.method_10814(mountType);
    }
}
