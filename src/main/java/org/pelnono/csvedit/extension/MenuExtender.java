/*
 * Adds a menu entry named after the adapter's identifier to the menu model and links it to the
 * perspective of the same name. extendModel loads the menu model and drops any earlier entry with
 * that name. It then finds or creates the "Applications" category holding the "ApplicationTypes"
 * tree, resolves the perspective from the perspective description and attaches the new entry
 * there. Finally it adds an import for the perspective, writes the model and marks the menu
 * description done. It reads the "perspective" entry of the shared description map, so that
 * description must already be filled in when this runs.
 */
package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.menu.MenuCategory;
import org.eclipse.osbp.xtext.menu.MenuDslFactory;
import org.eclipse.osbp.xtext.menu.MenuEntry;
import org.eclipse.osbp.xtext.menu.MenuModel;
import org.eclipse.osbp.xtext.menu.MenuNode;
import org.eclipse.osbp.xtext.menu.MenuPackage;
import org.eclipse.osbp.xtext.menu.MenuTree;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.osbp.xtext.perspective.Perspective;
import org.eclipse.osbp.xtext.perspective.PerspectiveDslPackage;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XtypeFactory;

public class MenuExtender extends BaseExtender {
	
	/**
	 * The key "menu" handed to the base class is what extension holds below, and it selects this
	 * model's description from the map.
	 */
	public MenuExtender(IModelExtenderAdapter adapter) {
		super(adapter, "menu");
	}
	
	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		// Returns false when the menu model cannot be loaded, so nothing is changed or written.
		MenuModel menuModel = (MenuModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider);
		if (menuModel == null)
			return false;
		
		MenuPackage pkg = menuModel.getMenupackage();

		// if menu entry already exists then remove it.
		for (MenuNode category : pkg.getCategories()) {
			// Entries are searched two levels below each category, the same depth at which a new
			// entry is placed (category, then tree, then entry). The break right after the removal
			// stops the for-each loop before its iterator steps over the changed list, so at most
			// one match is removed per node.
			for (MenuNode child : category.getChildNodes()) {
				for (MenuNode entry : child.getChildNodes()) {
					if (entry.getName().equals(adapter.getIdentifier())) {
						child.getChildNodes().remove(entry);
						break;
					}
				}
			}
		}
		
		MenuTree rootTree = null;
		for (MenuNode category : pkg.getCategories()) {
			if("Applications".equals(category.getName())) {
				// This break ends only the scan of this category; the outer loop still goes
				// through the remaining categories.
				for (MenuNode tree : category.getChildNodes()) {
					if(tree instanceof MenuTree && "ApplicationTypes".equals(tree.getName())) {
						rootTree = (MenuTree) tree;
						break;
					}
				}
			}
		}
		
		MenuDslFactory menuFactory = MenuDslFactory.eINSTANCE;
		// When no such tree exists, both the category and the tree are created and appended, so a
		// later run finds them instead of creating them again.
		if(rootTree == null) {
			MenuCategory mainCategory = menuFactory.createMenuCategory();
			mainCategory.setName("Applications");
			pkg.getCategories().add(mainCategory);
			
			rootTree = menuFactory.createMenuTree();
			rootTree.setName("ApplicationTypes"); 
			mainCategory.getChildNodes().add(rootTree);
		}

		MenuEntry entry = menuFactory.createMenuEntry();
		entry.setName(adapter.getIdentifier());
		entry.setHasPerspective(true);
		
		Perspective perspective = null;
		List<EObject> persList = new ArrayList<EObject>();		
		ModelExtenderUtils.findEObjects(packageDeltas.get("perspective").getResourceDescription(), PerspectiveDslPackage.Literals.PERSPECTIVE, persList);
		for (EObject obj : persList) {
			// Each found object is resolved against the menu model's resource before its name is
			// read and compared with the identifier.
			Perspective pers = (Perspective) EcoreUtil2.resolve(obj, menuModel.eResource());
			if (pers.getName().equals(adapter.getIdentifier())) {
				perspective = pers;
				break;
			}
		}

		// Returning false here leaves the new entry unattached and the menu model unwritten.
		if (perspective == null) {
			LOGGER.error("cannot find perspective " + adapter.getIdentifier());
			return false;
		}	
		
		entry.setPerspective(perspective);
		rootTree.getChildNodes().add(entry);
		
		// add import statement for the perspective
		IQualifiedNameProvider perspNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("perspective", IQualifiedNameProvider.class);
		if(menuModel.getImportSection()==null)
			menuModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
		// The name comes from the perspective language's own name provider, so the import matches
		// how that language names the perspective.
		QualifiedName perspFQN = perspNames.getFullyQualifiedName(perspective);
		OXTypeUtil.addFQNImport(menuModel.getImportSection(), perspFQN);		
		
		ModelExtenderUtils.writeModel(menuModel, extension);
		
		// Records the menu package name and marks this extension done in the shared description
		// map that the other extenders read.
		packageDeltas.get(extension).setPackageName(pkg.getName());
		packageDeltas.get(extension).setDone(true);

		return true;
	}
}
