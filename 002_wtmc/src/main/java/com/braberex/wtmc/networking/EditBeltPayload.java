/*
 * Carries a builder-mode belt-add request under the id wtmc:edit_belt. The ordered node keys
 * travel as a single comma-joined string, which read splits back into a list.
 */
package com.braberex.wtmc.networking;

import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 構築者モード: ベルトの追加。対象 nodeKey の順序つき列をカンマ区切りの 1 文字列で送る。
 */
public record EditBeltPayload(List<String> nodeKeys) implements class_8710 {

    public static final class_8710.class_9154<EditBeltPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "edit_belt"));

    public static final class_9139<class_9129, EditBeltPayload> CODEC =
            class_8710.method_56484(EditBeltPayload::write, EditBeltPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static EditBeltPayload read(class_2540 buf) {
        String csv = buf.method_19772();
        // Splitting with -1 keeps trailing empty keys, so "a,b," gives [a, b, ""], while an empty
        // string becomes an empty list rather than [""]. Keys must not contain commas, and a list
        // holding just one empty key arrives empty. The list read back cannot be modified.
        List<String> keys = csv.isEmpty() ? List.of() : List.of(csv.split(",", -1));
        return new EditBeltPayload(keys);
    }

    public void write(class_2540 buf) {
        buf.method_10814(String.join(",", nodeKeys));
    }
}
