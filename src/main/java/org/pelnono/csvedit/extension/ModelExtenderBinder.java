/*
 * Keeps the Xtext utility service handed over by the OSGi component runtime in a static field, so
 * code outside the component can reach it through the static getter. The mandatory static
 * reference is bound before the component activates; unbinding sets the field to null, and the
 * getter then returns null.
 */
package org.pelnono.csvedit.extension;

import org.eclipse.osbp.xtext.builder.ui.access.IXtextUtilService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component
public class ModelExtenderBinder {

	private static IXtextUtilService xtextUtilService;
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC, unbind="unbindXtextUtilService")
	public synchronized void bindXtextUtilService(IXtextUtilService xtextUtilService) {
		ModelExtenderBinder.xtextUtilService = xtextUtilService;
	}
	
	public synchronized void unbindXtextUtilService( IXtextUtilService xtextUtilService) {
		ModelExtenderBinder.xtextUtilService = null;
	}
	
	public static IXtextUtilService getXtextUtilService() {
		return xtextUtilService;
	}
}
