/*
 * Shows a paged list of posts for one of several feeds: a community or global space feed, a
 * hashtag feed, a best-of top list, or a player's profile page with that author's posts. The mode
 * fields (space, hashtag, filter, mineOnly, topDays, profileKey and profile) decide what
 * requestPage asks the server for. Each async reply is handed back through minecraft.execute and
 * dropped if the mode or the reloads counter changed after it was sent. Accepted replies fill
 * posts and pinned, and relayout turns them into rows with y offsets and a contentHeight that
 * rendering, scrolling and click hit-testing all read, shifted by listTop and scroll. tick drives
 * community refreshes and a quiet live poll, whose new posts mergeLiveFeed prepends while keeping
 * the viewport on the same cards.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.HiddenPlayers;
import com.zalvovel.client.ModerationApi;
import com.zalvovel.client.PostActions;
import com.zalvovel.client.ReactionHelper;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.UpdateChecker;
import com.zalvovel.data.FeedResponse;
import com.zalvovel.data.Post;
import com.zalvovel.data.PostType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** The social feed: a flat stream of posts with prefix filters, plus player profile pages. */
public class FeedScreen extends ShellScreen {
	/**
	 * PAGE_SIZE is the post count asked for per request; LOAD_MORE_THRESHOLD is how close, in
	 * pixels, scrolling must come to the end of the content before mouseScrolled asks for the next
	 * page.
	 */
	private static final int PAGE_SIZE = 20, CARD_GAP = 8, TAB_GAP = 3, LOAD_MORE_THRESHOLD = 40;
	/**
	 * Screen-pixel positions of the chip row and the compose bar in feed mode; listTop starts the
	 * list 8 px below the compose bar, at 40 + 22 + 8 = 70.
	 */
	private static final int TABS_Y = 22, COMPOSE_Y = 40, COMPOSE_H = 22;
	/**
	 * In profile mode a 52 px header box replaces the tabs and the compose bar, and the list
	 * starts at 22 + 52 + 8 = 82.
	 */
	private static final int PROFILE_CARD_Y = 22, PROFILE_CARD_H = 52;

	private static final int BTN_H = 13;
	/**
	 * Both intervals are compared against differences of System.currentTimeMillis in tick.
	 */
	private static final long LIVE_POLL_MS = 30_000L, COMMUNITY_POLL_MS = 30_000L;

	/**
	 * posts holds the loaded posts in server order, with live-poll additions inserted at index 0;
	 * pinned holds the pins from the first page of the unfiltered space feed.
	 */
	private final List<Post> posts = new ArrayList<>();
	private final List<Post> pinned = new ArrayList<>();
	/**
	 * 0 means the normal feed, and 1 or 7 selects the top list for that many days; any positive
	 * value turns off paging and the live poll.
	 */
	private int topDays;
	/**
	 * Derived from pinned and posts; relayout clears and rebuilds it whenever the content or the
	 * filters change.
	 */
	private final List<Row> rows = new ArrayList<>();
	/**
	 * "global" selects the global feed; any other value is a community id that
	 * CommunityApi.cachedById resolves.
	 */
	private String space = "global";
	/** Active prefix filter or null. */
	private PostType filter;
	/** Server filter: only the player's own posts. */
	private boolean mineOnly;
	/**
	 * null means there is no further page; it is set from each page reply, cleared on a reload and
	 * set to null by every top-list reply.
	 */
	private String nextCursor;
	/**
	 * loading blocks further page requests and live polls while a request is out; livePolling
	 * stops polls from overlapping.
	 */
	private boolean loading, livePolling;
	/** Counts full reloads, so a page or poll reply asked for before the latest one is dropped. */
	private int reloads;

	/**
	 * refresh and every accepted feed page also update lastLivePoll, so a live poll only follows
	 * 30 s without any feed traffic.
	 */
	private long lastLivePoll, lastCommunityPoll;
	/**
	 * Shown at the bottom of the list; it is cleared when a new page or profile request starts.
	 */
	private Component error;
	/**
	 * scroll is a pixel offset into contentHeight, kept in range by clampScroll; pendingNewAbove
	 * counts posts prepended while the list was scrolled down.
	 */
	private int scroll, contentHeight, pendingNewAbove;

	private RetroButton manageButton, backButton;
	/** When set, shows this player's profile page. */
	private String profileKey;
	/**
	 * Fetched profile for profileKey; it is null while loading, and refresh treats a profileKey
	 * with a null profile as a fetch to restart.
	 */
	private FeedApiClient.Profile profile;
	/** Non-null shows this hashtag's feed. */
	private String hashtag;
	private RetroButton settingsButton, banButton, hideButton;

	/**
	 * One laid-out card; y is its offset from the top of the list content, before scroll is
	 * subtracted.
	 */
	private record Row(Post post, PostCard.Layout layout, int y) {

		int height() {
			return layout.h();
		}
	}

	/**
	 * One chip in the tab row: type is set for a prefix chip, mine marks the mine chip, and top is
	 * 0 for ordinary chips, -1 for the Top toggle, or the day count 1 or 7 for the window chips.
	 */
	private record Tab(String label, int color, boolean active, PostType type, boolean mine, int top) {}

	public FeedScreen() {
		super(Component.translatable("feed.brand.title"), null);
	}

	/**
	 * Opens directly on a hashtag feed; init loads it because posts starts empty.
	 */
	public FeedScreen(String tag) {
		this();
		hashtag = TagText.normalizeHashtag(tag);
	}

	public String hashtag() {
		return hashtag;
	}

	public String space() {
		return space;
	}

	public CommunityApi.Community community() {
		// Returns null for the global feed, and also when the community id is not in the cache.
		return "global".equals(space) ? null : CommunityApi.cachedById(space);
	}

