// Stand-in host (Minecraft, not to be had here): the client's screens, HUD and world rendering, run from the console.
package standin;

import com.mojang.blaze3d.systems.RenderPass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_11909;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_350;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_757;
import net.minecraft.class_8021;
import net.minecraft.class_897;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Console actions on the client's picture: {@code hud} draws one frame of the HUD, {@code render} one frame of the
 * world's entities and world overlays, {@code screen}/{@code click}/{@code type}/{@code close} work the open screen.
 * Each prints what was drawn or shown, one line each, on standard output.
 */
public final class ClientRender {
    /** The GUI's scaled size: the game's default 854 × 480 window at GUI scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    /**
     * Entities are gathered by one box query over this span, ±3e7 across and ±2048 up and down,
     * where the game's world renderer walks every entity of the client world; an entity outside
     * the box is neither drawn nor reported.
     */
    private static final class_238 WORLD = new class_238(-3.0e7, -2048, -3.0e7, 3.0e7, 2048, 3.0e7);
    private static final class_329 IN_GAME_HUD = new class_329();
    private static final Map<class_1299<?>, class_897<?, ?>> RENDERERS = new HashMap<>();

    private ClientRender() {
    }

    /** Runs a console line if it is one of this class's actions; false otherwise. */
    public static boolean handle(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "hud" -> hud(class_310.method_1551());
                case "render" -> render(class_310.method_1551());
                case "screen" -> onScreen(ClientRender::printScreen);
                case "click" -> onScreen(screen -> click(screen, arg));
                case "type" -> onScreen(screen -> type(screen, arg));
                case "close" -> onScreen(ClientRender::close);
                default -> {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            error(words[0], e);
        }
        return true;
    }

    private static void out(String text) {
        System.out.println(text);
    }

