/*
 * Shows one post and its comment thread, with a reply box fixed to the bottom of the screen. init
 * builds the header buttons according to whether the viewer wrote or can moderate the post, and
 * relayout computes the post card plus one Row per visible comment, each with a y offset from the
 * content top. extractRenderState and mouseClicked both read these offsets back with scroll
 * subtracted, so drawing and hit-testing agree. Comments arrive three ways: refreshComments
 * replaces the list with the newest page, loadOlder prepends the page before the nextBefore
 * cursor, and tick merges unseen comments about every 30 seconds. Network results are applied on
 * the client thread through minecraft.execute, and tick skips its poll while any of the loading,
 * sending, loadingOlder or livePolling flags is set.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedTime;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.HiddenPlayers;
import com.zalvovel.client.NotificationPoller;
import com.zalvovel.client.PostActions;
import com.zalvovel.client.ReactionHelper;
import com.zalvovel.data.Comment;
import com.zalvovel.data.Post;
import com.zalvovel.data.PostType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The discussion view of one post: the full post on top, then the comments.
 */
public class PostScreen extends ShellScreen {

    /**
     * Screen y where the scrolling list starts; the header button row above it sits at y 5 and is
     * BTN_H tall.
     */
    private static final int TOP = 26;

    /**
     * Height of every header button built in init.
     */
    private static final int BTN_H = 13;
    /**
     * Height of the reply box frame drawn in extractBackground and of its click area in
     * mouseClicked.
     */
    private static final int INPUT_H = 18;
    /**
     * Longest comment the reply box accepts, passed to setMaxLength.
     */
    private static final int MAX_COMMENT = 300;

    /** Height of the "load older" line above the comments. */
    private static final int OLDER_H = 14;

    /**
     * Step between wrapped comment lines; a row also reserves one such step for its header, and it
     * is part of the indent that commentTextW subtracts.
     */
    private static final int COMMENT_LINE = 10;

    /** While this screen is open, fold new comments in at most this often. */
    private static final long LIVE_POLL_MS = 30_000;

    /**
     * The post object is updated in place here (commentCount, solved, pinned), and the card is
     * laid out from it on each relayout.
     */
    private final Post post;
    /**
     * Loaded comments, oldest first; loadOlder inserts at the front and new ones go at the end.
     */
    private final List<Comment> comments = new ArrayList<>();
    /**
     * Rebuilt from comments by each relayout, leaving out hidden players, and read by both drawing
     * and clicking.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Post card layout from the last relayout; its height decides where the comment section
     * begins.
     */
    private PostCard.Layout card;

    /**
     * Set by the first refresh so a rebuild through init does not fetch again, and required before
     * tick will poll.
     */
    private boolean requested;
    private boolean loading;
    private boolean sending;

    /**
     * True while a live poll is in flight, so tick starts at most one at a time.
     */
    private boolean livePolling;

    /**
     * Time in ms of the last full refresh or poll; tick waits LIVE_POLL_MS from here.
     */
    private long lastLivePoll;

    /**
     * Message shown in a box above the bottom of the list; null hides it.
     */
    private Component error;

    /**
     * Red for errors via showError, green when the line carries a confirmation.
     */
    private int errorColor = RetroUi.ERROR;

    /** Null once the oldest comment has been loaded. */
    private String nextBefore;

    /**
     * True while an older page is loading; it swaps the "load older" label for "..." and blocks a
     * second click.
     */
    private boolean loadingOlder;

    private EditBox input;

    /**
     * Buttons below are null when init did not create them for this viewer.
     */
    private RetroButton solveButton;

    private RetroButton deleteButton;

    private RetroButton reportButton;

    private RetroButton pinButton;

    /**
     * Mention suggestions for the reply box, rebuilt on each init.
     */
    private Suggest suggest;

    /**
     * When set, Enter saves the box text into this comment instead of posting a new one.
     */
    private Comment editingComment;

    /**
     * Pixels scrolled, kept between 0 and maxScroll by clampScroll.
     */
    private int scroll;

    /**
     * Total height of card plus comments, in content coordinates.
     */
    private int contentHeight;

    /**
     * Content y of the comment count header, just below the card.
     */
    private int commentsY;

    /**
     * Set by backTo; when null, closing falls back to the parent screen logic.
     */
    private Screen back;

    /** One laid-out comment. */
    private record Row(Comment comment, List<String> lines, int y, int height, int imgW, int imgH) {
    }

    public PostScreen(FeedScreen parent, Post post) {
        // The post title key is used as the screen title, drawn right of the back button.
        super(Component.translatable("feed.screen.post.title"), parent);
        this.post = post;
    }

    /** Returns to the given screen instead of the feed list, e.g. a profile. */
    public PostScreen backTo(Screen screen) {
        // Returns this so it can be chained onto the constructor.
        back = screen;
        return this;
    }

    @Override
    public void onClose() {
        // A screen given through backTo wins over the default close behavior.
        if (back != null) {
            minecraft.setScreen(back);
        } else {
            super.onClose();
        }
    }

