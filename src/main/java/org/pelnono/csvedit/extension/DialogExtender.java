/*
 * Replaces the dialog for one identifier in the dialog model's single package. It removes the
 * first dialog of that name, then builds a new one bound to the DTO "<identifier>Dto" and the
 * action toolbar "<identifier>_dialog". Both are looked up through the Xtext utility service by
 * names built from the package names stored on the "dto" and "action" deltas. Those names must
 * already be set, as DtoExtender does for "dto", so this extender runs after the steps that set
 * them. On success both qualified names are imported, the model is written and the delta is marked
 * done.
 */
package org.pelnono.csvedit.extension;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.osbp.dsl.semantic.dto.LDto;
import org.eclipse.osbp.dsl.semantic.dto.OSBPDtoPackage;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.action.ActionDSLPackage;
import org.eclipse.osbp.xtext.action.ActionToolbar;
import org.eclipse.osbp.xtext.builder.ui.access.IXtextUtilService;
import org.eclipse.osbp.xtext.dialogdsl.Dialog;
import org.eclipse.osbp.xtext.dialogdsl.DialogDSLFactory;
import org.eclipse.osbp.xtext.dialogdsl.DialogModel;
import org.eclipse.osbp.xtext.dialogdsl.DialogPackage;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.resource.IEObjectDescription;
import org.eclipse.xtext.xtype.XtypeFactory;

public class DialogExtender extends BaseExtender {

	public DialogExtender(IModelExtenderAdapter adapter) {
		super(adapter, "dialog");
	}

	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		String adapterIdentifier = adapter.getIdentifier();
		
		DialogModel dialogModel = (DialogModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider);
		if (dialogModel == null) {
			return false;
		}
		
		DialogPackage pkg = dialogModel.getPckg();
		for (Dialog dialog : pkg.getDialogs()) {
			if (dialog.getName().equals(adapterIdentifier)) {
				// Only the first match is removed; the break also stops the for-each before it
				// advances over the changed list.
				pkg.getDialogs().remove(dialog);
				break;
			}
		}
		
		String dtoPkg = packageDeltas.get("dto").getPackageName();
		String actionPkg = packageDeltas.get("action").getPackageName();
		// Example: the dto package "shop.dtos" and identifier "Order" give "shop.dtos.OrderDto".
		String dtoRef = dtoPkg + "." + adapterIdentifier + "Dto";
		
		DialogDSLFactory dialogFactory = DialogDSLFactory.eINSTANCE;
		Dialog dialog = dialogFactory.createDialog();
		dialog.setName(adapterIdentifier);
		
		LDto dto = null;
		IXtextUtilService xtextUtilService = ModelExtenderBinder.getXtextUtilService();
		Iterable<IEObjectDescription> descs = xtextUtilService.getEObjectDescriptions(OSBPDtoPackage.Literals.LDTO, dtoRef);
		// Only the first description is used. It is resolved in the context of the dialog model's
		// resource; anything that does not resolve to an LDto leaves dto null, and the run fails.
		if (descs.iterator().hasNext()) {
			IEObjectDescription desc = descs.iterator().next();
			EObject resolvedObj = EcoreUtil2.resolve(desc.getEObjectOrProxy(), dialogModel.eResource());
			if (resolvedObj instanceof LDto) {
				dto = (LDto) resolvedObj;
			}
		}
		if (dto == null) {
			LOGGER.error("Dto not found");
			return false;
		}
		dialog.setDto(dto);
		dialog.setAutowire(true);
		
		// Example: the action package "shop.actions" and identifier "Order" give
		// "shop.actions.Order_dialog".
		String actionRef = actionPkg + "." + adapterIdentifier + "_" + "dialog";
		ActionToolbar toolbar = null;
		descs = xtextUtilService.getEObjectDescriptions(ActionDSLPackage.Literals.ACTION_TOOLBAR, actionRef);
		if (descs.iterator().hasNext()) {
			IEObjectDescription desc = descs.iterator().next();
			EObject resolvedObj = EcoreUtil2.resolve(desc.getEObjectOrProxy(), dialogModel.eResource());
			if (resolvedObj instanceof ActionToolbar) {
				toolbar = (ActionToolbar) resolvedObj;
			}
		}
		if (toolbar == null) {
			LOGGER.error("ActionToolbar not found");
			return false;
		}
		dialog.setToolbar(toolbar);
		// The dialog joins the package only after both lookups succeed. A failure above returns
		// false with the old dialog already removed from the in-memory model, which is not
		// written.
		pkg.getDialogs().add(dialog);
		
		IQualifiedNameProvider dtoNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("dto", IQualifiedNameProvider.class);
		IQualifiedNameProvider actionNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("action", IQualifiedNameProvider.class);
		// Creates the import section if it is missing, then imports the DTO and toolbar names so
		// the written dialog can refer to them.
		if (dialogModel.getImportSection() == null) {
			dialogModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
		}
		
		QualifiedName dtoFQN = dtoNames.getFullyQualifiedName(dto);
		OXTypeUtil.addFQNImport(dialogModel.getImportSection(), dtoFQN);
		QualifiedName actionFQN = actionNames.getFullyQualifiedName(toolbar);
		OXTypeUtil.addFQNImport(dialogModel.getImportSection(), actionFQN);
		
		ModelExtenderUtils.writeModel(dialogModel, extension);
		packageDeltas.get(extension).setPackageName(pkg.getName());
		packageDeltas.get(extension).setDone(true);
		return true;
	}
}
