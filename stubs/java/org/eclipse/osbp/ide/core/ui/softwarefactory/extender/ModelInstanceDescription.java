// Stand-in (stubs/) for the model platform's extender framework: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

import org.eclipse.xtext.resource.IResourceDescription;

/**
 * One model file taking part in an extension: where it is, and what the builder last indexed of it.
 */
public class ModelInstanceDescription {
	private final String modelPath;
	private IResourceDescription resourceDescription;
	private String packageName;
	private boolean done;

	public ModelInstanceDescription(String modelPath) {
		this.modelPath = modelPath;
	}

	public String getModelPath() {
		return modelPath;
	}

	/** Null until the builder indexed the written model. */
	public IResourceDescription getResourceDescription() {
		return resourceDescription;
	}

	public void setResourceDescription(IResourceDescription resourceDescription) {
		this.resourceDescription = resourceDescription;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