    @Override
    protected String navId() {
        // A null or "global" space maps to the feed entry; any other space maps to "c:" plus its
        // id, e.g. space "abc" gives "c:abc".
        return post.space == null || "global".equals(post.space) ? "feed" : "c:" + post.space;
    }

    /** The name of the space this post lives in, or null if its community isn't cached. */
    private String spaceName() {
        if (post.space == null || "global".equals(post.space)) {
            // Global posts always have a name, even with no community cache.
            return tr("feed.space.global");
        }
        // Only cached communities are looked up; an uncached one yields null and the card shows no
        // space name.
        var c = CommunityApi.cachedById(post.space);
        return c != null ? c.name() : null;
    }

    @Override
    protected void init() {
        // Opening the post marks its notifications read.
        NotificationPoller.markRead(post.id);
        // Buttons after the back button are placed right to left from the content's right edge,
        // each taking its width off right and leaving a 4 px gap.
        int x = contentLeft();
        int w = contentWidth();

        Component back = Component.translatable("feed.screen.post.back");
        addRenderableWidget(new RetroButton(x, 5, font.width(back) + 12, BTN_H, back, b -> onClose()));

        // Right to left: yours get Delete, everyone else's Report.
        int right = x + w;
        // Pin goes rightmost.
        if (CommunityApi.canModerate(post.space)) {
            // Icon-only button, 17 px wide, tinted with the accent colour while the post is
            // pinned.
            right -= 17;
            pinButton = addRenderableWidget(new RetroButton(right, 5, 17, BTN_H, Component.empty(), b -> togglePin())
                    .icon("pin").color(post.pinned ? RetroUi.ACCENT : -1));
            pinButton.setTooltip(Tooltip.create(
                    Component.translatable(post.pinned ? "feed.post.unpin" : "feed.post.pin")));
            right -= 4;
        }
        // The author's own post gets Delete, then Edit and Solve where they apply, in that order
        // leftward.
        if (isOwn()) {
            Component del = Component.translatable("feed.screen.post.delete");
            int dw = font.width(del) + 12;
            right -= dw;
            deleteButton = addRenderableWidget(new RetroButton(right, 5, dw, BTN_H, del, b -> confirmDelete()));
            right -= 4;
            // Posts that came from Discord can't be edited here.
            if (!post.fromDiscord) {
                Component edit = Component.translatable("feed.post.edit");
                // Eleven px wider than the text-only buttons to leave room for the edit icon.
                int ew = font.width(edit) + 16 + 7;
                right -= ew;
                addRenderableWidget(new RetroButton(right, 5, ew, BTN_H, edit, b -> editPost()).icon("edit"));
                right -= 4;
            }
            // Only an unsolved help post shows Solve; solve() hides it again once it succeeds.
            if (post.postType() == PostType.HELP && !post.solved) {
                Component solve = Component.translatable("feed.screen.post.solve");
                int sw = font.width(solve) + 12;
                right -= sw;
                solveButton = addRenderableWidget(new RetroButton(right, 5, sw, BTN_H, solve, b -> solve())
                        .color(PostType.GG.accent()));
            }
        } else if (CommunityApi.canModerate(post.space)) {
            // Their post, and you are allowed to act on it: delete instead of report.
            Component del = Component.translatable("feed.screen.post.delete");
            // A moderator deleting someone else's post sees the button in the error colour.
            int dw = font.width(del) + 12;
            right -= dw;
            deleteButton = addRenderableWidget(new RetroButton(right, 5, dw, BTN_H, del, b -> confirmDelete())
                    .color(RetroUi.ERROR));
            right -= 4;
            // Banning the author is for server moderators only.
            if (CommunityApi.serverMod() && post.uuid != null) {
                Component ban = Component.translatable("feed.mod.ban");
                int bw = font.width(ban) + 12;
                right -= bw;
                addRenderableWidget(new RetroButton(right, 5, bw, BTN_H, ban,
                        b -> banAuthor(post.uuid, post.author, null)).color(RetroUi.ERROR));
            }
        } else {
            // Report is the only button in this branch, so it sits directly against the right edge
            // without updating right.
            Component rep = Component.translatable("feed.screen.post.report");
            int rw = font.width(rep) + 12;
            reportButton = addRenderableWidget(new RetroButton(right - rw, 5, rw, BTN_H, rep,
                    b -> openModal(new ReportScreen(home(), post.id, null))));
        }

        // The input keeps a half-typed comment across a rebuild.
        String keep = input != null ? input.getValue() : "";
        // Offset 6 and width w - 12 inset the borderless box inside the frame that
        // extractBackground draws at inputTop.
        input = new EditBox(font, x + 6, inputTop() + 5, w - 12, 9 + 1,
                Component.translatable("feed.screen.post.placeholder"));
        input.setMaxLength(MAX_COMMENT);
        input.setBordered(false);
        input.setTextColor(RetroUi.FG);
        input.setTextColorUneditable(RetroUi.GRAY);
        input.setHint(Component.translatable("feed.screen.post.placeholder")
                .withColor(RetroUi.GRAY & 0xFFFFFF));
        // Restores the text saved in keep, so rebuilding the widgets does not lose a draft.
        input.setValue(keep);
        // Any edit of the box clears the error line.
        input.setResponder(s -> error = null);
        // A solved post shows a closed notice in place of the box, and Enter only sends while it
        // is visible.
        input.visible = !post.solved;
        addRenderableWidget(input);
        // The supplier gives the post's space for suggestions, with "global" standing in for a
        // null space.
        suggest = new Suggest(Suggest.of(input), () -> post.space == null ? "global" : post.space);

        // Layout must exist before the first frame; the fetch below only fills in comments later.
        relayout();
        // Only the first init fetches; later rebuilds keep the loaded comments.
        if (!requested) {
            refreshComments();
        }
    }

