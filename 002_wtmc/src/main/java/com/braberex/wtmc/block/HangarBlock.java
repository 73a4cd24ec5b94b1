/*
 * Handles a right-click on the hangar. On the server side, with a class_3222 player, it looks up
 * that player's edit session by UUID in EditSessionManager. If a session exists, it reports the
 * session's part and module counts and its validation result. If not, it loads a blueprint from a
 * held BlueprintItem and registers a new EditSession, or sends help text when no blueprint item is
 * held. Every path returns the same class_1269.field_5812 value, so the outcome shows only in chat
 * messages and session state.
 */
package com.braberex.wtmc.block;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintEditor;
import com.braberex.wtmc.blueprint.Limits;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.edit.EditSession;
import com.braberex.wtmc.edit.EditSessionManager;
import com.braberex.wtmc.item.BlueprintItem;
import com.braberex.wtmc.vehicle.YawSnap;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/**
 * The hangar block. A right-click reports the status of the player's
 * current edit session, or, if there is none, starts one from a held
 * blueprint item.
 *
 * <p>A new session's placement point is the block centre raised by two
 * blocks.
 */
public class HangarBlock extends class_2248 {

    public HangarBlock(class_4970.class_2251 props) {
        super(props);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_3965 hit) {
        if (level.method_8608()) return class_1269.field_5812;

        // The pattern binding supplies the class_3218 that startSessionFromBlueprint needs. A
        // level of any other type ends the interaction silently.
        if (!(level instanceof class_3218 serverLevel)) return class_1269.field_5812;
        // This check only filters players; later code keeps using the class_1657 reference.
        if (!(player instanceof class_3222)) return class_1269.field_5812;

        UUID id = player.method_5667();
        EditSession existing = EditSessionManager.get(id);

        // An existing session takes precedence and the hand is never read, so right-clicking with
        // a different blueprint does not replace the current session.
        if (existing != null) {
            // Already editing: just report the session's status.
            reportStatus(player, existing);
            return class_1269.field_5812;
        }

        // Look at what's in the hand.
        class_1799 hand = player.method_5998(class_1268.field_5808);
        if (hand.method_7909() instanceof BlueprintItem) {
            // Load the blueprint from the held item.
            Blueprint bp = BlueprintItem.readBlueprint(hand);
            // A null result from readBlueprint is treated as an empty item, and no session is
            // created.
            if (bp == null) {
                player.method_7353(class_2561.method_43470("That blueprint item is empty.")
                        .method_27692(class_124.field_1061), false);
                return class_1269.field_5812;
            }
            startSessionFromBlueprint(player, serverLevel, pos, bp);
            return class_1269.field_5812;
        }

        // No blueprint item: show the empty-handed help.
        player.method_7353(class_2561.method_43470(
                "Empty-handed: use /wtmc edit start <hullId> to begin a new design, "
                + "or hold a WTMC blueprint item and right-click again to load it.")
                .method_27692(class_124.field_1054), false);
        return class_1269.field_5812;
    }

    /** Start a fresh edit session from a stored blueprint. */
    private void startSessionFromBlueprint(class_1657 player, class_3218 level, class_2338 pos,
                                            Blueprint bp) {
        BlueprintEditor editor = BlueprintEditor.forExisting(
                bp, WTMCMod.partRegistry());
        // For example, pos (10, 64, -3) gives (10.5, 66.5, -2.5), the centre of the clicked block
        // plus 2.0 on y.
        class_243 eye = class_243.method_24953(pos).method_1031(0.0, 2.0, 0.0);
        // The same partRegistry feeds both the editor and the session. The facing is the player's
        // yaw after YawSnap.snapYawToAxis.
        EditSession session = EditSession.start(
                player.method_5667(), editor,
                WTMCMod.partRegistry(),
                level, eye, YawSnap.snapYawToAxis(player.method_36454()));
        // The session takes over the blueprint's meta. The message below prints '?' for the name
        // when meta is null.
        session.adoptMeta(bp.meta());
        // Registering under the player's UUID is what sends the next right-click into the
        // reportStatus branch.
        EditSessionManager.start(player.method_5667(), session);
        player.method_7353(class_2561.method_43470(
                "Started editing '" + (bp.meta() != null ? bp.meta().name() : "?") + "'.")
                .method_27692(class_124.field_1060), false);
    }

    /** Report part/module counts and validation results of the player's session. */
    private void reportStatus(class_1657 player, EditSession session) {
        BlueprintEditor ed = session.editor();
        player.method_7353(class_2561.method_43470(
                "Already editing: " + ed.parts().size() + " part(s), "
                + ed.modules().size() + " module(s)."), false);
        // Validation runs fresh on every status request against Limits.defaults(). Only the issue
        // count is shown here; the message points to the command for details.
        List<ValidationIssue> issues = ed.validate(session.registry(), Limits.defaults());
        if (issues.isEmpty()) {
            player.method_7353(class_2561.method_43470("No validation issues.")
                    .method_27692(class_124.field_1060), false);
        } else {
            player.method_7353(class_2561.method_43470(
                    issues.size() + " validation issue(s); see /wtmc edit status.")
                    .method_27692(class_124.field_1054), false);
        }
    }
}
