/*
 * Plain mutable holder of a key, a count and an active flag, with no logic.
 */
package com.zalvovel.data;

public class ReactResult {
    public String key;
    public int count;
    public boolean active;
}
