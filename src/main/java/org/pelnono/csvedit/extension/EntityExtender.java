package org.pelnono.csvedit.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osbp.dsl.entity.xtext.jvmmodel.EntityDSLKeyword;
import org.eclipse.osbp.dsl.semantic.common.types.LDataType;
import org.eclipse.osbp.dsl.semantic.common.types.LKeyAndValue;
import org.eclipse.osbp.dsl.semantic.common.types.LLowerBound;
import org.eclipse.osbp.dsl.semantic.common.types.LMultiplicity;
import org.eclipse.osbp.dsl.semantic.common.types.LTypedPackage;
import org.eclipse.osbp.dsl.semantic.common.types.OSBPTypesFactory;
import org.eclipse.osbp.dsl.semantic.common.types.OSBPTypesPackage;
import org.eclipse.osbp.dsl.semantic.entity.LEntity;
import org.eclipse.osbp.dsl.semantic.entity.LEntityAttribute;
import org.eclipse.osbp.dsl.semantic.entity.LEntityFeature;
import org.eclipse.osbp.dsl.semantic.entity.LEntityModel;
import org.eclipse.osbp.dsl.semantic.entity.LEntityPersistenceInfo;
import org.eclipse.osbp.dsl.semantic.entity.LEntityReference;
import org.eclipse.osbp.dsl.semantic.entity.LIndex;
import org.eclipse.osbp.dsl.semantic.entity.OSBPEntityFactory;
import org.eclipse.osbp.dsl.semantic.entity.OSBPEntityPackage;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.BaseExtender;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.osbp.preferences.databases.reservedkeywords.ReservedKeywordDerby;
import org.eclipse.osbp.preferences.databases.reservedkeywords.ReservedKeywordH2;
import org.eclipse.osbp.preferences.databases.reservedkeywords.ReservedKeywordMSSQL;
import org.eclipse.osbp.preferences.databases.reservedkeywords.ReservedKeywordMYSQL;
import org.eclipse.osbp.preferences.databases.reservedkeywords.ReservedKeywordOracle;
import org.eclipse.osbp.preferences.databases.reservedkeywords.ReservedKeywordPostgresSQL;
import org.eclipse.osbp.xtext.datainterchange.jvmmodel.keywords.DataDSLKeyword;
import org.eclipse.osbp.xtext.datamartdsl.jvmmodel.DatamartDSLKeyword;
import org.eclipse.osbp.xtext.oxtype.value.OXTypeUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.xtype.XImportDeclaration;
import org.eclipse.xtext.xtype.XImportSection;
import org.eclipse.xtext.xtype.XtypeFactory;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVConstants;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadata;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadataProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provides to build dynamically an entity-object from a semantic
 * entity model which derived from corresponding a data structure : With
 * extendModel() the model was extended, its to say cross-reference were added in
 * the model or created totally from scratch and subsequently written back to
 * the disk directly. It sets bi-directional relationships during the build of
 * those.
 */
@SuppressWarnings("restriction")
public class EntityExtender extends BaseExtender {

	private static final Logger LOGGER = LoggerFactory.getLogger(EntityExtender.class);
	
	private static final String BOOLEAN = "boolean";
	private static final String INTEGER = "int";
	private static final String DOUBLE = "double";
	private static final String DATE = "Date";
	private static final String STRING = "String";
	private static final String UUID = "uuid";
	private static final String BLOBMAPPING = "BlobMapping";
	private static final String ATTR_IDX_SUFFIX = "_index"; 
	private CSVMetadataProvider metadataProvider;
	

	/**
	 * Instantiates a new entity extender.
	 *
	 * @param adapter
	 *            the adapter
	 */
	public EntityExtender(IModelExtenderAdapter adapter) {
		super(adapter, "entity");
	}

