/*
 * Plain mutable holder pairing an ok flag with a Post, with no validation between them.
 */
package com.zalvovel.data;

public class SolveResult {
    public boolean ok;
    public Post post;
}
