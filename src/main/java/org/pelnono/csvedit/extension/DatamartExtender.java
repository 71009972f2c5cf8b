/*
 * Replaces the datamart definition for one entity. extendModel loads the datamart model and
 * removes, from each package, the first definition whose entity source has the adapter's
 * identifier as its name. It then adds a new definition of that name with an entity source to the
 * first package. The entity is found among the "entity" delta's resources. Its fully qualified
 * name is imported before the model is written, and the delta is marked done with the first
 * package's name.
 */
package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.osbp.dsl.semantic.entity.LEntity;
import org.eclipse.osbp.dsl.semantic.entity.OSBPEntityPackage;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.datamartdsl.DatamartDSLFactory;
import org.eclipse.osbp.xtext.datamartdsl.DatamartDefinition;
import org.eclipse.osbp.xtext.datamartdsl.DatamartEntity;
import org.eclipse.osbp.xtext.datamartdsl.DatamartModel;
import org.eclipse.osbp.xtext.datamartdsl.DatamartPackage;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XtypeFactory;

public class DatamartExtender extends BaseExtender {

	public DatamartExtender(IModelExtenderAdapter adapter) {
		super(adapter, "datamart");
	}

	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		DatamartModel datamartModel = (DatamartModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider);
		if (datamartModel == null) {
			return false;
		}
		
		// This is read before any check, so a model with no packages throws
		// IndexOutOfBoundsException here.
		DatamartPackage firstPackage = datamartModel.getPackages().get(0);
		
		Iterator<DatamartPackage> pkgit = datamartModel.getPackages().iterator();
		while (pkgit.hasNext()) {
			DatamartPackage pkg = pkgit.next();
			
			Iterator<DatamartDefinition> defit = pkg.getDefinitions().iterator();
			while (defit.hasNext()) {
				DatamartDefinition definition = defit.next();
				if (definition.getSource() instanceof DatamartEntity 
						&& ((DatamartEntity)definition.getSource()).getEntityRef().getName().equals(adapter.getIdentifier())) {
					// Removal goes through the list, not the iterator, so the loop must break at
					// once; calling next() on the changed list would fail. At most one definition
					// per package is removed.
					pkg.getDefinitions().remove(definition);
					break;
				}
			}
		}
		
		DatamartDSLFactory datamartFactory = DatamartDSLFactory.eINSTANCE;
		DatamartDefinition datamartDefinition = datamartFactory.createDatamartDefinition();
		// The definition is attached before the entity is looked up, so an unknown entity returns
		// false after the in-memory model has already changed; the model is not written on that
		// path.
		firstPackage.getDefinitions().add(datamartDefinition);
		datamartDefinition.setName(adapter.getIdentifier());
		
		DatamartEntity dmentity = datamartFactory.createDatamartEntity();
		datamartDefinition.setSource(dmentity);
		
		LEntity entity = null;
		List<EObject> list = new ArrayList<EObject>();
		ModelExtenderUtils.findEObjects(packageDeltas.get("entity").getResourceDescription(), OSBPEntityPackage.Literals.LENTITY, list);
		for (EObject obj : list) {
			// Each candidate is resolved against the datamart model's resource, and the first one
			// whose name equals the identifier is used.
			LEntity candidate = (LEntity) EcoreUtil2.resolve(obj, datamartModel.eResource());
			if (candidate.getName().equals(adapter.getIdentifier())) {
				entity = candidate;
				break;
			}
		}
		if (entity == null) {
			LOGGER.error("cannot find entity " + adapter.getIdentifier());
			return false;
		}
		dmentity.setEntityRef(entity);
		
		IQualifiedNameProvider entityNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("entity", IQualifiedNameProvider.class);
		if (datamartModel.getImportSection() == null) {
			datamartModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
		}
		
		QualifiedName entityFQN = entityNames.getFullyQualifiedName(entity);
		OXTypeUtil.addFQNImport(datamartModel.getImportSection(), entityFQN);
		
		ModelExtenderUtils.writeModel(datamartModel, extension);
		packageDeltas.get(extension).setPackageName(firstPackage.getName());
		packageDeltas.get(extension).setDone(true);
		return true;
	}
}
