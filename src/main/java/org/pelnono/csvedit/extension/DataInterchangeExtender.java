/*
 * Rebuilds the CSV import definition for one entity in the data interchange model. extendModel
 * loads the model and drops every group that holds an interchange named by the adapter's
 * identifier. It then adds a new group with one interchange, whose CSV endpoint, entity bean,
 * lookups, formats and mappings come from the adapter and its CSV metadata provider. The entity
 * must already exist among the "entity" delta's resources, and the adapter must be a CSVAdapter.
 * The helper methods each build one model element and are called from the column loop; on success
 * the model is written back and the delta is marked done with the first package's name.
 */
package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osbp.dsl.semantic.entity.LEntity;
import org.eclipse.osbp.dsl.semantic.entity.LEntityAttribute;
import org.eclipse.osbp.dsl.semantic.entity.LEntityReference;
import org.eclipse.osbp.dsl.semantic.entity.OSBPEntityPackage;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.xtext.datainterchange.DataDSLFactory;
import org.eclipse.osbp.xtext.datainterchange.DataInterchange;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeBean;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeBlobMapping;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeFileCSV;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeFormat;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeGroup;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeLookup;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeLookupMapping;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeModel;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangePackage;
import org.eclipse.osbp.xtext.datainterchange.DataInterchangeValueMapping;
import org.eclipse.osbp.xtext.datainterchange.EntityManagerMode;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XtypeFactory;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVConstants;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadata;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadataProvider;

public class DataInterchangeExtender extends BaseExtender {
	/**
	 * Shared factory that extendModel and every create method below use to build new model
	 * elements.
	 */
	private DataDSLFactory dataFactory = DataDSLFactory.eINSTANCE;

