// Stand-in (stubs/) for the data interchange language: its keywords, which an identifier must not be.
package org.eclipse.osbp.xtext.datainterchange.jvmmodel.keywords;

import java.util.Set;

public final class DataDSLKeyword {
	private static final Set<String> KEYWORDS = Set.of("package import interchange group file csv delimiter quoteCharacter skipLines mode persist merge lookup mapping format beans".split(" "));

	private DataDSLKeyword() {
	}

	public static boolean isKeyword(String word) {
		return KEYWORDS.contains(word);
	}
}
