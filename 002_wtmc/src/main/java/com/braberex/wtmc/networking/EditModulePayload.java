/*
 * Carries a builder-mode module change under the id wtmc:edit_module: the node key, the slot id,
 * the module id and the load list. All four are plain strings written and read in that order, and
 * loadCsv is sent as is, with no splitting here.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モード: ノード (nodeKey) のスロット (slotId) へモジュール (moduleId) を設定する。
 * loadCsv は装填内容をカンマ区切りで表した文字列。
 */
public record EditModulePayload(String nodeKey, String slotId, String moduleId, String loadCsv)
        implements class_8710 {

    public static final class_8710.class_9154<EditModulePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_module"));

    public static final class_9139<class_9129, EditModulePayload> CODEC =
            class_8710.method_56484(EditModulePayload::write, EditModulePayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditModulePayload read(class_2540 buf) {
        // Left-to-right argument evaluation keeps these four reads aligned with the four writes; a
        // reorder on either side would mix up node, slot, module and load.
        return new EditModulePayload(buf.method_19772(), buf.method_19772(), buf.method_19772(),
                buf.method_19772());
    }

    public void write(class_2540 buf) {
        buf.method_10814(nodeKey);
        buf.method_10814(slotId);
        buf.method_10814(moduleId);
        buf.method_10814(loadCsv);
    }
}
