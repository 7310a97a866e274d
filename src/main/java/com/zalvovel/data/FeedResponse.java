package com.zalvovel.data;

import java.util.List;

/** One page of the feed. */
public class FeedResponse {
    public List<Post> posts;
    public String nextCursor; // cursor for the next page
    /**
     * Pinned posts arrive in their own list, separate from posts.
     */
    public List<Post> pinned;
}
