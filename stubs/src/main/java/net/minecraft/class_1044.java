// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's AbstractTexture (intermediary class_1044). */
public abstract class class_1044 {
    public class_1044() { }
    public com.mojang.blaze3d.textures.GpuTextureView method_71659() { return null; } // getGlTextureView
    public class_12137 method_75484() { return null; } // getSampler
}
