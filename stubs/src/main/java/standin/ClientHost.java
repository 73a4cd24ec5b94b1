// Stand-in host (Minecraft's client, not to be had here): builds the client, runs its ticks, input and client commands.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1041;
import net.minecraft.class_1060;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3222;
import net.minecraft.class_327;
import net.minecraft.class_3675;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_757;
import org.lwjgl.glfw.GLFW;

/**
 * The client side of the stand-in host: the client with its world and player, its tick (input, client tick events,
 * entities, sounds), the console's input lines (key, press, mouse, scroll, clipboard) and the client commands.
 */
public final class ClientHost {
    private static final CommandDispatcher<FabricClientCommandSource> COMMANDS = new CommandDispatcher<>();
    /** Held inputs and the ticks they stay held: key bindings, GLFW keys, GLFW mouse buttons. */
    private static final Map<class_304, Integer> HELD_BINDINGS = new LinkedHashMap<>();
    private static final Map<Integer, Integer> HELD_KEYS = new LinkedHashMap<>();
    private static final Map<Integer, Integer> HELD_BUTTONS = new LinkedHashMap<>();
    private static class_310 client;
    private static Consumer<String> serverCommands;

    private ClientHost() {
    }

    /** Builds the client, its world and its player, playing as the server player (same entity id and uuid). */
    public static class_310 start(class_3222 serverPlayer) {
        client = new class_310(new class_1041(1L, 854, 480, 2));
        client.field_1772 = new class_327();
        client.field_1773 = new class_757();
        client.textureManager = new class_1060();
        client.framebuffer = new class_276();
        class_638 world = new class_638();
        world.useBlocksOf(serverPlayer.method_51469());
        class_746 player = new class_746(serverPlayer.getType(), world, new class_634(ClientHost::sendToServer));
        player.setId(serverPlayer.method_5628());
        player.setUuid(serverPlayer.method_5667());
        player.method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(),
            serverPlayer.method_36454(), serverPlayer.method_36455());
        world.method_8649(player);
        client.field_1687 = world;
        client.field_1724 = player;
        client.method_1504(player);
        client.setServerPlayer(serverPlayer);
        ClientRender.updateCamera(client);
        return client;
    }

    /** How the server runs a command line (no slash) that the client sends as its player. */
    public static void setServerCommands(Consumer<String> runner) {
        serverCommands = runner;
    }

    private static void sendToServer(String command) {
        if (serverCommands == null) {
            throw new IllegalStateException("no server to send the command to (the host sets ClientHost.setServerCommands)");
        }
        serverCommands.accept(command);
    }

    /** Asks the mod for its client commands. */
    public static void registerCommands() {
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            callback.register(COMMANDS, new class_7157());
        }
    }

    /** Runs a chat command line (without the slash) if it is a client command; false when none matches. */
    public static boolean runCommand(String line) {
        if (!COMMANDS.hasCommand(line)) {
            return false;
        }
        try {
            COMMANDS.execute(line, new FabricClientCommandSource() {
                @Override
                public void sendFeedback(class_2561 message) {
                    System.out.println("[chat] " + message.getString());
                }

                @Override
                public void sendError(class_2561 message) {
                    System.out.println("[chat] " + message.getString());
                }

                @Override
                public class_310 getClient() {
                    return client;
                }
            });
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        }
        return true;
    }

    /** One client tick. */
    public static void tick() {
        client.runTasks();
        updateBindings();
        client.field_1729.updateMouse();
        for (ClientTickEvents.StartTick l : ClientTickEvents.START_CLIENT_TICK.listeners()) {
            l.onStartTick(client);
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        handleInputEvents();
        if (client.field_1687 != null) {
            client.field_1687.tickEntities();
            client.field_1687.dropRemoved();
        }
        client.method_1483().tick();
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            try {
                l.onEndTick(client);
            } catch (ClassCastException e) {
                // A mixin the stand-in doesn't apply (e.g. an invoker cast): the rest of the tick still runs.
                System.out.println("[error] client tick: " + e.getMessage());
            }
        }
        countDown(HELD_BINDINGS);
        for (int key : countDown(HELD_KEYS)) {
            GLFW.setKey(key, false);
        }
        for (int button : countDown(HELD_BUTTONS)) {
            GLFW.setMouseButton(button, false);
        }
        updateBindings();
        if (client.field_1687 != null) {
            ClientRender.updateCamera(client);
        }
    }

    /** The game's own use of the presses left after the tick events: hotbar slots, clicks, block breaking. */
    private static void handleInputEvents() {
        class_315 options = client.field_1690;
        for (int slot = 0; slot < options.field_1852.length; slot++) {
            while (options.field_1852[slot].method_1436()) {
                if (client.field_1724 != null) {
                    client.field_1724.method_31548().method_61496(slot);
                }
            }
        }
        while (options.field_1886.method_1436()) {
            client.method_1536();
        }
        while (options.field_1904.method_1436()) {
            client.method_1583();
        }
        client.method_1590(client.field_1755 == null && options.field_1886.method_1434());
    }

    /** Presses held keys and buttons on the device, and sets each binding held by name or by its key (not under a screen). */
    private static void updateBindings() {
        Set<class_304> down = new HashSet<>(HELD_BINDINGS.keySet());
        List<class_304> all = allBindings();
        for (int key : HELD_KEYS.keySet()) {
            GLFW.setKey(key, true);
            all.stream().filter(b -> b.isBoundTo(class_3675.class_307.field_1668, key)).forEach(down::add);
        }
        for (int button : HELD_BUTTONS.keySet()) {
            GLFW.setMouseButton(button, true);
            all.stream().filter(b -> b.isBoundTo(class_3675.class_307.field_1672, button)).forEach(down::add);
        }
        for (class_304 binding : all) {
            binding.method_23481(client.field_1755 == null && down.contains(binding));
        }
    }

    /** Takes a tick off each hold; returns the inputs whose hold ended. */
    private static <K> List<K> countDown(Map<K, Integer> held) {
        List<K> ended = new ArrayList<>();
        held.replaceAll((k, ticks) -> ticks - 1);
        held.entrySet().removeIf(e -> e.getValue() <= 0 && ended.add(e.getKey()));
        return ended;
    }

    private static List<class_304> allBindings() {
        List<class_304> all = new ArrayList<>(List.of(client.field_1690.field_1839));
        all.addAll(KeyBindingHelper.registered());
        return all;
    }

    /** A console line for the client's input; false when it is not one. */
    public static boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "key" -> {
                    class_304 binding = allBindings().stream().filter(b -> b.method_1431().equals(w[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no key binding " + w[1]));
                    HELD_BINDINGS.merge(binding, ticks(w), Math::max);
                }
                case "press" -> {
                    String name = w[1].toLowerCase();
                    if (name.startsWith("mouse.")) {
                        HELD_BUTTONS.merge(mouseButton(name.substring(6)), ticks(w), Math::max);
                    } else {
                        HELD_KEYS.merge(glfwKey(w[1]), ticks(w), Math::max);
                    }
                }
                case "mouse" -> client.field_1729.move(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                case "scroll" -> client.field_1729.method_1598(client.method_22683().method_4490(), 0, Double.parseDouble(w[1]));
                case "clipboard" -> client.field_1774.method_1455(line.trim().substring(9).stripLeading());
                default -> {
                    return false;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("[error] usage: key <binding> [ticks] | press <key | mouse.left | mouse.right> [ticks]"
                + " | mouse <dx> <dy> | scroll <n> | clipboard <text>");
        } catch (IllegalArgumentException e) {
            System.out.println("[error] " + e.getMessage());
        }
        return true;
    }

    private static int ticks(String[] w) {
        int ticks = w.length > 2 ? Integer.parseInt(w[2]) : 1;
        if (ticks < 1) {
            throw new IllegalArgumentException("ticks must be at least 1");
        }
        return ticks;
    }

    private static int mouseButton(String name) {
        return switch (name) {
            case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            default -> Integer.parseInt(name);
        };
    }

    /** A GLFW key by number, or by name with or without GLFW_KEY_ (LEFT_ALT, w, 1). */
    private static int glfwKey(String name) {
        if (name.matches("\\d{2,}")) {
            return Integer.parseInt(name);
        }
        String field = name.toUpperCase().startsWith("GLFW_KEY_") ? name.toUpperCase() : "GLFW_KEY_" + name.toUpperCase();
        try {
            Field f = GLFW.class.getField(field);
            return f.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("no GLFW key " + name);
        }
    }

    /** The client leaves the server: the mod hears of it, and the client has no world or player any more. */
    public static void disconnect() {
        if (client.field_1724 != null) {
            for (ClientPlayConnectionEvents.Disconnect l : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
                l.onPlayDisconnect(client.field_1724.field_3944, client);
            }
        }
        client.method_1507(null);
        client.method_1483().stopAll();
        client.field_1687 = null;
        client.field_1724 = null;
        client.method_1504(null);
        HELD_BINDINGS.clear();
        HELD_KEYS.keySet().forEach(k -> GLFW.setKey(k, false));
        HELD_BUTTONS.keySet().forEach(b -> GLFW.setMouseButton(b, false));
        HELD_KEYS.clear();
        HELD_BUTTONS.clear();
        updateBindings();
    }
}
