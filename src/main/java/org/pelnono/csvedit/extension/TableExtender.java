/*
 * Regenerates the table definition that matches an adapter's identifier inside a table DSL model.
 * It removes any table whose datamart has that name, then builds a new filtered table and adds it
 * to the first package. The new table is wired to the datamart definition and action toolbar found
 * in the "datamart" and "action" deltas. Imports are added for both, the model is written back,
 * and the extension's package delta is updated and marked done.
 */
package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.action.ActionDSLPackage;
import org.eclipse.osbp.xtext.action.ActionToolbar;
import org.eclipse.osbp.xtext.datamartdsl.DatamartDSLPackage;
import org.eclipse.osbp.xtext.datamartdsl.DatamartDefinition;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.osbp.xtext.table.Table;
import org.eclipse.osbp.xtext.table.TableDSLFactory;
import org.eclipse.osbp.xtext.table.TableDatamart;
import org.eclipse.osbp.xtext.table.TableModel;
import org.eclipse.osbp.xtext.table.TablePackage;
import org.eclipse.osbp.xtext.table.TableTable;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XtypeFactory;

public class TableExtender extends BaseExtender {

	public TableExtender(IModelExtenderAdapter adapter) {
		super(adapter, "table");
	}

	/**
	 * Returns true only when the model loads, a first package exists, and both the datamart and
	 * the toolbar are found; every other path returns false before the model is written.
	 */
	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {

		// This identifier is used three ways: as the new table's name, as the datamart name to
		// match, and as the prefix of the toolbar name.
		String adapterIdentifier = adapter.getIdentifier();
		TableModel tableModel = (TableModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider);
		if (tableModel == null) {
			return false;
		}

		for (TablePackage pkg : tableModel.getPackages()) {

			EList<Table> lst = pkg.getTables();
			for (Table tbl : lst) {
				if (tbl.getTabletype() instanceof TableTable) {
					TableDatamart datamart = ((TableTable) tbl.getTabletype()).getSource();
					if (datamart.getDatamartRef() != null) {
						DatamartDefinition ddef = datamart.getDatamartRef();

						// The reference may be an unresolved proxy, so it is resolved against the
						// table model's resource before its name is read.
						DatamartDefinition dm = (DatamartDefinition) EcoreUtil.resolve(ddef, tableModel.eResource());
						if (dm.getName().equals(adapterIdentifier)) {
							pkg.getTables().remove(tbl);
							// Leaving the loop right after the removal keeps the for-each iterator
							// from running on the changed list, so at most one matching table is
							// removed per package.
							break;
						}
					}

				}
			}
		}

		// Old tables are removed from every package, but the replacement is added only to the
		// first one.
		TablePackage firstPackage = tableModel.getPackages().isEmpty() ? null : tableModel.getPackages().get(0);
		if (firstPackage == null) {
			return false;
		}

		TableDSLFactory tableFactory = TableDSLFactory.eINSTANCE;

		Table tbl = tableFactory.createTable();
		tbl.setName(adapterIdentifier);

		TableTable tbltbl = tableFactory.createTableTable();
		tbltbl.setFiltering(true);

		TableDatamart tblDatamart = tableFactory.createTableDatamart();
		DatamartDefinition datamart = null;

		// now get the new datamart
		List<EObject> list = new ArrayList<EObject>();
		ModelExtenderUtils.findEObjects(packageDeltas.get("datamart").getResourceDescription(),
				DatamartDSLPackage.Literals.DATAMART_DEFINITION, list);
		// The first datamart definition whose name matches is used, and later duplicates are
		// ignored.
		CHECK: for (EObject obj : list) {
			DatamartDefinition dm = (DatamartDefinition) EcoreUtil2.resolve(obj, tableModel.eResource());

			if (dm.getName().equals(adapterIdentifier)) {
				datamart = dm;
				break CHECK;
			}
		}

		if (datamart == null) {
			// The table model has already been changed in memory at this point, but it is not
			// written.
			LOGGER.error("cannot find datamart {}", adapterIdentifier);
			return false;
		}

		tblDatamart.setDatamartRef(datamart);
		tbltbl.setSource(tblDatamart);

		// retrieve toolbar from package
		ActionToolbar toolbar = null;

		List<EObject> tbList = new ArrayList<EObject>();
		ModelExtenderUtils.findEObjects(packageDeltas.get("action").getResourceDescription(),
				ActionDSLPackage.Literals.ACTION_TOOLBAR, tbList);
		CHECK: for (EObject obj : tbList) {
			ActionToolbar tb = (ActionToolbar) EcoreUtil2.resolve(obj, tableModel.eResource());

			// For an identifier "orders", the toolbar must be named "orders_table".
			if (tb.getName().equals(adapterIdentifier + "_" + "table")) {
				toolbar = tb;
				break CHECK;
			}
		}

		if (toolbar == null) {
			LOGGER.error("cannot find toolbar {}", adapterIdentifier);
			return false;
		}
		tbltbl.setToolbar(toolbar);
		tbl.setTabletype(tbltbl);

		firstPackage.getTables().add(tbl);

		/*
		 * import arrangement
		 */
		IQualifiedNameProvider dmNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("datamart",
				IQualifiedNameProvider.class);
		IQualifiedNameProvider actionNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("action",
				IQualifiedNameProvider.class);

		// Creating the section when it is absent gives the two addFQNImport calls a target to add
		// to.
		if (tableModel.getImportSection() == null) {
			tableModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
		}

		// The datamart and toolbar have their qualified names computed by name providers from
		// their own DSLs, so each import matches that DSL's naming.
		QualifiedName datamartFQN = dmNames.getFullyQualifiedName(datamart);
		OXTypeUtil.addFQNImport(tableModel.getImportSection(), datamartFQN);

		QualifiedName toolbarFQN = actionNames.getFullyQualifiedName(toolbar);
		OXTypeUtil.addFQNImport(tableModel.getImportSection(), toolbarFQN);

		// save changes to model
		ModelExtenderUtils.writeModel(tableModel, extension);

		// update the ModelInstanceDescription for the <adapter.getIdentifier()>.table
		// semantic model
		packageDeltas.get(extension).setPackageName(firstPackage.getName());

		packageDeltas.get(extension).setDone(true);

		return true;
	}

}
