package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.PostImages;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.data.Post;
import com.zalvovel.data.PostType;
import com.zalvovel.mixin.MultiLineEditBoxAccessor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Dialog for writing a new post or editing an existing one, drawn as a panel over the screen
 * it was opened from.
 */
public class ComposeScreen extends Screen {

    private static final int MAX = 500;
    private static final int INPUT_H = 80;
    private static final int INPUT_H_POLL = 50;
    private static final int ATTACH_H = 28;
    private static final int TAGS_H = 16;
    /** Hashtag suggestion chips per row (popular, not already in the text) */
    private static final int MAX_TAG_CHIPS = 6;

    private static final int POLL_MAX = 4;
    private static final int POLL_OPTION_MAX = 40;
    private static final int POLL_HEAD = 12;
    private static final int POLL_ROW = 19;

    private final Screen back;
    private final FeedScreen feed;
    private final String space;
    /** Where the post is going, shown after the title */
    private final String where;
    /**
     * Non-null when editing an existing post — the dialog turns into the editor:
     * attachments and poll vanish, only the current type is shown, the prompt becomes
     * "save", and {@link #onSaved} receives the post once the server accepts the edit.
     */
    private final Post editing;
    private final Consumer<Post> onSaved;
    private MultiLineEditBox input;
    private Suggest suggest;
    private RetroButton sendButton;
    private PostType selected;
    private final String prefill;

    private Component status;
    private boolean sending;
    /** Screenshot picked for the post — null = plain text post */
    private Path attached;
    /** The attached image is marked as a spoiler */
    private boolean imageSpoiler;
    /** "18+" toggle for a newly created post */
    private boolean nsfw;
    /** The community is NSFW: its 18+ chip is always on and can't be toggled */
    private final boolean nsfwSpace;
    /** Input text carried across a rebuild or a trip to the screenshot picker */
    private String draft;
    private RetroButton attachButton;
    private RetroButton removeButton;
    /** Inserts the player's coordinates, inactive when there is no player or level */
    private RetroButton coordsButton;
    private RetroButton pollButton;

    /** Poll option texts — null when no poll is attached */
    private List<String> poll;
    /** Option fields, in sync with {@link #poll} */
    private final List<EditBox> pollFields = new ArrayList<>();
    /** Widget to focus once the next handled click is done, set after a rebuild or an insert */
    private GuiEventListener pendingFocus;

    /** Popular hashtags of the space — the suggestion chips below the input, one click to append */
    private List<FeedApiClient.HashtagCount> popularTags;
    /** Popular tags are fetched once per screen */
    private boolean tagsRequested;

    /** A fresh talk post from the feed */
    public ComposeScreen(FeedScreen parent) {
        this(parent, PostType.TALK, null);
    }

    /** A new post of the given type; {@code prefill} is the starting text ({@code null} = empty) */
    public ComposeScreen(FeedScreen parent, PostType type, String prefill) {
        super(Component.translatable(type.composeTitleKey()));
        this.back = parent;
        this.feed = parent;
        this.space = parent.space();
        CommunityApi.Community c = parent.community();
        this.where = c != null ? c.name() : Component.translatable("feed.space.global").getString();
        // Without a community this is the global space, which is never treated as NSFW.
        this.nsfwSpace = c != null && c.nsfw();
        this.selected = type;
        this.prefill = prefill;
        this.editing = null;
        this.onSaved = null;
    }

    /**
     * Edit mode for an existing post; {@code where} is shown after the title. On save the post's
     * text, edited flag and tags are updated in place and {@code onSaved} receives it.
     */
    public ComposeScreen(Screen parent, Post post, String where, Consumer<Post> onSaved) {
        super(Component.translatable("feed.compose.edit_title"));
        this.back = parent;
        // Only a FeedScreen parent gets refreshed after a new post.
        this.feed = parent instanceof FeedScreen f ? f : null;
        this.space = post.space;
        this.where = where;
        this.nsfwSpace = false; // own post → the NSFW chip is hidden in edit mode anyway
        this.selected = post.postType();
        this.prefill = post.text;
        this.editing = post;
        this.onSaved = onSaved;
    }

