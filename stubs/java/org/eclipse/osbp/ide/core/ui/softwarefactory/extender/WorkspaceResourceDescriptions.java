// Stand-in (stubs/) for the model platform's index: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.resource.IEObjectDescription;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.IResourceDescriptions;
import org.eclipse.xtext.resource.impl.ResourceDescriptionsData;
import org.eclipse.xtext.resource.persistence.SerializableResourceDescription;


/**
 * The index of the model files in the workspace's open projects; a file is indexed again when it
 * changed. Each file is described by the language of its extension.
 */
public class WorkspaceResourceDescriptions implements IResourceDescriptions {

	public static final WorkspaceResourceDescriptions INSTANCE = new WorkspaceResourceDescriptions();

	private final Map<IFile, Long> stamps = new HashMap<>();
	private final Map<IFile, IResourceDescription> indexed = new HashMap<>();

	/** A copy of the resource's index entry that does not change with the resource. */
	public static IResourceDescription describe(Resource resource) {
		IResourceDescription.Manager manager = (IResourceDescription.Manager) OXTypeUtil
				.makeInstance(resource.getURI().fileExtension(), IResourceDescription.Manager.class);
		return SerializableResourceDescription.createCopy(manager.getResourceDescription(resource));
	}

	private synchronized ResourceDescriptionsData data() {
		Map<IFile, Long> current = new HashMap<>();
		try {
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.isOpen()) {
					project.accept(resource -> {
						if (resource instanceof IFile file
								&& ModelExtenderUtils.MODEL_EXTENSIONS.contains(file.getFileExtension())) {
							current.put(file, file.getModificationStamp());
						}
						return true;
					});
				}
			}
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
		stamps.keySet().retainAll(current.keySet());
		indexed.keySet().retainAll(current.keySet());
		for (Map.Entry<IFile, Long> file : current.entrySet()) {
			if (!file.getValue().equals(stamps.put(file.getKey(), file.getValue()))) {
				Resource resource = new ResourceSetImpl().getResource(
						URI.createPlatformResourceURI(file.getKey().getFullPath().toString(), true), true);
				indexed.put(file.getKey(), describe(resource));
			}
		}
		return new ResourceDescriptionsData(indexed.values());
	}

	public boolean isEmpty() {
		return data().isEmpty();
	}

	public Iterable<IResourceDescription> getAllResourceDescriptions() {
		return data().getAllResourceDescriptions();
	}

	public IResourceDescription getResourceDescription(URI uri) {
		return data().getResourceDescription(uri);
	}

	public Iterable<IEObjectDescription> getExportedObjects() {
		return data().getExportedObjects();
	}

	public Iterable<IEObjectDescription> getExportedObjects(EClass type, QualifiedName name, boolean ignoreCase) {
		return data().getExportedObjects(type, name, ignoreCase);
	}

	public Iterable<IEObjectDescription> getExportedObjectsByType(EClass type) {
		return data().getExportedObjectsByType(type);
	}

	public Iterable<IEObjectDescription> getExportedObjectsByObject(EObject object) {
		return data().getExportedObjectsByObject(object);
	}
}
