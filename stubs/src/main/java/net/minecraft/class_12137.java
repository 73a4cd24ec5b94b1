// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;

/** Stand-in for Minecraft's GPU sampler (intermediary class_12137): a sampler by its filter mode. */
public record class_12137(FilterMode filter) {
}
