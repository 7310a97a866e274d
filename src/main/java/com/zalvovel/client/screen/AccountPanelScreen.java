package com.zalvovel.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Base for the small centred panels the account screens are built from.
 *
 * <p>Each is a title, a column of fields, one status line and a button row
 * inside a bordered box. This owns the geometry, the panel frame and the
 * shared status line, so the screens only describe their content.
 *
 * <p>Subclasses call {@link #layoutPanel} with the height their content needs
 * and create their widgets at {@link #innerX}/{@link #innerW}.
 */
public abstract class AccountPanelScreen extends RetroScreen {

	protected static final int PAD = 10;
	protected static final int TITLE_H = 16;
	/** Button height on every panel. */
	protected static final int BTN_H = 18;
	protected static final int LINE = 10;

	/**
	 * Set by layoutPanel and zero until it runs.
	 */
	protected int px, py, pw, ph;

	protected Component status = Component.empty();
	protected int statusColor = RetroUi.ERROR;
	protected boolean busy;

	/** Fields whose frames the panel draws. */
	protected final List<EditBox> fields = new ArrayList<>();

	protected AccountPanelScreen(Component title) {
		super(title);
	}

	/** Panel width. Screens may override. */
	protected int panelWidth() {
		// At most 280 px, with a 24 px total margin on narrow windows: a 200 px window gives 176.
		return Math.min(280, width - 24);
	}

	protected int innerX() {
		return px + PAD;
	}

	protected int innerW() {
		return pw - PAD * 2;
	}

	/**
	 * Centre a panel whose content will be this tall, below the title.
	 *
	 * @param contentH height of everything below the title strip: fields,
	 *                 status line and button row, gaps included
	 * @return the y of the first content row
	 */
	protected int layoutPanel(int contentH) {
		// Cleared here, so layoutPanel must run before that layout's addField calls.
		fields.clear();
		pw = panelWidth();
		// Example: contentH 60 gives ph = 20 + 16 + 60 = 96.
		ph = PAD * 2 + TITLE_H + contentH;
		px = (width - pw) / 2;
		// A panel taller than the window is pinned to the top margin.
		py = Math.max(6, (height - ph) / 2);
		// Content starts below the top padding and the title strip, at py + 26.
		return py + PAD + TITLE_H;
	}

	/** Register a field so the panel frames it, and add it as a widget. */
	protected EditBox addField(EditBox box) {
		fields.add(box);
		return addRenderableWidget(box);
	}

	protected void setStatus(Component text, int color) {
		status = text == null ? Component.empty() : text;
		statusColor = color;
	}

	/** Draws {@code busy} or the status line; clipped to the panel width. */
	protected void drawStatus(GuiGraphicsExtractor g, int y) {
		if (busy) {
			g.text(font, Component.translatable("feed.account.working").getString() + (RetroUi.blink() ? "_" : ""),
					innerX(), y, RetroUi.GRAY, false);
		} else if (!status.getString().isEmpty()) {
			String s = status.getString();
			// Clipped so a long server message cannot run past the panel border.
			String clipped = font.plainSubstrByWidth(s, innerW());
			g.text(font, clipped, innerX(), y, statusColor, false);
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, RetroUi.BG);
		RetroUi.drawBox(g, px, py, pw, ph, false);
		RetroUi.drawBlinkingTitle(g, font, title.getString(), innerX(), py + PAD, RetroUi.FG);
		// Hidden fields get no frame.
		for (EditBox f : fields) if (f.isVisible()) AccountUi.drawField(g, f);
	}

	/** Enter or keypad Enter. */
	protected boolean isEnter(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER;
	}

	/** Width of each button when {@code count} buttons share the content width. */
	protected int buttonsRowWidth(int count, int gap) {
		// count must be at least 1. Integer division drops the remainder: innerW 260, 3 buttons
		// and gap 4 give (260 - 8) / 3 = 84.
		return (innerW() - gap * (count - 1)) / count;
	}

}
