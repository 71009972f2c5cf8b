// Stand-in (stubs/) for the datamart language: its keywords, which an identifier must not be.
package org.eclipse.osbp.xtext.datamartdsl.jvmmodel;

import java.util.Set;

public final class DatamartDSLKeyword {
	private static final Set<String> KEYWORDS = Set.of("package import datamart using entity attribute condition ordering filtered selected axis columns rows".split(" "));

	private DatamartDSLKeyword() {
	}

	public static boolean isKeyword(String word) {
		return KEYWORDS.contains(word);
	}
}
