/*
 * An empty undo signal for builder mode under the id wtmc:edit_undo. Nothing is written or read,
 * so the receiver decides which edit to undo from its own state.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モード: 直前の編集の取り消し。中身は持たない。
 */
public record EditUndoPayload() implements class_8710 {

    public static final class_8710.class_9154<EditUndoPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_undo"));

    public static final class_9139<class_9129, EditUndoPayload> CODEC =
            class_8710.method_56484(EditUndoPayload::write, EditUndoPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditUndoPayload read(class_2540 buf) {
        return new EditUndoPayload();
    }

    public void write(class_2540 buf) {}
}
