// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

/** Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture made from an image. */
public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.image = image;
        this.glTextureView = new GpuTextureView(label.get(), image.method_4307(), image.method_4323());
    }

    @Override
    public void close() {
        image.close();
    }
}