    private static void error(String what, Throwable t) {
        StringBuilder at = new StringBuilder();
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.braberex")) {
                at.append(" at ").append(e);
                break;
            }
        }
        out("[error] " + what + ": " + t + at);
    }

    /**
     * Puts the camera at the camera entity, as the game does before it draws a frame. The client calls it after each
     * tick too, standing in for the frame that follows the tick, so code that reads the camera between frames sees it.
     */
    public static class_4184 updateCamera(class_310 client) {
        class_4184 camera = client.field_1773.method_19418();
        boolean thirdPerson = !client.field_1690.method_31044().method_31034();
        camera.method_19321(client.field_1687, client.method_1560(), thirdPerson, false, 1.0f);
        return camera;
    }

    // ---- hud ----

    private static void hud(class_310 client) {
        if (client.field_1690.field_1842) {
            out("[hud] hidden (F1)");
            return;
        }
        class_9779 tick = new class_9779(1.0f);
        drawHud("minecraft:hotbar", context -> IN_GAME_HUD.method_1759(context, tick));
        for (Map.Entry<class_2960, HudElement> e : HudElementRegistry.elements().entrySet()) {
            drawHud(e.getKey().toString(), context -> e.getValue().render(context, tick));
        }
    }

    private static void drawHud(String id, Consumer<class_332> drawing) {
        // Each HUD element draws into a fresh context of the fixed 427 × 240 size, so the counts
        // printed are per element; the game draws a frame's whole HUD into one shared context
        // sized from the window.
        class_332 context = new class_332(GUI_WIDTH, GUI_HEIGHT);
        try {
            drawing.accept(context);
        } catch (RuntimeException e) {
            error("hud " + id, e);
            return;
        }
        if (context.draws().isEmpty()) {
            out("[hud] " + id + ": nothing drawn");
            return;
        }
        out("[hud] " + id + ": " + context.count("fill") + " fills, " + context.count("stroke") + " strokes, "
                + context.count("item") + " items" + quoted(context.texts()));
        for (class_332.Draw d : context.draws()) {
            if (d.kind().equals("item")) {
                out("[hud]   item " + d.text() + " @" + d.x1() + "," + d.y1());
            }
        }
    }

    private static String quoted(List<String> texts) {
        return texts.isEmpty() ? "" : "; texts: " + joined(texts);
    }

    private static String joined(List<String> texts) {
        return texts.stream().map(t -> "\"" + t + "\"").reduce((a, b) -> a + " | " + b).orElse("");
    }

    // ---- render ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static class_897<class_1297, class_10017> renderer(class_1299<?> type) {
        class_5617<?> factory = EntityRendererRegistry.factories().get(type);
        if (factory == null) {
            return null;
        }
        return (class_897) RENDERERS.computeIfAbsent(type, t -> factory.create(new class_5617.class_5618()));
    }

    private static void render(class_310 client) {
        class_4184 camera = updateCamera(client);
        class_243 cam = camera.method_71156();
        class_12075 cameraState = new class_12075();
        cameraState.update(camera);
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        int fov = (Integer) client.field_1690.method_41808().method_41753();
        class_4604 frustum = new class_4604(view, client.field_1773.method_22973(fov));
        frustum.method_23088(cam.field_1352, cam.field_1351, cam.field_1350);
        RenderPass.takeDraws();
        class_4587 matrices = new class_4587();
        class_11659 queue = new class_11659();
        out(String.format(Locale.ROOT, "[render] camera at %.2f %.2f %.2f, yaw %.1f, pitch %.1f", cam.field_1352,
                cam.field_1351, cam.field_1350, camera.yaw(), camera.pitch()));
        for (class_1297 entity : client.field_1687.method_8333(null, WORLD, e -> true)) {
            if (entity == camera.focusedEntity() && !camera.thirdPerson()) {
                continue;
            }
            String name = entity.getType() + " #" + entity.method_5628();
            class_897<class_1297, class_10017> renderer = renderer(entity.getType());
            try {
                if (renderer == null) {
                    out("[render] " + name + ": no renderer");
                } else if (!renderer.method_3933(entity, frustum, cam.field_1352, cam.field_1351, cam.field_1350)) {
                    out("[render] " + name + ": out of view");
                } else {
                    class_10017 state = renderer.method_62425(entity, 1.0f);
                    matrices.method_22903();
                    matrices.method_22904(state.field_53325 - cam.field_1352, state.field_53326 - cam.field_1351,
                            state.field_53327 - cam.field_1350);
                    renderer.method_3936(state, matrices, queue, cameraState);
                    matrices.method_22909();
                    // Each entity's queue is flushed into its own buffers right after that entity
                    // is submitted, so layers and vertices are printed per entity; the game
                    // collects every visible entity first and draws their layers together.
                    class_4597.class_4598 consumers = new class_4597.class_4598();
                    List<class_11659.Label> labels = queue.flush(consumers);
                    printDrawn(name + " " + renderer.getClass().getSimpleName(), consumers, cam);
                    for (class_11659.Label l : labels) {
                        out(String.format(Locale.ROOT, "[render]   label \"%s\" at %.2f %.2f %.2f", l.text(),
                                l.x() + cam.field_1352, l.y() + cam.field_1351, l.z() + cam.field_1350));
                    }
                }
            } catch (RuntimeException e) {
                error("render " + name, e);
                matrices = new class_4587();
                queue = new class_11659();
            }
            printPasses();
        }
        for (WorldRenderEvents.AfterEntities listener : WorldRenderEvents.AFTER_ENTITIES.listeners()) {
            String name = listener.getClass().getName().replaceAll("\\$\\$.*", "").replaceAll(".*\\.", "");
            class_4597.class_4598 consumers = new class_4597.class_4598();
            try {
                listener.afterEntities(context(matrices, consumers, client.field_1773));
                printDrawn("after entities " + name, consumers, cam);
            } catch (RuntimeException e) {
                error("render after entities " + name, e);
            }
            printPasses();
        }
    }

    private static WorldRenderContext context(class_4587 matrices, class_4597 consumers, class_757 gameRenderer) {
        return new WorldRenderContext() {
            @Override
            public class_4587 matrices() {
                return matrices;
            }

            @Override
            public class_4597 consumers() {
                return consumers;
            }

            @Override
            public class_757 gameRenderer() {
                return gameRenderer;
            }
        };
    }

    /** Per layer: how many times it was drawn to, its vertices and the world box they span. */
    private static void printDrawn(String what, class_4597.class_4598 consumers, class_243 cam) {
        if (consumers.buffers().isEmpty()) {
            out("[render] " + what + ": nothing drawn");
            return;
        }
        out("[render] " + what + ":");
        for (Map.Entry<class_1921, class_4597.Buffer> e : consumers.buffers().entrySet()) {
            List<class_4597.Buffer.Vertex> vs = e.getValue().vertices();
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (class_4597.Buffer.Vertex v : vs) {
                box[0] = Math.min(box[0], v.x);
                box[1] = Math.min(box[1], v.y);
                box[2] = Math.min(box[2], v.z);
                box[3] = Math.max(box[3], v.x);
                box[4] = Math.max(box[4], v.y);
                box[5] = Math.max(box[5], v.z);
            }
            String span = vs.isEmpty() ? "" : String.format(Locale.ROOT, ", x %.2f..%.2f y %.2f..%.2f z %.2f..%.2f",
                    box[0] + cam.field_1352, box[3] + cam.field_1352, box[1] + cam.field_1351, box[4] + cam.field_1351,
                    box[2] + cam.field_1350, box[5] + cam.field_1350);
            out("[render]   " + e.getKey() + ": " + e.getValue().requests() + " parts, " + vs.size() + " vertices" + span);
        }
    }

    /** The blaze3d render-pass draws made since the last look, by pass and pipeline. */
    private static void printPasses() {
        Map<String, int[]> passes = new java.util.LinkedHashMap<>();
        for (RenderPass.Draw d : RenderPass.takeDraws()) {
            int[] n = passes.computeIfAbsent("\"" + d.pass() + "\" " + d.pipeline(), k -> new int[2]);
            n[0]++;
            n[1] += d.indexCount() * d.instanceCount();
        }
        passes.forEach((k, n) -> out("[render]   gpu pass " + k + ": " + n[0] + " draws, " + n[1] + " indices"));
    }

    // ---- screens ----

    private static void onScreen(Consumer<class_437> action) {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) {
            out("[error] no screen is open");
            return;
        }
        action.accept(screen);
    }

    /** A thing on the screen that a click can hit: a widget, or a row of a list. */
    private record Target(String kind, String label, List<String> texts, class_339 widget, class_350<?> list,
                          class_350.class_351<?> row) {
        String describe() {
            String s = label.isEmpty() ? kind : kind + " \"" + label + "\"";
            if (widget instanceof class_342 field) {
                s += ": \"" + field.method_1882() + "\"" + (field.method_1882().isEmpty() && field.placeholder() != null
                        ? " (hint \"" + field.placeholder().getString() + "\")" : "") + (field.method_25370() ? " (focused)" : "");
            } else if (widget != null && !widget.field_22763) {
                s += " (inactive)";
            }
            if (!texts.isEmpty()) {
                s += ": " + joined(texts);
            }
            if (list instanceof class_4280<?> l && l.method_25334() == row) {
                s += " (selected)";
            }
            if (row != null && !shown()) {
                return s + " (scrolled out of view)";
            }
            class_8021 w = row != null ? row : widget;
            return s + " @" + w.method_46426() + "," + w.method_46427() + " " + w.method_25368() + "x" + w.method_25364();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        boolean shown() {
            return ((class_350) list).shows(row);
        }

        /** The centre of the target, after scrolling its list so that a row shows whole. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        int[] centre() {
            if (row != null) {
                ((class_350) list).method_25324(row);
            }
            class_8021 w = row != null ? row : widget;
            return new int[] {w.method_46426() + w.method_25368() / 2, w.method_46427() + w.method_25364() / 2};
        }
    }

    private static List<Target> targets(class_437 screen) {
        List<Target> out = new ArrayList<>();
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_350<?> list) {
                if (list.field_22764) {
                    for (class_350.class_351<?> row : list.entries()) {
                        class_332 context = new class_332(GUI_WIDTH, GUI_HEIGHT);
                        // The mouse is given as -1,-1, above and left of the screen, so nothing
                        // placed at a non-negative position counts as hovered; the game passes the
                        // pointer's real position.
                        row.method_25343(context, -1, -1, false, 1.0f);
                        String label = row instanceof class_4280.class_4281<?> r ? r.method_37006().getString() : "";
                        out.add(new Target("row", label, context.texts(), null, list, row));
                    }
                }
            } else if (child instanceof class_339 w && w.field_22764) {
                String kind = w instanceof class_4185 ? "button" : w instanceof class_342 ? "field" : w instanceof class_357 ? "slider" : "widget";
                out.add(new Target(kind, w.narration(), List.of(), w, null, null));
            }
        }
        return out;
    }

    private static void printScreen(class_437 screen) {
        out("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\"");
        class_332 whole = new class_332(GUI_WIDTH, GUI_HEIGHT);
        // As with the rows in targets, the mouse is put at -1,-1 rather than at the pointer, so no
        // widget at a non-negative position is drawn as hovered.
        screen.method_25394(whole, -1, -1, 1.0f);
        List<class_332.Draw> labels = new ArrayList<>(whole.draws().stream().filter(d -> d.kind().equals("text")).toList());
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_4068 drawable) {
                class_332 own = new class_332(GUI_WIDTH, GUI_HEIGHT);
                drawable.method_25394(own, -1, -1, 1.0f);
                own.draws().forEach(labels::remove);
            }
        }
        for (class_332.Draw d : labels) {
            out("[screen]   label \"" + d.text() + "\" @" + d.x1() + "," + d.y1());
        }
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_350<?> list && list.field_22764) {
                out("[screen]   list @" + list.method_46426() + "," + list.method_46427() + " " + list.method_25368() + "x"
                        + list.method_25364() + ": " + list.entries().size() + " rows");
            }
        }
        List<Target> targets = targets(screen);
        for (int i = 0; i < targets.size(); i++) {
            out("[screen]   #" + (i + 1) + " " + targets.get(i).describe());
        }
    }

    /** Clicks the target named by its number (#n), its label or one of its texts, or the point @x,y. */
    private static void click(class_437 screen, String what) {
        double x;
        double y;
        String hit;
        if (what.matches("@-?\\d+,-?\\d+")) {
            String[] xy = what.substring(1).split(",");
            x = Integer.parseInt(xy[0]);
            y = Integer.parseInt(xy[1]);
            hit = "point";
        } else {
            List<Target> targets = targets(screen);
            List<Integer> found = find(targets, what);
            if (found.size() != 1) {
                List<String> numbers = found.stream().map(i -> "#" + (i + 1)).toList();
                out("[error] " + (found.isEmpty() ? "nothing on the screen is called \"" + what + "\""
                        : "\"" + what + "\" matches " + String.join(", ", numbers) + ": click one by its number"));
                return;
            }
            Target target = targets.get(found.get(0));
            int[] at = target.centre();
            x = at[0];
            y = at[1];
            hit = target.kind() + " \"" + target.label() + "\"";
        }
        class_11909 click = new class_11909(x + 0.5, y + 0.5, 0);
        boolean taken = screen.method_25402(click, false);
        screen.method_25406(click);
        out("[screen] clicked " + hit + " at " + (int) x + "," + (int) y + (taken ? "" : ": nothing took the click"));
    }

    private static List<Integer> find(List<Target> targets, String what) {
        if (what.matches("#\\d+")) {
            int n = Integer.parseInt(what.substring(1)) - 1;
            return n < targets.size() ? List.of(n) : List.of();
        }
        List<Integer> exact = new ArrayList<>();
        List<Integer> partial = new ArrayList<>();
        String lower = what.toLowerCase(Locale.ROOT);
        for (int i = 0; i < targets.size(); i++) {
            Target t = targets.get(i);
            List<String> names = new ArrayList<>(t.texts());
            names.add(t.label());
            if (names.contains(what)) {
                exact.add(i);
            } else if (names.stream().anyMatch(n -> n.toLowerCase(Locale.ROOT).contains(lower))) {
                partial.add(i);
            }
        }
        return exact.isEmpty() ? partial : exact;
    }

    /** Replaces the focused field's text by typing, as Ctrl+A then the characters would. */
    private static void type(class_437 screen, String text) {
        if (!(screen.method_25399() instanceof class_342 field) || !field.field_22764) {
            out("[error] no text field is focused: click one first");
            return;
        }
        field.selectAll();
        for (char c : text.toCharArray()) {
            screen.method_25400(c, 0);
        }
        out("[screen] field \"" + field.method_25369().getString() + "\" now \"" + field.method_1882() + "\"");
    }

    private static void close(class_437 screen) {
        screen.method_25419();
        class_437 now = class_310.method_1551().field_1755;
        if (now != screen) {
            out(now == null ? "[screen] closed" : "[screen] now " + now.getClass().getSimpleName());
        }
    }
}