	/** The data type map. */
	private Map<String, LDataType> dataTypeMap = new HashMap<String, LDataType>() {
		private static final long serialVersionUID = 1L;

		{
			// The keys are the only column types extendModel accepts. Values start null and are
			// filled by buildProperDatatypes; a column whose type is still null afterwards is
			// skipped.
			put(BOOLEAN, null);
			put(INTEGER, null);
			put(DOUBLE, null);
			put(DATE, null);
			put(STRING, null);
			put(UUID, null);
			put(BLOBMAPPING, null);
		}
	};

	/** The reference map. */
	private Map<String, LEntity> referenceMap = new HashMap<String, LEntity>();

	/** The entity factory. */
	private OSBPEntityFactory entityFactory = OSBPEntityFactory.eINSTANCE;
	
	/** The type factory. */
	private OSBPTypesFactory typeFactory = OSBPTypesFactory.eINSTANCE;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean extendModel(Map<String, ModelInstanceDescription> packageDeltas) throws Exception {
		LEntityModel entityModel = (LEntityModel) ModelExtenderUtils
				.loadSemanticModel(packageDeltas.get(extension), provider);
		// Without a model nothing changes and the caller gets false.
		if (entityModel == null)
			return false;

		
		// Only the first package receives the new entity; a model without packages aborts below.
		LTypedPackage firstPackage = entityModel.getPackages().isEmpty() ? null : entityModel.getPackages().get(0);
		
		if (firstPackage == null) {
			LOGGER.error(
					"cannot create a new package for {} - must provide a package including suitable imports", extension);
			return false;
		}
		// resolve the datatypes and the referable entities
		buildProperDatatypes(entityModel, firstPackage);

		
		XImportSection section = entityModel.getImportSection();
		if(section == null){
			// The section is created when absent, so createAttribute and
			// createBlobMappingAttribute always have a section to add datatype imports to.
			entityModel.setImportSection(XtypeFactory.eINSTANCE.createXImportSection());
			section = entityModel.getImportSection();
		}

		// generate entity
		LEntity csvEntity = entityFactory.createLEntity();

		// The adapter identifier becomes the entity name, with a number appended when it is a
		// reserved word.
		csvEntity.setName(generateIdentifier(adapter.getIdentifier()));
		csvEntity.setPersistenceUnit(adapter.getPersistenceUnit());
		csvEntity.setAnnotationInfo(typeFactory.createLClass());
		
		LEntityPersistenceInfo persInfo = entityFactory.createLEntityPersistenceInfo();
        csvEntity.setPersistenceInfo(persInfo);
		
		// This runs after buildProperDatatypes has removed an older entity of the same identifier
		// from this package.
		firstPackage.getTypes().add(csvEntity);

		// The adapter must be a CSVAdapter. The provider is stored before the column loop because
		// createAttribute reports id and uuid columns to it.
		this.metadataProvider = ((CSVAdapter)adapter).getMetaDataProvider();
		
		// create attributes for the build entity from the metadata provider
		for (CSVMetadata columnMetadata : metadataProvider.getAllMetadata().values()) {
			// A column whose type is not a key of dataTypeMap, or whose datatype could not be
			// resolved, gets no feature at all.
			if (dataTypeMap.get(columnMetadata.getColumnType().getValue()) != null) {
				if (columnMetadata.isAReference()) {
					// When the referenced entity is not in the reference map, the target is null
					// and createReference adds nothing.
					createReference(csvEntity, referenceMap.get(columnMetadata.getReference()), columnMetadata);
				} else {
					createAttribute(csvEntity, columnMetadata, section);
					
					if (columnMetadata.isAMedia()) {
						// This is checked only after the column's own attribute was added. The
						// exception leaves writeModel unreached, so nothing is saved.
						LDataType dt = dataTypeMap.get(BLOBMAPPING);
						if (dt == null) {
							LOGGER.error(
									"BlobMapping datatype is missing, please add it into the .datatype dsl file as follow:\n"
											+ "\n datatype BlobMapping jvmType java.lang.String"
											+ "\n\n then try again.");
							throw new MissingResourceException(
									"BlobMapping datatype is missing, please add it into the .datatype dsl file as follow:\n"
											+ "\n datatype BlobMapping jvmType java.lang.String"
											+ "\n\n then try again.",
									BLOBMAPPING, "datatype BlobMapping jvmType java.lang.String");
						}
						
						// Without an explicit media name, "media" is appended to the column name,
						// so "photo" becomes "photomedia". The final name is written back to the
						// metadata.
						String attributeName = CSVConstants.isStringNotEmpty(columnMetadata.getMediaColumnName()) ? columnMetadata.getMediaColumnName()
								: columnMetadata.getColumnName() + "media";
								
						attributeName = generateIdentifier(ModelExtenderUtils.normalizeName(attributeName));
						columnMetadata.setMediaColumnName(attributeName);
						createBlobMappingAttribute(csvEntity, attributeName, section);
					}
				}
			}

		}

		// A generated uuid key is added only when no column was marked as id or uuid.
		if (metadataProvider.getUuidAttributesCount() < 1 && metadataProvider.getIdAttributesCount() < 1)
			createUUIDForEntity(csvEntity);

		// save the model
		ModelExtenderUtils.writeModel(entityModel, extension);
		packageDeltas.get(extension).setPackageName(firstPackage.getName());
		// This marks the delta done and records the package the entity went into.
		packageDeltas.get(extension).setDone(true);
		return true;
	}