	public DataInterchangeExtender(IModelExtenderAdapter adapter) {
		super(adapter, "data");
	}

	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) {
		DataInterchangeModel dataModel = (DataInterchangeModel) ModelExtenderUtils
				.loadSemanticModel(packageDeltas.get(extension), provider);
		// When the model for this extender's delta cannot be loaded, the run fails and nothing is
		// written.
		if (dataModel == null) {
			return false;
		}

		for (DataInterchangePackage pkg : dataModel.getPackages()) {
			// The loop runs over a copy of the groups so a group can be removed from the package
			// mid-loop. After an interchange is removed, the labeled continue leaves the inner
			// loop at once, so the inner for-each never advances over the list it just changed.
			NEXT: for (DataInterchangeGroup group : new ArrayList<>(pkg.getGroups())) {
				for (DataInterchange di : group.getDatInts()) {
					if (di.getName().equals(adapter.getIdentifier())) {
						group.getDatInts().remove(di);
						pkg.getGroups().remove(group);
						continue NEXT;
					}
				}
			}
		}

		// The new group needs a first package to attach to; with none the run fails before
		// anything is written.
		if (dataModel.getPackages().isEmpty()) {
			LOGGER.error("no packages in datamodel found!");
			return false;
		}

		DataInterchangePackage firstPackage = dataModel.getPackages().get(0);
		DataInterchangeGroup group = dataFactory.createDataInterchangeGroup();
		group.setName(adapter.getIdentifier());

		DataInterchange di = dataFactory.createDataInterchange();
		di.setName(adapter.getIdentifier());
		// PERSIST is the default mode; it is switched to MERGE further down when the metadata
		// provider's existIDorUUID check is true.
		di.setMode(EntityManagerMode.PERSIST);
		DataInterchangeFileCSV csv = dataFactory.createDataInterchangeFileCSV();
		// Strips the URI prefix so the endpoint holds a plain, decoded path, e.g. "file:/C:/data/x.csv"
		// becomes "C:/data/x.csv" and "file:/my%20data/x.csv" becomes "/my data/x.csv".
		csv.setFileURL(CSVConstants.toPlainPath(adapter.getFileName()));
		csv.setDelimiter(Character.toString(adapter.getCustomDelimiter()));
		// The endpoint skips exactly one line at the top of the file.
		csv.setSkipLines(1);
		// A qualifier of (char) 0 means none is set. Otherwise it is stored XML-escaped, e.g. '"'
		// becomes "&quot;".
		if (adapter.getTextQualifier() != (char) 0) {
			String quot = StringEscapeUtils.escapeXml10(Character.toString(adapter.getTextQualifier()));
			csv.setQuoteCharacter(quot);
		}
		di.setFileEndpoint(csv);

		DataInterchangeBean bean = dataFactory.createDataInterchangeBean();
		LEntity entity = null;
		List<EObject> list = new ArrayList<EObject>();
		// Searches every LEntity in the "entity" delta's resource description. Each candidate is
		// resolved in the context of the data model's resource, and the first one whose name
		// equals the identifier is used.
		ModelExtenderUtils.findEObjects(packageDeltas.get("entity").getResourceDescription(), OSBPEntityPackage.Literals.LENTITY, list);
		for (EObject obj : list) {
			LEntity candidate = (LEntity) EcoreUtil2.resolve(obj, dataModel.eResource());
			if (candidate.getName().equals(adapter.getIdentifier())) {
				entity = candidate;
				break;
			}
		}
		if (entity == null) {
			LOGGER.error("cannot find entity {}", adapter.getIdentifier());
			return false;
		}
		bean.setEntity(entity);

		// The cast requires the adapter to be a CSVAdapter; any other adapter type throws
		// ClassCastException here.
		CSVMetadataProvider metadataprovider = ((CSVAdapter) adapter).getMetaDataProvider();

		if(metadataprovider.existIDorUUID()){
			di.setMode(EntityManagerMode.MERGE);
		}

		// When this is false, plain columns get no value or blob mappings at all, only format
		// entries.
		boolean hasMediadata = metadataprovider.hasMediaColumns();

		// Each CSV column name is normalized, a reserved word replaced as the entity step does,
		// and then matched by exact name against the entity's attributes or references.
		for (String columnName : metadataprovider.getAllMetadata().keySet()) {

			String normalizedAttributeName = EntityExtender.generateIdentifier(ModelExtenderUtils.normalizeName(columnName));
			CSVMetadata columnMetadata = metadataprovider.getCSVMetadata(columnName);
			// This resolves the same entity on every pass; the result does not depend on the
			// column.
			LEntity resolvedEntity = (LEntity) EcoreUtil.resolve(entity, dataModel.eResource());

			// Reference columns get a lookup plus a lookup mapping instead of a value mapping. A
			// column that the entity holds no reference or attribute for gets nothing.
			if (columnMetadata.isAReference()) {

				LEntityAttribute attribute = getEntityAttribute(resolvedEntity, normalizedAttributeName);
				LEntityReference ref = getEntityReference(resolvedEntity, normalizedAttributeName);
				// Reference columns are matched against the entity's references only, so a name
				// that matches no reference is skipped.
				if (ref == null)
					continue;
				bean.getLookup().add(createDataInterchangeLookup(ref, columnMetadata));
				bean.getMappings().add(createLookupMapping(attribute, ref));

			} else {

				LEntityAttribute attribute = getEntityAttribute(resolvedEntity, normalizedAttributeName);
				if (attribute == null)
					continue;

				// A format entry is added only for columns whose metadata carries a format, and
				// only after the attribute was found.
				if (columnMetadata.getFormat() != null) {
					bean.getFormat().add(createFormat(attribute, columnMetadata));
				}

				if (hasMediadata) {

					bean.getMappings().add(createValueMapping(attribute));

					// A media column gets a blob mapping in addition to its value mapping. Its
					// property is the attribute named by the column's media column name, and its
					// data is the current attribute's name.
					if (columnMetadata.isAMedia()) {

						bean.getMappings().add(createBlobMapping(
								getEntityAttribute(resolvedEntity, columnMetadata.getMediaColumnName()), attribute.getName(), columnMetadata));

					}

				}

			}
		}
		// The bean goes into the interchange, the interchange into the group and the group into
		// the first package, so the whole new tree is in the model before it is written.
		di.getPath().add(bean);
		group.getDatInts().add(di);
		firstPackage.getGroups().add(group);

		IQualifiedNameProvider entityNames = (IQualifiedNameProvider) OXTypeUtil.makeInstance("entity",
				IQualifiedNameProvider.class);

		// An import section is created if the model has none, so the entity's fully qualified name
		// can be imported into the written model.
		if (dataModel.getImportSection() == null) {
			dataModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
		}

		QualifiedName entityFQN = entityNames.getFullyQualifiedName(entity);
		OXTypeUtil.addFQNImport(dataModel.getImportSection(), entityFQN);

		ModelExtenderUtils.writeModel(dataModel, extension);
		// Records the first package's name on this extender's delta and marks it done in the
		// shared map.
		packageDeltas.get(extension).setPackageName(firstPackage.getName());
		packageDeltas.get(extension).setDone(true);
		return true;
	}

	/**
	 * Linear search over the entity's own attributes by exact, case-sensitive name; it returns the
	 * first match, or null when no attribute has that name.
	 */
	public LEntityAttribute getEntityAttribute(LEntity entity, String normalizedAttributeName) {

		for (LEntityAttribute attr : entity.getAttributes()) {
			if (attr.getName().equals(normalizedAttributeName)) {
				return attr;
			}
		}

		return null;
	}

	/**
	 * The same search over the entity's references, returning null when no reference has that
	 * name.
	 */
	public LEntityReference getEntityReference(LEntity entity, String normalizedAttributeName) {

		for (LEntityReference ref : entity.getReferences()) {
			if (ref.getName().equals(normalizedAttributeName)) {
				return ref;
			}
		}

		return null;
	}

	/**
	 * Returns null when either argument is null; otherwise the format targets the attribute and
	 * copies the metadata's format string.
	 */
	public DataInterchangeFormat createFormat(LEntityAttribute attribute, CSVMetadata metadata) {

		if (attribute == null || metadata == null) {
			return null;
		}

		DataInterchangeFormat format = dataFactory.createDataInterchangeFormat();
		format.setTargetProperty(attribute);
		format.setFormat(metadata.getFormat());
		return format;

	}

	/**
	 * Returns null when the blob attribute or the metadata is null. The blob attribute becomes the
	 * mapped property and the given source name the data name; path, file extension and MIME type
	 * are copied from the column metadata.
	 */
	public DataInterchangeBlobMapping createBlobMapping(LEntityAttribute blobmappingattribute,
			String sourceattributename, CSVMetadata metadata) {

		if (blobmappingattribute == null || metadata == null) {
			return null;
		}

		DataInterchangeBlobMapping blobmapping = dataFactory.createDataInterchangeBlobMapping();
		blobmapping.setProperty(blobmappingattribute);
		blobmapping.setData(sourceattributename);
		blobmapping.setBlobPath(metadata.getMediapath());
		blobmapping.setBlobFileExtension(metadata.getExtension());
		blobmapping.setMimeType(metadata.getMimetype());

		return blobmapping;
	}

	/**
	 * The mapping carries only the lookup reference; the lookup that supplies its query is added
	 * to the bean separately.
	 */
	public DataInterchangeLookupMapping createLookupMapping(LEntityAttribute attribute, LEntityReference ref) {
		DataInterchangeLookupMapping lookupmapping = dataFactory.createDataInterchangeLookupMapping();
		lookupmapping.setLookupReference(ref);
		return lookupmapping;
	}

	/**
	 * Returns null for a null attribute. The data name is the attribute's own name, which in the
	 * column loop equals the normalized column name because attributes are matched to it by
	 * equals.
	 */
	public DataInterchangeValueMapping createValueMapping(LEntityAttribute attribute) {
		
		if(attribute == null){
			return null;
		}
		
		DataInterchangeValueMapping valuemapping = dataFactory.createDataInterchangeValueMapping();
		valuemapping.setProperty(attribute);
		valuemapping.setData(attribute.getName());
		return valuemapping;

	}

	/**
	 * Builds a lookup of the referenced entity that reads records under the fixed
	 * "/csv-set/csv-record" element map and allows no result. It returns null for a null
	 * reference; metadata must not be null when the reference is set.
	 */
	public DataInterchangeLookup createDataInterchangeLookup(LEntityReference reference, CSVMetadata metadata) {

		if(reference != null){
			DataInterchangeLookup lookup = dataFactory.createDataInterchangeLookup();
			lookup.setEntity(reference.getType());
			lookup.setElementMap("/csv-set/csv-record");
			lookup.setTargetProperty(reference);
			lookup.setAllowNoResult(true);
			lookup.setDataMap(reference.getName());

			// When a lookup attribute name is given, the query property is the referenced type's
			// attribute of that exact name. If no attribute matches, the loop ends and the lookup
			// is returned with no query property. Without a name, the referenced type's primary
			// key attribute is used.
			if (CSVConstants.isStringNotEmpty(metadata.getReferenceLookUpAttributName())) {

				for (LEntityAttribute attr : reference.getType().getAttributes()) {

					if (attr.getName().equals(metadata.getReferenceLookUpAttributName())) {

						lookup.setQueryProperty(attr);
						return lookup;
					}

				}

			} else {
				lookup.setQueryProperty(reference.getType().getPrimaryKeyAttribute());	
			}
			
			return lookup;
		}

		return null;
	}

}
