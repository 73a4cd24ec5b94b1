package com.braberex.wtmc.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintEditor;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.blueprint.BlueprintValidator;
import com.braberex.wtmc.blueprint.Limits;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.core.WTMCPaths;
import com.braberex.wtmc.edit.EditSession;
import com.braberex.wtmc.edit.EditSessionManager;
import com.braberex.wtmc.networking.EditPickPayload;
import com.braberex.wtmc.networking.EditSelectionSyncPayload;
import com.braberex.wtmc.networking.NodeAddedSyncPayload;
import com.braberex.wtmc.networking.NodeAdjustModeSyncPayload;
import com.braberex.wtmc.networking.NodeRemoveModeSyncPayload;
import com.braberex.wtmc.networking.WTMCNetworking;
import com.braberex.wtmc.part.NodeTypes;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartDefWriter;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.NodeAddRaycast;
import com.braberex.wtmc.vehicle.YawSnap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.joml.Vector3f;

/**
 * {@code /wtmc edit start <HULL> | status | pick <PART> | undo | export | save <NAME> | end |
 * addnode <TYPE> | removenode | savenode | mirror <NODEKEY> <true|false> |
 * viewpos <INDEX> <X> <Y> <Z> | viewdist <INDEX> <DIST> | clearview | removeview <INDEX> |
 * beltoffsetx <INDEX> <X> | beltwidth <INDEX> <W> | beltthickness <INDEX> <T>}.
 */
public final class WTMCEditCommands {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private WTMCEditCommands() {}

    /** A subcommand that needs the player's live edit session. */
    private interface SessionCommand {
        int run(CommandContext<class_2168> ctx, class_3222 player, EditSession session)
            throws CommandSyntaxException;
    }

