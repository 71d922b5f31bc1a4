package com.wellario.util;

public class StringUtil {
	public static boolean isNullOrWhitespace(String string) {
		// trim() strips characters up to U+0020, so "  \t" counts as blank.
		return string == null || string.trim().length() == 0;
	}
}
