package com.zalvovel.data;

/** Mirrors the backend comment object. */
public class Comment {
    public String id;
    public String author;
    public String authorId;
    public String authorTag;
    public String avatar;
    public String text;
    public String imageUrl;
    /**
     * Image pixel dimensions, stored as sent with the comment.
     */
    public int imageW, imageH;
    /**
     * Timestamp kept as the raw string; nothing here parses it.
     */
    public String createdAt;
    public boolean imageSpoiler; // spoiler flag for the comment image
    public boolean edited;
    public boolean fromMod;
}
