/*
 * Regenerates the action commands and toolbars for one adapter identifier in the action model.
 * extendModel loads the model and removes the toolbars and commands generated earlier for that
 * identifier. It then looks up the data interchange whose group and own name both equal the
 * identifier. If one is found, createActionCommands builds six commands, and createActionToolbars
 * wraps them in a dialog toolbar and a table toolbar. These are appended to the first package, an
 * import of the interchange's qualified name is added, and the model is written. The method
 * returns false if the model does not load, the interchange is missing, or the model has no
 * packages.
 */
package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.action.ActionButton;
import org.eclipse.osbp.xtext.action.ActionCommand;
import org.eclipse.osbp.xtext.action.ActionDSLFactory;
import org.eclipse.osbp.xtext.action.ActionDatainterchange;
import org.eclipse.osbp.xtext.action.ActionDialog;
import org.eclipse.osbp.xtext.action.ActionModel;
import org.eclipse.osbp.xtext.action.ActionPackage;
import org.eclipse.osbp.xtext.action.ActionToolbar;
import org.eclipse.osbp.xtext.action.DatainterchangeActionEnum;
import org.eclipse.osbp.xtext.action.DialogActionEnum;
import org.eclipse.osbp.xtext.datainterchange.DataDSLPackage;
import org.eclipse.osbp.xtext.datainterchange.DataInterchange;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeGroup;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangePackage;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XtypeFactory;

public class ActionExtender extends BaseExtender {

	// naming conventions for action commands + buttons
	private static final String EXPORT = "export";
	/**
	 * Each prefix is joined to the identifier to name a command, for example "import" plus
	 * "Customer" gives "importCustomer". The four dialog buttons use the bare prefix as their
	 * name, while the import and export buttons are named "doImport" and "doExport".
	 */
	private static final String IMPORT = "import";
	private static final String CANCEL_ITEM = "cancelItem";
	private static final String DELETE_ITEM = "deleteItem";
	private static final String SAVE_ITEM = "saveItem";
	private static final String NEW_ITEM = "newItem";

	public ActionExtender(IModelExtenderAdapter adapter) {
		super(adapter, "action");
	}
	
	/**
	 * Returns true only when the model loads, the interchange is found and at least one package
	 * exists; only in that case is the model written and the delta marked done.
	 */
	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		// A null model ends the run with false before anything is removed or added.
		ActionModel actionModel = (ActionModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider); 
		if (actionModel == null) return false;

		// remove old references
		for (ActionPackage actionPackage : actionModel.getPackages()) {
			// The toolbars are named identifier plus "_dialog" and "_table"; both are removed.
			actionPackage.getToolbars().removeIf(entry -> entry.getName().equals(adapter.getIdentifier() + "_dialog")
					|| entry.getName().equals(adapter.getIdentifier() + "_table"));
			// Commands are named prefix plus identifier, so the match is on the suffix; all of them
			// are removed.
			actionPackage.getCommands().removeIf(entry -> entry.getName().endsWith(adapter.getIdentifier()));
		}
		
		// the delta is added to the first package only
		ActionPackage firstPackage = actionModel.getPackages().isEmpty()?null:actionModel.getPackages().get(0);
		
		// find the correct DataInterchange element
		DataInterchange dataInterchange = null;
		// Every data interchange group in the "data" delta is collected, and each is resolved
		// against the action model's resource, so the interchange later stored as a data reference
		// is resolved in that context.
		List<EObject> dataList = new ArrayList<EObject>();
		ModelExtenderUtils.findEObjects(packageDeltas.get("data").getResourceDescription(),  DataDSLPackage.Literals.DATA_INTERCHANGE_GROUP, dataList);
		for (EObject obj: dataList) {
			DataInterchangeGroup group = (DataInterchangeGroup) EcoreUtil2.resolve(obj, actionModel.eResource());
			// The outer break stops at the first group named after the identifier, whether or not
			// one of its interchanges matched, so later groups with that name are not searched.
			if (group.getName().equals(adapter.getIdentifier())) {
				for (DataInterchange dataInter: group.getDatInts()) {
					if (dataInter.getName().equals(adapter.getIdentifier())) {
						dataInterchange = dataInter;
						break;
					}
				}
				break;
			}
		}
		
		if (dataInterchange == null) {
			LOGGER.error("cannot find dataInterchange " + adapter.getIdentifier());
			return false;
		}

