// Stand-in (stubs/) for the model platform's extender framework: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

/**
 * What a source of new model content (here a CSV file) tells the extenders.
 */
public interface IModelExtenderAdapter {
	String getIdentifier();

	String getFileName();

	char getCustomDelimiter();

	char getTextQualifier();

	String getPersistenceUnit();

	/** The absolute path of the model file of the given kind, e.g. "entity". */
	String getModelPath(String modelExtension);
}
