/*
 * Regenerates one entity's grants in the authorization model's package. From each role it removes
 * the first role entity whose entity has the adapter identifier as its name. It then resolves the
 * entity of that name from the "entity" delta and gives every role a new role entity granting ANY
 * on it, adding the entity's qualified-name import. Finally it writes the model and marks this
 * extension's delta done. It returns false only when the model does not load or the entity is not
 * found.
 */
package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.osbp.dsl.semantic.entity.LEntity;
import org.eclipse.osbp.dsl.semantic.entity.OSBPEntityPackage;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.authorizationdsl.AuthorizationDSLFactory;
import org.eclipse.osbp.xtext.authorizationdsl.AuthorizationModel;
import org.eclipse.osbp.xtext.authorizationdsl.AuthorizationPackage;
import org.eclipse.osbp.xtext.authorizationdsl.Role;
import org.eclipse.osbp.xtext.authorizationdsl.RoleElement;
import org.eclipse.osbp.xtext.authorizationdsl.RoleEntity;
import org.eclipse.osbp.xtext.authorizationdsl.RoleEnum;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XtypeFactory;

public class AuthorizationExtender extends BaseExtender {

	public AuthorizationExtender(IModelExtenderAdapter adapter) {
		super(adapter, "authorization");
	}
	
	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		AuthorizationModel authorizationModel = (AuthorizationModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider); 
		if (authorizationModel == null) return false;

		// remove old references
		AuthorizationPackage pkg= authorizationModel.getPckg();
		
		// Only the first matching element per role is removed. The break also ends the for-each
		// right after the removal, which keeps the loop from advancing over a list it has just
		// modified.
		for (Role role: pkg.getRoles()) {
			for (RoleElement elem: role.getRoleElements()) {
				if (elem instanceof RoleEntity) {
					if (((RoleEntity) elem).getEntityRef().getName().equals(adapter.getIdentifier())) {
						role.getRoleElements().remove(elem);
						break;
					}
				}
			}
		}

		// add new content
		AuthorizationDSLFactory authorizationFactory = AuthorizationDSLFactory.eINSTANCE;

		// find the correct entity element
		LEntity entity = null;
		List<EObject> list = new ArrayList<EObject>();
		// Entities are resolved against the authorization model's resource, and the first one
		// whose name equals the identifier is used.
		ModelExtenderUtils.findEObjects(packageDeltas.get("entity").getResourceDescription(),  OSBPEntityPackage.Literals.LENTITY, list);
		for (EObject obj: list) {
			LEntity e = (LEntity) EcoreUtil2.resolve(obj, authorizationModel.eResource());
			if (e.getName().equals(adapter.getIdentifier())) {
				entity = e;
				break;
			}
		}
		
		if (entity == null) {
			LOGGER.error("cannot find entity {}", adapter.getIdentifier());
			return false;
		}
		// The name provider comes from the "entity" language, so the imported name follows that
		// language's naming.
		IQualifiedNameProvider entityNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("entity", IQualifiedNameProvider.class);

		for (Role role: pkg.getRoles()) {

			RoleEntity roleEntity = authorizationFactory.createRoleEntity();
			roleEntity.setEntityRef(entity);
			roleEntity.getEntityAuthorized().add(RoleEnum.ANY);
			role.getRoleElements().add(roleEntity);

			// calc fqn of entity
			if (authorizationModel.getImportSection() == null) {
				authorizationModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
			}
			// The import is added inside the loop, once per role. If there are no roles, no grant
			// or import is added, but the model is still written and the result is true.
			QualifiedName entityFQN = entityNames.getFullyQualifiedName(entity);
			OXTypeUtil.addFQNImport(authorizationModel.getImportSection(), entityFQN);

		}

		// write model
		ModelExtenderUtils.writeModel(authorizationModel, extension);
		// The package name comes from the model's single package, read before the roles were
		// changed.
		packageDeltas.get(extension).setPackageName(pkg.getName());
		packageDeltas.get(extension).setDone(true);
		return true;
	}
	
}
