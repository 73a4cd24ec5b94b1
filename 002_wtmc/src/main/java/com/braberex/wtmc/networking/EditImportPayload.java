/*
 * Carries a share code for builder mode to import, as one string under the id wtmc:edit_import.
 * Unlike the other edit payloads, it reads and writes with an explicit length limit.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** 構築者モード: 共有コードを読み込ませる。 */
public record EditImportPayload(String code) implements class_8710 {

    public static final class_8710.class_9154<EditImportPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_import"));

    public static final class_9139<class_9129, EditImportPayload> CODEC =
            class_8710.method_56484(EditImportPayload::write, EditImportPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditImportPayload read(class_2540 buf) {
        return new EditImportPayload(buf.method_10800(1048576)); // 共有コードは長くなりうるので上限を大きく取る
    }

    public void write(class_2540 buf) {
        // write uses the same 1048576 limit as read, so any code the sender manages to write can
        // also be read back.
        buf.method_10788(code, 1048576);
    }
}
