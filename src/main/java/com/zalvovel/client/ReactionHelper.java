package com.zalvovel.client;

import com.zalvovel.data.Post;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Shared reaction toggle used by the post screens. */
public final class ReactionHelper {
    private ReactionHelper() {}

    /** Toggles a reaction; on success applies the server's counts to the post. Errors are ignored. */
    public static void toggle(Post post, String key, Consumer<FeedApiClient.ReactResult> onSuccess) {
        // The callback runs on the client thread, where the post is updated.
        FeedApiClient.INSTANCE.toggleReaction(post, key).whenComplete((r, ex) ->
            Minecraft.getInstance().execute(() -> {
                // On failure the post is left unchanged and onSuccess is not called.
                if (ex != null || r == null) return;
                // putAll merges counts. Keys missing from the response keep their old values.
                post.reactions.putAll(r.counts());
                post.myReaction = r.active();
                if (onSuccess != null) onSuccess.accept(r);
            }));
    }
}
