// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's NativeImage (intermediary class_1011): an image's size and ARGB pixels, read from PNG. */
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException { // read
        BufferedImage read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("not a readable image");
        }
        class_1011 image = new class_1011(read.getWidth(), read.getHeight());
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int method_4307() { // getWidth
        return width;
    }

    public int method_4323() { // getHeight
        return height;
    }

    @Override
    public void close() {
    }
}
