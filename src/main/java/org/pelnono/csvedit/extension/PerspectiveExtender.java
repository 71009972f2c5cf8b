/*
 * Builds a perspective named after the adapter's identifier that shows that identifier's table and
 * dialog side by side, and writes it into the perspective model. extendModel loads the model,
 * removes any earlier perspective of that name and creates a horizontal sash holding a table part
 * and a dialog part. It resolves the table and dialog from the "table" and "dialog" descriptions
 * and adds the perspective to the first package. It then adds imports for both and writes the
 * model. Both descriptions must be filled in before it runs, which ModelExtender checks before
 * calling it.
 */
package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.dialogdsl.Dialog;
import org.eclipse.osbp.xtext.dialogdsl.DialogDSLPackage;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.osbp.xtext.perspective.Perspective;
import org.eclipse.osbp.xtext.perspective.PerspectiveDialog;
import org.eclipse.osbp.xtext.perspective.PerspectiveDslFactory;
import org.eclipse.osbp.xtext.perspective.PerspectiveModel;
import org.eclipse.osbp.xtext.perspective.PerspectivePackage;
import org.eclipse.osbp.xtext.perspective.PerspectivePart;
import org.eclipse.osbp.xtext.perspective.PerspectiveSashContainer;
import org.eclipse.osbp.xtext.perspective.PerspectiveTable;
import org.eclipse.osbp.xtext.perspective.SashOrientation;
import org.eclipse.osbp.xtext.table.Table;
import org.eclipse.osbp.xtext.table.TableDSLPackage;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.IQualifiedNameConverter;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XtypeFactory;

public class PerspectiveExtender extends BaseExtender {
	
	public PerspectiveExtender(IModelExtenderAdapter adapter) {
		super(adapter, "perspective");
	}
	
	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		PerspectiveModel perspectiveModel = (PerspectiveModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider);
		if (perspectiveModel == null)
			return false;
		
		// The new perspective always goes into the first package; a model with no packages makes
		// get(0) throw IndexOutOfBoundsException.
		PerspectivePackage firstPackage = perspectiveModel.getPackages().get(0);
		// if perspective already exists then remove it.
		for (PerspectivePackage pkg : perspectiveModel.getPackages()) {
			// The break right after the removal stops the for-each loop before its iterator steps
			// over the changed list, so at most one match is removed per package.
			for (Perspective per : pkg.getPerspectives()) {
				if (per.getName().equals(adapter.getIdentifier())) {
					pkg.getPerspectives().remove(per);
					break;
				}
			}
		}

		PerspectiveDslFactory perspectiveFactory = PerspectiveDslFactory.eINSTANCE;

		Perspective perspective = perspectiveFactory.createPerspective();
		perspective.setName(adapter.getIdentifier());
		
		// create Sash
		PerspectiveSashContainer sash = perspectiveFactory.createPerspectiveSashContainer();
		// The sash gets its children in order table part, then dialog part, so the table comes
		// first along the horizontal orientation.
		sash.setOrientation(SashOrientation.HORIZONTAL);
		sash.setElementId("firstSash");
		
		perspective.getElements().add(sash);
		
		// create table Part and table view
		Table table = null;
		List<EObject> tblList = new ArrayList<EObject>();		
		ModelExtenderUtils.findEObjects(packageDeltas.get("table").getResourceDescription(), TableDSLPackage.Literals.TABLE, tblList);
		for (EObject obj : tblList) {
			// Each found object is resolved against the perspective model's resource before its
			// name is compared with the identifier.
			Table tbl = (Table) EcoreUtil2.resolve(obj, perspectiveModel.eResource());
			if (tbl.getName().equals(adapter.getIdentifier())) {
				table = tbl;
				break;
			}
		}

		// cannot find table, so get out.
		if (table == null) {
			// Returning here writes nothing: the new perspective is not yet in any package, and
			// the removal above only changed the loaded model.
			LOGGER.error("cannot find table " + adapter.getIdentifier());
			return false;
		}	
		
