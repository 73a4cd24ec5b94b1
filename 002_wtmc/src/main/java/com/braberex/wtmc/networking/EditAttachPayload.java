/*
 * Carries a builder-mode attach request under the id wtmc:edit_attach, as two strings: the parent
 * node key, then the connection point id on that node. The part being attached is whatever an
 * earlier pick selected, not a field of this payload.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モード: 部品を親ノード (parentNodeKey) の接続点 (parentNodeId) へ取り付ける。
 */
public record EditAttachPayload(String parentNodeKey, String parentNodeId) implements class_8710 {

    public static final class_8710.class_9154<EditAttachPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_attach"));

    public static final class_9139<class_9129, EditAttachPayload> CODEC =
            class_8710.method_56484(EditAttachPayload::write, EditAttachPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditAttachPayload read(class_2540 buf) {
        // The reads run left to right in the same order as write; swapping either side would
        // exchange the node key and the connection point.
        return new EditAttachPayload(buf.method_19772(), buf.method_19772());
    }

    public void write(class_2540 buf) {
        buf.method_10814(parentNodeKey);
        buf.method_10814(parentNodeId);
    }
}
