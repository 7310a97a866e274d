/*
 * Search modal for the feed: `tick` debounces the typed text, then sends it as a hashtag query, a
 * user search, or a user search followed by a tag lookup, and every answer becomes one list of
 * `Entry` rows that are drawn and clicked the same way. Requests complete asynchronously, and
 * `done` moves back to the client thread and discards answers whose query is no longer the latest
 * asked. An empty query or a lone "#" loads popular hashtags, which are drawn as wrapping chips,
 * while other answers are drawn as rows. Opening an entry makes the parent `FeedScreen` navigate
 * to a profile or a hashtag, then shows the parent again.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.AvatarCache;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public class SearchScreen extends ModalScreen {
	/**
	 * User rows are taller than tag rows to fit a 16 px avatar, and each row keeps its last 2 px
	 * as spacing outside its hover and click area.
	 */
	private static final int ROW_H = 20;
	private static final int TAG_ROW_H = 14;
	private static final long DEBOUNCE_MS = 300L;
	/**
	 * Limits how many hashtag matches are appended after the user results of a plain-text query.
	 */
	private static final int MIXED_TAGS = 3;

	// Un mismo resultado visible y seleccionable. Usuario y hashtag comparten
	// selección/render/click; el mezclado no necesita dos listas.
	private record Entry(FeedApiClient.UserCard user, FeedApiClient.HashtagCount tag) {
	}

	private EditBox query;
	/**
	 * Holds the current text and survives `init`, so the field is refilled after a resize.
	 */
	private String keep = "";

	// Última consulta ya lanzada (null = ninguna aún: la primera sale sin debounce)
	private String asked = null;
	/**
	 * Set by the field responder on every edit and compared with the current time in `tick`.
	 */
	private long typedAt;
	/**
	 * A null value means there is nothing to list yet: no answer has arrived, or the query is a
	 * lone "@".
	 */
	private List<Entry> results;
	// true = son los populares del "#"; false = búsqueda real (vacío cuenta)
	private boolean popular;
	/**
	 * True from the moment a query is sent until `done` handles the matching answer.
	 */
	private boolean searching;

	public SearchScreen(FeedScreen parent) {
		super(Component.translatable("feed.search.title"), parent);
	}

	// "global" o id de comunidad
	private String space() {
		return parent.space();
	}

	@Override
	protected void init() {
		layout(280, 276);
		int maxLen = 33;
		int y = bodyTop() + 4;
		query = AccountUi.field(this.font, innerX(), y, innerW(), maxLen, Component.translatable("feed.search.hint"));
		query.setValue(keep);
		query.setResponder(s -> {
			keep = s;
			typedAt = System.currentTimeMillis();
		});
		addField(query);
		setInitialFocus(query);
	}

	// Debounce: cada tecla rearma; se dispara cuando pasaron 300ms sin teclear
	// y hay texto nuevo sin pedir.
	@Override
	public void tick() {
		super.tick();
		String q = keep.trim();
		// Because `asked` starts as null, the first query is sent at once, so opening the screen
		// immediately loads the popular tags. A later edit waits until 300 ms pass without typing;
		// for example, "ab" typed at t=0 is sent on the first tick after t=300.
		if (q.equals(asked) || (asked != null && System.currentTimeMillis() - typedAt < DEBOUNCE_MS))
			return;
		asked = q;
		searching = true;
		// An empty query or a bare "#" asks for the popular tags with no filter.
		if (q.isEmpty() || q.equals("#")) {
			FeedApiClient.INSTANCE.hashtags(space(), null).whenComplete((tags, ex) -> done(q, true, null, tags, ex));
			return;
		}
		// A lone "@" sends no request and clears the list, which brings back the start hint.
		if (q.equals("@")) {
			searching = false;
			results = null;
			return;
		}
		if (q.startsWith("#")) {
			FeedApiClient.INSTANCE.hashtags(space(), q.substring(1)).whenComplete((tags, ex) -> done(q, false, null, tags, ex));
			return;
		}
		// Text not starting with "@" also gets a tag lookup if it normalizes as a hashtag; a
		// one-character query is checked with an "x" appended.
		boolean tagLike = !q.startsWith("@") && TagText.normalizeHashtag(q + (q.length() < 2 ? "x" : "")) != null;
		FeedApiClient.INSTANCE.searchUsers(q).whenComplete((users, ex) -> {
			// On a user-search error, or for text that is not tag-like, only the user answer is
			// reported.
			if (ex != null || !tagLike) {
				done(q, false, users, null, ex);
				return;
			}
			// Errors from the tag lookup are ignored, so users are still shown and the tags are
			// simply missing; matches are cut to `MIXED_TAGS`.
			FeedApiClient.INSTANCE.hashtags(space(), q).whenComplete((tags, ignored) -> done(q, false, users, tags == null ? null : tags.subList(0, Math.min(MIXED_TAGS, tags.size())), null));
		});
	}

	private void done(String q, boolean isPopular, List<FeedApiClient.UserCard> users, List<FeedApiClient.HashtagCount> tags, Throwable ex) {
		// Screen state is changed only on the client thread.
		minecraft.execute(() -> {
			if (!q.equals(asked))
				return; // ya se tecleó otra cosa
			searching = false;
			if (ex != null) {
				setStatus(FeedApiClient.unwrap(ex).userMessage(), RetroUi.ERROR);
				return;
			}
			// A successful answer clears any earlier error message.
			setStatus(null, RetroUi.ERROR);
			List<Entry> list = new ArrayList<>();
			// Users are added before tags, which is what lets Enter prefer a user.
			if (users != null)
				users.forEach(u -> list.add(new Entry(u, null)));
			if (tags != null)
				tags.forEach(t -> list.add(new Entry(null, t)));
			popular = isPopular;
			results = list;
		});
	}

	// Abrir = navegar en el padre y volver a él
	private void open(Entry e) {
		if (e.user() != null)
			parent.openProfile(e.user().id());
		else
			parent.openHashtag(space(), e.tag().tag());
		// The navigation is requested on the parent first, then the parent becomes the current
		// screen.
		minecraft.setScreen(parent);
	}

	@Override
	protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int x = innerX();
		int w = innerW();
		int y = bodyTop() + 4 + AccountUi.FIELD_H + 8;
		int bottom = py + ph - PAD;

		if (results == null) {
			// Todavía no se lanzó la consulta (o se está tecleando)
			String hint = searching ? tr("feed.screen.loading") + (RetroUi.blinkFast() ? "_" : "")
					: tr("feed.search.start");
			g.text(font, hint, x, y + 4, RetroUi.GRAY, false);
		} else if (popular) {
			// Names the space being shown: the global label, or the community name, or empty text
			// when the parent has no community.
			String where = "global".equals(space()) ? tr("feed.space.global") : (parent.community() != null ? parent.community().name() : "");
			g.text(font, FeedUtil.clip(font, Component.translatable("feed.search.popular", where).getString(), w), x, y + 2, RetroUi.GRAY, false);
			y += 14;
			if (!results.isEmpty()) {
				int cx = x;
				for (Entry e : results) {
					String label = "#" + e.tag().tag() + " " + e.tag().posts();
					int cw = RetroUi.chipWidth(font, label);
					// Wraps to a new line when the chip would overflow, except for the first chip
					// on a line, so an over-wide chip is still drawn rather than wrapping
					// endlessly.
					if (cx + cw > x + w && cx > x) {
						cx = x;
						y += 16;
					}
					// Stops laying out chips before they reach the 10 px kept above the bottom for
					// the status line.
					if (y + RetroUi.CHIP_H > bottom - 10)
						break;
					boolean hover = mouseX >= cx && mouseX < cx + cw && mouseY >= y && mouseY < y + RetroUi.CHIP_H;
					RetroUi.drawChip(g, font, label, cx, y, hover ? RetroUi.FG : RetroUi.CYAN, hover);
					hit(cx, y, cw, RetroUi.CHIP_H, () -> open(e));
					cx += cw + 4;
				}
				y += 22;
				g.text(font, FeedUtil.clip(font, tr("feed.search.tip"), w), x, y, RetroUi.GRAY, false);
			} else {
				for (String line : font.getSplitter().splitLines(tr("feed.search.popular_empty"), w, Style.EMPTY).stream().map(FormattedText::getString).toList()) {
					g.text(font, line, x, y + 2, RetroUi.FG, false);
					y += 10;
				}
			}
		} else {
			if (!results.isEmpty()) {
				for (Entry e : results) {
					int rh = e.user() != null ? ROW_H : TAG_ROW_H;
					if (y + rh > bottom)
						break;
					// Hover excludes the 2 px spacing at the foot of the row.
					boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + rh - 2;
					if (hover)
						g.fill(x, y, x + w, y + rh - 2, RetroUi.HOVER_BG);
					if (e.user() != null)
						drawUser(g, e.user(), x, y, w, hover);
					else {
						String tag = "#" + e.tag().tag();
						g.text(font, FeedUtil.clip(font, tag, w - 60), x + 4, y + 2, hover ? RetroUi.STRONG : RetroUi.CYAN, false);
						String n = Component.translatable("feed.search.tag_posts", e.tag().posts()).getString();
						g.text(font, n, x + w - 4 - font.width(n), y + 2, RetroUi.GRAY, false);
					}
					hit(x, y, w, rh - 2, () -> open(e));
					y += rh;
				}
			} else
				g.text(font, tr(keep.trim().startsWith("#") ? "feed.search.empty_tags" : "feed.search.empty"), x, y + 4, RetroUi.GRAY, false);
		}
		// The status line is drawn 8 px above the inner bottom, below the result list.
		drawStatus(g, bottom - 8);
	}

	private void drawUser(GuiGraphicsExtractor g, FeedApiClient.UserCard u, int x, int y, int w, boolean hover) {
		// Until the avatar texture is available, a gray 16 px square is drawn in its place.
		Identifier head = AvatarCache.get(FeedApiClient.avatarKey(u.id(), u.avatar()));
		if (head != null)
			g.blit(head, x + 2, y + 1, 0, 0, 16.0f, 16.0f, 16.0f, 16.0f);
		else
			g.fill(x + 2, y + 1, x + 18, y + 17, RetroUi.GRAY);
		boolean me = FeedApiClient.isMine(u.id());
		String meta = "@" + u.tag();
		int metaMax = w - 30;
		String nick = FeedUtil.clip(font, u.nick(), w / 2);
		int nickColor = me ? RetroUi.ACCENT : (hover ? RetroUi.STRONG : RetroUi.FG);
		g.text(font, nick, x + 24, y + 5, nickColor, false);
		// The handle starts 4 px after the nick and is clipped to the width the nick leaves free.
		g.text(font, FeedUtil.clip(font, meta, metaMax - font.width(nick)), x + 28 + font.width(nick), y + 5, RetroUi.GRAY, false);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.key();
		// Enter opens the first result of the text as typed, once its answer is in. That is a user
		// whenever any user matched, since users are listed before tags.
		if (isEnter(keyCode) && results != null && !results.isEmpty() && !searching && keep.trim().equals(asked)) {
			open(results.get(0));
			return true;
		}
		// Any other key, or Enter while results are stale or still loading, gets the default modal
		// handling.
		return super.keyPressed(event);
	}
}
