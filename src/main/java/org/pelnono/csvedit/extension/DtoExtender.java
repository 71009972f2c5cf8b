/*
 * Writes nothing: extendModel loads the DTO model and, when it has a package, records the first
 * package's name on the "dto" delta and marks it done, which DialogExtender reads to build its DTO
 * reference; it returns false when the model is missing or has no packages.
 */
package org.pelnono.csvedit.extension;

import java.util.Map;

import org.eclipse.osbp.dsl.semantic.common.types.LTypedPackage;
import org.eclipse.osbp.dsl.semantic.dto.LDtoModel;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;

public class DtoExtender extends BaseExtender {

	public DtoExtender(IModelExtenderAdapter adapter) {
		super(adapter, "dto");
	}

	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		LDtoModel dtoModel = (LDtoModel) ModelExtenderUtils.loadSemanticModel(packageDeltas.get(extension), provider);
		if (dtoModel == null) {
			return false;
		}
		LTypedPackage firstPackage = dtoModel.getPackages().isEmpty() ? null : dtoModel.getPackages().get(0);
		if (firstPackage != null) {
			// The key is the literal "dto", the same key DialogExtender reads.
			packageDeltas.get("dto").setPackageName(firstPackage.getName());
			packageDeltas.get("dto").setDone(true);
			return true;
		}
		return false;
	}
}