    public static LiteralArgumentBuilder<class_2168> buildEditSubtree() {
        return class_2170.method_9247("edit")
            .then(class_2170.method_9247("start")
                .then(class_2170.method_9244("hullId", class_2232.method_9441())
                    .executes(WTMCEditCommands::start)))
            .then(class_2170.method_9247("status")
                .executes(ctx -> withSession(ctx, WTMCEditCommands::status)))
            .then(class_2170.method_9247("pick")
                .then(class_2170.method_9244("partId", class_2232.method_9441())
                    .executes(ctx -> withSession(ctx, WTMCEditCommands::pick))))
            .then(class_2170.method_9247("undo")
                .executes(ctx -> withSession(ctx, WTMCEditCommands::undo)))
            .then(class_2170.method_9247("export")
                .executes(ctx -> withSession(ctx, WTMCEditCommands::export)))
            .then(class_2170.method_9247("save")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .executes(ctx -> withSession(ctx, WTMCEditCommands::save))))
            .then(class_2170.method_9247("end")
                .executes(WTMCEditCommands::end))
            .then(class_2170.method_9247("addnode")
                .then(class_2170.method_9244("type", StringArgumentType.word())
                    .executes(ctx -> withSession(ctx, WTMCEditCommands::addNode))))
            .then(class_2170.method_9247("removenode")
                .executes(ctx -> withSession(ctx, WTMCEditCommands::removeNode)))
            .then(class_2170.method_9247("savenode")
                .executes(ctx -> withSession(ctx, WTMCEditCommands::saveNode)))
            .then(class_2170.method_9247("mirror")
                .then(class_2170.method_9244("nodeKey", StringArgumentType.word())
                    .then(class_2170.method_9244("mirrored", StringArgumentType.word())
                        .executes(ctx -> withSession(ctx, WTMCEditCommands::mirror)))))
            .then(class_2170.method_9247("viewpos")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(0))
                    .then(class_2170.method_9244("x", DoubleArgumentType.doubleArg())
                        .then(class_2170.method_9244("y", DoubleArgumentType.doubleArg())
                            .then(class_2170.method_9244("z", DoubleArgumentType.doubleArg())
                                .executes(ctx -> withSession(ctx, WTMCEditCommands::viewPos)))))))
            .then(class_2170.method_9247("viewdist")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(0))
                    .then(class_2170.method_9244("dist", DoubleArgumentType.doubleArg())
                        .executes(ctx -> withSession(ctx, WTMCEditCommands::viewDist)))))
            .then(class_2170.method_9247("clearview")
                .executes(ctx -> withSession(ctx, WTMCEditCommands::clearView)))
            .then(class_2170.method_9247("removeview")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer(0))
                    .executes(ctx -> withSession(ctx, WTMCEditCommands::removeView))))
            // Belt indices are not bounded here: the editor reports an index that does not exist.
            .then(class_2170.method_9247("beltoffsetx")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer())
                    .then(class_2170.method_9244("value", DoubleArgumentType.doubleArg())
                        .executes(ctx -> withSession(ctx, (c, p, s) -> belt(c, s, "offsetX"))))))
            .then(class_2170.method_9247("beltwidth")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer())
                    .then(class_2170.method_9244("value", DoubleArgumentType.doubleArg())
                        .executes(ctx -> withSession(ctx, (c, p, s) -> belt(c, s, "width"))))))
            .then(class_2170.method_9247("beltthickness")
                .then(class_2170.method_9244("index", IntegerArgumentType.integer())
                    .then(class_2170.method_9244("value", DoubleArgumentType.doubleArg())
                        .executes(ctx -> withSession(ctx, (c, p, s) -> belt(c, s, "thickness"))))));
    }

    /**
     * Runs the subcommand against the player's session. The session is looked up the same way
     * the edit packets do it, so a session whose vehicle is gone counts as none.
     */
    private static int withSession(CommandContext<class_2168> ctx, SessionCommand command)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        class_3222 player = source.method_9207();
        EditSession session = WTMCNetworking.requireSession(player);
        if (session == null) {
            source.method_9213(class_2561.method_43470(
                "No edit session. Start one with '/wtmc edit start <hullId>'."));
            return 0;
        }
        return command.run(ctx, player, session);
    }

    /** Reports the editor's issues as errors; true when there were any. */
    private static boolean refused(class_2168 source, String prefix, List<ValidationIssue> issues) {
        if (issues.isEmpty()) return false;
        source.method_9213(class_2561.method_43470(prefix + ": " + issues.size() + " issue(s):"));
        for (ValidationIssue issue : issues) {
            source.method_9213(class_2561.method_43470("  " + issue));
        }
        return true;
    }

    /** Pushes the edited blueprint to the editing vehicle and reports the change. */
    private static int changed(class_2168 source, EditSession session, String message) {
        session.resync();
        source.method_9226(() -> class_2561.method_43470(message), /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int start(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        class_3222 player = source.method_9207();
        String hullId = class_2232.method_9443(ctx, "hullId").toString();
        UUID playerId = player.method_5667();
        // Starting over would silently drop the current design, so it has to be ended first, the
        // same way the hangar block never replaces a running session.
        EditSession existing = EditSessionManager.get(playerId);
        if (existing != null) {
            source.method_9213(class_2561.method_43470(
                "Already editing (" + existing.editor().parts().size()
                    + " part(s)). End it with '/wtmc edit end' first."));
            return 0;
        }
        PartRegistry registry = WTMCMod.partRegistry();
        List<ValidationIssue> issues = new ArrayList<>();
        BlueprintEditor editor = BlueprintEditor.createNewOrNull(hullId, registry, issues);
        if (editor == null) {
            refused(source, "Cannot start a design from '" + hullId + "'", issues);
            return 0;
        }
        // The editing vehicle stands where /wtmc spawn would put a vehicle, facing the nearest
        // axis.
        EditSession session = EditSession.start(playerId, editor, registry, player.method_51469(),
            WTMCCommands.frontOfPlayer(player, 5.0), YawSnap.snapYawToAxis(player.method_36454()));
        EditSessionManager.start(playerId, session);
        source.method_9226(
            () -> class_2561.method_43470("Started a new design from '" + hullId + "'."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int status(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        BlueprintEditor ed = session.editor();
        String selected = session.selectedPartId();
        source.method_9226(() -> class_2561.method_43470(
            "Editing: " + ed.parts().size() + " part(s), " + ed.modules().size() + " module(s), "
                + ed.belts().size() + " belt(s), " + ed.views().size() + " view(s); selected part: "
                + (selected == null ? "none" : selected) + "."), false);
        // Node keys are listed because mirror addresses parts by them.
        for (Map.Entry<String, Blueprint.PartEntry> e : ed.parts().entrySet()) {
            Blueprint.PartEntry p = e.getValue();
            String line = "  " + e.getKey() + ": " + p.part()
                + (p.at() == null ? " (root)" : " at " + p.parentNodeKey() + "/" + p.parentNodeId())
                + (p.mirror() ? " (mirrored)" : "");
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        for (Map.Entry<String, Blueprint.ModuleEntry> e : ed.modules().entrySet()) {
            String line = "  " + e.getKey() + ": " + e.getValue().module();
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        List<ValidationIssue> issues = ed.validate(session.registry(), Limits.defaults());
        if (issues.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No validation issues."), false);
            return 1;
        }
        source.method_9226(
            () -> class_2561.method_43470(issues.size() + " validation issue(s):"), false);
        for (ValidationIssue issue : issues) {
            source.method_9226(() -> class_2561.method_43470("  " + issue), false);
        }
        return 1;
    }

    /** The catalog's pick: the packet handler checks the part and tells the client. */
    private static int pick(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        String partId = class_2232.method_9443(ctx, "partId").toString();
        WTMCNetworking.handlePick(player, new EditPickPayload(partId));
        // The handler reports a refusal itself and leaves the selection as it was.
        return partId.equals(session.selectedPartId()) ? 1 : 0;
    }

    /** The undo key's handler: it reports "Nothing to undo." itself. */
    private static int undo(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        boolean undoable = session.editor().canUndo();
        WTMCNetworking.handleUndo(player);
        return undoable ? 1 : 0;
    }

    private static int export(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        String code;
        try {
            code = BlueprintIO.toShareCode(session.currentBlueprint());
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470("Failed to export: " + e.getMessage()));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(
            "Share code (" + code.length() + " characters; copy it, then /wtmcc import reads it"
                + " from the clipboard):"), false);
        source.method_9226(() -> class_2561.method_43470(code), false);
        return 1;
    }

    private static int save(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        // The name becomes a file name in the blueprints folder, so it may not leave it.
        if (!name.matches("[A-Za-z0-9_-]+")) {
            source.method_9213(class_2561.method_43470(
                "Blueprint names may only use letters, digits, '_' and '-' (got '" + name + "')"));
            return 0;
        }
        // The author of a loaded design is kept; a new design has none.
        String author = session.currentBlueprint().meta().author();
        Blueprint bp = session.toSavedBlueprint(name, author);
        // Only SAVE_BLOCK stops saving: an unfinished design may be kept even if it cannot spawn.
        List<ValidationIssue> blockers = BlueprintValidator.validate(bp, session.registry(),
                Limits.defaults()).stream()
            .filter(i -> i.severity() == ValidationIssue.Severity.SAVE_BLOCK)
            .toList();
        if (refused(source, "Cannot save '" + name + "'", blockers)) return 0;
        Path file = WTMCPaths.blueprintsDir().resolve(name + ".wtbp");
        boolean replaced = Files.exists(file);
        try {
            BlueprintIO.save(bp, file);
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470(
                "Failed to save '" + name + "': " + e.getMessage()));
            return 0;
        }
        // The session now carries the saved name, so the HUD and export show it.
        session.adoptMeta(bp.meta());
        source.method_9226(() -> class_2561.method_43470(
            "Saved '" + name + "' to " + file + (replaced ? " (replaced)" : "")
                + ". Spawn it with '/wtmc spawn " + name + "'."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int end(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        UUID playerId = source.method_9207().method_5667();
        EditSession session = EditSessionManager.get(playerId);
        if (session == null) {
            source.method_9213(class_2561.method_43470("No edit session to end."));
            return 0;
        }
        // Exiting without saving discards the unsaved node changes of this design's parts;
        // savenode has already cleared those of the parts it wrote.
        for (Blueprint.PartEntry p : session.editor().parts().values()) {
            session.registry().clearNodeOverrides(p.part());
        }
        EditSessionManager.end(playerId);
        // The client's edit modes and pick belong to the ended session; a later session starts
        // without them, as the server's does.
        class_3222 player = source.method_9207();
        ServerPlayNetworking.send(player, new NodeAdjustModeSyncPayload(false));
        ServerPlayNetworking.send(player, new NodeRemoveModeSyncPayload(false));
        ServerPlayNetworking.send(player, EditSelectionSyncPayload.cleared());
        source.method_9226(() -> class_2561.method_43470(
            "Edit session ended; unsaved changes were discarded."), /*broadcastToAdmins=*/ true);
        return 1;
    }

    /** The part slot chosen by a right-click in node-adjust mode, or null after an error. */
    private static String nodeAdjustSelection(class_2168 source, EditSession session) {
        String key = session.selectedNodeKey();
        if (key == null || session.selectedFullPartId() == null) {
            source.method_9213(class_2561.method_43470(
                "No part selected for node adjust. Press N, then right-click a part."));
            return null;
        }
        return key;
    }

    private static int addNode(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        String type = StringArgumentType.getString(ctx, "type");
        if (!NodeTypes.isKnown(type)) {
            source.method_9213(class_2561.method_43470("Unknown node type '" + type + "'. Known types: "
                + String.join(", ", NodeTypes.KNOWN_TYPES) + "."));
            return 0;
        }
        String key = nodeAdjustSelection(source, session);
        if (key == null) return 0;
        // The new node goes where the crosshair meets the selected part, facing out of its
        // surface, both in the part's own frame.
        NodeAddRaycast.Hit hit = NodeAddRaycast.raycast(session.vehicle(), session.registry(), key, player);
        if (hit == null) {
            source.method_9213(class_2561.method_43470(
                "Aim at the selected part (within 6 blocks) to place the node."));
            return 0;
        }
        String full = session.selectedFullPartId();
        String nodeId = session.registry().suggestNodeId(full, type);
        if (!session.addNodeAt(type, nodeId, hit.localPos(), hit.localDir())) {
            source.method_9213(class_2561.method_43470(
                "Cannot add node '" + nodeId + "' to '" + full + "'."));
            return 0;
        }
        // The client moves its adjust target to the new node, so the move keys nudge it next.
        ServerPlayNetworking.send(player, new NodeAddedSyncPayload(key, nodeId));
        // addNodeAt has already pushed the changed part to the editing vehicle.
        source.method_9226(() -> class_2561.method_43470("Added node '" + nodeId + "' (" + type
            + ") to '" + full + "'. It applies to every vehicle using this part;"
            + " /wtmc edit savenode writes it to disk."), /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int removeNode(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        // The remove click is only handled in node-adjust mode, and turning that mode off also
        // turns remove mode off.
        if (!session.isNodeAdjustMode()) {
            source.method_9213(class_2561.method_43470(
                "Node-adjust mode is off. Press N first."));
            return 0;
        }
        boolean enabling = !session.isNodeRemoveMode();
        session.setNodeRemoveMode(enabling);
        ServerPlayNetworking.send(player, new NodeRemoveModeSyncPayload(enabling));
        source.method_9226(() -> class_2561.method_43470("Node-remove mode: "
            + (enabling ? "ON. Left-click a node to remove it." : "OFF.")), /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int saveNode(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        if (nodeAdjustSelection(source, session) == null) return 0;
        String full = session.selectedFullPartId();
        PartRegistry registry = session.registry();
        // The move keys nudge the node an attached part hangs from, so when the selected part has
        // no change of its own, its parent's part holds the one to write.
        Blueprint.PartEntry selected = session.editor().parts().get(session.selectedNodeKey());
        Blueprint.PartEntry parent = selected.at() == null ? null : session.editor().parts().get(selected.parentNodeKey());
        if (parent != null && !hasNodeChanges(registry, full)) full = parent.part();
        PartDef def = registry.resolve(full);
        PartPack pack = registry.ownerPack(def);
        if (def == null || pack == null) {
            source.method_9213(class_2561.method_43470("Unknown part id: " + full));
            return 0;
        }
        // resolve hands back the pack's own definition when no node change is pending.
        if (def == pack.parts().get(def.id())) {
            source.method_9213(class_2561.method_43470("No node changes on '" + full + "' to save."));
            return 0;
        }
        Path dir = pack.source().directoryRoot();
        if (dir == null) {
            source.method_9213(class_2561.method_43470("Pack '" + pack.id()
                + "' is an archive (" + pack.source().displayName() + "); only folder packs can be written."));
            return 0;
        }
        // The pack loader reads parts/<id>.json. Only its nodes are rewritten: the writer leaves
        // out sections a part file may hold (landing gear, gearbox, turret drive, ...), so the
        // rest of the file is kept as it is.
        Path file = dir.resolve("parts").resolve(def.id() + ".json");
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonElement nodes = PartDefWriter.toJson(def).get("nodes");
            json.add("nodes", nodes == null ? new JsonArray() : nodes);
            Files.writeString(file, PRETTY.toJson(json) + "\n");
        } catch (IOException | JsonParseException e) {
            source.method_9213(class_2561.method_43470(
                "Failed to write '" + full + "' to " + file + ": " + e.getMessage()));
            return 0;
        }
        // The written definition becomes the pack's own one, which also drops the in-memory node
        // changes it now contains.
        registry.replacePartDefInMemory(pack, def);
        return changed(source, session, "Wrote the nodes of '" + full + "' to " + file + ".");
    }

    /** True when the part has node changes not in its pack yet (resolve then hands out a patched copy). */
    private static boolean hasNodeChanges(PartRegistry registry, String full) {
        PartDef def = registry.resolve(full);
        PartPack pack = registry.ownerPack(def);
        return pack != null && def != pack.parts().get(def.id());
    }

    private static int mirror(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        String nodeKey = StringArgumentType.getString(ctx, "nodeKey");
        String value = StringArgumentType.getString(ctx, "mirrored");
        if (!value.equals("true") && !value.equals("false")) {
            source.method_9213(class_2561.method_43470(
                "mirror must be 'true' or 'false' (got '" + value + "')"));
            return 0;
        }
        boolean on = value.equals("true");
        if (refused(source, "Cannot mirror '" + nodeKey + "'",
                session.editor().setMirror(nodeKey, on))) return 0;
        return changed(source, session, (on ? "Mirrored '" : "Unmirrored '") + nodeKey + "'.");
    }

    /**
     * True when the view slot exists, or, if allowed, is the next one; otherwise reports the
     * range. The editor itself fills any gap with default views and ignores a missing slot.
     */
    private static boolean viewIndexOk(class_2168 source, EditSession session, int index, boolean next) {
        int size = session.editor().views().size();
        if (index < size || (next && index == size)) return true;
        source.method_9213(class_2561.method_43470("View " + index + " does not exist (have "
            + size + (next ? "; use 0.." + size : "") + ")."));
        return false;
    }

    private static int viewPos(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        int index = IntegerArgumentType.getInteger(ctx, "index");
        if (!viewIndexOk(source, session, index, true)) return 0;
        Vector3f pos = new Vector3f(
            (float) DoubleArgumentType.getDouble(ctx, "x"),
            (float) DoubleArgumentType.getDouble(ctx, "y"),
            (float) DoubleArgumentType.getDouble(ctx, "z"));
        session.editor().setViewPos(index, pos);
        return changed(source, session, "View " + index + " position set to ("
            + pos.x + ", " + pos.y + ", " + pos.z + ").");
    }

    private static int viewDist(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        int index = IntegerArgumentType.getInteger(ctx, "index");
        if (!viewIndexOk(source, session, index, true)) return 0;
        session.editor().setViewDist(index, (float) DoubleArgumentType.getDouble(ctx, "dist"));
        // The editor clamps the distance, so the stored value is the one reported.
        float dist = session.editor().views().get(index).dist();
        return changed(source, session, "View " + index + " distance set to " + dist + ".");
    }

    private static int clearView(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        session.editor().clearView();
        return changed(ctx.getSource(), session, "Cleared all views.");
    }

    private static int removeView(CommandContext<class_2168> ctx, class_3222 player, EditSession session) {
        class_2168 source = ctx.getSource();
        int index = IntegerArgumentType.getInteger(ctx, "index");
        if (!viewIndexOk(source, session, index, false)) return 0;
        session.editor().removeView(index);
        return changed(source, session, "Removed view " + index + ".");
    }

    /** beltoffsetx, beltwidth and beltthickness: one belt setting, clamped by the editor. */
    private static int belt(CommandContext<class_2168> ctx, EditSession session, String setting) {
        class_2168 source = ctx.getSource();
        int index = IntegerArgumentType.getInteger(ctx, "index");
        double value = DoubleArgumentType.getDouble(ctx, "value");
        BlueprintEditor ed = session.editor();
        List<ValidationIssue> issues = switch (setting) {
            case "offsetX" -> ed.setBeltOffsetX(index, value);
            case "width" -> ed.setBeltWidth(index, value);
            default -> ed.setBeltThickness(index, value);
        };
        if (refused(source, "Cannot set belt " + index + " " + setting, issues)) return 0;
        Blueprint.BeltEntry belt = ed.belts().get(index);
        double stored = switch (setting) {
            case "offsetX" -> belt.offsetX();
            case "width" -> belt.width();
            default -> belt.thickness();
        };
        return changed(source, session, "Belt " + index + " " + setting + " set to " + stored + ".");
    }
}