    private boolean isOwn() {
        // Compares the post author's id with the signed-in player.
        return FeedApiClient.isMine(post.uuid);
    }

    /**
     * Loads the newest page and replaces the list with it; older pages are only
     * fetched on demand.
     */
    private void refreshComments() {
        // Marking requested and resetting the poll timer first makes tick wait a full interval
        // after this load.
        requested = true;
        loading = true;
        error = null;
        lastLivePoll = System.currentTimeMillis();
        // A null cursor asks for the newest page.
        FeedApiClient.INSTANCE.fetchComments(post.id, null, true).whenComplete((page, ex) -> minecraft.execute(() -> {
            loading = false;
            if (ex != null) {
                // On failure the current list is left as it was.
                showError(FeedApiClient.unwrap(ex).userMessage());
                return;
            }
            comments.clear();
            if (page.comments() != null) comments.addAll(page.comments());
            nextBefore = page.nextBefore();
            // With no older page left the loaded size is the exact count; otherwise the larger of
            // the known count and the loaded size is kept. Example: count 40 with 20 loaded and a
            // cursor stays 40; 12 loaded with no cursor becomes 12.
            post.commentCount = Math.max(comments.size(), nextBefore != null ? post.commentCount : 0);
            relayout();
        }));
    }

    @Override
    public void tick() {
        super.tick();
        // Suggestions only update while the reply box has focus.
        if (suggest != null && input != null && input.isFocused()) suggest.tick();

        // Follow new comments while this screen is open. Only with a baseline to
        // compare against (requested) and only the newest page: a reply lands at
        // the bottom. Silent on failure.
        if (!requested || loading || sending || loadingOlder || livePolling) return;
        // A solved post takes no new comments - nothing to follow.
        if (post.solved) return;
        // Polls at most once per LIVE_POLL_MS, measured from the last refresh or poll.
        long now = System.currentTimeMillis();
        if (now - lastLivePoll < LIVE_POLL_MS) return;
        lastLivePoll = now;
        livePolling = true;
        // Asks only for the newest page relative to what is cached, so an unchanged thread comes
        // back as notModified.
        FeedApiClient.INSTANCE.fetchCommentsIfCached(post.id).whenComplete((page, ex) -> minecraft.execute(() -> {
            livePolling = false;
            // Errors, empty answers and unchanged pages are dropped without a message.
            if (ex != null || page == null || page.notModified() || page.comments() == null) return;
            mergeNewComments(page.comments());
        }));
    }

    /**
     * Appends from the newest page whatever isn't already shown - never clears the loaded
     * list or the older-page cursor, so scrolling back keeps working. Stays put with the
     * view unless you were already at the newest end.
     */
    private void mergeNewComments(List<Comment> page) {
        // Ids already on screen; comments without an id are never matched.
        Set<String> known = new HashSet<>();
        for (Comment c : comments) if (c.id != null) known.add(c.id);

        boolean added = false;
        for (Comment c : page) {
            // add returns false for an id already known, which also skips a repeat within the same
            // page.
            if (c.id == null || !known.add(c.id)) {
                // Already shown - but an edit keeps its id, so refresh the text in place.
                if (c.id != null && c.edited) {
                    for (Comment old : comments) {
                        // The comment being edited in the box is skipped so the poll does not
                        // change it under the edit.
                        if (c.id.equals(old.id) && !Objects.equals(old.text, c.text)
                                && old != editingComment) {
                            old.text = c.text;
                            old.edited = true;
                            // Relayouts once per changed comment, since wrapped line counts may
                            // change.
                            relayout();
                        }
                    }
                }
                continue;
            }
            comments.add(c);
            added = true;
        }
        // An edit-only update has already relaid out and needs no scroll change.
        if (!added) return;

        // Measured before relayout, which grows maxScroll; reading it after would almost never
        // find the view at the bottom.
        boolean stick = isNearBottom();
        post.commentCount = Math.max(post.commentCount, comments.size());
        relayout();
        if (stick) scrollToBottom();
    }

    private boolean isNearBottom() {
        // Within 36 px of the end counts as the bottom, so a slightly scrolled view still follows
        // new comments.
        return scroll >= maxScroll() - 36;
    }