	/**
	 * Creates a UUID attribute named "id" for the entity, appending a number
	 * to the name if an attribute of that name already exists.
	 *
	 * @param entity
	 *            the entity
	 */
	public void createUUIDForEntity(LEntity entity) {
		if (entity != null) {
			String attributeName;

			// create a uuid attribute
			attributeName = "id";

			if (existsAttributeName(entity, attributeName)) {
				// The suffix is the count of features whose names start with "id". With "id" and
				// "idx" present, the name becomes "id2".
				int offset = countAttributeNameAlike(entity, attributeName);
				
				attributeName +=  offset;
			}

			LEntityAttribute id = entityFactory.createLEntityAttribute();
			id.setName(attributeName);
			id.setUuid(true);
			// The type stays null when neither a uuid nor a String datatype was found.
			id.setType(dataTypeMap.get(UUID));
			id.setAnnotationInfo(entityFactory.createLEntityFeature());
			entity.getFeatures().add(id);
		}
	}

	/**
	 * Creates an attribute for an entity containing all the previous extracted
	 * metadata in respect of that attribute.
	 *
	 * @param entity
	 *            the entity
	 * @param columnMetadata
	 *            the column meta data
	 * @param section
	 *            the import section
	 */
	public void createAttribute(LEntity entity, CSVMetadata columnMetadata, XImportSection section) {
		if (entity != null) {
			LDataType dt = dataTypeMap.get(columnMetadata.getColumnType().getValue());

			LEntityAttribute attribute = entityFactory.createLEntityAttribute();

			// Reserved words are replaced first; a duplicate name then gets the count of
			// like-named features appended.
			String attributeName = generateIdentifier(ModelExtenderUtils.normalizeName(columnMetadata.getColumnName()));

			if (existsAttributeName(entity, attributeName)) {
				int offset = countAttributeNameAlike(entity, attributeName);

				attributeName += offset;
			}
			attribute.setName(attributeName);
			
			if (columnMetadata.isIdOrUuid()) {
				// int columns become an id, all others a uuid
				if(columnMetadata.getColumnType().getValue().equals(INTEGER))
					attribute.setId(true);	
				else
					attribute.setUuid(true);				
				
				// This tells the provider that a key column exists.
				metadataProvider.setIDorUUID(true);
			}

			if (columnMetadata.isADomainKey())
				attribute.setDomainKey(true);

			attribute.setType(dt);
			// An import is added only for a resolved datatype, because toFqn needs its containing
			// package.
			if(dt != null)
				OXTypeUtil.addFQNImportIfNotExists(section, toFqn(dt));

			attribute.setAnnotationInfo(entityFactory.createLEntityFeature());
			entity.getFeatures().add(attribute);
		}
	}

