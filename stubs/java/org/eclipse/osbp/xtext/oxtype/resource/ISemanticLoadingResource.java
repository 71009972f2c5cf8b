// Stand-in (stubs/) for the model platform's resource type: written from the plug-in's calls only.
package org.eclipse.osbp.xtext.oxtype.resource;

import org.eclipse.emf.ecore.EObject;

/** A resource whose model root is not simply its first content. */
public interface ISemanticLoadingResource {
	EObject getSemanticElement();
}
