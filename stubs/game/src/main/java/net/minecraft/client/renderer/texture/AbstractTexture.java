// Stand-in of the game client: a texture the GUI can draw.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
    /** Stand-in: the pixels to draw, or null when there are none (closed). */
    public abstract BufferedImage image();

    @Override
    public void close() {
    }
}
