/*
 * One battle-status snapshot of seven ints, sent under the id wtmc:battle_status. CODEC ties write
 * and read to that id, and both handle the fields in record order: red and blue tickets, red and
 * blue captures, neutral points, then the receiver's own kills and SP.
 */
package com.braberex.wtmc.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * バトルステータスのペイロード: 両陣営のチケット・占領数、中立の拠点数、
 * 受信プレイヤー自身の撃破数と SP。
 */
public record BattleStatusPayload(int redTickets, int blueTickets, int redCaps, int blueCaps,
                                  int neutralCaps, int yourKills, int yourSp)
        implements class_8710 {

    public static final class_8710.class_9154<BattleStatusPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("wtmc", "battle_status"));

    public static final class_9139<class_9129, BattleStatusPayload> CODEC =
            class_8710.method_56484(BattleStatusPayload::write, BattleStatusPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static BattleStatusPayload read(class_2540 buf) {
        // Java evaluates constructor arguments left to right, so these seven reads line up with
        // the write order; reordering either side or the record components would shift every
        // value.
        return new BattleStatusPayload(buf.method_10816(), buf.method_10816(), buf.method_10816(),
                buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816());
    }

    public void write(class_2540 buf) {
        buf.method_10804(redTickets);
        buf.method_10804(blueTickets);
        buf.method_10804(redCaps);
        buf.method_10804(blueCaps);
        buf.method_10804(neutralCaps);
        buf.method_10804(yourKills);
        buf.method_10804(yourSp);
    }
}
