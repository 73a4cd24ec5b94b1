// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's OrderedRenderCommandQueue (intermediary class_11659): keeps what renderers submit, each
 * with the matrices of the moment, and runs it later into the vertex consumers of the frame.
 */
public class class_11659 {
    /** The draw callback of a custom submission. */
    @FunctionalInterface
    public interface Custom {
        void render(class_4587.class_4665 entry, class_4588 consumer);
    }

    private record Submission(class_4587.class_4665 entry, class_1921 layer, Custom custom) {
    }

    /** A name label over an entity: where (relative to the entity's origin, after the matrices) and what it says. */
    public record Label(float x, float y, float z, String text) {
    }

    private final List<Submission> submissions = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();

    public void method_73483(class_4587 matrices, class_1921 layer, Custom custom) { // submitCustom
        submissions.add(new Submission(matrices.method_23760().copy(), layer, custom));
    }

    /** A label at the point (already relative to the matrices' origin). */
    public void submitLabel(class_4587 matrices, class_243 at, class_2561 text) {
        org.joml.Vector3f p = matrices.method_23760().method_23761().transformPosition(
                (float) at.field_1352, (float) at.field_1351, (float) at.field_1350, new org.joml.Vector3f());
        labels.add(new Label(p.x, p.y, p.z, text.getString()));
    }

    /** Runs the submissions in order into the consumers and empties the queue; returns the labels submitted. */
    public List<Label> flush(class_4597 consumers) {
        List<Submission> todo = List.copyOf(submissions);
        submissions.clear();
        for (Submission s : todo) {
            s.custom().render(s.entry(), consumers.method_73477(s.layer()));
        }
        List<Label> out = List.copyOf(labels);
        labels.clear();
        return out;
    }
}