	/**
	 * Creates the blob mapping attribute.
	 *
	 * @param entity
	 *            the entity
	 * @param attributename
	 *            the attributename
	 * @param section
	 *            the import section
	 */
	public void createBlobMappingAttribute(LEntity entity, String attributename, XImportSection section) {
		// The name is used as given, with no reserved word or duplicate check. extendModel passes
		// a name already run through generateIdentifier.
		if (entity != null) {
			LDataType dt = dataTypeMap.get(BLOBMAPPING);
			LEntityAttribute attribute = entityFactory.createLEntityAttribute();

			attribute.setName(attributename);

			attribute.setType(dt);
			if(dt != null)
				OXTypeUtil.addFQNImportIfNotExists(section, toFqn(dt));


			LKeyAndValue properties = OSBPTypesFactory.eINSTANCE.createLKeyAndValue();
			properties.setKey("Blob");
			properties.setValue("2");
			attribute.getProperties().add(properties);
			
			attribute.setAnnotationInfo(entityFactory.createLEntityFeature());
			entity.getFeatures().add(attribute);
		}
	}

	/**
	 * After metadata analysis, we can establish relationship between the source
	 * and the target yet in the metadata are the information contained about
	 * the cascade state (think of JPA here)
	 *
	 * @param source
	 *            the source
	 * @param target
	 *            the target
	 * @param columnMetadata
	 *            the column meta data
	 */
	public void createReference(LEntity source, LEntity target, CSVMetadata columnMetadata) {
		if (source != null && target != null) {
			// create reference to the referred entity
			LEntityReference entityReference = entityFactory.createLEntityReference();

			entityReference.setAnnotationInfo(entityFactory.createLEntityFeature());
			entityReference.setType(target);

			// Unlike in createAttribute, the duplicate suffix is appended before the reserved word
			// check.
			String attributeName = ModelExtenderUtils.normalizeName(columnMetadata.getColumnName());

			if (existsAttributeName(source, attributeName)) {
				int offset = countAttributeNameAlike(source, attributeName);
				
				attributeName += offset;
			}

			entityReference.setName(generateIdentifier(attributeName));

			// The opposite is built before the reference joins the source, and createOpposite
			// links both ends to each other.
			createOpposite(source, entityReference, target, columnMetadata.getCascadeState());

			source.getFeatures().add(entityReference);
			// The named lookup attribute of the target becomes a unique entry with its own index.
			if (columnMetadata.hasALookUpAttribut()) {
				applyLookUpProperties(target, columnMetadata.getReferenceLookUpAttributName());
			}

		}
	}

	/**
	 * Creates the opposite side of a relationship. Two entities are linked
	 * bi-directionally when the 2 attribute references, each one pointing to
	 * the other, have setup opposite each others
	 *
	 * @param source
	 *            the source
	 * @param sourceRef
	 *            the source ref
	 * @param target
	 *            the target
	 * @param targetCascade
	 *            the target cascade
	 */
	private void createOpposite(LEntity source, LEntityReference sourceRef, LEntity target, boolean targetCascade) {
		if (source != null && target != null) {

			LEntityReference oppositeRef = entityFactory.createLEntityReference();
			oppositeRef.setAnnotationInfo(entityFactory.createLEntityFeature());

			// The back reference is named after the source entity. If that name is taken, "_" and
			// the count of like-named features are appended and the result is normalized again.
			String refName = ModelExtenderUtils.normalizeName(source.getName());
			if (existsAttributeName(target, refName)) {
				int offset = countAttributeNameAlike(target, refName);

				refName = ModelExtenderUtils.normalizeName(refName + "_" + offset); // Add the offset in order to get a new name to be used
			}
			/// Ensure the reference attribute name is not a reserved word
			oppositeRef.setName(generateIdentifier(refName));

			oppositeRef.setType(source);
			oppositeRef.setOpposite(sourceRef);

			// The cascade flag from the column goes on the target's side. That side holds many
			// source entities as a collection, with lower bound MANY.
			oppositeRef.setCascadeMergePersist(targetCascade);

			LMultiplicity multiplicity = typeFactory.createLMultiplicity();
			multiplicity.setLower(LLowerBound.MANY);
			oppositeRef.setMultiplicity(multiplicity);

			oppositeRef.setAsTable(true);

			target.getFeatures().add(oppositeRef);
			// This is set last, so both references end up pointing at each other.
			sourceRef.setOpposite(oppositeRef);
		}
	}

