/*
 * Builds and registers the /wtmc command tree through Fabric's command registration callback, so
 * register must run before that event fires. Spawn and bench follow one shared path:
 * loadBlueprintOrReportError reads the named blueprint, blockingIssues rejects it if any save- or
 * spawn-blocking issue is found, and frontOfPlayer picks the position where the vehicles are
 * placed. Parts, issues and reload report on packs. Axis places a debug entity for a single part,
 * and despawn removes every vehicle near the player. The class holds no mutable state, and the
 * edit and battle subcommands come from WTMCEditCommands and WTMCBattleCommands.
 */
package com.braberex.wtmc.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.blueprint.BlueprintValidator;
import com.braberex.wtmc.blueprint.Limits;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.core.WTMCPaths;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.WTMCEntities;
import com.braberex.wtmc.vehicle.YawSnap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_7157;

/** {@code /wtmc spawn <NAME> | parts | issues | reload | axis | despawn | bench | edit | battle}. */
public final class WTMCCommands {

    /**
     * Half-extent of the despawn search: the box is built with side 2 × 32 = 64 around the player,
     * and the chat message reports this value as the radius.
     */
    private static final int DESPAWN_RADIUS = 32;
    /**
     * Upper bound of the bench count argument, so Brigadier rejects counts outside 1..100 before
     * bench runs, and the grid never exceeds 10 columns.
     */
    private static final int MAX_BENCH_COUNT = 100;
    /**
     * Distance between neighbouring bench vehicles along both the x and z grid axes.
     */
    private static final double BENCH_SPACING_M = 8.0;

    private WTMCCommands() {}

