// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Framebuffer (intermediary class_276). */
public class class_276 {
    public boolean field_1478; // useDepthAttachment
    public class_276() { }
    public com.mojang.blaze3d.textures.GpuTextureView method_71639() { return null; } // getColorAttachmentView
    public com.mojang.blaze3d.textures.GpuTextureView method_71640() { return null; } // getDepthAttachmentView
}