		// table part
		PerspectivePart tblPart = perspectiveFactory.createPerspectivePart();
		tblPart.setElementId("tablePart");
		// Both parts get the same container data "50".
		tblPart.setContainerData("50");
		sash.getElements().add(tblPart);

		PerspectiveTable tblView = perspectiveFactory.createPerspectiveTable();
		tblView.setRef(table);
		tblPart.setView(tblView);

		// create dialog Part and dialog view
		Dialog dialog = null;
		List<EObject> dlgList = new ArrayList<EObject>();		
		ModelExtenderUtils.findEObjects(packageDeltas.get("dialog").getResourceDescription(), DialogDSLPackage.Literals.DIALOG, dlgList);
		for (EObject obj : dlgList) {
			Dialog dlg = (Dialog) EcoreUtil2.resolve(obj, perspectiveModel.eResource());
			if (dlg.getName().equals(adapter.getIdentifier())) {
				dialog = dlg;
				break;
			}
		}		
		
		// cannot find dialog, so get out.
		if (dialog == null) {
			LOGGER.error("cannot find dialog " + adapter.getIdentifier());
			return false;
		}	
		
		// dialog part
		PerspectivePart dlgPart = perspectiveFactory.createPerspectivePart();
		dlgPart.setElementId("dialogPart");
		dlgPart.setContainerData("50");
		sash.getElements().add(dlgPart);

		PerspectiveDialog dlgView = perspectiveFactory.createPerspectiveDialog();
		dlgView.setRef(dialog);
		dlgPart.setView(dlgView);
		
		// The perspective is added only after both lookups succeeded, so a failed lookup never
		// leaves a half-built perspective in the model.
		firstPackage.getPerspectives().add(perspective);
		
		// Each name provider comes from its own language, so each qualified name follows the
		// table's or the dialog's own naming.
		IQualifiedNameProvider tableNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("table", IQualifiedNameProvider.class);
		IQualifiedNameProvider dialogNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("dialog", IQualifiedNameProvider.class);
			
		// The import section is created on demand so the addFQNImport calls below always have one
		// to add to.
		if(perspectiveModel.getImportSection()==null)
			perspectiveModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
		
		QualifiedName tableFQN = tableNames.getFullyQualifiedName(table);
		OXTypeUtil.addFQNImport(perspectiveModel.getImportSection(), tableFQN);
		
		QualifiedName dialogFQN = dialogNames.getFullyQualifiedName(dialog);
		OXTypeUtil.addFQNImport(perspectiveModel.getImportSection(), dialogFQN);
		
		IQualifiedNameConverter.DefaultImpl converter = new IQualifiedNameConverter.DefaultImpl();
		// The capitalized language name is appended to the full name as text, for example a table
		// named org.x.Orders gives org.x.OrdersTable; the default converter splits on dots, so
		// only the last segment changes.
		String modifiedTableFQNStr = tableFQN.toString().concat(StringUtils.capitalize("table"));				
		QualifiedName modifiedTableFQN = converter.toQualifiedName(modifiedTableFQNStr);
		
		// Same step for the dialog, for example org.x.Orders gives org.x.OrdersDialog.
		String modifiedDialogFQNStr = dialogFQN.toString().concat(StringUtils.capitalize("dialog"));				
		QualifiedName modifiedDialogFQN = converter.toQualifiedName(modifiedDialogFQNStr);
		
		OXTypeUtil.addFQNImport(perspectiveModel.getImportSection(), modifiedTableFQN);		
		OXTypeUtil.addFQNImport(perspectiveModel.getImportSection(), modifiedDialogFQN);
		
		ModelExtenderUtils.writeModel(perspectiveModel, extension);
		
		// Records the first package's name, where the perspective was added, and marks this
		// extension done in the shared description map.
		packageDeltas.get(extension).setPackageName(firstPackage.getName());
		packageDeltas.get(extension).setDone(true);

		return true;
	}
}
