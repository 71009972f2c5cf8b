// Stand-in (stubs/) for the model platform's extender framework: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.osbp.dsl.semantic.common.types.OSBPTypesPackage;
import org.eclipse.osbp.dsl.semantic.dto.OSBPDtoPackage;
import org.eclipse.osbp.dsl.semantic.entity.OSBPEntityPackage;
import org.eclipse.osbp.xtext.action.ActionDSLPackage;
import org.eclipse.osbp.xtext.authorizationdsl.AuthorizationDSLPackage;
import org.eclipse.osbp.xtext.datainterchange.DataDSLPackage;
import org.eclipse.osbp.xtext.datamartdsl.DatamartDSLPackage;
import org.eclipse.osbp.xtext.dialogdsl.DialogDSLPackage;
import org.eclipse.osbp.xtext.menu.MenuDslPackage;
import org.eclipse.osbp.xtext.perspective.PerspectiveDslPackage;
import org.eclipse.osbp.xtext.table.TableDSLPackage;
import org.eclipse.xtext.resource.IResourceDescriptions;
import org.eclipse.xtext.ui.shared.contribution.ISharedStateContributionRegistry;
import org.eclipse.xtext.ui.shared.contribution.SharedStateContribution;
import org.eclipse.xtext.ui.util.IJdtHelper;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;

/**
 * Overrides Xtext's SharedStateModule: the workspace index of the models, the builder, and no
 * contributions from other Xtext languages or JDT. Registers the model languages: their packages,
 * and XMI files under their own extensions.
 */
public class ModelExtenderModule extends AbstractModule {

	static {
		List.of(OSBPTypesPackage.eINSTANCE, OSBPEntityPackage.eINSTANCE, OSBPDtoPackage.eINSTANCE,
				AuthorizationDSLPackage.eINSTANCE, DataDSLPackage.eINSTANCE, DatamartDSLPackage.eINSTANCE,
				ActionDSLPackage.eINSTANCE, TableDSLPackage.eINSTANCE, DialogDSLPackage.eINSTANCE,
				PerspectiveDslPackage.eINSTANCE, MenuDslPackage.eINSTANCE)
				.forEach(modelPackage -> EPackage.Registry.INSTANCE.put(modelPackage.getNsURI(), modelPackage));
		for (String extension : ModelExtenderUtils.MODEL_EXTENSIONS) {
			Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(extension, new XMIResourceFactoryImpl());
		}
	}

	@Override
	protected void configure() {
		bind(IResourceDescriptions.class).toInstance(WorkspaceResourceDescriptions.INSTANCE);
		bind(IModelExtenderProvider.Event.Source.class).toInstance(ModelExtenderBuilder.INSTANCE);
		// No contributions reach this registry, so list lookups always give empty lists and single
		// lookups always throw, unlike Xtext's registry, which gathers the modules other plug-ins
		// contribute through its extension point.
		bind(ISharedStateContributionRegistry.class).toInstance(new ISharedStateContributionRegistry() {
			public ImmutableList<? extends SharedStateContribution> getContributions() {
				return ImmutableList.of();
			}

			public <T> ImmutableList<? extends T> getContributedInstances(Class<T> type) {
				return ImmutableList.of();
			}

			public <T> T getSingleContributedInstance(Class<T> type) {
				throw new IllegalStateException("no contribution of " + type);
			}

			public <T> ImmutableList<? extends Provider<? extends T>> getLazyContributedInstances(Class<T> type) {
				return ImmutableList.of();
			}

			public <T> Provider<? extends T> getLazySingleContributedInstance(Class<T> type) {
				throw new IllegalStateException("no contribution of " + type);
			}
		});
		// The JDT helper always reports the Java core as absent and no resource as lying in an
		// output folder, unlike Xtext's helper, which checks the platform for JDT.
		bind(IJdtHelper.class).toInstance(new IJdtHelper() {
			public boolean isJavaCoreAvailable() {
				return false;
			}

			public boolean isFromOutputPath(IResource resource) {
				return false;
			}
		});
	}
}