	@Override
	protected void init() {
		// Without an account no widgets are built; the switch to WelcomeScreen goes through
		// minecraft.execute and only happens if this screen is still the current one.
		if (!AccountManager.INSTANCE.hasAccount()) {
			minecraft.execute(() -> {
				if (minecraft.screen == this) {
					minecraft.setScreen(new WelcomeScreen(this));
				}
			});
			return;
		}
		AccountManager.INSTANCE.refreshOnce();
		UpdateChecker.checkOnce();
		// Buttons start at y 5 (title row) or 28 (profile header); updateManageButton then sets
		// their visibility, labels, widths and x positions.
		manageButton = addRenderableWidget(new RetroButton(0, 5, 70, BTN_H, Component.translatable("feed.space.manage"), b -> {
			CommunityApi.Community c = community();
			if (c != null) {
				minecraft.setScreen(new CommunityScreen(this, c));
			}
		}));
		Component back = Component.translatable("feed.profile.back");
		int bw = font.width(back) + 12;
		backButton = addRenderableWidget(new RetroButton(contentLeft() + contentWidth() - bw, 5, bw, BTN_H, back, b -> back()));
		Component settings = Component.translatable("feed.profile.settings");
		int sw = font.width(settings) + 12;
		settingsButton = addRenderableWidget(new RetroButton(contentLeft() + contentWidth() - sw - 6, 28, sw, BTN_H, settings, b -> minecraft.setScreen(new ProfileScreen(this))));
		// The ban and hide buttons start with empty labels and a width of 60; they only get real
		// text and size when a profile is shown.
		banButton = addRenderableWidget(new RetroButton(0, 28, 60, BTN_H, Component.empty(), b -> toggleBan()).color(RetroUi.ERROR));
		hideButton = addRenderableWidget(new RetroButton(0, 28, 60, BTN_H, Component.empty(), b -> toggleHidden()));
		updateManageButton();
		relayout();
		// Skip the community reload if it ran only a moment ago.
		if (System.currentTimeMillis() - lastCommunityPoll > 5000L) {
			loadCommunities();
		}
		// init runs again after a child screen returns or the window is resized; loaded posts are
		// then kept, and a fetch starts only when nothing is loaded and nothing is in flight.
		if (posts.isEmpty() && !loading) {
			refresh();
		}
	}

	/**
	 * Shows or hides each header button for the current mode and lays out the profile buttons from
	 * right to left: hide at the right edge, then ban to its left.
	 */
	private void updateManageButton() {
		if (manageButton == null) {
			return;
		}
		CommunityApi.Community c = community();
		manageButton.visible = c != null && profileKey == null && hashtag == null;
		if (backButton != null) {
			// On a profile page Back appears only for someone else's profile, while your own shows
			// Settings; in feed mode Back appears only in a hashtag feed.
			backButton.visible = profileKey != null ? !ownProfile() : hashtag != null;
		}
		if (settingsButton != null) {
			settingsButton.visible = profileKey != null && ownProfile();
		}
		// Running right edge: each visible button is placed to end at it, then it moves left by
		// that button's width plus 4 px.
		int right = contentLeft() + contentWidth() - 6;
		if (hideButton != null) {
			hideButton.visible = profile != null && profileKey != null && !ownProfile();
			if (hideButton.visible) {
				boolean hidden = HiddenPlayers.isHidden(profile.id());
				Component label = Component.translatable(hidden ? "feed.hide.unhide" : "feed.hide.hide");
				// The width is the label width plus a fixed 23 px, which also makes room for the
				// eye icon.
				int w = font.width(label) + 16 + 7;
				hideButton.setMessage(label);
				hideButton.icon("eye");
				hideButton.setWidth(w);
				hideButton.setX(right - w);
				hideButton.setTooltip(Tooltip.create(Component.translatable(hidden ? "feed.hide.unhide_tip" : "feed.hide.hide_tip")));
				right -= w + 4;
			}
		}
		if (banButton != null) {
			// Needs moderator rights from CommunityApi.serverMod and is not offered on your own
			// profile or on a moderator's profile.
			banButton.visible = profile != null && profileKey != null && !ownProfile() && CommunityApi.serverMod() && !profile.moderator();
			if (banButton.visible) {
				Component label = Component.translatable(profile.banned() ? "feed.profile.unban" : "feed.profile.ban");
				int w = font.width(label) + 12;
				banButton.setMessage(label);
				banButton.setWidth(w);
				banButton.setX(right - w);
			}
		}
		// The community button reads Manage for moderators and Info otherwise, and sits flush with
		// the right edge of the content.
		if (c != null) {
			Component label = Component.translatable(c.isMod() ? "feed.space.manage" : "feed.space.info");
			int w = font.width(label) + 12;
			manageButton.setMessage(label);
			manageButton.setWidth(w);
			manageButton.setX(contentLeft() + contentWidth() - w);
		}
	}

	/**
	 * The timestamp is taken before the request, so tick and init do not start a duplicate while
	 * this one is in flight.
	 */
	public void loadCommunities() {
		lastCommunityPoll = System.currentTimeMillis();
		// A failed reply changes nothing; tick tries again once COMMUNITY_POLL_MS has passed.
		CommunityApi.mine().whenComplete((m, ex) -> minecraft.execute(() -> {
			if (ex == null && m != null) {
				// If the active community is no longer listed, fall back to the global feed.
				if (!"global".equals(space) && CommunityApi.cachedById(space) == null) {
					// switchSpace also clears the filters and reloads the feed.
					switchSpace("global");
				}
				updateManageButton();
			}
		}));
	}

