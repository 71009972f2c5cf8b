// Stand-in (stubs/) for the model platform's index service: written from the plug-in's calls only.
package org.eclipse.osbp.xtext.builder.ui.access;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.xtext.resource.IEObjectDescription;

public interface IXtextUtilService {
	/** The indexed objects of the given type and qualified name, e.g. "org.example.dtos.CityDto". */
	Iterable<IEObjectDescription> getEObjectDescriptions(EClass type, String qualifiedName);
}
