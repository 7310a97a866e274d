/*
 * Draws a dialog panel centred over a backdrop screen, with hand-drawn buttons that act as click
 * zones. Each frame, extractRenderState clears the zone list, lets the superclass draw, adds the
 * close button and then calls the subclass's renderContent. During renderContent, calls to button,
 * chip and hit register the zones that mouseClicked tests. Subclasses call layout to size the
 * panel before adding fields through addField. Closing returns to the backdrop screen, and the
 * busy flag greys out buttons and stops new zones from being registered.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.FeedUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Modal chrome; EVERY button is an explicit centered #fill+#outline rect. */
public abstract class ModalScreen extends RetroScreen {

    protected static final int PAD = 10;
    protected static final int BTN_H = 16;

    protected final FeedScreen parent;
    /**
     * Screen drawn behind the panel and restored by onClose. It starts as parent and can be
     * replaced through from().
     */
    private Screen back;
    /**
     * Panel rectangle in screen pixels, set by layout and used by drawing, hit tests and the
     * close-on-outside-click check.
     */
    protected int px;
    protected int py;
    protected int pw;
    protected int ph;
    /**
     * Shown by drawStatus only while not busy; the colour defaults to the error colour.
     */
    protected Component status = Component.empty();
    protected int statusColor = RetroUi.ERROR;
    protected boolean busy;
    protected final List<EditBox> fields = new ArrayList<>();
    /**
     * Rebuilt every frame and holds only enabled zones, so only what was drawn last frame can be
     * clicked.
     */
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Once the backdrop throws while drawing, later frames skip it and fill the page colour
     * instead.
     */
    private boolean backdropFailed;

    protected record Btn(int x, int y, int w, int h, Runnable action) {}

    protected ModalScreen(Component title, FeedScreen parent) {
        super(title);
        this.parent = parent;
        this.back = parent;
    }

    /** Retarget the backdrop screen drawn behind the modal and returned to on close. */
    public ModalScreen from(Screen screen) {
        // A null screen is ignored and the current backdrop is kept; returning this allows
        // chaining after construction.
        if (screen != null) {
            this.back = screen;
        }
        return this;
    }

    /**
     * Clears the field list, so the background draws only the fields added after this call. The
     * size is clamped to the screen minus 16 px; for example, w=300 on a 250 px screen gives
     * pw=234 and px=8, and the top never sits above y=8.
     */
    protected void layout(int w, int h) {
        fields.clear();
        pw = Math.min(w, width - 16);
        ph = Math.min(h, height - 16);
        px = (width - pw) / 2;
        py = Math.max(8, (height - ph) / 2);
    }

    protected int innerX() {
        return px + PAD;
    }

    protected int innerW() {
        return pw - PAD * 2;
    }

    protected int bodyTop() {
        // Leaves 16 px below the title, which is drawn at py+PAD.
        return py + PAD + 6 + 10;
    }

    /**
     * Registers the box in two places: as a real widget for input, and in fields so
     * extractBackground draws its frame.
     */
    protected EditBox addField(EditBox box) {
        fields.add(box);
        return addRenderableWidget(box);
    }

    protected void setStatus(Component text, int color) {
        this.status = text == null ? Component.empty() : text;
        this.statusColor = color;
    }

