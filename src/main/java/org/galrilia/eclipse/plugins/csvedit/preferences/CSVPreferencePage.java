/*
 * Edits the plug-in's instance-scope preferences, one field per setting, through a
 * ScopedPreferenceStore on the same node that DefaultCSVFile reads. The keys come from
 * CSVConstants, so the values saved here are the ones the parser and the model lookup find.
 */
package org.galrilia.eclipse.plugins.csvedit.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVConstants;

/**
 * The settings that "Create App" needs: how the CSV file is split, the persistence unit of the
 * entity, and the model file of each kind that the app extends.
 */
public class CSVPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * One file field per kind, each stored under "modelPath." followed by the kind.
	 */
	private static final String[] MODEL_KINDS = { "entity", "authorization", "datamart", "data", "dto", "action",
			"table", "dialog", "perspective", "menu" };

	public CSVPreferencePage() {
		super(GRID);
		setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE, CSVConstants.PLUGIN_ID));
		setDescription("CSV settings and the model files that Create App extends");
	}

	@Override
	protected void createFieldEditors() {
		StringFieldEditor delimiter = new StringFieldEditor(CSVConstants.PREF_DELIMITER, "&Delimiter:", 2,
				getFieldEditorParent());
		// A single character is all that DefaultCSVFile uses of this setting.
		delimiter.setTextLimit(1);
		addField(delimiter);
		StringFieldEditor qualifier = new StringFieldEditor(CSVConstants.PREF_TEXT_QUALIFIER, "&Text qualifier:", 2,
				getFieldEditorParent());
		qualifier.setTextLimit(1);
		addField(qualifier);
		addField(new StringFieldEditor(CSVConstants.PREF_PERSISTENCE_UNIT, "&Persistence unit:", getFieldEditorParent()));
		for (String kind : MODEL_KINDS) {
			// true makes the editor require an absolute path, matching the absolute path that
			// getModelPath returns.
			FileFieldEditor model = new FileFieldEditor(CSVConstants.PREF_MODEL_PATH + kind, kind + " model:", true,
					getFieldEditorParent());
			// The file dialog filters on the kind as extension, for example "*.entity".
			model.setFileExtensions(new String[] { "*." + kind });
			addField(model);
		}
	}

	/**
	 * Nothing to set up here; the store is created in the constructor.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}
}
