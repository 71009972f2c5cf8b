// Stand-in (stubs/) for the model platform's import helpers: written from the plug-in's calls only.
package org.eclipse.osbp.xtext.oxtype.value;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.xtext.Constants;
import org.eclipse.xtext.naming.DefaultDeclarativeQualifiedNameProvider;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XImportDeclaration;
import org.eclipse.xtext.xtype.XImportSection;
import org.eclipse.xtext.xtype.XtypeFactory;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

public final class OXTypeUtil {

	private static final Map<String, Injector> LANGUAGES = new ConcurrentHashMap<>();

	private OXTypeUtil() {
	}

	/** An instance of the type as the language of the given file extension provides it; names are Xtext's defaults. */
	public static Object makeInstance(String extension, Class<?> type) {
		return LANGUAGES.computeIfAbsent(extension, key -> Guice.createInjector(binder -> {
			binder.bindConstant().annotatedWith(Names.named(Constants.FILE_EXTENSIONS)).to(key);
			binder.bind(IQualifiedNameProvider.class).to(DefaultDeclarativeQualifiedNameProvider.class);
		})).getInstance(type);
	}

	public static void addFQNImport(XImportSection section, QualifiedName name) {
		XImportDeclaration declaration = XtypeFactory.eINSTANCE.createXImportDeclaration();
		declaration.setImportedNamespace(name.toString());
		section.getImportDeclarations().add(declaration);
	}

	public static void addFQNImportIfNotExists(XImportSection section, QualifiedName name) {
		if (section.getImportDeclarations().stream().map(OXTypeUtil::getImportedName).noneMatch(name.toString()::equals)) {
			addFQNImport(section, name);
		}
	}

	public static String getImportedName(XImportDeclaration declaration) {
		return declaration.getImportedNamespace();
	}
}
