/*
 * An empty signal packet under the id wtmc:bomb_release: the id alone carries the meaning. write
 * emits nothing, and read consumes nothing and returns a fresh instance.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 爆弾投下のペイロード。中身は持たない。
 */
public record BombReleasePayload() implements class_8710 {

    public static final class_8710.class_9154<BombReleasePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "bomb_release"));

    public static final class_9139<class_9129, BombReleasePayload> CODEC =
            class_8710.method_56484(BombReleasePayload::write, BombReleasePayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static BombReleasePayload read(class_2540 buf) {
        return new BombReleasePayload();
    }

    public void write(class_2540 buf) {}
}