    private boolean editMode() { return editing != null; }

    private int inputH() { return poll != null ? INPUT_H_POLL : INPUT_H; }

    private int pollH() {
        // Options sit two per row, so the row count is size/2 rounded up. Three options give 12 +
        // 2*19 + 2 = 52.
        return poll == null ? 0 : POLL_HEAD + ((poll.size() + 1) / 2) * POLL_ROW + 2;
    }

    /** Edits carry no attachments */
    private int attachH() { return editMode() ? 0 : ATTACH_H; }

    /** Title, type row, input, hashtag suggestions, poll, optional attachments, buttons, status line */
    private int panelH() { return 42 + inputH() + 4 + TAGS_H + pollH() + attachH() + 8 + 18 + 24; }

    /** Where the input sits down the panel — after the type-chip row */
    private int inputY() { return panelTop() + 24 + 12 + 6; }
    /** The hashtag-suggestion band under the input */
    private int tagRowY() { return inputY() + inputH() + 4; }
    private int pollY() { return tagRowY() + TAGS_H; }
    private int attachY() { return pollY() + pollH(); }

    protected void init() {
        // Every rebuild, resize and return from the picker runs init() again with a fresh box: the
        // typed text goes on as the draft.
        if (input != null) draft = input.getValue();
        int x = panelLeft();
        int w = panelWidth();
        int ix = x + 10;

        input = RetroTextArea.create(font, ix, inputY(), w - 20, inputH(),
                Component.translatable("feed.screen.compose.placeholder"), Component.empty());
        input.setCharacterLimit(MAX);
        addRenderableWidget(input);
        // A saved draft wins over prefill, so the text stays the same across rebuilds and the
        // picker.
        if (draft != null) input.setValue(draft);
        else if (prefill != null && input.getValue().isEmpty()) {
            // Prefill is cut to the character limit. A 600-character text keeps its first 500.
            input.setValue(prefill.length() > MAX ? prefill.substring(0, MAX) : prefill);
        }
        suggest = new Suggest(Suggest.of(input), () -> space);
        // init() runs again on every rebuild, resize and return from the picker. The flag keeps it
        // to one request per screen.
        if (!tagsRequested) {
            tagsRequested = true;
            // The future completes off the render thread. A failure becomes an empty list, which
            // still counts as loaded, so the tag tip shows.
            FeedApiClient.INSTANCE.hashtags(space, null).whenComplete((list, ex) -> minecraft.execute(
                    () -> popularTags = ex == null && list != null ? list : List.of()));
        }

        // The poll widgets are rebuilt from scratch on each init. Fields from an earlier layout
        // must not linger here.
        pollFields.clear();
        if (poll != null) {
            int colW = (w - 20 - 6) / 2;
            for (int i = 0; i < poll.size(); i++) {
                int col = i % 2;
                int row = i / 2;
                int fx = ix + col * (colW + 6);
                int fy = pollY() + POLL_HEAD + row * POLL_ROW;
                int idx = i;
                // past the first pair each option carries a remove button — leave room for it
                int fieldW = poll.size() > 2 ? colW - 14 : colW;
                EditBox f = AccountUi.field(font, fx, fy, fieldW, POLL_OPTION_MAX,
                        Component.translatable("feed.compose.poll.option", i + 1));
                f.setValue(poll.get(i));
                // Typing writes straight back into poll, so the options survive a rebuild. idx is
                // an effectively final copy of i for this lambda.
                f.setResponder(s -> poll.set(idx, s));
                pollFields.add(addRenderableWidget(f));
                if (poll.size() > 2) {
                    addRenderableWidget(new RetroButton(fx + colW - 12, fy + 2, 12, 12, Component.literal("×"),
                            b -> removeOption(idx)));
                }
            }
            if (poll.size() < POLL_MAX) {
                Component add = Component.translatable("feed.compose.poll.add");
                int aw = font.width(add) + 10;
                // The add button sits right-aligned in the poll header row and is gone at four
                // options.
                addRenderableWidget(new RetroButton(ix + w - 20 - aw, pollY() - 1, aw, 11,
                        add, b -> addOption()));
            }
        }

        int ay = attachY();
        if (!editMode()) {
            attachButton = addRenderableWidget(new RetroButton(ix, ay + 5, 100, 18,
                    Component.translatable("feed.compose.screenshot"), b -> pickScreenshot()));
            removeButton = addRenderableWidget(new RetroButton(ix + w - 20 - 70, ay + 5, 70, 18,
                    Component.translatable("feed.compose.remove_image"), b -> { attached = null; imageSpoiler = false; }));
        } else { attachButton = null; removeButton = null; }

        // The button row comes after the attach band, which has zero height in edit mode.
        int buttonY = ay + attachH() + 8;
        Component send = Component.translatable(editMode() ? "feed.compose.save" : "feed.screen.compose.send");
        Component cancel = Component.translatable("feed.screen.compose.cancel");
        int sw = font.width(send) + 16;
        int cw = font.width(cancel) + 16;
        // accent color marks the dialog's main action
        sendButton = addRenderableWidget(new RetroButton(ix + w - 20 - sw, buttonY, sw, 16, send, b -> submit())
                .color(RetroUi.ACCENT));
        addRenderableWidget(new RetroButton(ix + w - 20 - sw - 6 - cw, buttonY, cw, 16, cancel, b -> onClose()));
        Component coords = Component.translatable("feed.compose.coords");
        int coordsW = font.width(coords) + 16 + 7; // room for the position glyph
        coordsButton = addRenderableWidget(new RetroButton(ix, buttonY, coordsW, 16,
                coords, b -> insertCoords()).icon("pos"));
        coordsButton.setTooltip(Tooltip.create(Component.translatable("feed.compose.coords_tip")));
        if (!editMode()) {
            Component pollLabel = Component.translatable(poll == null
                    ? "feed.compose.poll" : "feed.compose.poll.remove");
            int pw = font.width(pollLabel) + 16 + 7; // room for the poll glyph
            pollButton = addRenderableWidget(new RetroButton(ix + coordsW + 4, buttonY, pw, 16,
                    pollLabel, b -> togglePoll()).icon("poll"));
        } else { pollButton = null; }
        updateButtons();

        setInitialFocus(input);
    }