		// add new content
		if (firstPackage != null) {
			ActionDSLFactory actionFactory = ActionDSLFactory.eINSTANCE;

			// create items
			Collection<ActionCommand> commands = createActionCommands(actionFactory, adapter.getIdentifier(), dataInterchange);
			// The toolbars are built from this same commands collection, so each button references
			// the command object that is added to the package below.
			Collection<ActionToolbar> toolbars = createActionToolbars(actionFactory, adapter.getIdentifier(), commands);

			// The new entries are appended after the existing ones, and the earlier copies were
			// removed above, so running again replaces the generated entries instead of doubling
			// them.
			firstPackage.getCommands().addAll(commands);
			firstPackage.getToolbars().addAll(toolbars);
			
			// import the data interchange by its fqn
			if (actionModel.getImportSection() == null) {
				// The import section is created only when it is absent, because addFQNImport below
				// needs a section to add to.
				actionModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
			}
			OXTypeUtil.addFQNImport(actionModel.getImportSection(), toFqn(dataInterchange));

			// write model
			ModelExtenderUtils.writeModel(actionModel, extension);
			// The first package's name is recorded in this extension's delta only after the model
			// has been written.
			packageDeltas.get(extension).setPackageName(firstPackage.getName());
			packageDeltas.get(extension).setDone(true);
		}
		// With no packages, nothing is added or written and the result is false.
		return firstPackage != null;
	}

	/**
	 * The interchange's container must be a DataInterchangeGroup and that group's container a
	 * DataInterchangePackage, or the casts throw ClassCastException.
	 */
	private QualifiedName toFqn(DataInterchange interchange) {
		DataInterchangePackage pkg = (DataInterchangePackage) interchange.eContainer().eContainer();
		String fqn = pkg.getName() + "." +
		((DataInterchangeGroup) interchange.eContainer()).getName() + "." +
		interchange.getName();
		// Splitting on dots turns a dotted package name into separate segments: package "net.app",
		// group "Customer" and interchange "Customer" give "net.app.Customer.Customer", which
		// becomes four segments.
		return QualifiedName.create(fqn.split("\\."));
	}
	
	/**
	 * Builds six commands in a fixed order: new, save, delete, cancel, import, export. The first
	 * four carry a dialog action and no data reference, and the last two carry a data interchange
	 * action that points at the given interchange. None has a key binding, and each icon is
	 * "action-" plus its kind. With identifier "Customer" the names are "newItemCustomer",
	 * "saveItemCustomer", "deleteItemCustomer", "cancelItemCustomer", "importCustomer" and
	 * "exportCustomer".
	 */
	private Collection<ActionCommand> createActionCommands(ActionDSLFactory actionFactory,
			String adapterIdentifier, DataInterchange dataInterchange) {
		Collection<ActionCommand> commands = new ArrayList<ActionCommand>();
		
		// new command
		ActionCommand newCommand = actionFactory.createActionCommand();
		newCommand.setName(NEW_ITEM + adapterIdentifier);
		ActionDialog newActionDialog = actionFactory.createActionDialog();
		newActionDialog.setAction(DialogActionEnum.DIALOG_ACTION_NEW);
		newCommand.setActionType(newActionDialog);
		newCommand.setHasKeyBinding(false);
		newCommand.setIconURI("action-new");
		commands.add(newCommand);

		// save command
		ActionCommand saveCommand = actionFactory.createActionCommand();
		saveCommand.setName(SAVE_ITEM + adapterIdentifier);
		ActionDialog saveActionDialog = actionFactory.createActionDialog();
		saveActionDialog.setAction(DialogActionEnum.DIALOG_ACTION_SAVE);
		saveCommand.setActionType(saveActionDialog);
		saveCommand.setHasKeyBinding(false);
		saveCommand.setIconURI("action-save");
		commands.add(saveCommand);
		
		// delete command
		ActionCommand deleteCommand = actionFactory.createActionCommand();
		deleteCommand.setName(DELETE_ITEM + adapterIdentifier);
		ActionDialog deleteActionDialog = actionFactory.createActionDialog();
		deleteActionDialog.setAction(DialogActionEnum.DIALOG_ACTION_DELETE);
		deleteCommand.setActionType(deleteActionDialog);
		deleteCommand.setHasKeyBinding(false);
		deleteCommand.setIconURI("action-delete");
		commands.add(deleteCommand);

		// cancel command
		ActionCommand cancelCommand = actionFactory.createActionCommand();
		cancelCommand.setName(CANCEL_ITEM + adapterIdentifier);
		ActionDialog cancelActionDialog = actionFactory.createActionDialog();
		cancelActionDialog.setAction(DialogActionEnum.DIALOG_ACTION_CANCEL);
		cancelCommand.setActionType(cancelActionDialog);
		cancelCommand.setHasKeyBinding(false);
		cancelCommand.setIconURI("action-cancel");
		commands.add(cancelCommand);

		// import command
		ActionCommand importCommand = actionFactory.createActionCommand();
		importCommand.setName(IMPORT + adapterIdentifier);
		ActionDatainterchange dataImport = actionFactory.createActionDatainterchange();
		dataImport.setAction(DatainterchangeActionEnum.DATAINTERCHANGE_ACTION_IMPORT);
		// The import and export commands both reference the same interchange object found by
		// extendModel.
		dataImport.setDataRef(dataInterchange);
		importCommand.setActionType(dataImport);
		importCommand.setHasKeyBinding(false);
		importCommand.setIconURI("action-import");
		commands.add(importCommand);

		// export command
		ActionCommand exportCommand = actionFactory.createActionCommand();
		exportCommand.setName(EXPORT + adapterIdentifier);
		ActionDatainterchange dataExport = actionFactory.createActionDatainterchange();
		dataExport.setAction(DatainterchangeActionEnum.DATAINTERCHANGE_ACTION_EXPORT);
		dataExport.setDataRef(dataInterchange);
		exportCommand.setActionType(dataExport);
		exportCommand.setHasKeyBinding(false);
		exportCommand.setIconURI("action-export");
		commands.add(exportCommand);

		return commands;
	}
	
	/**
	 * Returns two toolbars, dialog first and table second. Each button finds its command by exact
	 * name in the collection it is given, and orElse(null) leaves a button without a command when
	 * no name matches. When it receives the output of createActionCommands built with the same
	 * identifier, all six names match.
	 */
	private Collection<ActionToolbar> createActionToolbars(ActionDSLFactory actionFactory,
			String adapterIdentifier, Collection<ActionCommand> commands) {
		// create toolbars
		Collection<ActionToolbar> toolbars = new ArrayList<ActionToolbar>();
		
		// dialog buttons toolbar
		ActionToolbar toolbarDialog = createCommonToolbar(actionFactory, adapterIdentifier + "_" + "dialog");

		// new button
		ActionButton newButton = actionFactory.createActionButton();
		// Every adapter's dialog toolbar holds a button named "newItem", so buttons are told apart
		// only by the toolbar that contains them.
		newButton.setName(NEW_ITEM);
		newButton.setDescription(false);
		newButton.setCommand(commands.stream().filter(x -> x.getName().equals(NEW_ITEM + adapterIdentifier)).findFirst().orElse(null));
		toolbarDialog.getActions().add(newButton);

		// save button
		ActionButton saveButton = actionFactory.createActionButton();
		saveButton.setName(SAVE_ITEM);
		saveButton.setDescription(false);
		saveButton.setCommand(commands.stream().filter(x -> x.getName().equals(SAVE_ITEM + adapterIdentifier)).findFirst().orElse(null));
		toolbarDialog.getActions().add(saveButton);

		// delete button
		ActionButton deleteButton = actionFactory.createActionButton();
		deleteButton.setName(DELETE_ITEM);
		deleteButton.setDescription(false);
		deleteButton.setCommand(commands.stream().filter(x -> x.getName().equals(DELETE_ITEM + adapterIdentifier)).findFirst().orElse(null));
		toolbarDialog.getActions().add(deleteButton);

		// cancel button
		ActionButton cancelButton = actionFactory.createActionButton();
		cancelButton.setName(CANCEL_ITEM);
		cancelButton.setDescription(false);
		cancelButton.setCommand(commands.stream().filter(x -> x.getName().equals(CANCEL_ITEM + adapterIdentifier)).findFirst().orElse(null));
		toolbarDialog.getActions().add(cancelButton);
		
		toolbars.add(toolbarDialog);
		
		// table buttons toolbar
		ActionToolbar toolbarTable = createCommonToolbar(actionFactory, adapterIdentifier + "_" + "table");

		// import button
		ActionButton importButton = actionFactory.createActionButton();
		// The table buttons use "doImport" and "doExport" rather than the prefix constants, so
		// their names differ from the command prefixes.
		importButton.setName("doImport");
		importButton.setDescription(false);
		importButton.setCommand(commands.stream().filter(x -> x.getName().equals(IMPORT + adapterIdentifier)).findFirst().orElse(null));
		toolbarTable.getActions().add(importButton);

		// export button
		ActionButton exportButton = actionFactory.createActionButton();
		exportButton.setName("doExport");
		exportButton.setDescription(false);
		exportButton.setCommand(commands.stream().filter(x -> x.getName().equals(EXPORT + adapterIdentifier)).findFirst().orElse(null));
		toolbarTable.getActions().add(exportButton);

		toolbars.add(toolbarTable);
		return toolbars;
	}

	/**
	 * The toolbar name includes its suffix. The description therefore reads, for example,
	 * "Toolbar for Adapter 'Customer_dialog'".
	 */
	private ActionToolbar createCommonToolbar(ActionDSLFactory actionFactory, String toolbarName) {
		ActionToolbar toolbar = actionFactory.createActionToolbar();
		toolbar.setName(toolbarName);
		// The description flag is switched on so that the text built from the full toolbar name is
		// attached.
		toolbar.setDescription(true);
		toolbar.setDescriptionValue("Toolbar for Adapter '" + toolbarName + "'");
		return toolbar;
	}

}