	@Override
	public void tick() {
		super.tick();
		if (!AccountManager.INSTANCE.hasAccount()) {
			// Signed out: back to Welcome.
			minecraft.setScreen(new WelcomeScreen(this));
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastCommunityPoll > COMMUNITY_POLL_MS) {
			loadCommunities();
		}
		// Quiet poll while idle, so the open feed shows other players' new posts.
		if (loading || livePolling || posts.isEmpty() || profileKey != null || topDays > 0) {
			return;
		}
		if (now - lastLivePoll < LIVE_POLL_MS) {
			return;
		}
		// The timestamp is set before the request, so a slow reply cannot trigger a second poll.
		lastLivePoll = now;
		pollLiveFeed();
	}

	private boolean ownProfile() {
		// Decided by the profile's id, so this is false until the profile has loaded.
		return profile != null && FeedApiClient.isMine(profile.id());
	}

	/** Opens a player's profile page. */
	public void openProfile(String key) {
		// Opening the profile already shown (same id, or same tag ignoring case) only scrolls back
		// to the top.
		if (key == null || key.isEmpty()) {
			return;
		}
		if (profile != null && (key.equals(profile.id()) || key.equalsIgnoreCase(profile.tag()))) {
			scroll = 0;
			return;
		}
		// Entering profile mode clears posts and bumps reloads, so any feed reply in flight is
		// discarded; pinned stays filled, but showPinned hides it while profileKey is set.
		profileKey = key;
		profile = null;
		posts.clear();
		reloads++;
		nextCursor = null;
		scroll = 0;
		pendingNewAbove = 0;
		relayout();
		updateManageButton();
		loading = true;
		error = null;
		FeedApiClient.INSTANCE.fetchProfile(key).whenComplete((p, ex) -> minecraft.execute(() -> {
			// If another profile was opened in the meantime, this reply is dropped without
			// touching loading, which now belongs to the newer request.
			if (!key.equals(profileKey)) {
				return;
			}
			if (ex != null) {
				loading = false;
				error = FeedApiClient.unwrap(ex).userMessage();
				return;
			}
			profile = p;
			updateManageButton();
			// With both profileKey and profile set, requestPage routes to the author feed and
			// loads its first page.
			requestPage(null);
		}));
	}

	/** Re-fetches the open profile so ban/unban changes show without reopening. */
	private void reloadProfile() {
		if (profile == null) {
			return;
		}
		// Clearing both fields first defeats openProfile's early return for the same key, so a
		// fresh fetch is made.
		String key = profile.id();
		profile = null;
		profileKey = null;
		openProfile(key);
	}

