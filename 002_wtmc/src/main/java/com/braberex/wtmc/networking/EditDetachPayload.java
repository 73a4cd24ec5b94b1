/*
 * Carries a builder-mode detach request for one node, identified by its key, as a single string
 * under the id wtmc:edit_detach.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モード: nodeKey のノードを取り外す。
 */
public record EditDetachPayload(String nodeKey) implements class_8710 {

    public static final class_8710.class_9154<EditDetachPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_detach"));

    public static final class_9139<class_9129, EditDetachPayload> CODEC =
            class_8710.method_56484(EditDetachPayload::write, EditDetachPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditDetachPayload read(class_2540 buf) {
        return new EditDetachPayload(buf.method_19772());
    }

    public void write(class_2540 buf) {
        buf.method_10814(nodeKey);
    }
}