    /** Re-lays out the dialog after adding/removing the poll, keeping the typed text */
    private void rebuild() {
        // init() creates a fresh input box and keeps the typed text as the draft for it.
        rebuildWidgets();
    }

    /** Toggles the poll — two empty options on first open (the minimum a poll needs) */
    private void togglePoll() {
        // Closing the poll throws its options away, and reopening starts again from two blanks.
        poll = poll == null ? new ArrayList<>(List.of("", "")) : null;
        rebuild();
        // open → into the first option, remove → back into the compose input
        pendingFocus = pollFields.isEmpty() ? input : pollFields.get(0);
    }

    private void addOption() {
        if (poll == null || poll.size() >= POLL_MAX) return;
        poll.add("");
        rebuild();
        // After the rebuild the last field is the option just added.
        pendingFocus = pollFields.get(pollFields.size() - 1);
    }

    private void removeOption(int i) {
        // A poll never goes below two options.
        if (poll == null || poll.size() <= 2) return;
        poll.remove(i);
        rebuild();
        // After a removal the list is one shorter. Removing index 3 of 4 leaves 3 fields, so focus
        // goes to index 2.
        pendingFocus = pollFields.get(Math.min(i, pollFields.size() - 1));
    }

    /** Inserts the player's block position and dimension at the cursor, unless it would pass the character limit. */
    private void insertCoords() {
        Minecraft mc = minecraft;
        if (mc.player == null || mc.level == null) return;
        BlockPos pos = mc.player.blockPosition();
        String coords = TagText.coords(pos.getX(), pos.getY(), pos.getZ(),
                mc.level.dimension().identifier().toString());
        MultilineTextField tf = ((MultiLineEditBoxAccessor) input).feed$textField();
        String v = tf.value();
        // The cursor is clamped to the text length before charAt reads next to it.
        int cur = Math.min(tf.cursor(), v.length());
        // pad with a space where the neighbouring character isn't whitespace
        String before = cur > 0 && !Character.isWhitespace(v.charAt(cur - 1)) ? " " : "";
        String after = cur < v.length() && !Character.isWhitespace(v.charAt(cur)) ? " " : "";
        // The whole insert is refused rather than cut short.
        if (v.length() + before.length() + coords.length() + after.length() > MAX) return;
        tf.insertText(before + coords + after);
        pendingFocus = input;
    }

