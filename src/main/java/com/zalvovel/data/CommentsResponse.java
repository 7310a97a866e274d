/*
 * Plain mutable holder for one public list of Comment objects, with no logic.
 */
package com.zalvovel.data;

import java.util.List;

public class CommentsResponse {
    public List<Comment> comments;
}
