// Stand-in of the game client: the GUI canvas. Draws with Java2D into a BufferedImage (fills, outlines, text,
// blits of registered textures, nested scissor, the JOML pose, strata, tooltips) and records every text it
// draws with its box in GUI units. Within a stratum text is drawn after fills and blits, as in the game.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);

    /** Stand-in: a text drawn in this frame, its box in GUI units, and the stratum it was drawn in. */
    public record DrawnText(String text, int x, int y, int width, int height, int stratum) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final int scale;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Runnable> pendingText = new ArrayList<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private int stratum;
    private Runnable tooltip;

    /** Stand-in: a canvas of {@code guiWidth} x {@code guiHeight} GUI units, {@code scale} pixels each. */
    public GuiGraphicsExtractor(int guiWidth, int guiHeight, int scale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.scale = scale;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(GLYPHS);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Sets Java2D to draw in GUI units through {@code m}, clipped to {@code clip} (GUI units; null = none). */
    private void use(Matrix3x2f m, Rectangle clip) {
        g2.setTransform(new AffineTransform());
        g2.setClip(clip == null ? null : new Rectangle(clip.x * scale, clip.y * scale, clip.width * scale, clip.height * scale));
        AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
        t.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        g2.setTransform(t);
    }

    private Rectangle clip() {
        return scissors.peek();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        use(pose, clip());
        g2.setColor(new Color(argb, true));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        text(font, Component.literal(text), x, y, argb, shadow);
    }

    /** Each piece is drawn in its style's colour if it has one, else in {@code argb}. */
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        String all = text.getString();
        if (all.isEmpty() || (argb >>> 24) == 0) return;
        record(all, x, y, font.width(all), font.lineHeight, clip());
        Matrix3x2f m = new Matrix3x2f(pose);
        Rectangle clip = clip();
        pendingText.add(() -> {
            use(m, clip);
            int[] cx = {x};
            text.visit((style, piece) -> {
                int color = style.getColor() == null ? argb : (argb & 0xFF000000) | style.getColor();
                if (shadow) glyphs(piece, cx[0] + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
                cx[0] = glyphs(piece, cx[0], y, color);
            }, net.minecraft.network.chat.Style.EMPTY);
        });
    }

    /** Draws the characters one by one at the font's advances; returns the x after the last one. */
    private int glyphs(String text, int x, int y, int argb) {
        g2.setColor(new Color(argb, true));
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int advance = Font.charWidth(text.charAt(i)) + (Character.charCount(cp) == 2 ? Font.charWidth(text.charAt(i + 1)) : 0);
            if (cp > ' ' && GLYPHS.canDisplay(cp)) {
                // The glyph is centred in its advance, squeezed when a wide glyph is wider than the advance allows.
                float natural = g2.getFontMetrics().charWidth(cp);
                float room = advance - 1;
                boolean squeeze = natural > room && room >= 4;
                AffineTransform t = g2.getTransform();
                g2.translate(x + (squeeze ? 0 : (room - natural) / 2), y + 7);
                if (squeeze) g2.scale(room / natural, 1);
                g2.drawString(Character.toString(cp), 0, 0);
                g2.setTransform(t);
            } else if (cp > ' ') {
                g2.drawRect(x, y, advance - 2, 7);
            }
            x += advance;
            i += Character.charCount(cp);
        }
        return x;
    }

    private void record(String text, int x, int y, int width, int height, Rectangle clip) {
        Vector2f a = pose.transformPosition(x, y, new Vector2f());
        Vector2f b = pose.transformPosition(x + width, y + height, new Vector2f());
        Rectangle box = new Rectangle(Math.round(a.x), Math.round(a.y), Math.round(b.x - a.x), Math.round(b.y - a.y));
        Rectangle visible = clip == null ? new Rectangle(0, 0, guiWidth, guiHeight) : clip.intersection(new Rectangle(0, 0, guiWidth, guiHeight));
        if (box.intersects(visible)) texts.add(new DrawnText(text, box.x, box.y, box.width, box.height, stratum));
    }

    /** (texture, x, y, u, v, width, height, textureWidth, textureHeight): the region drawn 1:1 from a texture of that size. */
    public void blit(Identifier texture, int x, int y, float u, float v, float width, float height, float textureWidth, float textureHeight) {
        draw(texture, x, y, Math.round(width), Math.round(height), u, v, width, height, textureWidth, textureHeight);
    }

    /** (pipeline, texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight): the region stretched into the box. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, int width, int height, float u, float v,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        draw(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    private void draw(Identifier texture, int x, int y, int width, int height, float u, float v,
                      float regionWidth, float regionHeight, float textureWidth, float textureHeight) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        BufferedImage img = tex == null ? null : tex.image();
        if (img == null) return;
        float sx = img.getWidth() / textureWidth;
        float sy = img.getHeight() / textureHeight;
        use(pose, clip());
        g2.drawImage(img, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
    }

    /** Nested: the new area is cut to the one already in force. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        Rectangle r = new Rectangle(Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.abs(b.x - a.x)), Math.round(Math.abs(b.y - a.y)));
        Rectangle outer = clip();
        scissors.push(outer == null ? r : outer.intersection(r));
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** The last tooltip set in a frame is drawn on top of everything, beside the mouse. */
    public void setTooltipForNextFrame(Component text, int mouseX, int mouseY) {
        setTooltipForNextFrame(List.of(text.getString()), mouseX, mouseY);
    }

    /** Stand-in: a tooltip of several lines. */
    public void setTooltipForNextFrame(List<String> lines, int mouseX, int mouseY) {
        tooltip = () -> {
            Font font = Minecraft.getInstance().font;
            int w = lines.stream().mapToInt(font::width).max().orElse(0) + 8;
            int h = lines.size() * 10 + 6;
            int x = Math.max(4, Math.min(mouseX + 12, guiWidth - w - 4));
            int y = Math.max(4, Math.min(mouseY - 12, guiHeight - h - 4));
            fill(x, y, x + w, y + h, 0xF0100010);
            outline(x, y, w, h, 0xFF5000FF);
            for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x + 4, y + 4 + i * 10, 0xFFFFFFFF, true);
        };
    }

    /** A new layer: what is drawn from now on covers all that was drawn before, text included. */
    public void nextStratum() {
        pendingText.forEach(Runnable::run);
        pendingText.clear();
        stratum++;
    }

    /** Stand-in: ends the frame (pending text, then the tooltip on top). */
    public void finish() {
        if (tooltip != null) {
            nextStratum();
            pose.identity();
            scissors.clear();
            tooltip.run();
        }
        nextStratum();
        g2.dispose();
    }

    /** Stand-in: the frame's pixels (guiWidth * scale by guiHeight * scale). */
    public BufferedImage image() {
        return image;
    }

    /** Stand-in: every text drawn in this frame, in drawing order. */
    public List<DrawnText> texts() {
        return texts;
    }
}
