// Stand-in (stubs/) for the model platform's extender framework: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.resource.IEObjectDescription;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.IResourceDescriptions;
import org.eclipse.xtext.resource.ISelectable;
import org.eclipse.xtext.ui.resource.XtextResourceSetProvider;

/**
 * Loading, finding and writing of the models; each kind of model is an XMI file with its own
 * extension.
 */
public final class ModelExtenderUtils {

	public static final List<String> MODEL_EXTENSIONS = List.of("entity", "dto", "authorization", "data", "datamart",
			"action", "table", "dialog", "perspective", "menu", "datatype");

	/** The inferred type of a CSV column; the value names the datatype that the entity uses for it. */
	public enum DataType {
		NONE("none"), INT("int"), DOUBLE("double"), DOUBLECOLON("double"), DATE("Date"), UUID("uuid"),
		BOOLEAN("boolean"), TEXT("String");

		private final String value;

		DataType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private ModelExtenderUtils() {
	}

	/** The root of the model file that the description points at, from the file's project; null if there is none. */
	public static EObject loadSemanticModel(ModelInstanceDescription description, XtextResourceSetProvider provider) {
		if (description == null || description.getModelPath() == null) {
			return null;
		}
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(new File(description.getModelPath()).getAbsoluteFile().toURI());
		if (files.length == 0 || !files[0].exists()) {
			return null;
		}
		Resource resource = provider.get(files[0].getProject())
				.getResource(URI.createPlatformResourceURI(files[0].getFullPath().toString(), true), true);
		return resource.getContents().isEmpty() ? null : resource.getContents().get(0);
	}

	public static void findEObjects(IResourceDescription description, EClass type, List<EObject> result) {
		collect(description, type, result);
	}

	public static void findAllEObjects(IResourceDescriptions descriptions, EClass type, List<EObject> result) {
		collect(descriptions, type, result);
	}

	private static void collect(ISelectable index, EClass type, List<EObject> result) {
		for (IEObjectDescription object : index.getExportedObjectsByType(type)) {
			result.add(object.getEObjectOrProxy());
		}
	}

	/** The object of the given type and qualified name, or null. */
	public static EObject findAllEObject(IResourceDescriptions descriptions, EClass type, String qualifiedName) {
		for (IEObjectDescription object : descriptions.getExportedObjects(type,
				QualifiedName.create(qualifiedName.split("\\.")), false)) {
			return object.getEObjectOrProxy();
		}
		return null;
	}

	/** Saves the model and lets the builder announce it. */
	public static void writeModel(EObject model, String extension) {
		ModelExtenderBuilder.INSTANCE.writeModel(model, extension);
	}

	/** Turns a name into an identifier: each run of other characters becomes "_", a leading digit gets "_" before it. */
	public static String normalizeName(String name) {
		String identifier = name.trim().replaceAll("[^A-Za-z0-9_]+", "_");
		return !identifier.isEmpty() && Character.isDigit(identifier.charAt(0)) ? "_" + identifier : identifier;
	}
}