	/** Ban flow off the profile header: BanScreen for a ban, a confirm dialog to lift one. */
	private void toggleBan() {
		FeedApiClient.Profile p = profile;
		if (p == null) {
			return;
		}
		// Lifting a ban asks for confirmation and returns to this screen before calling the API; a
		// failure is shown through error and the profile is not reloaded.
		if (p.banned()) {
			minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.profile.unban"),
					Component.translatable("feed.profile.unban_confirm", p.nick()),
					Component.translatable("feed.profile.unban"), false, () -> {
				minecraft.setScreen(this);
				ModerationApi.unban(p.id()).whenComplete((v, ex) -> minecraft.execute(() -> {
					if (ex != null) {
						error = ModerationApi.describe(ex);
						return;
					}
					reloadProfile();
				}));
			}));
			return;
		}
		// BanScreen's callback reloads the profile so the banned chip and the button label update.
		minecraft.setScreen(new BanScreen(this, p.id(), p.nick(), null, null, (until, deleted) -> reloadProfile()));
	}

	/** Hides or unhides the player off the profile header: unhide directly, confirm before hiding. */
	private void toggleHidden() {
		FeedApiClient.Profile p = profile;
		if (p == null) return;
		if (HiddenPlayers.isHidden(p.id())) {
			HiddenPlayers.unhide(p.id());
			updateManageButton();
		} else {
			minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.hide.title"),
					Component.translatable("feed.hide.confirm", p.nick()),
					Component.translatable("feed.hide.hide"), false, () -> {
				// A profile page shows a hidden author's posts anyway, so only the header button
				// needs refreshing here.
				HiddenPlayers.hide(p.id(), p.nick(), p.avatar());
				minecraft.setScreen(this);
				updateManageButton();
			}));
		}
	}

	/**
	 * Leaves profile mode and reloads the feed with the space, hashtag and filters that profile
	 * mode left untouched.
	 */
	public void closeProfile() {
		profileKey = null;
		profile = null;
		updateManageButton();
		refresh();
	}

	/**
	 * Back first leaves a profile page; only when none is shown does it drop the hashtag and
	 * return to the plain space feed.
	 */
	private void back() {
		if (profileKey != null) {
			closeProfile();
		} else if (hashtag != null) {
			hashtag = null;
			updateManageButton();
			refresh();
		}
	}

	@Override
	public void openHashtag(String newSpace, String tag) {
		// A tag that normalizes to null is ignored.
		String t = TagText.normalizeHashtag(tag);
		if (t == null) {
			return;
		}
		// Leave any open profile page for the hashtag feed.
		profileKey = null;
		profile = null;
		// The hashtag feed opens in the given space, or in global for null, with every filter and
		// mode reset so it starts unfiltered.
		space = newSpace == null ? "global" : newSpace;
		hashtag = t;
		filter = null;
		mineOnly = false;
		topDays = 0;
		updateManageButton();
		refresh();
	}

	/**
	 * Profile and hashtag views are always left, but the filters reset only on a real space
	 * change, so picking the current space keeps them and just reloads.
	 */
	public void switchSpace(String newSpace) {
		profileKey = null;
		profile = null;
		hashtag = null;
		String s = newSpace == null ? "global" : newSpace;
		if (!s.equals(space)) {
			space = s;
			filter = null;
			mineOnly = false;
			topDays = 0;
		}
		updateManageButton();
		refresh();
	}

	public void refresh() {
		// While a profile is still loading, its fetch is restarted instead of requesting a page,
		// because the author feed needs the loaded profile's id.
		if (profileKey != null && profile == null) {
			String key = profileKey;
			profileKey = null;
			openProfile(key);
			return;
		}
		posts.clear();
		pinned.clear();
		nextCursor = null;
		scroll = 0;
		pendingNewAbove = 0;
		// Resetting the timestamp makes the first live poll wait a full interval after this
		// reload.
		lastLivePoll = System.currentTimeMillis();
		// Bumping the counter invalidates replies to every earlier page request and live poll.
		reloads++;
		relayout();
		requestPage(null);
	}

	/** Loads a page for whatever feed is active: author page, top list, or space feed. */
	private void requestPage(String cursor) {
		// Every mode sets loading here; only a reply that passes its stale guard clears it.
		loading = true;
		error = null;
		// Captured so the reply can tell whether any reload happened after it was sent.
		int forReload = reloads;
		if (profileKey != null && profile != null) {
			String forProfile = profileKey;
			FeedApiClient.INSTANCE.fetchAuthorFeed(profile.id(), cursor, PAGE_SIZE).whenComplete((page, ex) -> minecraft.execute(() -> {
				// Stale-reply guard: the reply only applies if the same profile is still open and was
				// not reloaded since.
				if (!forProfile.equals(profileKey) || forReload != reloads) {
					return;
				}
				loading = false;
				if (ex != null) {
					error = FeedApiClient.unwrap(ex).userMessage();
					return;
				}
				// A reply without a body leaves posts and the cursor as they were.
				if (page.body() != null && page.body().posts != null) {
					posts.addAll(page.body().posts);
					nextCursor = page.body().nextCursor;
				}
				relayout();
			}));
			return;
		}
		String forSpace = space;
		String forTag = hashtag;
		// Top mode: fixed best-of window, no paging anywhere.
		if (topDays > 0) {
			// Captured so a reply for the other window is dropped after the player switches
			// between day and week.
			int forDays = topDays;
			FeedApiClient.INSTANCE.fetchTop(forSpace, forDays).whenComplete((page, ex) -> minecraft.execute(() -> {
				if (!forSpace.equals(space) || forDays != topDays || profileKey != null || forReload != reloads) {
					return;
				}
				loading = false;
				if (ex != null) {
					error = FeedApiClient.unwrap(ex).userMessage();
					return;
				}
				if (page.body() != null && page.body().posts != null) {
					posts.addAll(page.body().posts);
				}
				nextCursor = null;
				relayout();
			}));
			return;
		}
		// Hashtag and mineOnly go to the server; the prefix filter is not sent and is applied
		// locally in relayout.
		FeedApiClient.INSTANCE.fetchFeed(forSpace, forTag, cursor, PAGE_SIZE, mineOnly, false).whenComplete((page, ex) -> minecraft.execute(() -> {
			// Replies for another space or hashtag, for a feed reloaded since (a mode switched), or
			// arriving after a profile was opened, are ignored. The loading flag then stays with the
			// newer request.
			if (!forSpace.equals(space) || !Objects.equals(forTag, hashtag) || profileKey != null || forReload != reloads) {
				return;
			}
			loading = false;
			lastLivePoll = System.currentTimeMillis();
			if (ex != null) {
				error = FeedApiClient.unwrap(ex).userMessage();
				return;
			}
			// For a not-modified reply, loading is already cleared and nothing else changes.
			if (page.notModified() || page.body() == null) {
				return;
			}
			FeedResponse resp = page.body();
			// A null cursor marks a first page, which replaces the pinned list; later pages leave
			// pinned alone.
			if (cursor == null) {
				pinned.clear();
				// Pins belong to the flat, unfiltered space feed only.
				if (resp.pinned != null && forTag == null && !mineOnly) {
					pinned.addAll(resp.pinned);
				}
			}
			if (resp.posts != null) {
				posts.addAll(resp.posts);
			}
			nextCursor = resp.nextCursor;
			relayout();
			// After the first page of a community feed the community list is refreshed too, so
			// losing access falls back to global through loadCommunities.
			if (cursor == null && !"global".equals(space)) {
				loadCommunities();
			}
		}));
	}

	/**
	 * Fetches the first page of the current feed in the background, without the loading indicator,
	 * and merges it into what is shown.
	 */
	private void pollLiveFeed() {
		livePolling = true;
		String forSpace = space;
		String forTag = hashtag;
		int forReload = reloads;
		FeedApiClient.INSTANCE.fetchFeed(forSpace, forTag, null, PAGE_SIZE, mineOnly, true).whenComplete((page, ex) -> minecraft.execute(() -> {
			// Cleared before the guard, so a dropped reply cannot block later polls.
			livePolling = false;
			// Errors, not-modified replies and stale replies are all ignored without showing
			// anything.
			if (!forSpace.equals(space) || !Objects.equals(forTag, hashtag) || profileKey != null || forReload != reloads || ex != null || page == null || page.notModified()) {
				return;
			}
			if (page.body() != null && page.body().posts != null) {
				mergeLiveFeed(page.body().posts);
			}
		}));
	}

	/** Prepends unseen posts and updates already loaded item state from a first-page poll. */
	private void mergeLiveFeed(List<Post> page) {
		// Loaded posts indexed by id; posts without an id cannot be matched and are skipped on
		// both sides.
		Map<String, Post> known = new HashMap<>();
		for (Post p : posts) {
			if (p.id != null) {
				known.put(p.id, p);
			}
		}
		List<Post> brandNew = new ArrayList<>();
		boolean updated = false;
		// Example: loaded [c, b, a] and polled [e, d, c] give brandNew [e, d] and update c in
		// place, so posts becomes [e, d, c, b, a].
		for (Post incoming : page) {
			if (incoming.id == null) {
				continue;
			}
			Post existing = known.get(incoming.id);
			if (existing == null) {
				brandNew.add(incoming);
				continue;
			}
			// Text, the edited flag and tags are copied together whenever the text or the edited
			// flag differs.
			if (!Objects.equals(existing.text, incoming.text) || existing.edited != incoming.edited) {
				existing.text = incoming.text;
				existing.edited = incoming.edited;
				existing.tags = incoming.tags;
				updated = true;
			}
			// Poll data and reactions are copied whenever present, so they mark the post updated
			// even when unchanged, which forces a relayout.
			if (incoming.hasPoll()) {
				existing.pollOptions = incoming.pollOptions;
				existing.pollVotes = incoming.pollVotes;
				existing.pollMy = incoming.pollMy;
				updated = true;
			}
			if (existing.commentCount != incoming.commentCount || existing.solved != incoming.solved || !Objects.equals(existing.myReaction, incoming.myReaction)) {
				existing.commentCount = incoming.commentCount;
				existing.solved = incoming.solved;
				existing.myReaction = incoming.myReaction;
				updated = true;
			}
			if (incoming.reactions != null) {
				// The existing post keeps its own reactions map, which is emptied and refilled
				// rather than replaced.
				existing.reactions.clear();
				existing.reactions.putAll(incoming.reactions);
				updated = true;
			}
		}
		// With nothing new, relayout runs only if an existing card changed, since its height may
		// have changed.
		if (brandNew.isEmpty()) {
			if (updated) {
				relayout();
			}
			return;
		}
		// When scrolled more than SCROLL_STEP down, scroll grows by the added height so the same
		// cards stay in view, and the chip counts the additions; e.g. scroll 300 and height 2000
		// growing to 2400 gives scroll 700.
		boolean atTop = scroll <= SCROLL_STEP;
		int oldScroll = scroll, oldHeight = contentHeight;
		posts.addAll(0, brandNew);
		relayout();
		if (!atTop) {
			pendingNewAbove += brandNew.size();
			scroll = oldScroll + (contentHeight - oldHeight);
			clampScroll();
		}
	}

	/** Copies an edited post's text onto the other loaded copies of it. */
	public void updatePost(Post p) {
		// Looks in both lists by id, skipping the passed object itself, because the same post can
		// be loaded in posts and in pinned.
		for (List<Post> list : List.of(posts, pinned)) {
			for (Post mine : list) {
				if (mine != p && mine.id != null && mine.id.equals(p.id)) {
					mine.text = p.text;
					mine.edited = p.edited;
					mine.tags = p.tags;
				}
			}
		}
		relayout();
	}

	/** Preview: shows the last loaded post in the pinned lane until the next refresh. */
	public void previewPin() {
		if (posts.isEmpty()) {
			return;
		}
		// Once it is in pinned, relayout also skips it in the main list because its id is in
		// shown; it only appears while showPinned is true.
		Post p = posts.get(posts.size() - 1);
		p.pinned = true;
		pinned.clear();
		pinned.add(p);
		scroll = 0;
		relayout();
	}

	private boolean showPinned() {
		// Pins appear only in the plain space feed: not on profiles, hashtag feeds, mine mode or
		// the top list.
		return profileKey == null && hashtag == null && !mineOnly && topDays == 0 && !pinned.isEmpty();
	}

	/**
	 * Builds rows top to bottom, pinned cards first when shown, each card followed by CARD_GAP;
	 * e.g. cards 60 and 80 tall sit at y 0 and 68, for a content height of 156, or 170 with the
	 * end mark.
	 */
	private void relayout() {
		rows.clear();
		int y = 0;
		Set<String> shown = new HashSet<>();
		if (showPinned()) {
			for (Post post : pinned) {
				// The prefix filter applies to pinned cards as well.
				if (filter != null && post.postType() != filter) {
					continue;
				}
				post.pinned = true;
				PostCard.Layout l = PostCard.layout(font, post, contentWidth(), height, false);
				rows.add(new Row(post, l, y));
				// Pinned ids are recorded so the same post is not drawn again in the main list.
				shown.add(post.id);
				y += l.h() + CARD_GAP;
			}
		}
		for (Post post : posts) {
			// The && binds before the ||. A post is skipped if it fails the prefix filter outside a
			// profile page (which shows no filter chips), if it was already drawn in the pinned lane,
			// or if its author is hidden. Hidden authors are still shown on their own profile page.
			if (filter != null && profileKey == null && post.postType() != filter || (post.id != null && shown.contains(post.id)) || (profileKey == null && HiddenPlayers.isHidden(post.uuid))) {
				continue;
			}
			PostCard.Layout l = PostCard.layout(font, post, contentWidth(), height, false);
			rows.add(new Row(post, l, y));
			y += l.h() + CARD_GAP;
		}
		// Space for the end mark is added under the same condition renderList uses to draw it.
		if (!rows.isEmpty() && nextCursor == null && !loading) {
			y += 14; // end-of-feed mark
		}
		contentHeight = y;
		// Content may have shrunk, e.g. after a filter change, so scroll is pulled back into
		// range.
		clampScroll();
	}

	@Override
	protected String navId() {
		if (profileKey != null) {
			// Highlight the profile nav entry only for the player's own profile.
			return (!ownProfile() && (profile != null || !profileKey.equals(ownId()))) ? null : "profile";
		}
		// Sidebar highlight id: "feed" for global, otherwise "c:" followed by the community id.
		return "global".equals(space) ? "feed" : "c:" + space;
	}

	private int listTop() {
		return profileKey != null ? PROFILE_CARD_Y + PROFILE_CARD_H + 8 : COMPOSE_Y + COMPOSE_H + 8;
	}

	private int listBottom() {
		// The list stops 4 px above the bottom of the screen.
		return height - 4;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(g, mouseX, mouseY, partialTick);
		// Drawn in the background pass so the header text and avatar render on top of the box.
		if (profileKey != null) {
			RetroUi.drawBox(g, contentLeft(), PROFILE_CARD_Y, contentWidth(), PROFILE_CARD_H, false);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		renderHeader(g, mouseX, mouseY);
		renderList(g, mouseX, mouseY);
	}

	private void renderProfileHeader(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int x = contentLeft(), w = contentWidth();
		boolean own = ownProfile();
		// The title stops 6 px left of the Back button when it is shown.
		int right = backButton != null && backButton.visible ? backButton.getX() - 6 : x + w;
		drawTitle(g, own ? tr("feed.nav.profile") : tr("feed.profile.player"), null, x, TITLE_Y, right);
		int y = PROFILE_CARD_Y;
		if (profile == null) {
			// Until the profile arrives, the header shows only a blinking loading line.
			g.text(font, tr("feed.screen.loading") + (RetroUi.blinkFast() ? "_" : ""), x + 8, y + 8, RetroUi.GRAY, false);
			return;
		}
		// Avatar with a drop shadow and outline.
		int size = 40;
		// The shadow square is offset 2 px right and down from the avatar at x + 6, y + 6.
		g.fill(x + 8, y + 8, x + 8 + size, y + 8 + size, RetroUi.SHADOW);
		RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(profile.id(), profile.avatar()), profile.nick(), x + 6, y + 6, size);
		g.outline(x + 6, y + 6, size, size, RetroUi.GRAY);
		int tx = x + 54;
		// The nick is drawn at 2x, so it is clipped to half the free width.
		int nameRight = settingsButton != null && settingsButton.visible ? settingsButton.getX() - 6
				: (banButton != null && banButton.visible ? banButton.getX() - 6
				: (hideButton != null && hideButton.visible ? hideButton.getX() - 6 : x + w - 6));
		// Math.max keeps at least 10 px of text width when the buttons take up most of the row.
		String nick = FeedUtil.clip(font, profile.nick(), Math.max(10, (nameRight - tx) / 2));
		// The 2x scale is pushed and popped so it affects only the nick.
		g.pose().pushMatrix();
		g.pose().translate(tx, y + 8);
		g.pose().scale(2f, 2f);
		g.text(font, nick, 0, 0, own ? RetroUi.ACCENT : RetroUi.FG, false);
		g.pose().popMatrix();
		String handle = "@" + profile.tag();
		g.text(font, handle, tx, y + 28, RetroUi.ACCENT, false);
		if (profile.discord()) {
			String prot = " " + tr("feed.profile.protected");
			int px = tx + font.width(handle);
			// The protected suffix is left out entirely if it would not fit on the handle line.
			if (px + font.width(prot) < x + w - 6) {
				g.text(font, prot, px, y + 28, AccountUi.GREEN, false);
			}
		}
		List<String> parts = new ArrayList<>();
		parts.add(tr("feed.profile.posts", profile.posts()));
		parts.add(tr("feed.profile.reactions", profile.reactions()));
		if (profile.solved() > 0) {
			parts.add(tr("feed.profile.solved", profile.solved()));
		}
		parts.add(Component.translatable("feed.account.profile.since", AccountUi.date(profile.createdAt())).getString());
		String stats = String.join(" · ", parts);
		// The stats line is clipped to the width right of the avatar.
		g.text(font, FeedUtil.clip(font, stats, x + w - 6 - tx), tx, y + 39, RetroUi.GRAY, false);
		if (profile.banned()) {
			// A null banUntil means a permanent ban.
			String ban = profile.banUntil() == null ? tr("feed.profile.banned_forever") : tr("feed.profile.banned_until", AccountUi.date(profile.banUntil()));
			int cw = RetroUi.chipWidth(font, ban);
			RetroUi.drawChip(g, font, ban, x + w - 6 - cw, y + 23, RetroUi.ERROR, true);
		}
		if (profile.moderator()) {
			String mod = tr("feed.profile.mod");
			int cw = RetroUi.chipWidth(font, mod);
			// Settings and hide sit at y 28, the same as y + 6, so the moderator chip drops to y +
			// 23 when either is shown.
			int my = (settingsButton != null && settingsButton.visible) || (hideButton != null && hideButton.visible) ? y + 23 : y + 6;
			RetroUi.drawChip(g, font, mod, x + w - 6 - cw, my, RetroUi.CYAN, false);
		}
	}

	private void renderHeader(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		if (profileKey != null) {
			renderProfileHeader(g, mouseX, mouseY);
			return;
		}
		int x = contentLeft(), w = contentWidth();
		CommunityApi.Community c = community();
		// The title stops left of whichever right-hand button is shown, Manage before Back.
		int right = manageButton != null && manageButton.visible ? manageButton.getX() - 6
				: (backButton != null && backButton.visible ? backButton.getX() - 6 : x + w);
		if (hashtag != null) {
			String where = c == null ? tr("feed.space.global") : c.name();
			g.text(font, "#", x, TITLE_Y, RetroUi.CYAN, false);
			drawTitle(g, hashtag, Component.translatable("feed.hashtag.sub", where).getString(), x + font.width("#"), TITLE_Y, right);
		} else if (c == null) {
			drawTitle(g, tr("feed.space.global"), tr("feed.space.global_sub"), x, TITLE_Y, right);
		} else {
			PixelIcon.draw(g, c.isOwner() ? "crown" : "lock", x, TITLE_Y, RetroUi.ACCENT);
			drawTitle(g, c.name(),
					Component.translatable("feed.space.members", c.members()).getString() + " · " + tr("feed.space.closed") + (c.nsfw() ? " · 18+" : ""),
					x + 10, TITLE_Y, right);
		}

		// Chips run left to right with TAB_GAP; mouseClicked walks tabs() with the same widths to
		// hit-test, so the two loops must stay in step.
		int tx = x;
		for (Tab tab : tabs()) {
			int cw = RetroUi.chipWidth(font, tab.label());
			// Active chips get no hover highlight.
			boolean hover = !tab.active() && mouseX >= tx && mouseX < tx + cw && mouseY >= TABS_Y && mouseY < TABS_Y + RetroUi.CHIP_H;
			RetroUi.drawChip(g, font, tab.label(), tx, TABS_Y, hover ? RetroUi.FG : tab.color(), tab.active());
			tx += cw + TAB_GAP;
		}

		// The whole compose bar is the hover and click area, matching the test in mouseClicked.
		boolean hover = mouseX >= x && mouseX < x + w && mouseY >= COMPOSE_Y && mouseY < COMPOSE_Y + COMPOSE_H;
		RetroUi.drawBox(g, x, COMPOSE_Y, w, COMPOSE_H, hover);
		AccountApi.Account a = AccountManager.INSTANCE.account();
		String nick = a == null ? "?" : a.nick();
		RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(a == null ? null : a.id(), null), nick, x + 4, COMPOSE_Y + 3, 16);
		String hint = hashtag != null
				? Component.translatable("feed.hashtag.compose", "#" + hashtag).getString()
				: Component.translatable("feed.compose.bar", nick).getString();
		// The hint is clipped so it clears the avatar on the left and the image icon on the right.
		g.text(font, FeedUtil.clip(font, hint, w - 44), x + 25, 48, hover ? RetroUi.FG : RetroUi.GRAY, false);
		PixelIcon.draw(g, "img", x + w - 13, 48, hover ? RetroUi.FG : RetroUi.GRAY);
	}

	private List<Tab> tabs() {
		List<Tab> list = new ArrayList<>();
		// All is active only when no prefix filter, mine mode or top list is on.
		list.add(new Tab(tr("feed.screen.feed.tab.all"), RetroUi.FG, filter == null && !mineOnly && topDays == 0, null, false, 0));
		for (PostType type : PostType.values()) {
			list.add(new Tab(type.prefix, type.accent(), filter == type, type, false, 0));
		}
		list.add(new Tab(tr("feed.screen.feed.tab.mine"), RetroUi.ACCENT, mineOnly, null, true, 0));
		// The Top chip is hidden in hashtag feeds, and the day and week chips appear only while
		// the top list is on.
		if (hashtag == null) {
			list.add(new Tab(tr("feed.top.tab"), PostType.GG.accent(), topDays > 0, null, false, -1));
			if (topDays > 0) {
				list.add(new Tab(tr("feed.top.day"), RetroUi.GRAY, topDays == 1, null, false, 1));
				list.add(new Tab(tr("feed.top.week"), RetroUi.GRAY, topDays == 7, null, false, 7));
			}
		}
		return list;
	}

	private void renderList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int top = listTop(), bottom = listBottom();
		int cx = contentLeft(), w = contentWidth(), mid = cx + w / 2;
		// Clipped to the list band, so cards scrolled partly out of view are cut at its edges.
		g.enableScissor(sidebarW(), top, width, bottom);
		boolean inList = mouseY >= top && mouseY < bottom;
		// endY follows the bottom of the last row and places the end-of-feed text below it.
		int endY = top - scroll;
		for (Row row : rows) {
			int y = top + row.y() - scroll;
			endY = y + row.height() + CARD_GAP;
			// Cards wholly outside the band are skipped; SHADOW_OFFSET keeps a card whose shadow
			// still shows at the top.
			if (y + row.height() + RetroUi.SHADOW_OFFSET < top || y > bottom) {
				continue;
			}
			boolean hovered = inList && mouseX >= cx && mouseX < cx + w && mouseY >= y && mouseY < y + row.height();
			PostCard.draw(g, font, row.layout(), cx, y, hovered, inList, mouseX, mouseY, null);
		}
		if (!rows.isEmpty() && nextCursor == null && !loading) {
			RetroUi.centered(g, font, tr("feed.screen.feed.end"), mid, endY + 2, RetroUi.GRAY);
		}
		if (rows.isEmpty() && !loading && error == null) {
			String key;
			if (profileKey != null) {
				// No empty text is shown on a profile page until the profile has loaded.
				key = profile == null ? null : "feed.profile.empty";
			} else if (topDays > 0) {
				key = topDays == 1 ? "feed.top.empty_day" : "feed.top.empty_week";
			} else if (mineOnly) {
				key = "feed.screen.feed.empty.mine";
			} else if (hashtag != null && filter == null) {
				key = null;
				RetroUi.centered(g, font, Component.translatable("feed.hashtag.empty", "#" + hashtag), mid, top + 12, RetroUi.GRAY);
			} else {
				key = filter != null ? filter.emptyKey() : (!"global".equals(space) ? "feed.screen.feed.empty.community" : "feed.screen.feed.empty");
			}
			if (key != null) {
				RetroUi.centered(g, font, Component.translatable(key), mid, top + 12, RetroUi.GRAY);
			}
		}
		if (loading) {
			String load = tr("feed.screen.loading") + (RetroUi.blinkFast() ? "_" : " ");
			RetroUi.centered(g, font, load, mid, bottom - 12, RetroUi.GRAY);
		}
		if (error != null) {
			RetroUi.centered(g, font, error, mid, bottom - 12, RetroUi.ERROR);
		}
		g.disableScissor();
		// The new-posts chip is drawn after the scissor is off, over the top of the list, with the
		// same geometry mouseClicked tests.
		if (pendingNewAbove > 0) {
			String label = newAboveLabel();
			int lw = RetroUi.chipWidth(font, label);
			int lx = mid - lw / 2, ly = top + 2;
			boolean hover = mouseX >= lx && mouseX < lx + lw && mouseY >= ly && mouseY < ly + RetroUi.CHIP_H;
			RetroUi.drawChip(g, font, label, lx, ly, RetroUi.ACCENT, !hover);
		}
		drawScrollbar(g, top, bottom, scroll, contentHeight);
	}

	private String newAboveLabel() {
		return Component.translatable("feed.screen.feed.new_above", pendingNewAbove).getString();
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
		if (super.mouseScrolled(mouseX, mouseY, dx, dy)) {
			return true;
		}
		// A positive dy (wheel up) lowers scroll, moving toward the top of the list.
		scroll -= (int) (dy * SCROLL_STEP);
		// Getting within SCROLL_STEP of the top clears the count, the same test mergeLiveFeed uses
		// for being at the top.
		if (scroll <= SCROLL_STEP) {
			pendingNewAbove = 0;
		}
		clampScroll();
		int viewport = listBottom() - listTop();
		// Example: content 1000 and viewport 300 request the next page once scroll reaches 1000 -
		// 300 - 40 = 660.
		if (!loading && nextCursor != null && scroll >= contentHeight - viewport - LOAD_MORE_THRESHOLD) {
			requestPage(nextCursor);
		}
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x(), mouseY = event.y();
		int button = event.button();
		if (super.mouseClicked(event, doubleClick)) {
			return true;
		}
		// Only the left button is handled past the widgets.
		if (button != 0) {
			return false;
		}
		int x = contentLeft(), w = contentWidth();
		// Tabs and the compose bar are hit-tested only in feed mode, since the profile header
		// replaces them.
		if (profileKey == null) {
			if (mouseY >= TABS_Y && mouseY < TABS_Y + RetroUi.CHIP_H) {
				int tx = x;
				for (Tab tab : tabs()) {
					int cw = RetroUi.chipWidth(font, tab.label());
					if (mouseX >= tx && mouseX < tx + cw) {
						if (tab.top() != 0) {
							// The Top chip toggles; day/week chips select.
							int want = tab.top() == -1 ? (topDays > 0 ? 0 : 1) : tab.top();
							if (want != topDays) {
								topDays = want;
								mineOnly = false; // top replaces mine-mode
								refresh();
							}
						} else if (tab.mine()) {
							mineOnly = !mineOnly;
							filter = null; // mine-mode is exclusive with prefix filters
							topDays = 0;
							refresh();
						} else {
							setFilter(tab.type());
						}
						return true;
					}
					tx += cw + TAB_GAP;
				}
			}
			if (mouseY >= COMPOSE_Y && mouseY < COMPOSE_Y + COMPOSE_H && mouseX >= x && mouseX < x + w) {
				// In a hashtag feed the composer starts with "#tag " and the active filter, or
				// TALK when none is set.
				minecraft.setScreen(hashtag != null
						? new ComposeScreen(this, filter != null ? filter : PostType.TALK, "#" + hashtag + " ")
						: new ComposeScreen(this));
				return true;
			}
		}

		int top = listTop();
		// The chip is tested before the list bounds check because it lies over the top of the
		// list.
		if (pendingNewAbove > 0) {
			int lw = RetroUi.chipWidth(font, newAboveLabel());
			int lx = x + w / 2 - lw / 2, ly = top + 2;
			if (mouseX >= lx && mouseX < lx + lw && mouseY >= ly && mouseY < ly + RetroUi.CHIP_H) {
				scroll = 0;
				pendingNewAbove = 0;
				return true;
			}
		}
		// Clicks outside the list area fall through to the caller.
		if (mouseY < top || mouseY >= listBottom() || mouseX < x || mouseX >= x + w) {
			return false;
		}
		// The first row whose span covers the click handles it; clicks in the gaps between cards
		// hit nothing.
		for (Row row : rows) {
			int y = top + row.y() - scroll;
			if (mouseY >= y && mouseY < y + row.height()) {
				return clickInsideCard(row, x, y, mouseX, mouseY);
			}
		}
		return false;
	}

	/** Prefix filters apply locally; "All" leaves top mode, and leaving mine-mode reloads the feed. */
	private void setFilter(PostType type) {
		// Mine mode is a server filter, so leaving it needs a reload; changing only the prefix
		// filter just relays out the loaded posts.
		boolean wasMine = mineOnly;
		filter = type;
		mineOnly = false;
		// Choosing a prefix chip while the top list is on keeps the top list and filters it
		// locally; only All leaves it.
		if (type == null && topDays > 0) {
			topDays = 0;
			refresh();
		} else if (wasMine) {
			refresh();
		} else {
			scroll = 0;
			relayout();
		}
	}

	/**
	 * PostCard.hit names the region under the click; any region not listed opens the post's own
	 * screen.
	 */
	private boolean clickInsideCard(Row row, int x, int y, double mouseX, double mouseY) {
		Post post = row.post();
		PostCard.Hit hit = PostCard.hit(font, row.layout(), x, y, mouseX, mouseY);
		switch (hit.kind()) {
			case AUTHOR, MENTION -> openProfile(hit.value());
			case HASHTAG -> openHashtag(post.space, hit.value());
			case COORDS -> PostActions.copyCoords(hit.value());
			// The option index is parsed from the hit value, and relayout is handed to
			// PostActions.vote.
			case POLL -> PostActions.vote(post, Integer.parseInt(hit.value()), this::relayout);
			case REACTION -> ReactionHelper.toggle(post, hit.value(), null);
			case IMAGE -> minecraft.setScreen(new ImageViewScreen(this, post.imageUrl, post.imageW, post.imageH));
			case SPOILER -> {
				// Revealing a spoiler can change the card's layout, so the rows are rebuilt.
				PostCard.reveal(post.id, hit);
				relayout();
			}
			default -> minecraft.setScreen(new PostScreen(this, post));
		}
		return true;
	}

	private void clampScroll() {
		int viewport = listBottom() - listTop();
		// Keeps scroll between 0 and contentHeight minus the viewport, or at 0 when the content
		// fits.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - viewport)));
	}
}
