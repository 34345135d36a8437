package jp.lanlanex.http;

import java.util.ArrayList;

/**
 * Splits a list typed by a user (tags) into its words: commas, blanks and ideographic spaces
 * separate them; empty words are dropped.
 */
public class StringSplitter
{
	public static String[] split(String s)
	{
		ArrayList<String> list = new ArrayList<>();
		if (s != null) {
			for (String w : s.split("[,\\s\u3000\u3001]+")) {
				// A leading separator yields an empty first word (" a,b" gives "", "a", "b"),
				// hence this check.
				if (!w.isEmpty()) list.add(w);
			}
		}
		return list.toArray(new String[0]);
	}
}
