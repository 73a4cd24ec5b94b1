package com.braberex.wtmc.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.battle.BattleSession;
import com.braberex.wtmc.battle.BattleSessionCore;
import com.braberex.wtmc.battle.BattleState;
import com.braberex.wtmc.battle.BattleTeam;
import com.braberex.wtmc.battle.CapturePoint;
import com.braberex.wtmc.battle.VehicleTagsFilter;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.core.WTMCPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * {@code /wtmc battle create | join | assign <PLAYER> <red|blue> | spawn <red|blue> |
 * spawn clear <red|blue> | capture <NAME> | vehicle <BLUEPRINT> | tags <TAG...> | tags clear |
 * start | respawn | end | status}.
 */
public final class WTMCBattleCommands {

    private WTMCBattleCommands() {}

    /** A subcommand that needs the active session; the core's refusals arrive as exceptions. */
    private interface SessionCommand {
        int run(CommandContext<class_2168> ctx, BattleSession session) throws CommandSyntaxException;
    }

    public static LiteralArgumentBuilder<class_2168> buildBattleSubtree() {
        return class_2170.method_9247("battle")
            .then(class_2170.method_9247("create")
                .executes(WTMCBattleCommands::create))
            .then(class_2170.method_9247("join")
                .executes(ctx -> withSession(ctx, WTMCBattleCommands::join)))
            .then(class_2170.method_9247("assign")
                .then(class_2170.method_9244("player", StringArgumentType.word())
                    .then(class_2170.method_9244("team", StringArgumentType.word())
                        .executes(ctx -> withSession(ctx, WTMCBattleCommands::assign)))))
            // The literal comes before the team argument, so "clear" is never read as a team.
            .then(class_2170.method_9247("spawn")
                .then(class_2170.method_9247("clear")
                    .then(class_2170.method_9244("team", StringArgumentType.word())
                        .executes(ctx -> withSession(ctx, WTMCBattleCommands::clearSpawns))))
                .then(class_2170.method_9244("team", StringArgumentType.word())
                    .executes(ctx -> withSession(ctx, WTMCBattleCommands::addSpawn))))
            .then(class_2170.method_9247("capture")
                .then(class_2170.method_9244("name", StringArgumentType.string())
                    .executes(ctx -> withSession(ctx, WTMCBattleCommands::capture))))
            .then(class_2170.method_9247("vehicle")
                .then(class_2170.method_9244("name", StringArgumentType.string())
                    .executes(ctx -> withSession(ctx, WTMCBattleCommands::vehicle))))
            // Likewise "tags clear" is the literal, so a tag named "clear" cannot be allowed.
            .then(class_2170.method_9247("tags")
                .then(class_2170.method_9247("clear")
                    .executes(ctx -> withSession(ctx, (c, s) -> tags(c, s, List.of()))))
                .then(class_2170.method_9244("tags", StringArgumentType.greedyString())
                    .executes(ctx -> withSession(ctx, (c, s) -> tags(c, s, Arrays.asList(
                        StringArgumentType.getString(c, "tags").trim().split("\\s+")))))))
            .then(class_2170.method_9247("start")
                .executes(ctx -> withSession(ctx, WTMCBattleCommands::start)))
            .then(class_2170.method_9247("respawn")
                .executes(ctx -> withSession(ctx, WTMCBattleCommands::respawn)))
            .then(class_2170.method_9247("end")
                .executes(ctx -> withSession(ctx, WTMCBattleCommands::end)))
            .then(class_2170.method_9247("status")
                .executes(ctx -> withSession(ctx, WTMCBattleCommands::status)));
    }

