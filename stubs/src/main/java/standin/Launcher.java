// Stand-in host (Minecraft with Fabric Loader, not to be had here): the start.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_10712;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1675;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the stand-in host: the game folder and the loader's answers, the language, a server with one flat world and
 * one operator player, the mod's main and client entrypoints, the commands; then reads console actions from standard
 * input, one a line (README). Each tick runs the client tick, the server tick and the entity tracker that keeps the
 * client's copy of each entity in step. The world's entities and changed blocks are saved on quit and loaded on start.
 */
public final class Launcher {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
    private static final double ENTITY_REACH = 3.0;
    private static final double BLOCK_REACH = 4.5;
    /** A plain living entity for the 'mob' action (the game's own mobs are not stood in). */
    private static final class_5321<class_1299<?>> MOB_KEY =
            class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("standin", "mob"));
    private static final class_1299<class_1309> MOB = class_2378.method_39197(class_7923.field_41177, MOB_KEY,
            class_1299.class_1300.<class_1309>method_5903(class_1309::new, class_1311.field_17715).method_5905(MOB_KEY));

    private final Path gameDir;
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 world = server.method_30002();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private class_3222 player;
    private class_310 client;

    private Launcher(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static void main(String[] args) throws Exception {
        // Maven's -q sets slf4j-simple's level for the whole JVM (a system property); the host's log shows info.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        boot(gameDir).console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Starts the host in the game folder, ready for console actions (the start without its console). */
    public static Launcher boot(Path gameDir) throws Exception {
        Launcher launcher = new Launcher(gameDir.toAbsolutePath().normalize());
        launcher.start();
        return launcher;
    }

    // ---- the start ----

    private void start() throws Exception {
        Files.createDirectories(gameDir);
        URL modJson = Launcher.class.getClassLoader().getResource("fabric.mod.json");
        if (modJson == null) throw new IllegalStateException("no fabric.mod.json on the class path");
        Path modRoot = modJson.getProtocol().equals("jar")
                ? FileSystems.newFileSystem(modJson.toURI(), Map.of()).getPath("/")
                : Path.of(modJson.toURI()).getParent();
        JsonObject mod = JsonParser.parseString(Files.readString(modRoot.resolve("fabric.mod.json"))).getAsJsonObject();
        Host.setLoader(new Loader(gameDir, mod.get("id").getAsString(), modRoot));
        System.out.println("[host] game folder " + gameDir + ", mod " + mod.get("id").getAsString() + " from " + modRoot);
        loadLanguage(modRoot);

        player = new class_3222(class_1299.field_6097, world);
        player.method_5808(0.5, class_1937.GROUND_Y, 0.5, 0f, 0f);
        player.setPermissionLevel(4);
        server.method_3760().add(player);
        world.method_8649(player);

        // Each entrypoint value is used as a class name and built through its public no-argument
        // constructor, unlike Fabric Loader, whose default adapter also accepts "Class::member"
        // references to a static method or field.
        for (String name : entrypoints(mod, "main")) {
            ((ModInitializer) Class.forName(name).getConstructor().newInstance()).onInitialize();
        }
        loadWorld();
        client = ClientHost.start(player);
        ClientHost.setServerCommands(this::command);
        for (String name : entrypoints(mod, "client")) {
            ((ClientModInitializer) Class.forName(name).getConstructor().newInstance()).onInitializeClient();
        }
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(dispatcher, new class_7157(), class_2170.class_5364.field_25421);
        }
        ClientHost.registerCommands();
        syncInventory();
        System.out.println("[host] ready: player at " + pos(player) + " on a flat stone world (ground y="
                + class_1937.GROUND_Y + "); operator level " + player.permissionLevel());
    }

    /**
     * Only each namespace's en_us.json from the mod's own assets is loaded. The game loads the
     * chosen language from every resource pack, its own included, so vanilla translation keys have
     * no text here.
     */
    private static void loadLanguage(Path modRoot) throws IOException {
        Path assets = modRoot.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : namespaces.toList()) {
                Path lang = ns.resolve("lang/en_us.json");
                if (!Files.isRegularFile(lang)) continue;
                Map<String, String> translations = new java.util.HashMap<>();
                JsonParser.parseString(Files.readString(lang)).getAsJsonObject().entrySet()
                        .forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
                Lang.putAll(translations);
            }
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> out = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return out;
        for (JsonElement e : all.getAsJsonArray(kind)) {
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return out;
    }

    // ---- the console ----

    private void console(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (!perform(line)) return;
        }
        quit();
    }

    /** Runs one console line, reporting its errors as the console does; false after quit. */
    public boolean perform(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        try {
            return act(line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println("[error] " + line + ": " + e.getMessage());
        } catch (Exception e) {
            System.out.println("[error] " + line + ": " + e);
            e.printStackTrace(System.out);
        }
        return true;
    }

    /** Runs one console line; false after quit. */
    private boolean act(String line) throws Exception {
        String[] a = line.split("\\s+");
        if (line.startsWith("/")) {
            command(line.substring(1));
            return true;
        }
        switch (a[0]) {
            case "key", "press", "mouse", "scroll", "clipboard" -> {
                if (!ClientHost.handle(line)) System.out.println("[error] not handled: " + line);
            }
            case "screen", "click", "type", "close", "hud", "render" -> {
                if (!ClientRender.handle(line)) System.out.println("[error] not handled: " + line);
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "look" -> {
                forBoth(p -> {
                    p.method_36456(Float.parseFloat(a[1]));
                    p.method_36457(Float.parseFloat(a[2]));
                });
            }
            case "tp" -> forBoth(p -> p.method_5814(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
            case "sneak" -> forBoth(p -> p.setSneaking(a[1].equals("on")));
            case "use" -> use();
            case "attack" -> attack();
            case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "hold" -> {
                int slot = Integer.parseInt(a[1]) - 1;
                if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot 1..9");
                forBoth(p -> p.method_31548().method_61496(slot));
            }
            case "setblock" -> setblock(a);
            case "mob" -> {
                class_1309 mob = MOB.create(world);
                mob.method_5808(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), 0f, 0f);
                world.method_8649(mob);
                System.out.println("[host] mob " + describe(mob) + " at " + pos(mob));
            }
            case "creative" -> creative(a.length > 1 ? Integer.parseInt(a[1]) : 0);
            case "tooltip" -> tooltip();
            case "op" -> {
                player.setPermissionLevel(Integer.parseInt(a[1]));
                System.out.println("[host] operator level " + player.permissionLevel());
            }
            case "entities" -> entities();
            case "player" -> otherPlayer(a[1], a.length > 2 ? line.split("\\s+", 3)[2] : null);
            case "quit" -> {
                quit();
                return false;
            }
            default -> System.out.println("[error] unknown action: " + a[0]);
        }
        return true;
    }

    private void forBoth(java.util.function.Consumer<class_1657> change) {
        change.accept(client.field_1724);
        change.accept(player);
    }

    /** A chat command: the client's commands first, else the server's, as the player (errors in chat, as the game shows them). */
    private void command(String command) {
        if (ClientHost.runCommand(command)) return;
        try {
            dispatcher.execute(command, player.commandSource());
        } catch (CommandSyntaxException e) {
            player.method_7353(class_2561.method_43470(e.getMessage()), false);
        }
    }

    /**
     * Another player on the server, by name: made at the first player's place on first use (an operator like the
     * first; server only, with no client, so what it would see is printed as [name chat]); with a command, typed by it.
     */
    private void otherPlayer(String name, String command) {
        class_3222 other = null;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p != player && p.method_5476().getString().equals(name)) other = p;
        }
        if (other == null) {
            other = new class_3222(class_1299.field_6097, world) {
                @Override
                public class_2561 method_5476() {
                    return class_2561.method_43470(name);
                }

                @Override
                public void method_7353(class_2561 message, boolean overlay) {
                    System.out.println("[" + name + (overlay ? " actionbar] " : " chat] ") + message.getString());
                }
            };
            other.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), 0f);
            other.setPermissionLevel(4);
            server.method_3760().add(other);
            world.method_8649(other);
            System.out.println("[host] player " + name + " joined at " + pos(other) + " (server only)");
        }
        if (command == null) return;
        if (!command.startsWith("/")) throw new IllegalArgumentException("player <name> [/<command>]");
        try {
            dispatcher.execute(command.substring(1), other.commandSource());
        } catch (CommandSyntaxException e) {
            other.method_7353(class_2561.method_43470(e.getMessage()), false);
        }
    }

    // ---- ticks and the entity tracker ----

    private void tick() {
        ClientHost.tick();
        class_1657 cp = client.field_1724;
        player.method_5814(cp.method_23317(), cp.method_23318(), cp.method_23321());
        player.method_36456(cp.method_36454());
        player.method_36457(cp.method_36455());
        player.setSneaking(cp.method_5715());
        player.method_31548().method_61496(cp.method_31548().getSelectedSlot());
        world.setTime(world.method_75260() + 1);
        world.tickEntities();
        for (class_1297 gone : world.dropRemoved()) {
            for (ServerEntityEvents.Unload l : ServerEntityEvents.ENTITY_UNLOAD.listeners()) l.onUnload(gone, world);
        }
        // This tick fires END_SERVER_TICK and, through the unload loop, ENTITY_UNLOAD. It fires no
        // START_SERVER_TICK or world tick events, which Fabric fires on every server tick.
        for (ServerTickEvents.EndTick l : ServerTickEvents.END_SERVER_TICK.listeners()) l.onEndTick(server);
        track();
    }

    /** Keeps a client copy of each server entity (made by its type, same id and uuid) in step with it. */
    private void track() {
        class_1937 cw = client.field_1687;
        cw.setTime(world.method_75260());
        for (class_1297 e : world.entities()) {
            if (e instanceof class_1657) continue;
            class_1297 c = cw.method_8469(e.method_5628());
            if (c == null) {
                c = e.getType().create(cw);
                c.setId(e.method_5628());
                c.setUuid(e.method_5667());
                c.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455());
                e.field_6011.takeChanged();
                e.field_6011.entries().forEach(c.field_6011::putRaw);
                cw.method_8649(c);
            }
            if (c.method_5642() != client.field_1724) { // what the client's player controls, the client moves itself
                c.method_5814(e.method_23317(), e.method_23318(), e.method_23321());
                c.method_36456(e.method_36454());
                c.method_36457(e.method_36455());
                c.method_5636(e.getBodyYaw());
                c.method_18799(e.method_18798());
                c.setOnGround(e.method_24828());
            }
            c.setFireTicks(e.getFireTicks());
            c.method_5648(e.isInvisible());
            c.method_5875(e.hasNoGravity());
            e.field_6011.takeChanged().forEach(c.field_6011::putRaw);
        }
        for (class_1297 c : cw.entities()) {
            if (!(c instanceof class_1657) && world.method_8469(c.method_5628()) == null) c.method_31472();
        }
        cw.dropRemoved();
        for (class_1297 e : world.entities()) {
            class_1297 c = clientOf(e);
            if (c != null && c.method_5854() != null && c.method_5854() != clientOf(e.method_5854())) c.method_5848();
        }
        for (class_1297 e : world.entities()) {
            class_1297 c = clientOf(e);
            class_1297 v = e.method_5854() == null ? null : clientOf(e.method_5854());
            if (c != null && v != null && c.method_5854() != v) c.method_5804(v);
        }
        syncInventory();
    }

    private class_1297 clientOf(class_1297 e) {
        return e == null ? null : e == player ? client.field_1724 : client.field_1687.method_8469(e.method_5628());
    }

    private void syncInventory() {
        class_1661 from = player.method_31548();
        class_1661 to = client.field_1724.method_31548();
        for (int i = 0; i < from.method_5439(); i++) {
            to.setStack(i, from.method_5438(i).copy());
        }
    }

    // ---- use and attack: the client first, then the server, as the game's interaction does ----

    /** What the client player looks at: the nearer of the block (4.5 blocks) and the entity (3 blocks) in sight. */
    private class_239 crosshair() {
        class_1657 cp = client.field_1724;
        class_243 eye = cp.method_33571();
        class_243 look = cp.method_5720();
        class_3965 block = cp.method_73183().method_17742(new class_3959(eye, eye.method_1019(look.method_1021(BLOCK_REACH)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, cp));
        class_243 end = eye.method_1019(look.method_1021(ENTITY_REACH));
        class_3966 entity = class_1675.method_18075(cp, eye, end, cp.method_5829().method_18804(look.method_1021(ENTITY_REACH)).method_1014(1.0),
                e -> !e.method_7325() && e.method_5863(), ENTITY_REACH * ENTITY_REACH);
        boolean blockHit = block.method_17783() == class_239.class_240.field_1332;
        if (entity != null && (!blockHit || eye.method_1025(entity.method_17784()) < eye.method_1025(block.method_17784()))) {
            return entity;
        }
        return blockHit ? block : null;
    }

    private void use() {
        class_1657 cp = client.field_1724;
        class_1937 cw = cp.method_73183();
        class_1268 hand = class_1268.field_5808;
        class_239 target = crosshair();
        if (target instanceof class_3966 hit) {
            class_1297 ce = hit.method_17782();
            class_1297 se = world.method_8469(ce.method_5628());
            class_1269 result = useEntityEvent(cp, cw, ce, hit);
            class_1269 server = null;
            if (result == class_1269.field_5811) {
                server = useOnServer(se, hit);
                result = ce.method_5688(cp, hand);
            } else if (result == class_1269.field_5812) { // a client-handled click (CONSUME) is not sent
                server = useOnServer(se, hit);
            }
            System.out.println("[use] " + describe(ce) + ": client " + result + (server == null ? "" : ", server " + server));
            if (result.isAccepted() || result == class_1269.field_5814) return;
        } else if (target instanceof class_3965 hit) {
            class_2338 pos = hit.method_17777();
            // Block use runs only on the server, with the server player, and asks no
            // UseBlockCallback listeners. In the game, the client interacts first and Fabric
            // offers the click to UseBlockCallback before the block gets it.
            class_1269 result = world.method_8320(pos).onUse(world, player, hit);
            if (!result.isAccepted() && player.method_5998(hand).method_7909() instanceof class_1747 item) {
                // The held block item is placed straight at the neighbouring position and the
                // stack never shrinks. The game places through the item's use-on-block step, which
                // checks placement and takes one item outside creative.
                world.method_8652(hit.placePos(), item.block().method_9564(), 3);
                result = class_1269.field_5812;
            }
            System.out.println("[use] block " + pos + " " + world.method_8320(pos) + " -> " + result);
            if (result.isAccepted()) return;
        }
        class_1799 held = player.method_5998(hand);
        if (held.method_7960()) {
            if (target == null) System.out.println("[use] nothing in sight or in hand");
            return;
        }
        // The item is used on client and server without asking UseItemCallback listeners, which
        // Fabric asks before the item's own use.
        class_1269 client = cp.method_5998(hand).method_7909().method_7836(cw, cp, hand);
        System.out.println("[use] item " + held.method_7909() + ": client " + client + ", server "
                + held.method_7909().method_7836(world, player, hand));
        syncInventory();
    }

    private class_1269 useOnServer(class_1297 se, class_3966 clientHit) {
        if (se == null) return class_1269.field_5811;
        class_3966 hit = new class_3966(se, clientHit.method_17784());
        class_1269 result = useEntityEvent(player, world, se, hit);
        if (result == class_1269.field_5811) result = se.method_5688(player, class_1268.field_5808);
        syncInventory();
        return result;
    }

    private static class_1269 useEntityEvent(class_1657 p, class_1937 w, class_1297 e, class_3966 hit) {
        for (UseEntityCallback callback : UseEntityCallback.EVENT.listeners()) {
            class_1269 r = callback.interact(p, w, class_1268.field_5808, e, hit);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    }

    private static class_1269 attackEvent(class_1657 p, class_1937 w, class_1297 e, class_3966 hit) {
        for (AttackEntityCallback callback : AttackEntityCallback.EVENT.listeners()) {
            class_1269 r = callback.interact(p, w, class_1268.field_5808, e, hit);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    }

    /** Left click: an entity is hit with the fist (1 damage) unless an attack callback takes it; a block is broken. */
    private void attack() {
        class_1657 cp = client.field_1724;
        class_239 target = crosshair();
        if (target instanceof class_3966 hit) {
            class_1297 ce = hit.method_17782();
            class_1297 se = world.method_8469(ce.method_5628());
            class_1269 result = attackEvent(cp, cp.method_73183(), ce, hit);
            String what = result.toString();
            if ((result == class_1269.field_5811 || result == class_1269.field_5812) && se != null) {
                class_1269 server = attackEvent(player, world, se, new class_3966(se, hit.method_17784()));
                if (server == class_1269.field_5811 && result == class_1269.field_5811) {
                    // The damage is a fixed 1 from the player, whatever is held. The game derives
                    // it from the player's attack damage attribute and the held weapon.
                    what = se.method_64397(world, world.method_48963().method_48802(player), 1f) ? "damaged" : "not damaged";
                }
            }
            System.out.println("[attack] " + describe(ce) + " -> " + what);
        } else if (target instanceof class_3965 hit) {
            class_2680 was = world.method_8320(hit.method_17777());
            // The block breaks at once, with drops, on the first click. This skips
            // AttackBlockCallback and PlayerBlockBreakEvents, which Fabric fires, and skips the
            // game's mining time outside creative.
            boolean broken = world.method_8651(hit.method_17777(), true, player);
            System.out.println("[attack] block " + hit.method_17777() + " " + was + (broken ? " -> broken" : ""));
        } else {
            System.out.println("[attack] nothing in sight");
        }
    }

    // ---- items and blocks ----

    private void give(String id, int count) {
        class_1792 item = class_7923.field_41178.get(class_2960.method_60654(id));
        if (item == null) throw new IllegalArgumentException("no item " + id);
        class_1799 stack = new class_1799(item, count);
        player.method_7270(stack);
        syncInventory();
        System.out.println("[host] gave " + (count - stack.method_7947()) + " " + id);
    }

    private void setblock(String[] a) {
        class_2248 block = class_7923.field_41175.get(class_2960.method_60654(a[4]));
        if (block == null) throw new IllegalArgumentException("no block " + a[4]);
        world.method_8652(new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])), block.method_9564(), 3);
    }

    /** Each creative tab and the entries the mod adds to it; with n > 0, the n-th entry listed is taken into the inventory, as a click on it in the creative inventory does. */
    private void creative(int take) {
        int n = 0;
        for (Map.Entry<class_2960, class_1761> tab : class_7923.field_44687.entries().entrySet()) {
            FabricItemGroupEntries entries = new FabricItemGroupEntries();
            class_5321<class_1761> key = class_5321.method_29179(class_7924.field_44688, tab.getKey());
            // Only the per-tab ModifyEntries listeners fill the list, starting from empty. Fabric
            // also fires MODIFY_ENTRIES_ALL for every tab and starts from the tab's own entries.
            for (ItemGroupEvents.ModifyEntries l : ItemGroupEvents.modifyEntriesEvent(key).listeners()) l.modifyEntries(entries);
            if (take == 0) System.out.println("[creative] " + tab.getKey() + " \"" + tab.getValue().displayName().getString() + "\": "
                    + entries.stacks().size() + " entries");
            for (class_1799 stack : entries.stacks()) {
                if (take == 0) System.out.println("[creative]   " + name(stack) + " (" + stack.method_7947() + " " + stack.method_7909() + ")");
                if (++n == take) {
                    player.method_7270(stack.copy());
                    syncInventory();
                    System.out.println("[host] took " + name(stack) + " from the creative tab");
                    return;
                }
            }
        }
        if (take > 0) throw new IllegalArgumentException("no creative entry " + take);
    }

    private void tooltip() {
        class_1799 stack = player.method_5998(class_1268.field_5808);
        if (stack.method_7960()) {
            System.out.println("[tooltip] (empty hand)");
            return;
        }
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(name(stack)));
        stack.method_7909().method_67187(stack, class_1792.class_9635.field_51353, new class_10712(), lines::add, class_1836.field_41070);
        lines.forEach(l -> System.out.println("[tooltip] " + l.getString()));
    }

    private static String name(class_1799 stack) {
        class_2561 custom = stack.method_58694(class_9334.field_49631);
        if (custom != null) return custom.getString();
        class_2960 id = class_7923.field_41178.getId(stack.method_7909());
        String kind = stack.method_7909() instanceof class_1747 ? "block." : "item.";
        return id == null ? String.valueOf(stack.method_7909()) : Lang.translate(kind + id.method_12836() + "." + id.method_12832());
    }

    // ---- entities ----

    private void entities() {
        for (class_1297 e : world.entities()) {
            StringBuilder s = new StringBuilder("[entities] " + describe(e) + " at " + pos(e)
                    + String.format(Locale.ROOT, " yaw %.1f pitch %.1f", e.method_36454(), e.method_36455()));
            if (e.method_5782()) s.append(" riders ").append(e.passengers().stream().map(Launcher::describe).toList());
            if (e.method_5854() != null) s.append(" riding ").append(describe(e.method_5854()));
            if (e instanceof class_1309 living) s.append(String.format(Locale.ROOT, " health %.1f", living.getHealth()));
            Object blueprint = call(e, "getBlueprint");
            if (blueprint != null) s.append(" blueprint \"").append(call(call(blueprint, "meta"), "name")).append('"');
            for (String name : new String[] {"HP", "DESTROYED", "EDITING", "SELECTED_WEAPON_GROUP"}) {
                Object v = tracked(e, name);
                if (v != null) s.append(' ').append(name.toLowerCase(Locale.ROOT)).append(' ').append(v);
            }
            System.out.println(s);
        }
    }

    private static String describe(class_1297 e) {
        return "#" + e.method_5628() + " " + e.getType();
    }

    private static String pos(class_1297 e) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", e.method_23317(), e.method_23318(), e.method_23321());
    }

    /** The value of the entity's tracked data that its class keeps in the static field of that name; null if none. */
    private static Object tracked(class_1297 e, String fieldName) {
        for (Class<?> c = e.getClass(); c != class_1297.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != class_2940.class) return null;
                f.setAccessible(true);
                return e.field_6011.method_12789((class_2940<?>) f.get(null));
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException ex) {
                return null;
            }
        }
        return null;
    }

    private static Object call(Object target, String method) {
        try {
            return target == null ? null : target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ---- stopping, saving and loading ----

    /** Stops as the server does: stopping event, the player's disconnect, the world saved, its entities unloaded. */
    private void quit() throws IOException {
        ClientHost.disconnect();
        // SERVER_STOPPING and DISCONNECT are fired here, but no SERVER_STOPPED follows the save,
        // unlike Fabric, which fires it once the server has shut down.
        for (ServerLifecycleEvents.ServerStopping l : ServerLifecycleEvents.SERVER_STOPPING.listeners()) l.onServerStopping(server);
        for (ServerPlayConnectionEvents.Disconnect l : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
            l.onPlayDisconnect(player.field_13987, server);
        }
        int saved = saveWorld();
        for (class_1297 e : world.entities()) {
            for (ServerEntityEvents.Unload l : ServerEntityEvents.ENTITY_UNLOAD.listeners()) l.onUnload(e, world);
        }
        System.out.println("[host] saved " + saved + " entities to " + worldFile() + "; bye");
    }

    private Path worldFile() {
        return gameDir.resolve("world/world.json");
    }

    private int saveWorld() throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("time", world.method_75260());
        JsonArray entities = new JsonArray();
        for (class_1297 e : world.entities()) {
            if (e instanceof class_1657 || e.method_31481()) continue;
            JsonView view = new JsonView(new JsonObject());
            e.writeData(view);
            entities.add(view.json());
        }
        json.add("entities", entities);
        JsonObject blocks = new JsonObject();
        world.changedBlocks().forEach((p, state) -> blocks.addProperty(p.toString(), String.valueOf(state)));
        json.add("blocks", blocks);
        Files.createDirectories(worldFile().getParent());
        Files.writeString(worldFile(), GSON.toJson(json));
        return entities.size();
    }

    private void loadWorld() throws IOException {
        if (!Files.isRegularFile(worldFile())) return;
        JsonObject json = JsonParser.parseString(Files.readString(worldFile())).getAsJsonObject();
        world.setTime(json.get("time").getAsLong());
        for (Map.Entry<String, JsonElement> b : json.getAsJsonObject("blocks").entrySet()) {
            String[] p = b.getKey().split(" ");
            class_2248 block = class_7923.field_41175.get(class_2960.method_60654(b.getValue().getAsString()));
            if (block != null) {
                world.method_8652(new class_2338(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])), block.method_9564(), 3);
            }
        }
        int loaded = 0;
        for (JsonElement e : json.getAsJsonArray("entities")) {
            JsonView view = new JsonView(e.getAsJsonObject());
            class_1299<?> type = class_7923.field_41177.get(class_2960.method_60654(view.method_71428("id", "")));
            if (type == null) {
                System.out.println("[host] skipped a saved entity of unknown type " + view.method_71428("id", ""));
                continue;
            }
            class_1297 entity = type.create(world);
            entity.readData(view);
            if (world.method_8649(entity)) loaded++;
        }
        System.out.println("[host] loaded " + loaded + " entities from " + worldFile());
    }
}
