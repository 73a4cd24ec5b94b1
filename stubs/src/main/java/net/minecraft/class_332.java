// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Stand-in for Minecraft's DrawContext (intermediary class_332): draws no pixels but records each fill, stroked
 * rectangle, text and item it is asked to draw, in screen coordinates (after its matrices), clipped by the scissor.
 */
public class class_332 {
    /** One recorded draw: kind is fill, stroke, text or item; text holds the text or the item stack. */
    public record Draw(String kind, int x1, int y1, int x2, int y2, int color, String text) {
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Draw> draws = new ArrayList<>();

    /** A context for a GUI of the given scaled size. */
    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** What was drawn so far, in order. */
    public List<Draw> draws() {
        return List.copyOf(draws);
    }

    /** The texts drawn so far, in order. */
    public List<String> texts() {
        return draws.stream().filter(d -> d.kind().equals("text")).map(Draw::text).toList();
    }

    public long count(String kind) {
        return draws.stream().filter(d -> d.kind().equals(kind)).count();
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        Vector2f a = matrices.transformPosition(x1, y1, new Vector2f());
        Vector2f b = matrices.transformPosition(x2, y2, new Vector2f());
        int left = Math.round(Math.min(a.x, b.x));
        int top = Math.round(Math.min(a.y, b.y));
        int right = Math.round(Math.max(a.x, b.x));
        int bottom = Math.round(Math.max(a.y, b.y));
        int[] clip = scissors.peek();
        if (clip != null) {
            if (right <= clip[0] || left >= clip[2] || bottom <= clip[1] || top >= clip[3]) {
                return;
            }
            if (kind.equals("fill")) {
                left = Math.max(left, clip[0]);
                top = Math.max(top, clip[1]);
                right = Math.min(right, clip[2]);
                bottom = Math.min(bottom, clip[3]);
            }
        }
        draws.add(new Draw(kind, left, top, right, bottom, color, text));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { // fill
        record("fill", x1, y1, x2, y2, color, null);
    }

    public void method_73198(int x, int y, int width, int height, int color) { // drawStrokedRectangle
        record("stroke", x, y, x + width, y + height, color, null);
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) { // drawText
        int w = font.method_1727(text);
        record("text", x, y, x + w, y + font.field_2000, color, text);
        return x + w + (shadow ? 1 : 0);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) { // drawText
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) { // drawTextWithShadow
        return method_51439(font, text, x, y, color, true);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) { // drawCenteredTextWithShadow
        String s = text.getString();
        method_51433(font, s, centerX - font.method_1727(s) / 2, y, color, true);
    }

    public void method_51427(class_1799 stack, int x, int y) { // drawItem
        if (stack != null && !stack.method_7960()) {
            record("item", x, y, x + 16, y + 16, 0xFFFFFFFF, stack.toString());
        }
    }

    /** Clips later draws to the rectangle (intersected with the scissor already in force). */
    public void method_44379(int x1, int y1, int x2, int y2) { // enableScissor
        Vector2f a = matrices.transformPosition(x1, y1, new Vector2f());
        Vector2f b = matrices.transformPosition(x2, y2, new Vector2f());
        int[] r = {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)};
        int[] outer = scissors.peek();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        scissors.push(r);
    }

    public void method_44380() { // disableScissor
        if (scissors.isEmpty()) {
            throw new IllegalStateException("scissor stack underflow");
        }
        scissors.pop();
    }

    public int method_51421() { // getScaledWindowWidth
        return width;
    }

    public int method_51443() { // getScaledWindowHeight
        return height;
    }

    public Matrix3x2fStack method_51448() { // getMatrices
        return matrices;
    }
}
