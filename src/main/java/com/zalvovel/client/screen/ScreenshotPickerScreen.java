/*
 * Lists up to 48 of the newest png, jpg and jpeg files in the game's screenshots folder as a
 * scrollable four-column thumbnail grid, and hands the clicked file to a callback after returning
 * to the parent screen. `init` rebuilds the file list each time the screen is initialised. The
 * layout helpers derive every panel and cell position from the current width and height, so
 * drawing and click hit-testing agree on where each cell is. Rendering records whether the mouse
 * is over the "open folder" label and `mouseClicked` reads that flag, so a click acts on the hover
 * state of the last drawn frame.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.PostImages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

// Galería de screenshots recientes (png/jpg) en miniaturas; click = elegir.
public class ScreenshotPickerScreen extends Screen {
	/**
	 * The cap is applied after sorting newest first, so older screenshots beyond it are dropped.
	 */
	private static final int MAX_FILES = 48;
	private static final int COLS = 4;
	private static final int GAP = 6;
	private static final int PAD = 10;

	private final Screen parent;
	private final Consumer<Path> onPick;
	private final List<Path> files = new ArrayList<>();
	/**
	 * Pixel offset of the grid, clamped by `mouseScrolled` to between 0 and content height minus
	 * viewport height.
	 */
	private int scroll;
	/**
	 * Written during rendering and read by `mouseClicked`.
	 */
	private boolean openHover;

	public ScreenshotPickerScreen(Screen parent, Consumer<Path> onPick) {
		super(Component.translatable("feed.shots.title"));
		this.parent = parent;
		this.onPick = onPick;
	}

	private Path folder() {
		return minecraft.gameDirectory.toPath().resolve("screenshots");
	}

	@Override
	protected void init() {
		// Cleared first so that a second `init`, for example after a resize, does not duplicate
		// entries.
		files.clear();
		Path dir = folder();
		if (Files.isDirectory(dir)) {
			try (Stream<Path> s = Files.list(dir)) {
				s.filter(p -> {
					// The name is lowercased so that ".PNG" or ".JPG" also match.
					String n = p.getFileName().toString().toLowerCase();
					return Files.isRegularFile(p)
							&& (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg"));
				}).sorted(Comparator.comparingLong(ScreenshotPickerScreen::modified).reversed())
						.limit(MAX_FILES).forEach(files::add);
			} catch (IOException ignored) {
				// carpeta ilegible: galería vacía
			}
		}
	}

	/**
	 * An unreadable timestamp counts as 0, which puts that file last in the newest-first order.
	 */
	private static long modified(Path p) {
		try {
			return Files.getLastModifiedTime(p).toMillis();
		} catch (IOException e) {
			return 0;
		}
	}

	// --- Layout compartido entre el render y los clicks ---

	private int panelW() {
		// Capped at 420 and otherwise leaves a 12 px margin on each side of narrow windows.
		return Math.min(420, this.width - 24);
	}

	private int panelX() {
		return (this.width - panelW()) / 2;
	}

	private int panelY() {
		return 12;
	}

	private int panelH() {
		return this.height - 24;
	}

	private int gridTop() {
		return panelY() + 28;
	}

	private int gridBottom() {
		return panelY() + panelH() - 22;
	}

	private int cellW() {
		// With `panelW` 420 this gives (420 - 20 - 18) / 4 = 95 by integer division, and `cellH`
		// is then 95 * 9 / 16 = 53.
		return (panelW() - PAD * 2 - GAP * (COLS - 1)) / COLS;
	}

	private int cellH() {
		return cellW() * 9 / 16;
	}

	private int contentH() {
		// Ceiling division, so 5 files give (5 + 3) / 4 = 2 rows; each row counts a trailing gap.
		int rows = (files.size() + COLS - 1) / COLS;
		return rows * (cellH() + GAP);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, this.width, this.height, RetroUi.BG);
		RetroUi.drawBox(g, panelX(), panelY(), panelW(), panelH(), false);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		int x = panelX() + PAD;
		RetroUi.drawBlinkingTitle(g, this.font, this.title.getString().toUpperCase(), x, panelY() + 9, RetroUi.ACCENT);
		String esc = Component.translatable("feed.image.close").getString();
		g.text(this.font, esc, panelX() + panelW() - PAD - this.font.width(esc), panelY() + 9, RetroUi.GRAY, false);

		int top = gridTop();
		int bottom = gridBottom();
		if (files.isEmpty())
			AccountUi.drawWrapped(g, this.font, Component.translatable("feed.shots.empty").getString(),
					x, top + 6, panelW() - PAD * 2, RetroUi.GRAY);

		// Clips drawing to the grid band so that partly scrolled rows do not paint over the title
		// or the footer.
		g.enableScissor(panelX() + 1, top, panelX() + panelW() - 1, bottom);
		int cw = cellW();
		int ch = cellH();
		for (int i = 0; i < files.size(); i++) {
			int cx = x + (i % COLS) * (cw + GAP);
			int cy = top + (i / COLS) * (ch + GAP) - scroll;
			// Skips cells that lie wholly above or below the visible band.
			if (cy + ch < top || cy > bottom)
				continue;
			Path f = files.get(i);
			PostImages.Tex t = PostImages.thumb(f);
			// Hover is tested only against the visible part of a cell, so a half-hidden row does
			// not light up under the header.
			boolean hover = mouseX >= cx && mouseX < cx + cw && mouseY >= Math.max(cy, top) && mouseY < Math.min(cy + ch, bottom);
			if (t != null) {
				// The thumbnail is scaled to fit the cell and centred on a filled background.
				int[] s = ImageBox.fit(t.w(), t.h(), cw, ch);
				g.fill(cx, cy, cx + cw, cy + ch, RetroUi.HOVER_BG);
				ImageBox.draw(g, this.font, t, false, cx + (cw - s[0]) / 2, cy + (ch - s[1]) / 2, s[0], s[1]);
			} else {
				// Sin miniatura: marcador.
				ImageBox.draw(g, this.font, null, PostImages.thumbFailed(f), cx, cy, cw, ch);
			}
			if (hover)
				g.outline(cx - 2, cy - 2, cw + 4, ch + 4, RetroUi.ACCENT);
		}
		g.disableScissor();

		// Scrollbar fina a la derecha.
		int viewport = bottom - top;
		if (contentH() > viewport) {
			// The bar height is proportional to the visible fraction of the content, for example
			// viewport 200 and content 400 give 100, with a minimum of 10.
			int barH = Math.max(10, viewport * viewport / contentH());
			// Positions the bar by the fraction scroll / (content - viewport); `Math.max(1, ...)`
			// prevents division by zero.
			int barY = top + (viewport - barH) * scroll / Math.max(1, contentH() - viewport);
			g.fill(panelX() + panelW() - 4, barY, panelX() + panelW() - 2, barY + barH, RetroUi.GRAY);
		}

		// Pie: pista + acción "abrir carpeta" a la derecha.
		String hint = Component.translatable("feed.shots.hint").getString();
		g.text(this.font, hint, x, bottom + 7, RetroUi.GRAY, false);
		String open = Component.translatable("feed.shots.open").getString();
		int ox = panelX() + panelW() - PAD - this.font.width(open);
		// The hit box spans from `bottom` + 5 to `bottom` + 17, around text drawn at `bottom` + 7.
		openHover = mouseX >= ox && mouseX < ox + this.font.width(open)
				&& mouseY >= bottom + 5 && mouseY < bottom + 17;
		g.text(this.font, open, ox, bottom + 7, openHover ? RetroUi.ACCENT : RetroUi.FG, false);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x();
		double mouseY = event.y();
		int button = event.button();
		// Child widgets get the click first.
		if (super.mouseClicked(event, doubleClick))
			return true;
		if (button != 0)
			return false;
		if (openHover) {
			Path dir = folder();
			try {
				// Creates the folder so that opening it works even before any screenshot exists; a
				// failure here is ignored.
				Files.createDirectories(dir);
			} catch (IOException ignored) {}
			Util.getPlatform().openFile(dir.toFile());
			return true;
		}
		int top = gridTop();
		// Clicks outside the grid band are ignored, which also stops picks on cells scrolled under
		// the header or footer.
		if (mouseY < top || mouseY >= gridBottom())
			return false;
		int x = panelX() + PAD;
		int cw = cellW();
		int ch = cellH();
		// `Math.floor` makes clicks left of the grid give a negative column instead of truncating
		// to 0.
		int col = (int) Math.floor((mouseX - x) / (cw + GAP));
		int row = (int) ((mouseY - top + scroll) / (ch + GAP));
		// Rejects clicks that land in a gap, for example a cell width of 95 and an offset of 98
		// give column 0 with a remainder of 98, which is at least 95.
		if (col < 0 || col >= COLS || (mouseX - x) - col * (cw + GAP) >= cw
				|| (mouseY - top + scroll) - row * (ch + GAP) >= ch)
			return false;
		// Empty slots in a partial last row map past the end of the list and are rejected here.
		int i = row * COLS + col;
		if (i < 0 || i >= files.size())
			return false;
		Path f = files.get(i);
		// The parent is restored before the callback runs, so the callback acts with the parent as
		// the current screen.
		minecraft.setScreen(parent);
		onPick.accept(f);
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
		int max = Math.max(0, contentH() - (gridBottom() - gridTop()));
		// Each wheel unit moves 24 px, and a positive `dy` scrolls toward the top.
		scroll = Math.max(0, Math.min(max, scroll - (int) (dy * 24)));
		return true;
	}

	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