    /**
     * Fetches the page before the oldest one shown, and puts its scroll position
     * where it was - otherwise fetching reads as jumping to the top.
     */
    private void loadOlder() {
        // No guard here; mouseClicked only calls this while loadingOlder is false and a cursor
        // exists.
        loadingOlder = true;
        FeedApiClient.INSTANCE.fetchComments(post.id, nextBefore).whenComplete((page, ex) -> minecraft.execute(() -> {
            loadingOlder = false;
            if (ex != null) showError(FeedApiClient.unwrap(ex).userMessage());
            if (ex != null || page == null) return;

            // Height before the insert, used to shift the view by exactly what was added above it.
            int before = contentHeight;
            comments.addAll(0, page.comments());
            nextBefore = page.nextBefore();
            relayout();
            // Example: height 400 grows to 650 with scroll 0, so scroll becomes 250 and the
            // comment that was at the top stays where it was.
            scroll += contentHeight - before;
            clampScroll();
        }));
    }

    private void send() {
        // Ignores Enter while a request is out or the post is closed; a blank trimmed text sends
        // nothing.
        if (sending || post.solved) return;
        String text = input.getValue().trim();
        if (text.isEmpty()) return;

        sending = true;
        error = null;

        if (editingComment != null) {
            // Captured so the reply updates the comment that was being edited even if
            // editingComment changes meanwhile.
            Comment target = editingComment;
            FeedApiClient.INSTANCE.editComment(target.id, text).whenComplete((comment, ex) -> minecraft.execute(() -> {
                sending = false;
                if (ex != null) { showError(FeedApiClient.unwrap(ex).userMessage()); return; }
                // The server's returned text is stored, not the typed one.
                target.text = comment.text;
                target.edited = true;
                editingComment = null;
                input.setValue("");
                relayout();
            }));
            return;
        }

        FeedApiClient.INSTANCE.createComment(post.id, text).whenComplete((comment, ex) -> minecraft.execute(() -> {
            sending = false;
            if (ex != null) { showError(FeedApiClient.unwrap(ex).userMessage()); return; }
            // Show it immediately.
            comments.add(comment);
            // One more than before, or the loaded size if that is larger.
            post.commentCount = Math.max(post.commentCount + 1, comments.size());
            input.setValue("");
            relayout();
            // Your own new comment is always brought into view.
            scrollToBottom();
        }));
    }

    private void solve() {
        // Disabled while the request runs; re-enabled only if it fails.
        solveButton.active = false;
        FeedApiClient.INSTANCE.solve(post.id).whenComplete((res, ex) -> minecraft.execute(() -> {
            if (ex != null) {
                solveButton.active = true;
                showError(FeedApiClient.unwrap(ex).userMessage());
                return;
            }
            // After solving, the reply box is hidden, and tick stops polling because solved posts
            // are skipped.
            post.solved = true;
            solveButton.visible = false;
            input.visible = false;
            relayout();
        }));
    }

    /** Opens the composer on this post; the edited post is pushed to the feed. */
    private void editPost() {
        // This screen is the composer's parent; an empty name is passed when the space is
        // uncached.
        minecraft.setScreen(new ComposeScreen(this, post, spaceName() != null ? spaceName() : "", p -> {
            // The edited post goes to the feed screen, and this view relays out from its own post
            // fields.
            home().updatePost(p);
            relayout();
        }));
    }

    /** Pins or unpins this post (moderators only). */
    private void togglePin() {
        // The wanted state is read before the request, so the reply sets exactly what was asked
        // for.
        boolean want = !post.pinned;
        pinButton.active = false;
        // The button stays disabled until either answer arrives.
        FeedApiClient.INSTANCE.pin(post.id, want).whenComplete((p, ex) -> minecraft.execute(() -> {
            pinButton.active = true;
            if (ex != null) {
                showError(FeedApiClient.unwrap(ex).userMessage());
                return;
            }
            post.pinned = want;
            // The error line doubles as a green confirmation.
            error = Component.translatable(want ? "feed.post.pinned_done" : "feed.post.unpinned_done");
            errorColor = AccountUi.GREEN;
            // Rebuilding recreates the pin button with its new colour and tooltip; init does not
            // refetch because requested is already set, and the draft text is kept.
            home().refresh();
            rebuildWidgets();
        }));
    }

    /** Swaps the reply box into editing this comment; Esc cancels. */
    private void startEditComment(Comment c) {
        // The box is filled with the current text and focused; Enter then saves via send.
        editingComment = c;
        input.setValue(c.text != null ? c.text : "");
        setFocused(input);
        input.setFocused(true);
    }

    private void cancelEditComment() {
        // Leaves editing and empties the box.
        editingComment = null;
        input.setValue("");
    }

