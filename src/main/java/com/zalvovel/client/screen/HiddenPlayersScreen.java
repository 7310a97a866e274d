/*
 * Shows the players stored in HiddenPlayers as a scrollable list of up to eight rows, each with an
 * avatar, a clickable name and an unhide button. init sizes the modal from the current count.
 * renderContent rebuilds the list every frame and registers click areas through hit and button.
 * Unhiding calls rebuildWidgets, so init resizes the panel for the smaller list.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.HiddenPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Lists the hidden players; each can be unhidden, and clicking a name opens
 * that player's profile.
 */
public class HiddenPlayersScreen extends ModalScreen {

    private static final int ROW = 18;
    private static final int MAX_ROWS = 8;

    private int scroll;

    public HiddenPlayersScreen(FeedScreen parent) {
        super(Component.translatable("feed.hide.list_title"), parent);
    }

    @Override
    protected void init() {
        // The row count is clamped to 1..8, so an empty list keeps one row for the "none" text;
        // for example, 12 hidden players give 8 rows and a height of 40 + 144 + 10 = 194.
        int rows = Math.max(1, Math.min(MAX_ROWS, HiddenPlayers.count()));
        layout(300, 40 + rows * ROW + 10);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = innerX();
        int w = innerW();
        int y = bodyTop();
        AccountUi.drawWrapped(g, font, tr("feed.hide.list_hint"), x, y, w, RetroUi.GRAY);
        y += 14;

        List<Map.Entry<String, String>> list = new ArrayList<>(HiddenPlayers.all().entrySet());
        if (list.isEmpty()) {
            g.text(font, tr("feed.hide.none"), x, y + 4, RetroUi.GRAY, false);
            return;
        }
        // mouseScrolled can push scroll out of range, so it is clamped here; with 12 entries it
        // stays within 0..4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - MAX_ROWS)));

        for (int i = scroll; i < list.size() && i < scroll + MAX_ROWS; i++) {
            Map.Entry<String, String> e = list.get(i);
            String id = e.getKey();
            String show = tr("feed.hide.unhide");
            int bw = buttonWidth(show);
            RetroUi.drawAvatar(g, font,
                    FeedApiClient.avatarKey(id, HiddenPlayers.avatar(id)),
                    e.getValue(), x, y + 1, 12);

            // the name opens the profile
            boolean nameHover = mouseX >= x && mouseX < x + w - bw - 6
                    && mouseY >= y && mouseY < y + ROW - 2;
            g.text(font, FeedUtil.clip(font, e.getValue(), w - bw - 24), x + 16, y + 3,
                    nameHover ? RetroUi.ACCENT : RetroUi.FG, false);
            // The click area covers the name column minus the button and a 6 px gap; it opens the
            // profile in parent and returns there.
            hit(x, y, w - bw - 6, ROW - 2, () -> {
                parent.openProfile(id);
                minecraft.setScreen(parent);
            });

            button(g, show, x + w - bw, y, bw, 14, RetroUi.FG, false, mouseX, mouseY, () -> {
                HiddenPlayers.unhide(id);
                // re-layout for the new number of rows
                rebuildWidgets();
            });
            y += ROW;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Each wheel event moves exactly one row whatever its size; scrolling up, with a positive
        // dy, lowers the offset.
        scroll -= (int) Math.signum(dy);
        return true;
    }
}
