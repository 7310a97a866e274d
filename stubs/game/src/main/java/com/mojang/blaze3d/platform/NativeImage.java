// Stand-in of the game client: an image in memory (ABGR pixels, PNG decoding); closing it twice is harmless.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private BufferedImage pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private NativeImage(BufferedImage pixels) {
        this.pixels = pixels;
    }

    /** Reads a PNG; anything else (or a broken PNG) throws. */
    public static NativeImage read(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        if (data.length < PNG.length || !Arrays.equals(Arrays.copyOf(data, PNG.length), PNG)) throw new IOException("Bad PNG Signature");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new IOException("Could not load image");
        BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(img, 0, 0, null);
        return new NativeImage(argb);
    }

    public int getWidth() {
        return pixels.getWidth();
    }

    public int getHeight() {
        return pixels.getHeight();
    }

    /** {@code abgr}: alpha, blue, green, red from the high byte down. */
    public void setPixelABGR(int x, int y, int abgr) {
        pixels.setRGB(x, y, (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF));
    }

    /** Stand-in: the pixels, or null once closed. */
    public BufferedImage image() {
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
