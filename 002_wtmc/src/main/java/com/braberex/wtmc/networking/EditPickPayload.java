/*
 * Carries the part id the builder picked, as one string under the id wtmc:edit_pick. The attach
 * payload that follows names only the place to attach, so this pick is the step that fixes which
 * part goes there.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モード: 部品 (partId) のピック。取り付けは {@link EditAttachPayload} で行う。
 */
public record EditPickPayload(String partId) implements class_8710 {

    public static final class_8710.class_9154<EditPickPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_pick"));

    public static final class_9139<class_9129, EditPickPayload> CODEC =
            class_8710.method_56484(EditPickPayload::write, EditPickPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditPickPayload read(class_2540 buf) {
        return new EditPickPayload(buf.method_19772());
    }

    public void write(class_2540 buf) {
        buf.method_10814(partId);
    }
}
