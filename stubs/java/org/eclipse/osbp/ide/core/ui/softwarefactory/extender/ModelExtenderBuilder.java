// Stand-in (stubs/) for the model platform's builder: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osbp.dsl.semantic.common.types.LType;
import org.eclipse.osbp.dsl.semantic.common.types.LTypedPackage;
import org.eclipse.osbp.dsl.semantic.dto.LDtoModel;
import org.eclipse.osbp.dsl.semantic.dto.OSBPDtoFactory;
import org.eclipse.osbp.dsl.semantic.entity.LEntity;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.util.SimpleAttributeResolver;
import org.eclipse.xtext.ui.resource.XtextResourceSetProvider;

import com.google.inject.Inject;

/**
 * Saves the extended models, indexes each one and tells the listeners which model was written. As
 * the host's builder does, writing the entity model first brings the DTO model up to date.
 */
public class ModelExtenderBuilder implements IModelExtenderProvider.Event.Source {

	public static final ModelExtenderBuilder INSTANCE = new ModelExtenderBuilder();

	private static final SimpleAttributeResolver<EObject, String> NAME = SimpleAttributeResolver.NAME_RESOLVER;

	@Inject
	private XtextResourceSetProvider provider;

	private final List<IModelExtenderProvider.Event.Listener> listeners = new ArrayList<>();
	private final Map<IModelExtenderProvider.Event.Listener, Map<String, ModelInstanceDescription>> descriptions = new HashMap<>();
	private final Deque<String> written = new ArrayDeque<>();
	private boolean announcing;

	public synchronized void addListener(IModelExtenderProvider.Event.Listener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(IModelExtenderProvider.Event.Listener listener) {
		listeners.remove(listener);
	}

	public synchronized List<IModelExtenderProvider.Event.Listener> getListenerList() {
		return new ArrayList<>(listeners);
	}

	public synchronized void addExtension(IModelExtenderProvider.Event.Listener listener, BaseExtender extender) {
		getModelInstanceDescriptionMap(listener).put(extender.getExtension(),
				new ModelInstanceDescription(extender.getAdapter().getModelPath(extender.getExtension())));
	}

	public synchronized Map<String, ModelInstanceDescription> getModelInstanceDescriptionMap(
			IModelExtenderProvider.Event.Listener listener) {
		return descriptions.computeIfAbsent(listener, key -> new LinkedHashMap<>());
	}

	public synchronized void clearAll() {
		listeners.clear();
		descriptions.clear();
	}

	/**
	 * Saves the model and sets its index entry on the descriptions of its kind. As after a build,
	 * the event is sent once the extender that wrote the model is done: a model written while
	 * listeners are being told waits its turn, once however often it was written meanwhile.
	 */
	void writeModel(EObject model, String extension) {
		Resource resource = model.eResource();
		relink(resource);
		try {
			resource.save(null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if ("entity".equals(extension)) {
			extendDtoModel(model);
		}
		IResourceDescription description = WorkspaceResourceDescriptions.describe(resource);
		for (Map<String, ModelInstanceDescription> map : new ArrayList<>(descriptions.values())) {
			if (map.containsKey(extension)) {
				map.get(extension).setResourceDescription(description);
			}
		}
		if (!written.contains(extension)) {
			written.add(extension);
		}
		if (!announcing) {
			announcing = true;
			try {
				while (!written.isEmpty()) {
					IModelExtenderProvider.Event event = new IModelExtenderProvider.Event(written.poll());
					for (IModelExtenderProvider.Event.Listener listener : getListenerList()) {
						listener.modelExtended(event);
					}
				}
			} finally {
				announcing = false;
			}
		}
	}

	/**
	 * As the languages link by name, a reference to an object that was taken out of the model goes
	 * to the object that took its place: of the same class and name, or below such one on the same
	 * path. Where no object of the reference's type takes its place, the link stays unresolved and
	 * is dropped.
	 */
	@SuppressWarnings("unchecked")
	private static void relink(Resource resource) {
		List<EObject> contents = new ArrayList<>();
		resource.getAllContents().forEachRemaining(contents::add);
		for (EObject object : contents) {
			for (EReference reference : object.eClass().getEAllReferences()) {
				if (reference.isContainment() || reference.isContainer() || reference.isDerived() || !object.eIsSet(reference)) {
					continue;
				}
				List<EObject> targets = reference.isMany() ? (List<EObject>) object.eGet(reference, false)
						: Collections.singletonList((EObject) object.eGet(reference, false));
				for (int index = 0; index < targets.size(); index++) {
					EObject target = targets.get(index);
					if (!target.eIsProxy() && target.eResource() == null) {
						EObject removed = EcoreUtil.getRootContainer(target);
						String path = EcoreUtil.getRelativeURIFragmentPath(removed, target);
						EObject replacement = contents.stream().filter(candidate -> candidate.eClass() == removed.eClass()
								&& Objects.equals(NAME.apply(candidate), NAME.apply(removed))).findFirst()
								.map(root -> path.isEmpty() ? root : EcoreUtil.getEObject(root, path))
								.filter(reference.getEReferenceType()::isInstance).orElse(null);
						if (reference.isMany() && replacement == null) {
							targets.remove(index--);
						} else if (reference.isMany()) {
							targets.set(index, replacement);
						} else {
							object.eSet(reference, replacement);
						}
					}
				}
			}
		}
	}

	/** Gives each entity a DTO named "&lt;Entity&gt;Dto" in the first package of the DTO model. */
	private void extendDtoModel(EObject entityModel) {
		for (Map<String, ModelInstanceDescription> map : new ArrayList<>(descriptions.values())) {
			LDtoModel dtoModel = (LDtoModel) ModelExtenderUtils.loadSemanticModel(map.get("dto"), provider);
			if (dtoModel == null || dtoModel.getPackages().isEmpty()) {
				continue;
			}
			LTypedPackage dtoPackage = dtoModel.getPackages().get(0);
			for (LEntity entity : EcoreUtil2.eAllOfType(entityModel, LEntity.class)) {
				String name = entity.getName() + "Dto";
				if (dtoPackage.getTypes().stream().map(LType::getName).noneMatch(name::equals)) {
					LType dto = OSBPDtoFactory.eINSTANCE.createLDto();
					dto.setName(name);
					dtoPackage.getTypes().add(dto);
				}
			}
			writeModel(dtoModel, "dto");
		}
	}
}
