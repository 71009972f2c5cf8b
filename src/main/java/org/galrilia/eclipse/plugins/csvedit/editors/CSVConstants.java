package org.galrilia.eclipse.plugins.csvedit.editors;

import java.net.URI;

/**
 * Names shared by the editor, the preference page and the CSV file, and the text check that the
 * plug-in uses throughout.
 */
public final class CSVConstants {

	public static final String PLUGIN_ID = "org.galrilia.eclipse.plugins.csvedit";
	public static final String PREF_DELIMITER = "delimiter";
	public static final String PREF_TEXT_QUALIFIER = "textQualifier";
	public static final String PREF_PERSISTENCE_UNIT = "persistenceUnit";
	/** Followed by the model kind, e.g. "modelPath.entity". */
	public static final String PREF_MODEL_PATH = "modelPath.";

	private CSVConstants() {
	}

	/**
	 * True when the text holds more than white space. A character setting that is not set reads as
	 * "\0", which counts as empty too.
	 */
	public static boolean isStringNotEmpty(String text) {
		return text != null && !text.trim().isEmpty();
	}

	/**
	 * A file URI as a plain, decoded path: "file:/C:/data/x.csv" gives "C:/data/x.csv",
	 * "file:/my%20data/x.csv" gives "/my data/x.csv".
	 */
	public static String toPlainPath(String fileUri) {
		return URI.create(fileUri).getPath().replaceFirst("^/(?=[A-Za-z]:)", "");
	}
}