    /**
     * Only hooks the callback; registerCommands runs later, each time the event fires.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register(WTMCCommands::registerCommands);
    }

    private static void registerCommands(CommandDispatcher<class_2168> dispatcher,
                                         class_7157 registryAccess,
                                         class_2170.class_5364 environment) {
        // The requires check sits on the root literal, so every subcommand, including the edit and
        // battle subtrees, needs the same permission level. Spawn and bench read name with
        // StringArgumentType.string(), so a quoted name may contain spaces. Axis has an optional
        // trailing spin word.
        dispatcher.register(
            class_2170.method_9247("wtmc")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9247("spawn")
                    .then(class_2170.method_9244("name", StringArgumentType.string())
                        .executes(WTMCCommands::spawn)))
                .then(class_2170.method_9247("parts")
                    .executes(WTMCCommands::listParts))
                .then(class_2170.method_9247("issues")
                    .executes(WTMCCommands::listIssues))
                .then(class_2170.method_9247("reload")
                    .executes(ctx -> {
                        // The summary string from WTMCMod is echoed unchanged, and its content
                        // depends entirely on reloadPacks.
                        String summary = WTMCMod.reloadPacks();
                        ctx.getSource().method_9226(
                            () -> class_2561.method_43470("[wtmc] packs reloaded: " + summary),
                            /*broadcastToAdmins=*/ true);
                        return 1;
                    }))
                .then(class_2170.method_9247("axis")
                    .then(class_2170.method_9244("partId", class_2232.method_9441())
                        .executes(ctx -> axis(ctx, null))
                        .then(class_2170.method_9244("spin", StringArgumentType.word())
                            .executes(ctx -> axis(ctx, StringArgumentType.getString(ctx, "spin"))))))
                .then(class_2170.method_9247("despawn")
                    .executes(WTMCCommands::despawn))
                .then(class_2170.method_9247("bench")
                    .then(class_2170.method_9244("name", StringArgumentType.string())
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, MAX_BENCH_COUNT))
                            .executes(WTMCCommands::bench))))
                .then(WTMCEditCommands.buildEditSubtree())
                .then(WTMCBattleCommands.buildBattleSubtree())
        );
    }

    /**
     * Returns 1 on success and 0 on every failure: missing or unreadable file, blocking issues, or
     * a world refusal. Every blocking issue is listed one per line so the user sees each cause.
     */
    private static int spawn(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");

        // A null result means the error has already been reported, so the method only has to
        // return 0.
        Blueprint bp = loadBlueprintOrReportError(source, name);
        if (bp == null) return 0;

        List<ValidationIssue> blockers = blockingIssues(bp);
        if (!blockers.isEmpty()) {
            source.method_9213(class_2561.method_43470(
                "Cannot spawn '" + name + "': " + blockers.size()
                    + " blocking issue(s):"));
            for (ValidationIssue issue : blockers) {
                source.method_9213(class_2561.method_43470("  " + issue));
            }
            return 0;
        }

        class_3222 player = source.method_9207();
        class_3218 world = source.method_9225();
        // The vehicle goes 5.0 along the player's look direction from the eye position, so looking
        // up or down also moves it vertically.
        class_243 spawnPos = frontOfPlayer(player, 5.0);

        VehicleEntity entity = new VehicleEntity(WTMCEntities.VEHICLE, world);
        // Yaw is passed through YawSnap.snapYawToAxis, and pitch is always 0, so the vehicle is
        // placed level.
        entity.method_5808(
            spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350,
            YawSnap.snapYawToAxis(player.method_36454()), 0f);
        // The blueprint is attached before method_8649 is called, so the entity already carries it
        // when the world takes it.
        entity.setBlueprint(bp);
        // If method_8649 returns false, the entity is not in the world and a failure is reported
        // instead of the success message.
        if (!world.method_8649(entity)) {
            source.method_9213(class_2561.method_43470(
                "Failed to spawn vehicle (world rejected the entity)."));
            return 0;
        }
        source.method_9226(
            () -> class_2561.method_43470("Spawned '" + name + "' (entity #"
                + entity.method_5628() + ")."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    /**
     * Resolves the name as name + ".wtbp" inside WTMCPaths.blueprintsDir(), so "tank" reads
     * blueprintsDir/tank.wtbp. Both failure cases send their own message and return null. A path
     * that exists but is not a regular file, such as a directory, counts as missing.
     */
    private static Blueprint loadBlueprintOrReportError(class_2168 source, String name) {
        Path file = WTMCPaths.blueprintsDir().resolve(name + ".wtbp");
        if (!Files.isRegularFile(file)) {
            source.method_9213(class_2561.method_43470("No such blueprint: " + file));
            return null;
        }
        try {
            return BlueprintIO.load(file);
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470(
                "Failed to load '" + name + "': " + e.getMessage()));
            return null;
        }
    }

    /** Issues that block spawning: SAVE_BLOCK and SPAWN_BLOCK severities. */
    public static List<ValidationIssue> blockingIssues(Blueprint bp) {
        // Validates against the current registry and default limits. Only SAVE_BLOCK and
        // SPAWN_BLOCK issues are kept, and toList() returns an unmodifiable list that is empty
        // when nothing blocks.
        List<ValidationIssue> issues = BlueprintValidator.validate(
            bp, WTMCMod.partRegistry(), Limits.defaults());
        return issues.stream()
            .filter(i -> i.severity() == ValidationIssue.Severity.SAVE_BLOCK
                || i.severity() == ValidationIssue.Severity.SPAWN_BLOCK)
            .toList();
    }

    /**
     * Adds the method_5720 vector scaled by distance to the method_33571 position. For eye (0, 64,
     * 0), look (0, 0, 1) and distance 5 the result is (0, 64, 5). Spawn, axis and bench all pass
     * 5.0.
     */
    public static class_243 frontOfPlayer(class_3222 player, double distance) {
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        return eye.method_1019(look.method_1021(distance));
    }

    /**
     * Returns the number of loaded packs, or 0 when none are loaded.
     */
    private static int listParts(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        Map<String, PartPack> packsById =
            WTMCMod.partRegistry().packsById();
        if (packsById.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No packs loaded."), false);
            return 0;
        }
        source.method_9226(
            () -> class_2561.method_43470(packsById.size() + " pack(s) loaded:"),
            false);
        for (PartPack pack : packsById.values()) {
            // Produces lines such as `  core v1 ("Core") -- 12 part(s)`.
            String line = "  " + pack.id() + " v" + pack.version()
                + " (\"" + pack.name() + "\") -- " + pack.parts().size() + " part(s)";
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        return packsById.size();
    }

    /** Re-scans the pack directory without applying it and lists the issues found. */
    private static int listIssues(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // A fresh PackManager scans WTMCPaths.packsDir() on its own. Its results are only printed
        // and are not written to WTMCMod.partRegistry(), so this command never changes the loaded
        // packs.
        PackManager manager = new PackManager(WTMCPaths.packsDir());
        List<ValidationIssue> issues;
        try {
            manager.loadAll();
            issues = manager.issues();
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470("Failed to re-scan packs: " + e.getMessage()));
            return 0;
        }
        // The return value is the issue count, and it is 0 both when nothing was found and when
        // the scan failed.
        if (issues.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("0 件"), false);
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(issues.size() + " 件:"), false);
        for (ValidationIssue issue : issues) {
            source.method_9226(() -> class_2561.method_43470("  " + issue), false);
        }
        return issues.size();
    }

    private static int axis(CommandContext<class_2168> ctx, String spin)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        // The identifier argument is converted to its string form and looked up in the live
        // registry. An unknown id stops the command before anything is spawned.
        String partId = class_2232.method_9443(ctx, "partId").toString();
        PartDef def = WTMCMod.partRegistry().resolve(partId);
        if (def == null) {
            source.method_9213(class_2561.method_43470("Unknown part id: " + partId));
            return 0;
        }
        // A null spin means the static form of the command. Any other value must be exactly yaw,
        // pitch or roll, compared case-sensitively.
        if (spin != null
                && !spin.equals("yaw") && !spin.equals("pitch") && !spin.equals("roll")) {
            source.method_9213(class_2561.method_43470(
                "spin must be 'yaw', 'pitch', or 'roll' (got '" + spin + "')"));
            return 0;
        }

        class_3222 player = source.method_9207();
        class_3218 world = source.method_9225();
        class_243 spawnPos = frontOfPlayer(player, 5.0);

        VehicleEntity entity = new VehicleEntity(WTMCEntities.VEHICLE, world);
        // Unlike spawn, the debug entity keeps the player's raw yaw without snapping it.
        entity.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350,
            player.method_36454(), 0f);
        entity.setDebugPartId(partId);
        // A static debug entity stores the empty string rather than null.
        entity.setDebugSpin(spin == null ? "" : spin);
        if (!world.method_8649(entity)) {
            source.method_9213(class_2561.method_43470(
                "Failed to spawn debug entity (world rejected the entity)."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(
            "Spawned axis debug for '" + partId + "'"
                + (spin == null ? " (static)" : " (spinning " + spin + ")") + "."),
            /*broadcastToAdmins=*/ true);
        return 1;
    }

    private static int despawn(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        class_3222 player = source.method_9207();
        class_3218 world = source.method_9225();
        // The box is built with method_30048 from the player's position and a side of twice
        // DESPAWN_RADIUS on all three axes.
        class_238 box = class_238.method_30048(
            player.method_73189(),
            DESPAWN_RADIUS * 2.0,
            DESPAWN_RADIUS * 2.0,
            DESPAWN_RADIUS * 2.0);
        // The predicate accepts every VehicleEntity, so blueprint vehicles and axis debug entities
        // are both removed.
        List<VehicleEntity> found = world.method_18023(
            class_5575.method_31795(VehicleEntity.class), box, e -> true);
        for (VehicleEntity e : found) {
            e.method_31472();
        }
        // The count is taken from the list that was found, not from a later check that removals
        // took effect.
        int count = found.size();
        source.method_9226(
            () -> class_2561.method_43470(
                "Despawned " + count + " vehicle(s) within " + DESPAWN_RADIUS + "m."),
            /*broadcastToAdmins=*/ true);
        return count;
    }

    /**
     * Checks the blueprint once and then places count copies of it in a near-square grid. A
     * shorter error points to /wtmc spawn, which lists the blocking issues in detail.
     */
    private static int bench(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        int count = IntegerArgumentType.getInteger(ctx, "count");

        Blueprint bp = loadBlueprintOrReportError(source, name);
        if (bp == null) return 0;

        List<ValidationIssue> blockers = blockingIssues(bp);
        if (!blockers.isEmpty()) {
            source.method_9213(class_2561.method_43470(
                "Cannot bench-spawn '" + name + "': " + blockers.size()
                    + " blocking issue(s). Run '/wtmc spawn " + name + "' for details."));
            return 0;
        }

        class_3222 player = source.method_9207();
        class_3218 world = source.method_9225();
        class_243 origin = frontOfPlayer(player, 5.0);

        // Columns are the ceiling of sqrt(count). With count 10, cols is 4. Index 9 then lands at
        // row 2, column 1, which is x + 8 and z + 16 from the origin.
        int cols = (int) Math.ceil(Math.sqrt(count));
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            int row = i / cols;
            int col = i % cols;
            double x = origin.field_1352 + col * BENCH_SPACING_M;
            double z = origin.field_1350 + row * BENCH_SPACING_M;
            VehicleEntity entity = new VehicleEntity(WTMCEntities.VEHICLE, world);
            // Every copy shares the origin's y and uses yaw 0 and pitch 0, whatever way the player
            // faces.
            entity.method_5808(x, origin.field_1351, z, 0f, 0f);
            entity.setBlueprint(bp);
            // Rejected entities are skipped quietly. Only the final spawned/count message reveals
            // them.
            if (world.method_8649(entity)) spawned++;
        }
        // The lambda needs an effectively final copy, because spawned changes inside the loop.
        int finalSpawned = spawned;
        source.method_9226(
            () -> class_2561.method_43470(
                "Bench-spawned " + finalSpawned + "/" + count + " of '" + name + "'."),
            /*broadcastToAdmins=*/ true);
        return spawned;
    }
}
