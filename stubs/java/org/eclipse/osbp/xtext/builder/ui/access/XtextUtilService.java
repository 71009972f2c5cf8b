// Stand-in (stubs/) for the model platform's index service, registered by OSGI-INF/XtextUtilService.xml.
package org.eclipse.osbp.xtext.builder.ui.access;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.WorkspaceResourceDescriptions;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.resource.IEObjectDescription;

public class XtextUtilService implements IXtextUtilService {
	public Iterable<IEObjectDescription> getEObjectDescriptions(EClass type, String qualifiedName) {
		return WorkspaceResourceDescriptions.INSTANCE.getExportedObjects(type,
				QualifiedName.create(qualifiedName.split("\\.")), false);
	}
}