    protected void drawStatus(GuiGraphicsExtractor g, int y) {
        // While busy, a blinking "working" line replaces any status text.
        if (busy) {
            g.text(font, Component.translatable("feed.account.working").getString()
                            + (RetroUi.blink() ? "_" : ""),
                    innerX(), y, RetroUi.GRAY, false);
        } else if (!status.getString().isEmpty()) {
            AccountUi.drawWrapped(g, font, status.getString(), innerX(), y, innerW(), statusColor);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn only while its size matches this screen; resize forwards new sizes
        // to it so the check normally passes.
        if (back != null && !backdropFailed && back.width == width && back.height == height) {
            try {
                // A mouse position of -1,-1 keeps the backdrop from showing hover states.
                back.extractRenderState(g, -1, -1, partialTick);
            } catch (RuntimeException e) {
                // The failure is only recorded here; this frame still moves to the next stratum,
                // and later frames take the fill branch.
                backdropFailed = true;
            }
            g.nextStratum();
        } else {
            g.fill(0, 0, width, height, RetroUi.PAGE);
        }
        // The dimming layer is applied over either branch.
        g.fill(0, 0, width, height, RetroUi.DIM);
        g.fill(px + 3, py + 3, px + pw + 3, py + ph + 3, RetroUi.SHADOW);
        g.fill(px, py, px + pw, py + ph, RetroUi.BG);
        g.outline(px, py, pw, ph, RetroUi.FG);
        // The title is clipped to pw-40, leaving room for the close button at the right edge.
        g.text(font, FeedUtil.clip(font, getTitle().getString(), pw - PAD * 2 - 20),
                innerX(), py + PAD, RetroUi.ACCENT, false);
        for (EditBox f : fields) {
            if (f.isVisible()) {
                AccountUi.drawField(g, f);
            }
        }
    }

    @Override
    public void resize(int w, int h) {
        // The backdrop is resized first so its size matches, keeping the backdrop check in
        // extractBackground true.
        if (back != null) {
            back.resize(w, h);
        }
        super.resize(w, h);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Zones from the previous frame are dropped here, so anything not drawn again this frame
        // stops responding.
        buttons.clear();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // modal-local x close, centered
        button(g, "✕", px + pw - PAD - 12, py + 6, 14, 14,
                RetroUi.FG, false, mouseX, mouseY, this::onClose);
        renderContent(g, mouseX, mouseY);
    }

    protected abstract void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY);

    protected int button(GuiGraphicsExtractor g, String label, int x, int y, int w, int h, int color,
                         boolean filled, int mouseX, int mouseY, Runnable action) {
        // A width of zero or less sizes the button to its label plus 12 px.
        if (w <= 0) {
            w = buttonWidth(label);
        }
        // A button with no action, or any button while busy, is drawn grey with no hover and gets
        // no click zone.
        boolean enabled = action != null && !busy;
        boolean hover = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int c = enabled ? color : RetroUi.GRAY;
        g.fill(x + 2, y + 2, x + w + 2, y + h + 2, RetroUi.SHADOW);
        // Filled or hovered buttons are inverted: the colour becomes the fill and the label is
        // drawn in the background colour.
        boolean inv = filled || hover;
        g.fill(x, y, x + w, y + h, inv ? c : RetroUi.BG);
        g.outline(x, y, w, h, c);
        // The vertical centring assumes 8 px text; for h=16 the label sits at y+4.
        g.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, inv ? RetroUi.BG : c, false);
        if (enabled) {
            buttons.add(new Btn(x, y, w, h, action));
        }
        return w;
    }

    /** Register a hit-zone that is drawn elsewhere. */
    protected void hit(int x, int y, int w, int h, Runnable action) {
        if (!busy) {
            buttons.add(new Btn(x, y, w, h, action));
        }
    }

    protected int buttonWidth(String label) {
        return font.width(label) + 12;
    }

    /**
     * Returns the chip width so the caller can place the next element to its right.
     */
    protected int chip(GuiGraphicsExtractor g, String label, int x, int y, int color, boolean on, Runnable action) {
        RetroUi.drawChip(g, font, label, x, y, color, on);
        int w = RetroUi.chipWidth(font, label);
        if (action != null && !busy) {
            buttons.add(new Btn(x, y, w, RetroUi.CHIP_H, action));
        }
        return w;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Real widgets such as edit boxes get the click first.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        // Iterates over a copy, so an action that changes the list cannot disturb the loop. The
        // first match in registration order wins, which puts the close button ahead of anything
        // overlapping it.
        for (Btn b : new ArrayList<>(buttons)) {
            if (mouseX >= b.x() && mouseX < b.x() + b.w() && mouseY >= b.y() && mouseY < b.y() + b.h()) {
                b.action().run();
                return true;
            }
        }
        // A click outside the panel closes it, while a click inside that misses every zone is not
        // consumed.
        if (mouseX < px || mouseX >= px + pw || mouseY < py || mouseY >= py + ph) {
            onClose();
            return true;
        }
        return false;
    }

    protected boolean isEnter(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER;
    }

    protected String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Override
    public void onClose() {
        // Goes to back, which may differ from parent if from() was called.
        minecraft.setScreen(back);
    }
}