    /**
     * Runs the subcommand against the active session. Without one, or when the core refuses in
     * its current state, the reason is reported to the source and the caller gets 0.
     */
    private static int withSession(CommandContext<class_2168> ctx, SessionCommand command)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        BattleSession session = BattleSession.active();
        if (session == null) {
            source.method_9213(class_2561.method_43470(
                "No battle session. Run '/wtmc battle create' first."));
            return 0;
        }
        try {
            return command.run(ctx, session);
        } catch (IllegalStateException e) {
            // The core's messages already say what was refused, e.g. "cannot add a spawn point
            // while battle is RUNNING (requires LOBBY)".
            source.method_9213(class_2561.method_43470("Battle refused: " + e.getMessage()));
            return 0;
        }
    }

    private static int create(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        BattleSession previous = BattleSession.active();
        // create replaces the active session, which would leave a running match's vehicles and
        // riders behind, so a running battle has to be ended first.
        if (previous != null && previous.core().state() == BattleState.RUNNING) {
            source.method_9213(class_2561.method_43470(
                "A battle is running. End it with '/wtmc battle end' first."));
            return 0;
        }
        // Tickets, rates and SP come from battle.json when the session is built.
        BattleSession.create(source.method_9225());
        source.method_9226(
            () -> class_2561.method_43470("Battle lobby created"
                + (previous != null ? " (replacing the previous one)." : ".")),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int join(CommandContext<class_2168> ctx, BattleSession session)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        class_3222 player = source.method_9207();
        // The core picks the smaller team, ties going to RED; a player already on a team is
        // moved by the same rule.
        BattleTeam team = session.joinAuto(player.method_5667());
        source.method_9226(() -> class_2561.method_43470("Joined team " + team + "."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int assign(CommandContext<class_2168> ctx, BattleSession session) {
        class_2168 source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        BattleTeam team = teamOrReportError(source, StringArgumentType.getString(ctx, "team"));
        if (team == null) return 0;
        // Only online players can be assigned; names are matched against each player's display
        // name, ignoring case.
        class_3222 target = null;
        for (class_3222 p : session.world().method_8503().method_3760().method_14571()) {
            if (p.method_5476().getString().equalsIgnoreCase(name)) {
                target = p;
                break;
            }
        }
        if (target == null) {
            source.method_9213(class_2561.method_43470("No online player named '" + name + "'."));
            return 0;
        }
        session.core().assign(target.method_5667(), team);
        String shown = target.method_5476().getString();
        source.method_9226(() -> class_2561.method_43470("Assigned " + shown + " to team " + team + "."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int addSpawn(CommandContext<class_2168> ctx, BattleSession session)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        BattleTeam team = teamOrReportError(source, StringArgumentType.getString(ctx, "team"));
        if (team == null) return 0;
        class_3222 player = source.method_9207();
        // The spawn point takes the player's feet position and yaw.
        session.addSpawnHere(team, player);
        int count = session.core().spawnsOf(team).size();
        source.method_9226(() -> class_2561.method_43470("Added " + team + " spawn point #" + count
                + " at " + position(player.method_23317(), player.method_23318(), player.method_23321())
                + "."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int clearSpawns(CommandContext<class_2168> ctx, BattleSession session) {
        class_2168 source = ctx.getSource();
        BattleTeam team = teamOrReportError(source, StringArgumentType.getString(ctx, "team"));
        if (team == null) return 0;
        session.core().clearSpawns(team);
        source.method_9226(() -> class_2561.method_43470("Cleared " + team + " spawn points."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int capture(CommandContext<class_2168> ctx, BattleSession session)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        class_3222 player = source.method_9207();
        // Names are not checked for duplicates; each call adds another point.
        session.addCaptureHere(name, player);
        source.method_9226(() -> class_2561.method_43470("Added capture point '" + name + "' at "
                + position(player.method_23317(), player.method_23318(), player.method_23321()) + "."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int vehicle(CommandContext<class_2168> ctx, BattleSession session)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        Path file = WTMCPaths.blueprintsDir().resolve(name + ".wtbp");
        if (!Files.isRegularFile(file)) {
            source.method_9213(class_2561.method_43470("No such blueprint: " + file));
            return 0;
        }
        Blueprint bp;
        try {
            bp = BlueprintIO.load(file);
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470(
                "Failed to load '" + name + "': " + e.getMessage()));
            return 0;
        }
        // Only the tags filter is checked here. Validation and the SP cost are checked when the
        // vehicle is spawned.
        if (!withinAllowedTags(source, session, bp, "Cannot choose '" + name + "'")) {
            return 0;
        }
        class_3222 player = source.method_9207();
        session.core().setVehicleChoice(player.method_5667(), name);
        source.method_9226(() -> class_2561.method_43470("Vehicle set to '" + name + "'."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    /**
     * Reports the parts of {@code bp} outside the allowed tags under {@code refusal}, one line a
     * part; true when there are none.
     */
    private static boolean withinAllowedTags(class_2168 source, BattleSession session, Blueprint bp, String refusal) {
        List<String> allowed = session.core().allowedTags();
        List<VehicleTagsFilter.Violation> violations =
            VehicleTagsFilter.check(bp, WTMCMod.partRegistry(), allowed);
        if (violations.isEmpty()) return true;
        source.method_9213(class_2561.method_43470(
            refusal + ": " + violations.size() + " part(s) outside the allowed tags " + allowed + ":"));
        for (VehicleTagsFilter.Violation v : violations) {
            source.method_9213(class_2561.method_43470(
                "  " + v.nodeKey() + ": " + v.partId() + " " + v.partTags()));
        }
        return false;
    }

    private static int tags(CommandContext<class_2168> ctx, BattleSession session, List<String> tags) {
        class_2168 source = ctx.getSource();
        // An empty list switches the filter off. Choices made earlier are not checked here, but at start.
        session.core().setAllowedTags(tags);
        source.method_9226(() -> class_2561.method_43470(tags.isEmpty()
                ? "Tags filter cleared (all parts allowed)."
                : "Allowed tags: " + String.join(", ", tags) + "."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int start(CommandContext<class_2168> ctx, BattleSession session) {
        class_2168 source = ctx.getSource();
        BattleSessionCore core = session.core();
        // start() throws with the blockers joined into one line; they are listed one per line
        // instead. A failed start leaves the session unchanged.
        List<String> blockers = core.startBlockers();
        if (!blockers.isEmpty()) {
            source.method_9213(class_2561.method_43470(
                "Cannot start the battle: " + blockers.size() + " blocker(s):"));
            for (String b : blockers) {
                source.method_9213(class_2561.method_43470("  " + b));
            }
            return 0;
        }
        // Choices made before the tags filter was set are checked against it here.
        boolean allowed = true;
        for (class_3222 player : session.world().method_8503().method_3760().method_14571()) {
            String name = core.vehicleChoiceOf(player.method_5667());
            if (core.teamOf(player.method_5667()) == null || name == null) continue;
            try {
                Blueprint bp = BlueprintIO.load(WTMCPaths.blueprintsDir().resolve(name + ".wtbp"));
                allowed &= withinAllowedTags(source, session, bp, "Cannot start the battle: "
                    + player.method_5476().getString() + "'s '" + name + "'");
            } catch (IOException e) {
                // A missing or unreadable blueprint is reported when the vehicle is spawned.
            }
        }
        if (!allowed) return 0;
        core.start();
        source.method_9226(() -> class_2561.method_43470("Battle started: RED "
                + core.countOf(BattleTeam.RED) + " vs BLUE " + core.countOf(BattleTeam.BLUE) + "."),
            /*broadcastToAdmins=*/ true);
        // Each player is told about their own spawn, SP bill or failure by the session.
        session.spawnAllForStart(session.world().method_8503());
        return 1;
    }

    private static int respawn(CommandContext<class_2168> ctx, BattleSession session)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        class_3222 player = source.method_9207();
        if (!session.manualRespawn(player)) {
            // manualRespawn tells the player about a live vehicle or a failed spawn itself, but
            // not about a missing vehicle choice.
            boolean noChoice = session.core().vehicleChoiceOf(player.method_5667()) == null;
            source.method_9213(class_2561.method_43470(noChoice
                ? "Cannot respawn: no vehicle set (see /wtmc battle vehicle)."
                : "Respawn failed."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Respawned."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int end(CommandContext<class_2168> ctx, BattleSession session) {
        class_2168 source = ctx.getSource();
        // Ending is allowed in any state. The session stays active as ENDED until the next
        // create.
        session.endAndDespawn();
        source.method_9226(() -> class_2561.method_43470("Battle ended; its vehicles were despawned."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int status(CommandContext<class_2168> ctx, BattleSession session) {
        class_2168 source = ctx.getSource();
        BattleSessionCore core = session.core();
        StringBuilder line = new StringBuilder("Battle " + core.state());
        if (core.state() == BattleState.ENDED) {
            line.append(core.winner() == null ? " (draw)" : " (winner " + core.winner() + ")");
        }
        // Before start the tickets read as the configured starting count.
        for (BattleTeam team : BattleTeam.values()) {
            line.append(" | ").append(team).append(": ")
                .append(core.countOf(team)).append(" player(s), ")
                .append(core.spawnsOf(team).size()).append(" spawn(s), ")
                .append(core.ticketsOf(team)).append(" tickets, ")
                .append(core.killsOf(team)).append(" kill(s)");
        }
        List<String> points = new ArrayList<>();
        for (CapturePoint cp : core.capturePoints()) {
            points.add(cp.name() + " " + (cp.owner() == null ? "neutral" : cp.owner()));
        }
        line.append(" | capture points: ").append(points.isEmpty() ? "none" : String.join(", ", points));
        if (!core.allowedTags().isEmpty()) {
            line.append(" | tags: ").append(String.join(", ", core.allowedTags()));
        }
        String text = line.toString();
        source.method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }

    /** Accepts "red" or "blue" in any case; anything else is reported and gives null. */
    private static BattleTeam teamOrReportError(class_2168 source, String name) {
        if (name.equalsIgnoreCase("red")) return BattleTeam.RED;
        if (name.equalsIgnoreCase("blue")) return BattleTeam.BLUE;
        source.method_9213(class_2561.method_43470(
            "team must be 'red' or 'blue' (got '" + name + "')"));
        return null;
    }

    private static String position(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", x, y, z);
    }
}
