package com.zalvovel.client.account;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Username rules, checked locally so the user sees the problem while typing
 * instead of after a round-trip. The server remains authoritative.
 */
public final class TagRules {

	public static final int MIN = 2;

	public static final int MAX = 32;

	public static final int NICK_MAX = 32;

	private static final Pattern TAG = Pattern.compile("^[a-z0-9_.]{2,32}$");

	private static final Set<String> RESERVED = Set.of(
			"admin", "administrator", "mod", "moderator", "moderators", "minefeed",
			"support", "system", "staff", "official", "owner", "root",
			"server", "help", "everyone", "here", "null", "undefined",
			"discord", "mojang", "minecraft", "notch");

	private TagRules() {
	}

	public enum Problem {
		NONE, LENGTH, CHARS, DOUBLE_DOT, RESERVED
	}

	/** Fold what the user typed into the stored form. */
	public static String normalize(String raw) {
		if (raw == null) return "";
		String s = raw.trim();
		// A copied @mention carries its sigil; the stored value never does.
		if (s.startsWith("@")) s = s.substring(1);
		return s.toLowerCase(Locale.ROOT);
	}

	/** Why this (already {@link #normalize}d) tag is unusable, or NONE. */
	public static Problem check(String normalized) {
		if (normalized.length() < MIN || normalized.length() > MAX) return Problem.LENGTH;
		if (!TAG.matcher(normalized).matches()) return Problem.CHARS;
		if (normalized.contains("..")) return Problem.DOUBLE_DOT;
		if (RESERVED.contains(normalized)) return Problem.RESERVED;
		if (normalized.startsWith("minefeed") || normalized.startsWith("admin")) return Problem.RESERVED;
		return Problem.NONE;
	}

	/** A valid tag derived from a display name, or "" when nothing usable is left. */
	public static String suggestFrom(String name) {
		String s = normalize(name).replaceAll("[^a-z0-9_.]", "").replaceAll("\\.{2,}", ".");
		if (s.length() > MAX) s = s.substring(0, MAX);
		return s.length() >= MIN && check(s) == Problem.NONE ? s : "";
	}

	/** Whether the typed text holds only characters a tag may contain (any case). */
	public static boolean allowedWhileTyping(String candidate) {
		return candidate.matches("[A-Za-z0-9_.]*");
	}

	/**
	 * Strip what can corrupt a display line: control characters, §-codes and the
	 * invisible format codepoints that reorder text.
	 */
	public static String cleanNick(String raw) {
		if (raw == null) return "";
		String s = raw
				.replaceAll("§.", "")
				.replaceAll("[\\u0000-\\u001f\\u007f-\\u009f\\u00a7\\u200b-\\u200f\\u2028-\\u202e\\u2060-\\u206f\\ufeff]", "");
		return s.replaceAll("\\s+", " ").trim();
	}

	public static boolean validNick(String cleaned) {
		int len = cleaned.codePointCount(0, cleaned.length());
		return len >= 1 && len <= NICK_MAX;
	}

}
