/*
 * Holds a vehicle blueprint as a share-code string in an item component and, when the item is
 * used, decodes it and spawns a vehicle entity five blocks in front of the player. readBlueprint
 * and writeBlueprint are the only bridge between a stack and a Blueprint here. Both the use
 * handler and the tooltip builder go through readBlueprint, so a missing, empty or undecodable
 * code is treated the same way in both. Spawning happens only on the server and is refused when
 * the command validation reports blocking issues.
 */
package com.braberex.wtmc.item;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.command.WTMCCommands;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.WTMCEntities;
import com.braberex.wtmc.vehicle.YawSnap;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * 設計図アイテム。
 * <p>
 * 設計図はシェアコードとしてアイテムのデータコンポーネントに保持される。右クリックすると
 * その設計図から {@linkplain VehicleEntity 車両エンティティ} をプレイヤーの正面にスポーンする
 * (アイテムは消費しない)。
 */
public class BlueprintItem extends class_1792 {

    /**
     * Whatever stack size the caller's settings carry, it is overridden to one here.
     */
    public BlueprintItem(class_1792.class_1793 settings) {
        // 設計図は一点物扱いで繋げない
        super(settings.method_7889(1));
    }

    /** スタックから設計図を読む。コードが無いか読めなければ null。 */
    public static Blueprint readBlueprint(class_1799 stack) {
        String code = stack.method_58694(WTMCComponents.BLUEPRINT_CODE);
        if (code == null || code.isEmpty()) {
            return null;
        }
        // Only IOException from decoding is turned into null; any other exception from the decoder
        // reaches the caller.
        try {
            return BlueprintIO.fromShareCode(code);
        } catch (IOException e) {
            return null;
        }
    }

    /** スタックへ設計図を書き込む。 */
    public static void writeBlueprint(class_1799 stack, Blueprint bp) throws IOException {
        // The share code is encoded before the component is set, so if encoding throws, the stack
        // keeps its previous code untouched.
        stack.method_57379(WTMCComponents.BLUEPRINT_CODE, BlueprintIO.toShareCode(bp));
    }

    @Override
    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        Blueprint bp = readBlueprint(stack);
        // A stack without a readable blueprint ends the use here, on either side, with no message
        // to the player.
        if (bp == null) {
            return class_1269.field_5811;
        }
        // On the client this branch is skipped and the method falls through to the same result a
        // successful spawn returns; only the server creates the entity.
        if (world instanceof class_3218 serverWorld && user instanceof class_3222 player) {
            // 組み立て不能 (禁則) 設計図はスポーンしない — コマンドと同じ検査を使う
            List<ValidationIssue> blockers = WTMCCommands.blockingIssues(bp);
            if (!blockers.isEmpty()) {
                // Only the first blocking issue is shown, even when several are returned.
                player.method_7353(class_2561.method_43470(
                        "[wtmc] スポーン不可: " + blockers.get(0)), false);
                return class_1269.field_5814;
            }
            // 置き場所はプレイヤー正面 (水平方向) の 5 ブロック先
            class_243 look = user.method_5828(1.0f);
            class_243 flat = new class_243(look.field_1352, 0, look.field_1350);
            // Looking straight up or down leaves almost no horizontal component, so the direction
            // falls back to +Z. For example, look (0.6, -0.8, 0) flattens to (0.6, 0, 0),
            // normalizes to (1, 0, 0), and the vehicle lands 5 blocks along +X.
            if (flat.method_1027() < 1.0e-6) {
                flat = new class_243(0, 0, 1);
            }
            class_243 pos = user.method_73189().method_1019(flat.method_1029().method_1021(5.0));
            // 向きはプレイヤーの yaw を軸並びへ揃える (YawSnap)
            VehicleEntity entity = new VehicleEntity(WTMCEntities.VEHICLE, serverWorld);
            // Pitch is always zero; yaw is the player's yaw snapped by YawSnap.
            entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350,
                    YawSnap.snapYawToAxis(user.method_36454()), 0.0F);
            // The blueprint is set before the entity is added, so it enters the world already
            // carrying its design.
            entity.setBlueprint(bp);
            // If the world refuses the entity, the player gets a message and the use fails; the
            // item is not consumed in either case.
            if (!serverWorld.method_8649(entity)) {
                player.method_7353(class_2561.method_43470(
                        "[wtmc] スポーン失敗 (world rejected the entity)"), false);
                return class_1269.field_5814;
            }

            Blueprint.Meta m = bp.meta();
            String name = (m != null && m.name() != null) ? m.name() : "(unnamed)";
            player.method_7353(class_2561.method_43470(
                    "[wtmc] '" + name + "' をスポーンしました"), true);
            return class_1269.field_5812;
        }
        return class_1269.field_5812;
    }

    @Override
    public void method_67187(class_1799 stack, class_1792.class_9635 ctx,
                             class_10712 display,
                             Consumer<class_2561> tooltip,
                             class_1836 type) {
        // Builds up to three lines: the name, falling back to "(unnamed)", then "by" with the
        // author or "?", then the vehicle class, which is shown only when the metadata has one.
        Blueprint bp = readBlueprint(stack);
        if (bp == null) {
            tooltip.accept(class_2561.method_43470("(empty blueprint)").method_27692(class_124.field_1080));
            return;
        }
        Blueprint.Meta meta = bp.meta();
        String name = meta != null && meta.name() != null ? meta.name() : "(unnamed)";
        String author = meta != null && meta.author() != null ? meta.author() : "?";
        tooltip.accept(class_2561.method_43470(name).method_27692(class_124.field_1075));
        tooltip.accept(class_2561.method_43470("by " + author).method_27692(class_124.field_1080));
        if (meta != null && meta.vehicleClass() != null) {
            tooltip.accept(class_2561.method_43470("class: " + meta.vehicleClass()).method_27692(class_124.field_1063));
        }
    }
}
