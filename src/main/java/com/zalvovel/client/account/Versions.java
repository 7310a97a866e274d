package com.zalvovel.client.account;

/**
 * Order of client versions such as {@code 1.2.0}, {@code 1.2.0-beta.2} or {@code 1.2.0+mc26.1}.
 *
 * <p>Never throws: a garbled version from the server must not break the update check.
 */
public final class Versions {

	private Versions() {
	}

	/**
	 * Negative when {@code a} is older than {@code b}. Parts compare as numbers, missing parts
	 * count as 0 ({@code 1.2} equals {@code 1.2.0}), a pre-release sorts below its release and
	 * {@code +build} metadata is ignored.
	 */
	public static int compare(String a, String b) {
		String[] x = split(a), y = split(b);
		int c = parts(x[0], y[0], "0");
		if (c != 0) return c;
		// Only one of them a pre-release: that one is older.
		if (x[1] == null || y[1] == null) return x[1] == null ? (y[1] == null ? 0 : 1) : -1;
		// Between pre-releases, the one with fewer parts is older (beta < beta.1).
		return parts(x[1], y[1], null);
	}

	/** {release, pre-release or null}, without the build metadata. */
	private static String[] split(String v) {
		String s = v == null ? "" : v.trim();
		int plus = s.indexOf('+');
		if (plus >= 0) s = s.substring(0, plus);
		int dash = s.indexOf('-');
		return dash < 0 ? new String[]{s, null} : new String[]{s.substring(0, dash), s.substring(dash + 1)};
	}

	private static int parts(String a, String b, String missing) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : missing, q = i < y.length ? y[i] : missing;
			if (p == null || q == null) return p == null ? -1 : 1;
			int c = part(p, q);
			if (c != 0) return c;
		}
		return 0;
	}

	private static int part(String p, String q) {
		boolean np = p.matches("[0-9]*"), nq = q.matches("[0-9]*");
		// A number sorts below a word (1.0.0-1 < 1.0.0-alpha); an empty part counts as 0.
		if (np != nq) return np ? -1 : 1;
		if (!np) return p.compareTo(q);
		p = p.replaceFirst("^0+", "");
		q = q.replaceFirst("^0+", "");
		return p.length() != q.length() ? Integer.compare(p.length(), q.length()) : p.compareTo(q);
	}
}
