/*
 * Strips accents from strings, letter by letter.
 */
package com.ralteria.fastchat.utils;

import java.text.Normalizer;

public class AsciiUtils {

	/**
	 * Folds accented letters to their plain ASCII letters, e.g. "Čapek" gives "Capek", so that
	 * names sort beside their unaccented spelling.
	 */
	public static String convertNonAscii(String s) {
		// NFD splits each accented letter into its base letter plus combining marks, and the regex
		// then deletes every run of those marks.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