	/**
	 * Checks for the existence of attribut in an entity.
	 *
	 * @param entity
	 *            the entity
	 * @param attributname
	 *            the attributname
	 * @return true, if exists attribute name
	 */
	public boolean existsAttributeName(LEntity entity, String attributname) {
		if (entity != null && !entity.getFeatures().isEmpty()) {
			for (LEntityFeature att : entity.getFeatures()) {
				// This is an exact, case-sensitive comparison over all features, references
				// included.
				if (att.getName().equals(attributname)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Counts the features of an entity whose names start with the given name.
	 *
	 * @param entity
	 *            the entity
	 * @param attributname
	 *            the attributname
	 * @return the number of features with a name starting with attributname
	 */
	private int countAttributeNameAlike(LEntity entity, String attributname) {
		int result = 0;
		if (entity != null && !entity.getFeatures().isEmpty()) {
			for (LEntityFeature att : entity.getFeatures()) {
				// The prefix match counts the exact name too. "name", "name1" and "names" all
				// count for "name", giving 3.
				if (att.getName().startsWith(attributname)) {
					result ++;
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * This method checks whether an entity has generated a UUID attribute.
	 *
	 * @param entity
	 *            the entity
	 * @return true, if UUID attribut
	 */
	public boolean hasUUIDAttribut(LEntity entity) {
		if (entity != null && !entity.getFeatures().isEmpty()) {
			for (LEntityAttribute attribute : entity.getAttributes()) {
				if (attribute.isUuid()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * This method checks whether an entity has generated a ID attribute.
	 *
	 * @param entity
	 *            the entity
	 * @return true, if ID attribut
	 */
	public boolean hasIDAttribut(LEntity entity) {
		if (entity != null && !entity.getFeatures().isEmpty()) {
			for (LEntityAttribute attribute : entity.getAttributes()) {
				if (attribute.isId()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * With this method, will have an fqn as type of an attribute in an Entity.
	 *
	 * @param dt
	 *            the dt
	 * @return the qualified name
	 */
	private QualifiedName toFqn(LDataType dt) {
		LTypedPackage pkg = (LTypedPackage) dt.eContainer();
		String fqn = pkg.getName() + "." + dt.getName();
		// Package "org.acme.types" and datatype "String" give the segments org, acme, types,
		// String. The datatype must sit directly in an LTypedPackage.
		return QualifiedName.create(fqn.split("\\."));
	}

	/**
	 * Resolves the datatypes used by the entity and collects the entities
	 * that can be referenced.
	 *
	 * @param entityModel
	 *            the entity model
	 * @param firstPackage
	 *            the package the entity is added to
	 */
	protected void buildProperDatatypes(LEntityModel entityModel, LTypedPackage firstPackage) {

		XImportSection section = entityModel.getImportSection();
		if (section != null) {
			for (XImportDeclaration lImport : section.getImportDeclarations()) {
				String nameSpace = OXTypeUtil.getImportedName(lImport);
				for (String dt : dataTypeMap.keySet()) {
					// Imports are matched by name suffix, so an import of org.acme.types.Date
					// fills the Date key.
					if (nameSpace.endsWith(dt)) {
						LDataType dtObj = (LDataType)ModelExtenderUtils
								.findAllEObject(descs, OSBPTypesPackage.Literals.LDATA_TYPE, nameSpace);
						// Proxies are resolved against the model's resource before use.
						if(dtObj  != null && dtObj.eIsProxy()){
							dtObj = (LDataType) EcoreUtil.resolve(dtObj,entityModel.eResource());
						}
						// The value is stored even when the lookup finds nothing, so a null entry
						// is left to the best match search below.
						dataTypeMap.put(dt,dtObj);
						
					}
				}
			}
		}

		// retrieve the first package's prefix (eg org.acme.project)
		String pkgPrefix = QualifiedName.create(firstPackage.getName().split("\\.")).skipLast(1).toString();
		List<EObject> dtResult = new ArrayList<EObject>();
		ModelExtenderUtils.findAllEObjects(descs, OSBPTypesPackage.Literals.LDATA_TYPE, dtResult);
		List<LDataType> dtResultResolved = new ArrayList<LDataType>();
		for (EObject dt : dtResult) {
			dtResultResolved.add((LDataType) EcoreUtil.resolve(dt,entityModel.eResource()));
		}

		// search for best match among all datatypes taking package name and
		// data type name into account
		for (Map.Entry<String, LDataType> entrySet : dataTypeMap.entrySet()) {
			// Datatypes found through imports take precedence, and only keys still null get a best
			// match. Calling put on an existing key is no structural change, so iterating the
			// entry set stays valid.
			if (entrySet.getValue() == null) {
				dataTypeMap.put(entrySet.getKey(), findBestMatch(dtResultResolved, pkgPrefix, entrySet.getKey()));
			}
		}

		// retrieve all entities proxies in the container from which the current
		// entity is being created and put it into a reference map for next
		// usages (create opposite relationship, establish
		// cross references)
		List<EObject> list = new ArrayList<>();
		ModelExtenderUtils.findAllEObjects(descs, OSBPEntityPackage.Literals.LENTITY, list);
		for (EObject obj : list) {
			LEntity e = (LEntity) EcoreUtil2.resolve(obj,entityModel.eResource());
			// Mapped superclasses are never offered as reference targets. Entities are keyed by
			// simple name, so a later one with the same name replaces an earlier one.
			if(e != null && !e.isMappedSuperclass())
				referenceMap.put(e.getName(), e);
		}
		
		// in order to avoid self-referencing.
		EObject existingEntity = referenceMap.get(adapter.getIdentifier());		
		// Only an entity carrying the adapter identifier that sits in the target package is
		// removed. The entity built in extendModel then replaces it instead of becoming a second
		// one, and dropping it from the reference map keeps columns from pointing at it.
		if(existingEntity != null && firstPackage.getTypes().contains(existingEntity))
		{
			firstPackage.getTypes().remove(existingEntity);		
			referenceMap.remove(adapter.getIdentifier());
		}

	}

	/**
	 * Find best match for a datatype into the list of datatypes, preferring
	 * those whose package starts with the given prefix.
	 *
	 * @param dtResultResolved
	 *            the dt result resolved
	 * @param pkgPrefix
	 *            the pkg prefix
	 * @param dtName
	 *            the dt name
	 * @return the l data type
	 */
	private LDataType findBestMatch(List<LDataType> dtResultResolved, String pkgPrefix, String dtName) {
		for (LDataType dt : dtResultResolved) {
			LTypedPackage pkg = (LTypedPackage) dt.eContainer();
			// Datatypes without a package are skipped here but still considered in the name-only
			// pass.
			if (pkg == null)
				continue;
			// List order decides. For uuid, a String datatype earlier in the list wins over a uuid
			// datatype later in it, in both passes.
			if (pkg.getName().startsWith(pkgPrefix) && dt.getName().equals(dtName)) {
				return dt;
			}
			// a uuid datatype is matched by a String datatype
			if (UUID.equals(dtName) && pkg.getName().startsWith(pkgPrefix) && dt.getName().equals(STRING)) {
				return dt;

			}
		}

		// no package-conform has been found for a datatype, then search ignoring the package
		for (LDataType dt : dtResultResolved) {
			if (dt.getName().equals(dtName)) {
				return dt;
			}

			// a uuid datatype is matched by a String datatype
			if (UUID.equals(dtName) && STRING.equals(dt.getName())) {
				return dt;
			}

		}

		// nothing found
		return null;
	}

	/**
	 * Marks the named attribute of an entity as unique entry and creates an
	 * index for it.
	 *
	 * @param entity
	 *            the entity
	 * @param attrname
	 *            the attrname
	 * @return the l entity attribute, or null if none has that name
	 */
	private LEntityAttribute applyLookUpProperties(final LEntity entity, final String attrname) {
		// This takes the first attribute with exactly that name; when the target has none it
		// returns null and changes nothing.
		Optional<LEntityAttribute> op = entity.getAttributes().stream()
				.filter(p -> p.getName().equals(attrname)).findFirst();
		if (op.isPresent()) {
			LEntityAttribute attribut = op.get();
			if(!attribut.isUniqueEntry())
				attribut.setUniqueEntry(true);
			createIndexForAttribute(entity, attribut);
			return attribut;
		}
		return null;
	}

	/**
	 * Creates an index on the given attribute of an entity.
	 *
	 * @param entity
	 *            the entity
	 * @param attr
	 *            the attr
	 */
	public void createIndexForAttribute(LEntity entity, LEntityAttribute attr) {
		if(entity != null && attr != null){
			LIndex idx = entityFactory.createLIndex();
			// Attribute "code" gives the index "code_index".
			idx.setName(attr.getName().concat(ATTR_IDX_SUFFIX));
			idx.getFeatures().add(attr);
			entity.getIndexes().add(idx);
		}
	}

	/**
	 * @param identifier
	 * @return true if an identifier is database reserved, or it is reserved by a DSL, false otherwise [except: id].
	 * OSBP only allows the usage of 'id' as an identifier('id' is reserved only for OSBP)
	 */
	private static boolean isIdentifierReserved(final String identifier) {
		// "id" is never reserved. Any other word reserved by one of the databases, or by the
		// entity, datamart or data DSL, is reserved.
		if ("id".equals(identifier) || (!isIdentifierDatabaseReserved(identifier)
				&& !EntityDSLKeyword.isKeyword(identifier) && !DatamartDSLKeyword.isKeyword(identifier)
				&& !DataDSLKeyword.isKeyword(identifier))) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if is identifier database reserved.
	 *
	 * @param identifier
	 *            the identifier
	 * @return true, if is identifier database reserved
	 */
	private static boolean isIdentifierDatabaseReserved(final String identifier) {
		if (!ReservedKeywordDerby.isReserved(identifier) && !ReservedKeywordH2.isReserved(identifier)
				&& !ReservedKeywordMSSQL.isReserved(identifier) && !ReservedKeywordMYSQL.isReserved(identifier)
				&& !ReservedKeywordOracle.isReserved(identifier) && !ReservedKeywordPostgresSQL.isReserved(identifier)) {
			return false;
		}
		return true;
	}

	/**
	 * generate a unique identifier.
	 *
	 * @param identifier
	 *            the identifier
	 * @return the string
	 */
	static String generateIdentifier(final String identifier) {
		// Null or empty input yields an empty string.
		if (identifier == null || identifier.isEmpty()) {
			return "";
		}
		if (isIdentifierReserved(identifier) == false) {
			return identifier;
		}
		// This tries identifier1, identifier2 and so on until one is not reserved. "select"
		// becomes "select1" if that is free.
		int offset = 1; // we begin with 1 (identifier1...)
		String tempidentifier = identifier + (offset);
		while (isIdentifierReserved(tempidentifier)) {
			offset++; // then 2 (identifier2...)
			tempidentifier = identifier + (offset);
		}
		return tempidentifier;
	}
	
}
