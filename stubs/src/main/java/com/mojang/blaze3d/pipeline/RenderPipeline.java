// Stand-in for Minecraft's blaze3d GPU layer (not to be had here: no GPU, nothing is drawn): only what the mod calls.
// Buffers keep their bytes and render passes record their draws, so the start can print what was asked for.
package com.mojang.blaze3d.pipeline;

/** A named shader pipeline with its cull setting. */
public record RenderPipeline(String name, boolean cull) {
}
