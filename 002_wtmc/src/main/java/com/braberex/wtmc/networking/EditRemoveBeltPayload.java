/*
 * Carries the position of the belt to remove, as one int under the id wtmc:edit_remove_belt. The
 * index is not range-checked here; checking it against the current belt list, including negative
 * values, is up to the receiver.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モード: index 番目のベルトを取り除く。
 */
public record EditRemoveBeltPayload(int index) implements class_8710 {

    public static final class_8710.class_9154<EditRemoveBeltPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_remove_belt"));

    public static final class_9139<class_9129, EditRemoveBeltPayload> CODEC =
            class_8710.method_56484(EditRemoveBeltPayload::write, EditRemoveBeltPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditRemoveBeltPayload read(class_2540 buf) {
        return new EditRemoveBeltPayload(buf.method_10816());
    }

    public void write(class_2540 buf) {
        buf.method_10804(index);
    }
}
