package com.zalvovel.client;

import com.zalvovel.client.screen.CommunityScreen;
import com.zalvovel.client.screen.FeedScreen;
import com.zalvovel.client.screen.PostScreen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Open a post by id from chat or a notification.
 *
 * <p>Mark-read <b>after</b> the post arrives and only for the one
 * opened: on failure (deleted, no access) the badge stays.
 */
public final class PostOpener {
    private PostOpener() {}

    /**
     * Opens a notification: its post if it has one, otherwise the community it refers to.
     * If that community is not known, the global feed is shown.
     */
    public static void open(Minecraft mc, FeedScreen parent, FeedApiClient.Notif n) {
        open(mc, parent, n, null);
    }

    /**
     * @param back the screen the opened post screen returns to; may be null.
     */
    public static void open(Minecraft mc, FeedScreen parent, FeedApiClient.Notif n, Screen back) {
        // A null notification is ignored.
        if (n == null) return;
        // For a post notification, marking read is left to the post path, which does it only after
        // a successful fetch.
        if (n.postId() != null && !n.postId().isEmpty()) {  // empty means no post
            open(mc, parent, n.postId(), back);
            return;
        }
        // Notifications without a post are marked read at once, before anything is loaded.
        NotificationPoller.markNotifRead(n.id());
        // With neither a post nor a community, only the read mark happens.
        if (n.communityId() != null) {
            FeedScreen feed = parent != null ? parent : new FeedScreen();
            // The community cache is checked whether mine() succeeded or failed. Its result is not
            // used directly.
            CommunityApi.mine().whenComplete((m, ex) -> mc.execute(() -> {
                feed.switchSpace(CommunityApi.cachedById(n.communityId()) != null ? n.communityId() : "global");
                // A request notification goes straight to that community's Requests tab,
                // with the feed as its parent.
                if ("request".equals(n.kind())) {
                    CommunityApi.Community c = CommunityApi.cachedById(n.communityId());
                    // If the community is still not cached, a request notification just shows the
                    // feed.
                    mc.setScreen(c != null
                        ? new CommunityScreen(feed, c).tab(CommunityScreen.Tab.REQUESTS)
                        : feed);
                } else {
                    mc.setScreen(feed);
                }
            }));
        }
    }

    public static void open(Minecraft mc, FeedScreen parent, String postId) {
        open(mc, parent, postId, null);
    }

    public static void open(Minecraft mc, FeedScreen parent, String postId, Screen back) {
        if (postId == null || postId.isEmpty()) return;
        // The result is handled on the client thread because it changes the screen.
        FeedApiClient.INSTANCE.fetchPost(postId).whenComplete((post, ex) -> mc.execute(() -> {
            if (ex == null && post != null) {
                NotificationPoller.markRead(postId);
                FeedScreen feed = parent != null ? parent : new FeedScreen();
                mc.setScreen(new PostScreen(feed, post).backTo(back));
            } else if (mc.player != null) {
                // Localized error detail for the chat message.
                Component detail = ex == null
                    ? Component.translatable("feed.screen.error.unknown")
                    : FeedApiClient.unwrap(ex).userMessage();
                mc.gui.getChat().addClientSystemMessage(
                    Component
                        .translatable("feed.chat.open.failed", detail)
                        .withStyle(ChatFormatting.RED));
            }
        }));
    }
}
