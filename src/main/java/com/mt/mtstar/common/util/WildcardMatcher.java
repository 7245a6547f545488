package com.mt.mtstar.common.util;

import org.apache.commons.io.FilenameUtils;

public class WildcardMatcher {

	/**
	 * Matches a name against a pattern where "*" stands for any run of characters and "?" for one.
	 */
	public static boolean match(String name, String pattern) {
		return FilenameUtils.wildcardMatch(name, pattern);
	}
}
