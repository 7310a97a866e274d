/*
 * Client-side helpers for post interactions: voting in polls through the feed API and copying
 * coordinates to the clipboard, with errors and results reported as system toasts on the client
 * thread.
 */
package com.zalvovel.client;

import com.zalvovel.data.Post;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

public final class PostActions {
    private PostActions() {
    }

    /** Vote on a poll; choosing your current option again retracts the vote. */
    public static void vote(Post post, int option, Runnable onDone) {
        // Sending -1 retracts the vote: with pollMy 2, option 2 sends -1 and option 1 sends 1.
        int choice = option == post.pollMy ? -1 : option;
        // The callback moves to the client thread before touching UI; onDone runs only on success
        // and may be null.
        FeedApiClient.INSTANCE.vote(post, choice).whenComplete((p, ex) -> Minecraft.getInstance().execute(() -> {
            if (ex != null) {
                toast(Component.translatable("feed.poll.title"), FeedApiClient.unwrap(ex).userMessage());
                return;
            }
            if (onDone != null) {
                onDone.run();
            }
        }));
    }

    /** Copy an "x y z dim" coordinate string to the clipboard + a toast, with the distance when in the same dimension. */
    public static void copyCoords(String raw) {
        // Needs at least three space-separated tokens, otherwise returns silently; only x, y and z
        // are copied.
        String[] p = raw.trim().split(" ");
        if (p.length < 3) {
            return;
        }
        String xyz = p[0] + " " + p[1] + " " + p[2];
        Minecraft mc = Minecraft.getInstance();
        mc.keyboardHandler.setClipboard(xyz);
        // A fourth token "nether" selects the nether, any other fourth token the end, and none the
        // overworld.
        String dim = p.length > 3 ? "nether".equals(p[3]) ? "minecraft:the_nether" : "minecraft:the_end" : "minecraft:overworld";
        Component msg = Component.literal(xyz);
        // Horizontal distance only, ignoring Y, shown when the player is in the matching
        // dimension; offsets of 3 and 4 give 5. Non-numeric coordinates keep the plain message.
        if (mc.player != null && mc.level != null && mc.level.dimension().identifier().toString().equals(dim)) {
            try {
                double dx = Double.parseDouble(p[0]) - mc.player.getX();
                double dz = Double.parseDouble(p[2]) - mc.player.getZ();
                long dist = Math.round(Math.sqrt(dx * dx + dz * dz));
                msg = Component.translatable("feed.coords.distance", xyz, dist);
            } catch (NumberFormatException ignored) {
            }
        }
        toast(Component.translatable("feed.coords.copied"), msg);
    }

    private static void toast(Component title, Component msg) {
        Minecraft mc = Minecraft.getInstance();
        // addOrUpdate reuses a visible toast with this id instead of stacking a new one.
        SystemToast.addOrUpdate(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, msg);
    }
}
