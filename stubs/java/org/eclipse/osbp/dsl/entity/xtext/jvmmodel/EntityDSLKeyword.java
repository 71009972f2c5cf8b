// Stand-in (stubs/) for the entity language: its keywords, which an identifier must not be.
package org.eclipse.osbp.dsl.entity.xtext.jvmmodel;

import java.util.Set;

public final class EntityDSLKeyword {
	private static final Set<String> KEYWORDS = Set.of("package import entity mappedSuperclass extends var ref id uuid domainKey datatype jvmType as index unique cascade properties".split(" "));

	private EntityDSLKeyword() {
	}

	public static boolean isKeyword(String word) {
		return KEYWORDS.contains(word);
	}
}
