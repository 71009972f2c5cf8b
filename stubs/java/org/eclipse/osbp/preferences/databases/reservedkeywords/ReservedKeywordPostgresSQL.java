// Stand-in (stubs/) for the model platform's database settings: the reserved words of PostgreSQL.
package org.eclipse.osbp.preferences.databases.reservedkeywords;

import java.util.Arrays;
import java.util.Set;

public final class ReservedKeywordPostgresSQL {
	private static final Set<String> WORDS = Set.copyOf(Arrays.asList((
			"ALL ANALYSE ANALYZE AND ANY ARRAY AS ASC ASYMMETRIC BOTH CASE CAST CHECK COLLATE COLUMN CONSTRAINT CREATE CURRENT_CATALOG CURRENT_DATE CURRENT_ROLE CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DEFAULT DEFERRABLE DESC DISTINCT DO ELSE END EXCEPT FALSE FETCH FOR FOREIGN FROM GRANT GROUP HAVING IN INITIALLY INTERSECT INTO LATERAL LEADING LIMIT LOCALTIME LOCALTIMESTAMP NOT NULL OFFSET ON ONLY OR ORDER PLACING PRIMARY REFERENCES RETURNING SELECT SESSION_USER SOME SYMMETRIC SYSTEM_USER TABLE THEN TO TRAILING TRUE UNION UNIQUE USER USING VARIADIC WHEN WHERE WINDOW WITH").split(" ")));

	private ReservedKeywordPostgresSQL() {
	}

	public static boolean isReserved(String word) {
		return WORDS.contains(word.toUpperCase());
	}
}