    private void confirmDelete() {
        // The confirm screen returns here before the delete request starts, so errors show on this
        // screen.
        minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.screen.post.delete_title"),
                Component.translatable("feed.screen.post.delete_confirm"),
                Component.translatable("feed.screen.post.delete"), true, () -> {
                    minecraft.setScreen(this);
                    // Disabled while deleting; re-enabled only on failure.
                    deleteButton.active = false;
                    FeedApiClient.INSTANCE.deletePost(post.id).whenComplete((v, ex) -> minecraft.execute(() -> {
                        if (ex != null) { deleteButton.active = true; showError(FeedApiClient.unwrap(ex).userMessage()); return; }
                        // Let the feed reload without the deleted post.
                        home().refresh();
                        // After a successful delete this screen closes, going to backTo's screen
                        // if one was set.
                        onClose();
                    }));
                }));
    }

    /** Opens a modal carrying the screen it stands in front of, so its back works. */
    private void openModal(ModalScreen m) {
        // The modal is given this screen so its back button returns here.
        m.from(this);
        minecraft.setScreen(m);
    }

    /**
     * Opens the ban dialog; once banned, shows a confirmation and reloads the thread, or, when the
     * ban deleted this post, goes back to the feed reloaded without it, as after a delete.
     */
    private void banAuthor(String userId, String nick, Comment c) {
        // A null comment means the ban is over the post itself; otherwise the comment's id goes
        // along.
        openModal(new BanScreen(home(), userId, nick, post.id, c == null ? null : c.id, (until, deleted) -> {
            if (deleted) {
                home().refresh();
                onClose();
                return;
            }
            // refreshComments clears error at once, so the green confirmation must be set after it
            // to stay shown.
            refreshComments();
            error = Component.translatable("feed.mod.done.banned");
            errorColor = AccountUi.GREEN;
        }));
    }

    /**
     * One clickable label on a comment's header line: its text, colour and what it does.
     */
    private record Action(String label, int color, Runnable run) {
    }

    /** What acts on one comment. Edit is authors only. */
    private List<Action> commentActions(Comment c) {
        List<Action> out = new ArrayList<>();
        // Comments without an id get no actions, since every action needs the id.
        if (c.id == null) return out;
        // Who wrote the comment and whether the viewer moderates this space decide the list; the
        // post author also gets Delete on every comment.
        boolean mine = c.authorId != null && FeedApiClient.isMine(c.authorId);
        boolean mod = CommunityApi.canModerate(post.space);

        // Only comments written in game are editable; Discord ones are read-only.
        if (mine && c.fromMod && !post.solved) {
            out.add(new Action(tr("feed.comment.edit"), RetroUi.GRAY,
                    () -> startEditComment(c)));
        }
        // Example: the post author reading a stranger's comment, without moderator rights, gets
        // Delete and Report.
        if (mine || isOwn() || mod) {
            out.add(new Action(tr("feed.comment.delete"), RetroUi.ERROR,
                    () -> confirmDeleteComment(c)));
        }
        // Banning needs both space moderation and server moderator rights, and never applies to
        // your own comment.
        if (!mine && mod && CommunityApi.serverMod() && c.authorId != null) {
            out.add(new Action(tr("feed.comment.ban"), RetroUi.ERROR,
                    () -> banAuthor(c.authorId, commentAuthor(c), c)));
        }
        // Report appears only when no other power over the comment applies.
        if (!mine && !mod) {
            out.add(new Action(tr("feed.comment.report"), RetroUi.GRAY,
                    () -> openModal(new ReportScreen(home(), post.id, c.id))));
        }
        // List order is left-to-right order on screen.
        return out;
    }

    private void confirmDeleteComment(Comment c) {
        minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.comment.delete_title"),
                Component.translatable("feed.comment.delete_confirm"),
                Component.translatable("feed.comment.delete"), true, () -> {
                    // Returns to this screen before the request so any error shows here.
                    minecraft.setScreen(this);
                    FeedApiClient.INSTANCE.deleteComment(post.id, c.id).whenComplete((v, ex) -> minecraft.execute(() -> {
                        if (ex != null) { showError(FeedApiClient.unwrap(ex).userMessage()); return; }
                        // Removes the comment object itself; the count is lowered by one and never
                        // goes below zero.
                        comments.remove(c);
                        post.commentCount = Math.max(0, post.commentCount - 1);
                        relayout();
                    }));
                }));
    }

    /** Left x of each action label, laid out right to left. */
    private int[] actionXs(List<Action> acts, int x) {
        // Works from the right edge (2 px in) leftward with 8 px between labels. Example: edge
        // 300, widths 20 then 30: the second lands at 270, the first at 242.
        int[] xs = new int[acts.size()];
        int ax = x + contentWidth() - 2;
        for (int i = acts.size() - 1; i >= 0; i--) {
            ax -= font.width(acts.get(i).label());
            xs[i] = ax;
            ax -= 8;
        }
        return xs;
    }

    private void showError(Component c) {
        error = c;
        errorColor = RetroUi.ERROR;
    }

    private int commentTextW() {
        // Text width left after the avatar column and padding.
        return contentWidth() - (COMMENT_LINE + 16 + 4);
    }

    /** Lays out the post card and every comment, and settles the scroll range. */
    private void relayout() {
        // Layout order: card, 10 px gap, comment count header (13 px), optional "load older" line,
        // then rows.
        int w = contentWidth();
        card = PostCard.layout(font, post, w, height, true);
        int y = card.h() + 10;
        commentsY = y;
        y += 13;
        if (nextBefore != null) y += OLDER_H;

        rows.clear();
        for (Comment c : comments) {
            // Comments from hidden players are dropped, except when that player wrote the post.
            if (HiddenPlayers.isHidden(c.authorId) && !c.authorId.equals(post.uuid)) continue;
            List<String> lines = PostCard.wrap(font, c.text, commentTextW());
            int iw = 0, ih = 0;
            // One line step for the header plus one per wrapped text line.
            int h = COMMENT_LINE + lines.size() * COMMENT_LINE;
            if (c.imageUrl != null) {
                // Images fit within 90 px high and 200 px wide, or the text width if narrower,
                // plus 4 px of spacing.
                int[] s = ImageBox.fit(c.imageW, c.imageH, Math.min(200, commentTextW()), 90);
                iw = s[0];
                ih = s[1];
                h += ih + 4;
            }
            // At least 18 px so the 16 px avatar fits.
            h = Math.max(h, 16 + 2);
            rows.add(new Row(c, lines, y, h, iw, ih));
            // 6 px between rows.
            y += h + 6;
        }
        // Leaves room for the empty or loading notice.
        if (comments.isEmpty()) y += 14;
        contentHeight = y;
        // Content may have shrunk, so the scroll is brought back into range.
        clampScroll();
    }

    /** Top of the reply box (or the closed notice, on a solved post), fixed to the screen bottom. */
    private int inputTop() {
        // 24 px above the bottom edge, independent of content.
        return height - 12 - 12;
    }

    private int listBottom() {
        // The list stops 6 px above the reply box.
        return inputTop() - 6;
    }

    private int maxScroll() {
        // Content taller than the visible list can scroll by the difference; shorter content gives
        // 0.
        return Math.max(0, contentHeight - (listBottom() - TOP));
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private void scrollToBottom() {
        scroll = maxScroll();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Draws only the frame of the reply box or the closed notice; the EditBox itself draws its
        // text.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = contentLeft();
        int w = contentWidth();
        int y = inputTop();
        if (post.solved) {
            RetroUi.drawBox(g, x, y, w, INPUT_H, false);
            g.text(font, tr("feed.screen.post.closed"), x + 6, y + 5, RetroUi.GRAY, false);
        } else {
            boolean focused = input != null && input.isFocused();
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + INPUT_H;
            // Hover highlights the frame only when the box is not already focused; focus adds an
            // accent outline.
            RetroUi.drawBox(g, x, y, w, INPUT_H, hover && !focused);
            if (focused) g.outline(x, y, w, INPUT_H, RetroUi.ACCENT);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int x = contentLeft();
        int w = contentWidth();

        Component back = Component.translatable("feed.screen.post.back");
        // Title starts after the back button (its text width plus 12) and an 8 px gap.
        g.text(font, title, x + font.width(back) + 20, TITLE_Y, RetroUi.FG, false);

        int top = TOP;
        int bottom = listBottom();
        boolean inList = mouseY >= top && mouseY < bottom;
        // Clips the list to the area between TOP and the list bottom, right of the sidebar.
        g.enableScissor(sidebarW(), top, width, bottom);
        // Screen y of content y 0; every row and the card are placed from here.
        int y0 = top - scroll;
        // The card gets no hover highlight here.
        boolean cardHover = false;
        // Passing inList lets the card show hover effects only while the pointer is inside the
        // list.
        PostCard.draw(g, font, card, x, y0, cardHover, inList, mouseX, mouseY, spaceName());

        int hy = y0 + commentsY;
        g.text(font, Component.translatable("feed.screen.post.comments", post.commentCount), x, hy, RetroUi.GRAY, false);
        if (nextBefore != null) {
            // Same band mouseClicked tests for the "load older" click.
            int oy = hy + 9 + 4;
            String label = loadingOlder ? "..." : tr("feed.screen.post.load_older");
            boolean hover = inList && mouseY >= oy - 2 && mouseY < oy + 10
                    && mouseX >= x && mouseX < x + font.width(label) + 8;
            g.text(font, label, x + 4, oy, hover ? RetroUi.ACCENT : RetroUi.GRAY, false);
        }

        // The empty notice is held back until loading ends, when the loading text uses that spot.
        if (comments.isEmpty() && !loading) {
            g.text(font, tr("feed.screen.post.empty"), x + 6, hy + 13, RetroUi.GRAY, false);
        }

        for (Row row : rows) {
            int cy = y0 + row.y();
            // Rows fully outside the list area are skipped.
            if (cy + row.height() < top || cy > bottom) continue;
            // A pointer outside the list is passed as -1 so nothing in a row shows hover.
            drawComment(g, row, x, cy, inList ? mouseX : -1, inList ? mouseY : -1);
        }
        if (loading) {
            String load = tr("feed.screen.loading") + (RetroUi.blinkFast() ? "_" : " ");
            g.text(font, load, x + 6, hy + 13, RetroUi.GRAY, false);
        }
        g.disableScissor();
        drawScrollbar(g, top, bottom, scroll, contentHeight);

        // Mention suggestions float above the reply box so they never cover the input.
        int sy = inputTop() - 12 - 4;
        // The editing notice is drawn only when suggest.render returns false.
        if (!suggest.render(g, font, x + 4, sy, w - 8, mouseX, mouseY, RetroUi.PAGE)
                && editingComment != null) {
            // Say that the box is editing a comment rather than replying.
            String tip = tr("feed.comment.editing");
            g.fill(x, sy - 2, x + w, sy + 12 + 2, RetroUi.PAGE);
            g.text(font, FeedUtil.clip(font, tip, w - 8), x + 4, sy + 2, RetroUi.ACCENT, false);
        }

        if (error != null) {
            // Clipped to the content width and right-aligned 14 px above the list bottom.
            String e = FeedUtil.clip(font, error.getString(), w - 12);
            int ew = font.width(e) + 10;
            int ey = bottom - 14;
            g.fill(x + w - ew, ey, x + w, ey + 12, RetroUi.BG);
            g.outline(x + w - ew, ey, ew, 12, errorColor);
            g.text(font, e, x + w - ew + 5, ey + 2, errorColor, false);
        }
    }

    private String commentAuthor(Comment c) {
        // A missing or empty name shows as "?".
        return c.author != null && !c.author.isEmpty() ? c.author : "?";
    }

    private void drawComment(GuiGraphicsExtractor g, Row row, int x, int y, int mouseX, int mouseY) {
        Comment c = row.comment();
        String name = commentAuthor(c);
        // The avatar is 16 px at the row's left; name and text start 24 px in.
        RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(c.authorId, c.avatar), name, x + 4, y, 16);

        // The post author's comments get the accent colour on their name.
        boolean byAuthor = c.authorId != null && c.authorId.equals(post.uuid);
        // Only in-game comments with an author id have a clickable name, with the same bounds
        // mouseClicked uses.
        boolean nameHover = c.fromMod && c.authorId != null && mouseY >= y && mouseY < y + 9
                && mouseX >= x + 4 && mouseX < x + 4 + 16 + 4 + font.width(name);
        int nx = x + 4 + 16 + 4;
        String shown = FeedUtil.clip(font, name, contentWidth() / 2);
        g.text(font, shown, nx, y,
                byAuthor ? RetroUi.ACCENT : nameHover ? RetroUi.STRONG : RetroUi.FG, false);
        nx += font.width(shown);
        // In-game comments show the author tag when present; others show the Discord label. Time
        // and an edited mark follow.
        String meta = (c.fromMod
                ? (c.authorTag != null ? " @" + c.authorTag : "")
                : " \u00B7 " + tr("feed.author.discord"))
                + " \u00B7 " + FeedTime.ago(c.createdAt)
                + (c.edited ? " \u00B7 " + tr("feed.post.edited") : "");
        // Meta text is clipped to the space left on the line, at least 10 px.
        g.text(font, FeedUtil.clip(font, meta, Math.max(10, x + contentWidth() - nx)),
                nx, y, RetroUi.GRAY, false);

        int ly = y + 9 + 1;
        for (String line : row.lines()) {
            // Spoiler text in a comment is open or closed for the whole comment at once.
            PostCard.drawRich(g, font, line, x + 4 + 16 + 4, ly, RetroUi.FG,
                    mouseX, mouseY, Spoilers.isOpen(Spoilers.comment(c.id)));
            ly += COMMENT_LINE;
        }
        // A hidden spoiler image shows a cover in its place until clicked.
        if (c.imageUrl != null && c.imageSpoiler && !Spoilers.isOpen(Spoilers.image(Spoilers.comment(c.id)))) {
            boolean hv = mouseX >= x + 4 + 16 + 4 && mouseX < x + 4 + 16 + 4 + row.imgW()
                    && mouseY >= ly + 2 && mouseY < ly + 2 + row.imgH();
            Spoilers.drawCover(g, font, x + 4 + 16 + 4, ly + 2, row.imgW(), row.imgH(), hv);
        } else if (c.imageUrl != null) {
            ImageBox.draw(g, font, c.imageUrl, x + 4 + 16 + 4, ly + 2, row.imgW(), row.imgH());
        }

        // Actions appear while the pointer is over the row, with 3 px of slack above and below.
        if (mouseX >= x && mouseX < x + contentWidth() && mouseY >= y - 3 && mouseY < y + row.height() + 3) {
            List<Action> acts = commentActions(c);
            if (!acts.isEmpty()) {
                int[] xs = actionXs(acts, x);
                // Clear the strip behind the actions so they don't overlap the header text.
                g.fill(xs[0] - 6, y - 1, x + contentWidth(), y + 9, RetroUi.PAGE);
                for (int i = 0; i < acts.size(); i++) {
                    Action a = acts.get(i);
                    int aw = font.width(a.label());
                    boolean hover = mouseY >= y - 1 && mouseY < y + 9
                            && mouseX >= xs[i] - 2 && mouseX < xs[i] + aw + 2;
                    g.text(font, a.label(), xs[i], y, hover ? RetroUi.STRONG : a.color(), false);
                    if (hover) g.fill(xs[i], y + 9, xs[i] + aw, y + 10, RetroUi.STRONG);
                }
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Widgets get the wheel first; otherwise it always scrolls the list and consumes the
        // event.
        if (super.mouseScrolled(mouseX, mouseY, dx, dy)) return true;
        scroll -= (int) (dy * SCROLL_STEP);
        clampScroll();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Widgets such as buttons and the EditBox take the click first; only left clicks go
        // further.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (button != 0) return false;

        int x = contentLeft();
        int w = contentWidth();
        // Same position as the suggestions drawn in extractRenderState.
        if (suggest.click(font, x + 4, inputTop() - 12 - 4, w - 8, mouseX, mouseY)) {
            setFocused(input);
            input.setFocused(true);
            return true;
        }
        // A click anywhere on the frame focuses the box, not only on its inner text area.
        if (!post.solved && mouseY >= inputTop() && mouseY < inputTop() + INPUT_H
                && mouseX >= x && mouseX < x + w) {
            setFocused(input);
            input.setFocused(true);
            return true;
        }

        int top = TOP;
        int bottom = listBottom();
        // Clicks outside the list area are not handled here.
        if (mouseY < top || mouseY >= bottom || mouseX < x || mouseX >= x + w) return false;
        int y0 = top - scroll;

        // Content above the card's bottom belongs to the card; any click there is consumed even if
        // nothing was hit.
        if (mouseY < y0 + card.h()) {
            PostCard.Hit hit = PostCard.hit(font, card, x, y0, mouseX, mouseY);
            switch (hit.kind()) {
                case AUTHOR, MENTION -> openPlayer(hit.value());
                case HASHTAG -> openHashtag(post.space, hit.value());
                case COORDS -> PostActions.copyCoords(hit.value());
                // A poll hit carries the option index as text.
                case POLL -> PostActions.vote(post, Integer.parseInt(hit.value()), this::relayout);
                case REACTION -> ReactionHelper.toggle(post, hit.value(), null);
                case IMAGE -> minecraft.setScreen(new ImageViewScreen(this,
                        post.imageUrl, post.imageW, post.imageH));
                case SPOILER -> PostCard.reveal(post.id, hit);
                default -> { }
            }
            return true;
        }

        int hy = y0 + commentsY;
        // Same band as the drawn label, but across the full list width.
        if (nextBefore != null && !loadingOlder && mouseY >= hy + 9 + 4 - 2
                && mouseY < hy + 9 + 4 + 10) {
            loadOlder();
            return true;
        }

        // Only the first row under the pointer is tested; a miss inside it returns false.
        for (Row row : rows) {
            int cy = y0 + row.y();
            if (mouseY < cy || mouseY >= cy + row.height()) continue;
            Comment c = row.comment();

            // The action strip covers the header line, matching the drawn hover band.
            if (mouseY >= cy - 1 && mouseY < cy + 9) {
                List<Action> acts = commentActions(c);
                int[] xs = actionXs(acts, x);
                for (int i = 0; i < acts.size(); i++) {
                    if (mouseX >= xs[i] - 2 && mouseX < xs[i] + font.width(acts.get(i).label()) + 2) {
                        acts.get(i).run().run();
                        return true;
                    }
                }
            }
            // Same bounds as the name hover in drawComment.
            if (c.fromMod && c.authorId != null && mouseY < cy + 9
                    && mouseX >= x + 4 && mouseX < x + 4 + 16 + 4 + font.width(commentAuthor(c))) {
                openPlayer(c.authorId);
                return true;
            }

            int ly = cy + 9 + 1;
            if (mouseY >= ly && mouseY < ly + row.lines().size() * COMMENT_LINE) {
                // The line index comes from the distance below the first text line divided by
                // COMMENT_LINE.
                String link = PostCard.linkAt(font, row.lines().get((int) ((mouseY - ly) / COMMENT_LINE)),
                        x + 4 + 16 + 4, mouseX, Spoilers.isOpen(Spoilers.comment(c.id)));
                if (link != null) {
                    // The link's first character picks the action: "!" opens the spoiler, "~"
                    // copies coords, "#" opens a hashtag, anything else opens a player named by
                    // the rest.
                    if (link.equals("!")) Spoilers.open(Spoilers.comment(c.id));
                    else if (link.startsWith("~")) PostActions.copyCoords(link.substring(1));
                    else if (link.startsWith("#")) openHashtag(post.space, link.substring(1));
                    else openPlayer(link.substring(1));
                    return true;
                }
            }
            if (c.imageUrl != null) {
                int iy = ly + row.lines().size() * COMMENT_LINE + 2;
                if (mouseY >= iy && mouseY < iy + row.imgH()
                        && mouseX >= x + 4 + 16 + 4 && mouseX < x + 4 + 16 + 4 + row.imgW()) {
                    // A covered spoiler image is first revealed; a later click opens the viewer.
                    if (c.imageSpoiler && !Spoilers.isOpen(Spoilers.image(Spoilers.comment(c.id)))) {
                        Spoilers.open(Spoilers.image(Spoilers.comment(c.id)));
                        return true;
                    }
                    minecraft.setScreen(new ImageViewScreen(this, c.imageUrl, c.imageW, c.imageH));
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Tab completes a suggestion only when one was taken.
        if (keyCode == GLFW.GLFW_KEY_TAB && input.isFocused() && suggest.tab()) return true;
        // Esc during an edit cancels the edit instead of closing the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && editingComment != null) {
            cancelEditComment();
            return true;
        }
        // Enter sends only while the box is shown and focused; it is consumed even if send does
        // nothing.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && input.visible && input.isFocused()) {
            send();
            return true;
        }
        return super.keyPressed(event);
    }
}
