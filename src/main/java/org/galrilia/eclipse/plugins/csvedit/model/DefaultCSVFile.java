/*
 * Reads each setting from the plug-in's instance-scope preference node on every call, without
 * caching. A value changed on the preference page is therefore used by the next parse or model
 * lookup.
 */
package org.galrilia.eclipse.plugins.csvedit.model;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVConstants;
import org.osgi.service.prefs.Preferences;

/**
 * The CSV file as the editor opens it: its settings come from the plug-in's preferences.
 */
public class DefaultCSVFile extends AbstractCSVFile {

	private static String preference(String key) {
		Preferences node = InstanceScope.INSTANCE.getNode(CSVConstants.PLUGIN_ID);
		return node.get(key, null);
	}

	private static char firstChar(String key) {
		String value = preference(key);
		// Only the first character counts: "," gives ','. A missing or empty setting gives 0,
		// which the parser treats as no text qualifier.
		return value == null || value.isEmpty() ? 0 : value.charAt(0);
	}

	@Override
	public char getCustomDelimiter() {
		return firstChar(CSVConstants.PREF_DELIMITER);
	}

	@Override
	public char getTextQualifier() {
		return firstChar(CSVConstants.PREF_TEXT_QUALIFIER);
	}

	@Override
	public String getPersistenceUnit() {
		return preference(CSVConstants.PREF_PERSISTENCE_UNIT);
	}

	@Override
	public String getModelPath(String modelExtension) {
		return preference(CSVConstants.PREF_MODEL_PATH + modelExtension);
	}
}
