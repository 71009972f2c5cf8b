// Stand-in (stubs/) for the model platform's extender framework: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

import java.util.Map;

import org.eclipse.xtext.resource.IResourceDescriptions;
import org.eclipse.xtext.ui.resource.XtextResourceSetProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.inject.Inject;

/**
 * Extends the model of one kind (its file extension) with what the adapter provides.
 */
public abstract class BaseExtender {
	protected static final Logger LOGGER = LoggerFactory.getLogger(BaseExtender.class);

	@Inject
	protected XtextResourceSetProvider provider;
	@Inject
	protected IResourceDescriptions descs;

	protected final IModelExtenderAdapter adapter;
	protected final String extension;

	protected BaseExtender(IModelExtenderAdapter adapter, String extension) {
		this.adapter = adapter;
		this.extension = extension;
	}

	public IModelExtenderAdapter getAdapter() {
		return adapter;
	}

	public String getExtension() {
		return extension;
	}

	/** Returns false when the model could not be extended. */
	protected abstract boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) throws Exception;
}