    /** Opens the local screenshot picker; a picked file becomes the attachment. */
    private void pickScreenshot() {
        // Coming back from the picker runs init() again, which keeps the typed text as the draft.
        minecraft.setScreen(new ScreenshotPickerScreen(this, p -> attached = p));
    }

    /** Attach button hides once a file is picked, remove takes its place */
    private void updateButtons() {
        if (attachButton != null) {
            attachButton.visible = attached == null;
            removeButton.visible = attached != null;
            // While sending, the buttons stay visible but inactive.
            attachButton.active = !sending;
            removeButton.active = !sending;
        }
        if (coordsButton != null) {
            coordsButton.active = !sending && minecraft.player != null && minecraft.level != null;
        }
        if (pollButton != null) pollButton.active = !sending;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs every tick, because the sending state and the player or level can change while the
        // dialog is open.
        updateButtons();
        if (suggest != null) suggest.tick();
    }

    // === send ===

    private void submit() {
        if (sending) return;
        String text = input.getValue().trim();
        if (editMode()) {
            // An edit may clear the text only when the post has an image.
            if (text.isEmpty() && editing.imageUrl == null) {
                status = Component.translatable("feed.screen.compose.empty");
                return;
            }
            // Both sides are compared trimmed, so whitespace-only changes send no request.
            if (text.equals(editing.text == null ? "" : editing.text.trim())) { onClose(); return; } // nothing changed → no request
            sending = true;
            sendButton.active = false;
            status = null;
            FeedApiClient.INSTANCE.editPost(editing.id, text).whenComplete((post, ex) ->
                    minecraft.execute(() -> {
                        sending = false;
                        sendButton.active = true;
                        if (ex != null) { status = FeedApiClient.unwrap(ex).userMessage(); return; }
                        // The same Post object is updated in place, so anything holding it sees
                        // the new text.
                        editing.text = post.text;
                        editing.edited = true;
                        editing.tags = post.tags; // tags as the server derived them
                        if (onSaved != null) onSaved.accept(editing);
                        if (minecraft.screen == this) onClose();
                    }));
            return;
        }
        if (text.isEmpty() && attached == null) {
            status = Component.translatable("feed.screen.compose.empty");
            return;
        }
        // blank options drop out; duplicates (ignoring case) are rejected
        List<String> options = null;
        if (poll != null) {
            options = new ArrayList<>();
            for (String o : poll) {
                String t = o.trim();
                if (t.isEmpty()) continue;
                for (String prev : options) {
                    if (prev.equalsIgnoreCase(t)) {
                        status = Component.translatable("feed.compose.poll.duplicate");
                        return;
                    }
                }
                options.add(t);
            }
            if (options.size() < 2) {
                status = Component.translatable("feed.compose.poll.need_two");
                return;
            }
        }
        sending = true;
        sendButton.active = false;
        status = null;

        // image encoding runs off the render thread
        Path file = attached;
        List<String> pollOptions = options;
        // null = post without an image
        CompletableFuture<String> image = file == null
                ? CompletableFuture.completedFuture(null)
                : CompletableFuture.supplyAsync(() -> {
            try {
                return PostImages.encodeForUpload(file);
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions. Any failure surfaces as ex in
                // handle and shows as image_failed.
                throw new IllegalStateException("image", e);
            }
        });
        // For a text-only post this runs at once on the calling thread. With an image it can run
        // on the async pool, so only the UI-state changes go through minecraft.execute. send()
        // does its own hop.
        image.handle((dataUri, ex) -> {
            if (ex != null) {
                minecraft.execute(() -> {
                    sending = false;
                    sendButton.active = true;
                    status = Component.translatable("feed.compose.image_failed");
                });
                return null;
            }
            // The 18+ flag is sent only for a non-NSFW space. The spoiler is only sent when a file
            // is attached.
            send(text, dataUri, pollOptions, nsfw && !nsfwSpace, file != null && imageSpoiler);
            return null;
        });
    }

    private void send(String text, String dataUri, List<String> pollOptions, boolean nsfw, boolean spoiler) {
        FeedApiClient.INSTANCE.createPost(space, text, selected, dataUri, pollOptions, nsfw, spoiler)
                .whenComplete((post, ex) -> minecraft.execute(() -> {
                    sending = false;
                    sendButton.active = true;
                    if (ex != null) {
                        status = FeedApiClient.unwrap(ex).userMessage();
                        return;
                    }
                    // A parent that is not a FeedScreen is not refreshed.
                    if (feed != null) feed.refresh();
                    // Only while the dialog is still shown: a player who left it stays where they went.
                    if (minecraft.screen == this) onClose();
                }));
    }

    // === events ===

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int modifiers = event.modifiers();
        // ctrl+enter = send from anywhere in the dialog
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            submit();
            return true;
        }
        // Tab accepts a suggestion while the input is focused
        if (keyCode == GLFW.GLFW_KEY_TAB && getFocused() == input && suggest != null && suggest.tab()) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // a click on a hashtag suggestion keeps the focus in the input
        if (button == 0 && suggest != null
                && suggest.click(font, panelLeft() + 10, tagRowY(), tagRowWidth(), mx, my)) {
            setFocused(input);
            return true;
        }
        if (super.mouseClicked(event, doubleClick)) {
            // apply the focus requested by the handled click
            if (pendingFocus != null) {
                // The old widget is unfocused first, so it does not stay drawn as focused.
                if (getFocused() != null) getFocused().setFocused(false);
                setFocused(pendingFocus);
                pendingFocus = null;
            }
            return true;
        }
        // Edit mode skips the chip toggles, since the type is fixed and the 18+ chip is hidden,
        // but a left click can still pick a tag. Other buttons get nothing.
        if (button != 0 || editMode()) return button == 0 && clickTagRow(mx, my);
        // click the 18+ chip → toggle NSFW; NSFW communities have it locked on
        int ix = panelLeft() + 10;
        int iy = panelTop() + 24;
        // In an NSFW community the chip is drawn but not clickable.
        if (nsfwChipShown() && !nsfwSpace && inside(mx, my, nsfwChipX(), iy, RetroUi.chipWidth(font, "18+"), 12)) {
            nsfw = !nsfw;
            return true;
        }
        // click the spoiler chip → mark the attached image as a spoiler (only while a screenshot is attached)
        if (attached != null && removeButton != null && inside(mx, my, spoilerChipX(), spoilerChipY(),
                RetroUi.chipWidth(font, spoilerLabel()), 12)) {
            imageSpoiler = !imageSpoiler;
            return true;
        }
        // These hit boxes use the same widths and 6-pixel gaps as the chip row drawn in
        // extractRenderState.
        for (PostType t : PostType.values()) {
            int cw = RetroUi.chipWidth(font, chipLabel(t));
            if (mx >= ix && mx < ix + cw && my >= iy && my < iy + 12) {
                selected = t;
                return true;
            }
            ix += cw + 6;
        }
        return clickTagRow(mx, my);
    }

    /** An NSFW community always shows the 18+ chip; the global space only for accounts that show NSFW */
    private boolean nsfwChipShown() {
        if (editMode()) return false;
        if (nsfwSpace) return true;
        AccountApi.Account a = AccountManager.INSTANCE.account();
        // Outside an NSFW community the chip shows only in the global space (null or "global"),
        // for a signed-in account with showNsfw on.
        return (space == null || "global".equals(space)) && a != null && a.showNsfw();
    }

    /** Right-aligned in the type-chip row */
    private int nsfwChipX() {
        int iw = panelWidth() - 20;
        return panelLeft() + 10 + iw - RetroUi.chipWidth(font, "18+");
    }

    /** The label carries a check while the spoiler is on — the toggle state at a glance */
    private String spoilerLabel() {
        return (imageSpoiler ? "✓ " : "") + Component.translatable("feed.spoiler").getString();
    }

    /** The chip sits left of the remove button */
    private int spoilerChipX() {
        return removeButton.getX() - 6 - RetroUi.chipWidth(font, spoilerLabel());
    }

    private int spoilerChipY() {
        // The chip is centred in the 28-pixel attach band: (28 - 12) / 2 = 8.
        return attachY() + (ATTACH_H - 12) / 2;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Type chip label — the type's prefix plus its translated name */
    private static String chipLabel(PostType t) {
        return t.prefix + " " + Component.translatable("feed.type." + t.id).getString();
    }

    // === render ===

    /**
     * The dialog floats over the screen it was opened from, dimmed behind it, when that screen
     * has the same size; a plain background otherwise.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (back != null && back.width == width && back.height == height) {
            back.extractRenderState(g, -1, -1, partialTick); // -1 = a parked mouse, no phantom hovers
            // The dim fill and the panel go on a new layer above the parent screen's drawing.
            g.nextStratum();
            g.fill(0, 0, width, height, RetroUi.DIM);
        } else {
            g.fill(0, 0, width, height, RetroUi.BG);
        }

        RetroUi.drawBox(g, panelLeft(), panelTop(), panelWidth(), panelH(), false);
        // frames for the poll option fields
        for (EditBox f : pollFields) AccountUi.drawField(g, f);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int x = panelLeft();
        int y = panelTop();
        int w = panelWidth();

        // title, plus where it's going — clipped to fit between the title and the hint
        Component hint = Component.translatable(editMode() ? "feed.compose.save_hint" : "feed.screen.compose.hint");
        String title = Component.translatable(editMode() ? "feed.compose.edit_title" : "feed.compose.title").getString();
        g.text(font, title, x + 10, y + 9, RetroUi.FG, false);
        int titleW = font.width(title);
        // The place name gets at least 10 pixels, even when the title and hint fill the row.
        g.text(font, FeedUtil.clip(font, " · " + where, Math.max(10, w - 30 - titleW - font.width(hint))),
                x + 10 + titleW, y + 9, RetroUi.GRAY, false);
        g.text(font, hint, x + w - 10 - font.width(hint), y + 9, RetroUi.GRAY, false);

        // type chips directly above the input
        int cx = x + 10;
        int cy = y + 24;
        for (PostType t : PostType.values()) {
            // edit mode shows only the current type
            if (editMode() && t != selected) continue;
            String label = chipLabel(t);
            RetroUi.drawChip(g, font, label, cx, cy, t.accent(), t == selected);
            cx += RetroUi.chipWidth(font, label) + 6;
        }
        if (nsfwChipShown()) {
            int nx = nsfwChipX();
            boolean hv = !nsfwSpace && inside(mouseX, mouseY, nx, cy, RetroUi.chipWidth(font, "18+"), 12);
            // locked-on chips get no hover state
            RetroUi.drawChip(g, font, "18+", nx, cy,
                    hv && !nsfw ? RetroUi.FG : RetroUi.ERROR, nsfw || nsfwSpace);
            if (hv) g.setTooltipForNextFrame(Component.translatable(
                    nsfw ? "feed.compose.nsfw_on" : "feed.compose.nsfw_tip"), mouseX, mouseY);
        }
        if (editMode()) {
            // edit hint beside the type chip
            g.text(font, FeedUtil.clip(font, Component.translatable("feed.compose.edit_tip").getString(),
                    x + w - 10 - cx), cx, cy + 2, RetroUi.GRAY, false);
        }
        // suggestions own the row while typing/hovering, the popular band otherwise
        if (!suggest.render(g, font, x + 10, tagRowY(), tagRowWidth(), mouseX, mouseY, 0)) {
            renderTagRow(g, x + 10, tagRowY(), w - 20, mouseX, mouseY);
        }

        if (poll != null) {
            g.text(font, Component.translatable("feed.compose.poll.label"),
                    x + 10, pollY() + 1, RetroUi.GRAY, false);
        }

        int ay = attachY();
        if (!editMode()) {
            if (attached != null) {
                PostImages.Tex t = PostImages.thumb(attached);
                // thumbnail fitted into a 16:9 box
                int th = 26, tw = th * 16 / 9;
                int[] s = t != null ? ImageBox.fit(t.w(), t.h(), tw, th) : new int[]{tw, th};
                ImageBox.draw(g, font, t, PostImages.thumbFailed(attached),
                        x + 10, ay + 1 + (th - s[1]) / 2, s[0], s[1]);
                // file name, clipped before the spoiler chip
                int sx = spoilerChipX();
                String name = FeedUtil.clip(font, attached.getFileName().toString(),
                        Math.max(10, sx - 6 - (x + 10 + tw + 8)));
                g.text(font, name, x + 10 + tw + 8, ay + 10, RetroUi.FG, false);
                String sl = spoilerLabel();
                boolean hv = inside(mouseX, mouseY, sx, spoilerChipY(), RetroUi.chipWidth(font, sl), 12);
                RetroUi.drawChip(g, font, sl, sx, spoilerChipY(),
                        hv && !imageSpoiler ? RetroUi.FG : RetroUi.ACCENT, imageSpoiler);
                if (hv) g.setTooltipForNextFrame(Component.translatable("feed.compose.spoiler_tip"), mouseX, mouseY);
            } else {
                String tip = Component.translatable("feed.compose.screenshot_tip").getString();
                // 108 is the attach button's width of 100 plus an 8-pixel gap.
                g.text(font, FeedUtil.clip(font, tip, w - 20 - 108),
                        x + 10 + 108, ay + 10, RetroUi.GRAY, false);
            }
        }

        // The status line sits 18 above the panel's bottom edge, inside the last 24 of panelH().
        int sy = y + panelH() - 18;
        if (sending) {
            String key = editMode() ? "feed.compose.saving"
                    : attached != null ? "feed.compose.uploading" : "feed.screen.compose.sending";
            String text = Component.translatable(key).getString()
                    + (RetroUi.blinkFast() ? "▮" : "");
            g.text(font, text, x + 10, sy, RetroUi.GRAY, false);
        } else if (status != null) {
            g.text(font, status, x + 10, sy, RetroUi.ERROR, false);
        }
    }

    /** Tag row width, leaving room for the character counter */
    private int tagRowWidth() {
        // The room left is for the "500/500" counter plus 10, so chips never run under it.
        return panelWidth() - 20 - font.width(MAX + "/" + MAX) - 10;
    }

    /** One chip per popular tag not already in the text — clicking appends it to the input */
    private void renderTagRow(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
        // With w = panelWidth() - 20 this equals x + tagRowWidth(), so the drawn chips line up
        // with clickTagRow's hit boxes.
        int limit = x + w - font.width(MAX + "/" + MAX) - 10; // character count owns the row's end
        List<FeedApiClient.HashtagCount> tags = visibleTags();
        if (tags.isEmpty()) {
            if (popularTags != null) { // loaded, nothing left to offer → say how
                String tip = Component.translatable("feed.compose.tag_tip").getString();
                g.text(font, FeedUtil.clip(font, tip, limit - x), x, y + 2, RetroUi.GRAY, false);
            }
            return;
        }
        int cx = x;
        for (FeedApiClient.HashtagCount t : tags) {
            String label = "#" + t.tag();
            int cw = RetroUi.chipWidth(font, label);
            // A chip that does not fit ends the row. clickTagRow stops at the same point.
            if (cx + cw > limit) break;
            boolean hover = mouseX >= cx && mouseX < cx + cw && mouseY >= y && mouseY < y + 12;
            RetroUi.drawChip(g, font, label, cx, y, hover ? RetroUi.FG : RetroUi.CYAN, false);
            cx += cw + 4;
        }
    }

    /** Popular tags minus the ones already typed in the text */
    private List<FeedApiClient.HashtagCount> visibleTags() {
        // Before init there is no input, so no chips show.
        if (popularTags == null || input == null) return List.of();
        Set<String> used = new HashSet<>();
        for (TagText.Seg seg : TagText.segments(input.getValue())) {
            if (seg.kind() == TagText.Kind.HASHTAG) used.add(TagText.normalizeHashtag(seg.text()));
        }
        List<FeedApiClient.HashtagCount> out = new ArrayList<>();
        for (FeedApiClient.HashtagCount t : popularTags) {
            // At most MAX_TAG_CHIPS are kept, in the order the list arrived.
            if (!used.contains(t.tag()) && out.size() < MAX_TAG_CHIPS) out.add(t);
        }
        return out;
    }

    /** Click a popular tag → it joins the text (not while sending) */
    private boolean clickTagRow(double mouseX, double mouseY) {
        // A click only picks a tag while the suggestion panel is inactive.
        if (suggest != null && suggest.active()) return false; // the suggestion panel owns the row
        int x = panelLeft() + 10;
        int y = tagRowY();
        int limit = x + tagRowWidth();
        if (mouseY < y || mouseY >= y + 12) return false;
        int cx = x;
        for (FeedApiClient.HashtagCount t : visibleTags()) {
            String label = "#" + t.tag();
            int cw = RetroUi.chipWidth(font, label);
            if (cx + cw > limit) return false;
            // While sending, a click on a chip adds nothing.
            if (mouseX >= cx && mouseX < cx + cw && !sending) {
                addTag(t.tag());
                return true;
            }
            cx += cw + 4;
        }
        return false;
    }

    private void addTag(String tag) {
        String v = input.getValue();
        // A space goes in front unless the text is empty or already ends in whitespace, and a
        // space always follows. "hi" plus tag build becomes "hi #build ".
        String add = (!v.isEmpty() && !Character.isWhitespace(v.charAt(v.length() - 1)) ? " " : "")
                + "#" + tag + " ";
        // The tag is dropped whole if it would pass the limit.
        if (v.length() + add.length() > MAX) return; // stays within the character limit
        input.setValue(v + add);
        setFocused(input);
        input.setFocused(true);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(back);
    }

    /**
     * The game keeps running while the dialog is open.
     */
    public boolean isPauseScreen() { return false; }

    // === geometry ===

    private int panelWidth() { return Math.min(360, width - 32); }
    private int panelLeft() { return (width - panelWidth()) / 2; }
    private int panelTop() {
        int free = (height - panelH()) / 2;
        // centered and raised by 10, but never above the smaller of 16 and the free room (at least 2)
        return Math.max(Math.min(16, Math.max(2, free)), free - 10);
    }
}
