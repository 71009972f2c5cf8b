package org.galrilia.eclipse.plugins.csvedit.editors;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osbp.dsl.semantic.common.types.LAttribute;
import org.eclipse.osbp.dsl.semantic.common.types.LScalarType;
import org.eclipse.osbp.dsl.semantic.common.types.impl.LDataTypeImpl;
import org.eclipse.osbp.dsl.semantic.entity.LEntity;
import org.eclipse.osbp.dsl.semantic.entity.LEntityModel;
import org.eclipse.osbp.dsl.semantic.entity.OSBPEntityPackage;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderModule;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.xtext.datainterchange.PredefinedBlobMimeTypeEnum;
import org.eclipse.osbp.xtext.oxtype.resource.ISemanticLoadingResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.resource.IResourceDescriptions;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.ui.resource.XtextResourceSetProvider;
import org.eclipse.xtext.ui.shared.SharedStateModule;
import org.pelnono.csvedit.extension.CSVAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that edits the metadata of one CSV column: ID/UUID, reference to an entity with optional
 * cascade and lookup attribute, domain key, media data, and sort order. Besides the column itself
 * it keeps the provider-wide counters and lists in step, so that the ID/UUID and domain key
 * checkboxes stay disabled while another column holds them.
 */
@SuppressWarnings("restriction")
public class SettingsDialog extends Dialog {

	/**
	 * These are null until the constructor calls injectMembers.
	 */
	@Inject
	protected XtextResourceSetProvider provider;
	@Inject
	protected IResourceDescriptions descs;

	@Inject
	protected IWorkspace workspace;
	private Injector injector;

	// MUST BE THE SAME !!!
	private static final String UUID = "ID";
	private static final String ISREF = "Reference to";
	// IMPORTANT VALUES ABOVE

	private static final String REF_MESSAGE = "Please select the entity here.";
	private static final String REF_LOOKUP_MESSAGE = "Please select the attribut here.";
	private static final String MIME_MESSAGE = "Mime type here.";
	private static final String EXT_MESSAGE = "Extension here.";
	private static final String MEDIACOLUMN_MESSAGE = "Media column name here.";
	private static final String SORT_ASCENDING = "Ascending";
	private static final String SORT_DESCENDING = "Descending";
	private static final String OPT_CASCADE = "Cascade";
	private static final String OPT_LOOKUP = "Lookup";
	private static final String OPT_DOMAINKEY = "Domain key";
	private static final String OPT_MEDIA = "Media data";
	private static final String OPT_PATH= "Path";
	private static final String LBL_MEDIAPATH = "Media path: ";

	public static final int RETURN_CODE_SORT_ASCENDING = 2;
	public static final int RETURN_CODE_SORT_DESCENDING = 3;

	private static final Logger LOGGER = LoggerFactory.getLogger(SettingsDialog.class);

	private Composite container;
	private CCombo comboEntityList;
	private CCombo comboMimeType;
	private CCombo comboExtension;
	private CCombo comboAttributeList;

	private String columntitel;
	private String path;
	private String reference;
	private String referenceLookUp;
	private String extension;
	private String mediacolname;
	private boolean isUUID;
	private boolean isRef;
	private boolean isDomainKey;
	private boolean isMedia;
	private boolean isSortAsc;
	private boolean isSortDesc;
	private boolean cascadeState;
	private boolean refLookUpState;

	private Label lblMediaPath;
	private Label lblExtension;
	private Label lblMimeType;
	private Label lblMediaColName;

	private Text txtMediaColName;

	private Button btnUuid;
	private Button btnRef;
	private Button btnRefLookUp;
	private Button btnCascade;
	private Button btnDomainKey;
	private Button btnMediaData;
	private Button btnPathChooser;

	private Group grpMetadata;
	private Group grpSorting;

	private Map<String, PredefinedBlobMimeTypeEnum> mimeAndExtensions = new HashMap<>();
	private PredefinedBlobMimeTypeEnum mimetype;
	private List<String> mextensions = Arrays.asList("bmp", "csv", "jpg", "mp3", "pdf", "txt", "xml");

	private CSVAdapter adapter;
	private CSVMetadataProvider metadataProvider;
	private CSVMetadata metadata;
	private MySelectionAdapter superlistener;

	public SettingsDialog(CSVAdapter adapter, Shell parentShell, String columnname) {
		super(parentShell);
		// Only with all three arguments present does the instance support opening the dialog.
		// Otherwise columntitel, metadataProvider and the listener stay null, and only the entity
		// check is done.
		if (adapter != null && parentShell != null && columnname != null) {

			this.columntitel = columnname;
			this.superlistener = new MySelectionAdapter();
			this.adapter = adapter;
			this.metadataProvider = adapter.getMetaDataProvider();
			// ModelExtenderModule bindings replace those of SharedStateModule. injectMembers fills
			// provider, descs and workspace, which must happen before any model lookup such as
			// hasEntity.
			injector = Guice.createInjector(
					Modules.override(new SharedStateModule()).with(new ModelExtenderModule()));
			injector.injectMembers(this);
			return;
		}

		/*
		 * If it's not instantiated, we could still configurate the model.
		 */
		else {
			this.adapter = adapter;
			injector = Guice.createInjector(
					Modules.override(new SharedStateModule()).with(new ModelExtenderModule()));
			injector.injectMembers(this);
			// Records on the adapter whether an entity named after the CSV identifier already
			// exists in the model.
			adapter.setEntityAlreadyExisting(hasEntity(adapter.getIdentifier()));
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);
		createMetaDataArea();
		createSortingArea();
		return container;
	}

	/**
	 * 
	 * @return All found existing entities
	 */
	private List<String> getEntities() {
		List<String> entities = new ArrayList<String>();
		LEntityModel entityModel = (LEntityModel) loadSemanticModel("entity");
		if (entityModel == null)
			return entities;
		final List<EObject> list = new ArrayList<>();
		// The entity model is loaded only to supply a resource for resolving the index entries.
		// Mapped superclasses, unresolved proxies and unnamed entities are skipped. Without a
		// model the list is empty.
		ModelExtenderUtils.findAllEObjects(descs, OSBPEntityPackage.Literals.LENTITY, list);
		LEntity e = null;
		for (EObject obj : list) {
			e = (LEntity) EcoreUtil2.resolve(obj, entityModel.eResource());
			if (e == null || e.isMappedSuperclass() || e.eIsProxy() || e.getName() == null)
				continue;
			entities.add(e.getName());
		}
		return entities;
	}

	/**
	 * 
	 * @return All found existing entity attributes
	 */
	private List<String> getAttributes(String entityname) {
		List<String> attributes = new ArrayList<String>();
		// Requires metadata to be set by initDialog, since the column type is read below.
		if(!CSVConstants.isStringNotEmpty(entityname))
		return attributes;
		
		LEntityModel entityModel = (LEntityModel) loadSemanticModel("entity");
		if (entityModel == null)
			return attributes;
		final List<EObject> list = new ArrayList<>();
		ModelExtenderUtils.findAllEObjects(descs, OSBPEntityPackage.Literals.LENTITY, list);
		LEntity e = null;
		LEntity entity = null;
		for (EObject obj : list) {
			e = (LEntity) EcoreUtil2.resolve(obj, entityModel.eResource());
			if (e == null || e.isMappedSuperclass() || e.eIsProxy() || e.getName() == null)
				continue;
			if(entityname.equals(e.getName())){
				entity = e;
				break;
			}
		}
		if(entity!=null){
			for(LAttribute att : entity.getAttributes()){
				LScalarType typeRef = att.getType();
				String type = null;
				if(typeRef instanceof LDataTypeImpl)
					type = ((LDataTypeImpl) typeRef).getJvmTypeReference().getIdentifier();
					
				// Attributes offered for lookup depend on the column type. INT columns get Integer
				// attributes, TEXT columns get String attributes, and UUID columns get every
				// attribute. The type stays null for non-LDataTypeImpl types, so those attributes
				// only appear for UUID columns.
				if(metadata.getColumnType().equals(ModelExtenderUtils.DataType.INT) && Integer.class.getName().equals(type))
					attributes.add(att.getName());
				else if(metadata.getColumnType().equals(ModelExtenderUtils.DataType.UUID) ||
						(metadata.getColumnType().equals(ModelExtenderUtils.DataType.TEXT) && String.class.getName().equals(type)))
					attributes.add(att.getName());
			}
			return attributes;
		}
		return attributes;
	}


	/**
	 * 
	 * @return Checks whether the given entityname has been already taken over
	 */
	public boolean hasEntity(String entityName) {
		return getEntities().contains(entityName);
	}

	/**
	 * 
	 * @param extension
	 * @return Returns the actual architecture xtext model as an EObject model
	 */
	@SuppressWarnings("unchecked")
	protected <A extends EObject> A loadSemanticModel(String extension) {
		IProject project = null;
		URI entityDSLURI = null;
		String projectModelFile = null;
		String projectPath = adapter.getModelPath(extension);
		if (projectPath != null) {
			URI path = URI.createFileURI(projectPath);
			// search for the real model file
			for (IProject proj : workspace.getRoot().getProjects()) {
				String modelFile = null;
				// The project is the last decoded path segment equal to a project name, and modelFile
				// collects the segments after it. Example: path /ws/projA/models/x.entity with
				// project projA gives modelFile "/models/x.entity" and the platform URI
				// "/projA/models/x.entity". The first project whose name occurs in the path wins.
				for (int segmentIndex = 0; segmentIndex < path.segmentCount(); segmentIndex++) {
					if (modelFile != null)
						modelFile += "/" + path.segment(segmentIndex);
					if (proj.getName().equals(URI.decode(path.segment(segmentIndex)))) {
						project = proj;
						modelFile = "";
					}
				}
				if (modelFile != null) {
					projectModelFile = modelFile;
					break;
				}
			}
		}
		if (project != null) {
			entityDSLURI = URI.createPlatformResourceURI(project.getFullPath().toString() + projectModelFile, false);
			final XtextResourceSet rs = (XtextResourceSet) provider.get(project);
			Resource entityResource = rs.getResource(entityDSLURI, true);
			try {
				// A failed load yields null, which getEntities and getAttributes treat as an empty
				// result.
				entityResource.load(null);
			} catch (IOException e) {
				return null;
			}

			A entityModel = (A) getSemanticElement(entityResource);
			return entityModel;
		}
		return null;
	}

	public static EObject getSemanticElement(final Resource resource) {
		if (resource instanceof ISemanticLoadingResource) {
			return ((ISemanticLoadingResource) resource).getSemanticElement();
		}
		// Without a semantic-loading resource, the first root is the model. An empty resource
		// makes get(0) throw IndexOutOfBoundsException.
		return resource.getContents().get(0);
	}

	/**
	 * Initializes the main dialog
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		// Maps each mime type display name back to its enum, for the mime type combo listener.
		// configureShell runs before createDialogArea, so the map is filled before the combo
		// exists.
		for (PredefinedBlobMimeTypeEnum type : PredefinedBlobMimeTypeEnum.VALUES) {
				mimeAndExtensions.put(type.getName(), type);
		}
		
		newShell.setText("SETTINGS COLUMN ["+ columntitel +"]");
		// The fixed size and position go with the absolute widget positions used in the metadata
		// group.
		newShell.setLocation(600, 300);
		newShell.setSize(420, 400);
		GridData myGrid = new GridData(SWT.BEGINNING, SWT.CENTER, true, true);
		newShell.setLayoutData(myGrid);
		newShell.setFocus();
	}

	/**
	 * Initialise the dialog with all found metadata
	 */
	private void initDialog(){
		metadata = metadataProvider.getCSVMetadata(columntitel);
	
		// Without stored metadata or a column type, the widgets keep their creation defaults.
		if(metadata != null && metadata.getColumnType() != null){
			setUUID(metadata.isIdOrUuid());
			setRef(metadata.isAReference());
			setReference(metadata.getReference());
			setCascadeState(metadata.getCascadeState());
			setRefLookUpState(metadata.getRefLookUpState());
			setReferenceLookUpAttributName(metadata.getReferenceLookUpAttributName());
			setDomainKey(metadata.isADomainKey());
			setMedia(metadata.isAMedia());
			setPath(metadata.getMediapath());
			setMediaColumnName(metadata.getMediaColumnName());
			setMimetype(metadata.getMimetype());
			setExtension(metadata.getExtension());
			
			// INT columns can be an ID or a reference, but never a domain key or media data.
			if(metadata.getColumnType().equals(ModelExtenderUtils.DataType.INT)){
				if(metadata.isAReference()){
					this.btnRef.setEnabled(true);
					this.btnRef.setSelection(isReference());
					this.comboEntityList.setEnabled(true);
					this.comboEntityList.setText(getReference());
					this.btnCascade.setEnabled(true);
					this.btnCascade.setSelection(getCascadeState());
					this.btnRefLookUp.setEnabled(true);
					if(this.hasReferenceLookUp()){
						this.btnRefLookUp.setSelection(true);
						this.comboAttributeList.setEnabled(true);
						this.comboAttributeList.setItems(getAttributes(getReference()).toArray(new String[0]));
						this.comboAttributeList.setText(getReferenceLookUpAttributName());
					}
					this.btnUuid.setEnabled(false);
				}
				else if (metadata.isIdOrUuid()){
					setUUID(true);
					this.btnUuid.setSelection(true);
					this.btnRef.setEnabled(false);
				}
				else{
					setReference(""); // avoid null
					setReferenceLookUpAttributName("");// avoid null
					this.btnRef.setEnabled(true);
					// The ID checkbox is disabled while another column already counts as ID/UUID,
					// or while a reference with a lookup attribute exists.
					if (metadataProvider.getUuidAttributesCount() == 1 || metadataProvider.getIdAttributesCount() == 1 || metadataProvider.getAmountOfRefWithLookUpAttrName() == 1)
						this.btnUuid.setEnabled(false);
					 else
						this.btnUuid.setEnabled(true);
				}
				this.btnDomainKey.setEnabled(false);
				this.btnMediaData.setEnabled(false);
			}
			
			else if(metadata.getColumnType().equals(ModelExtenderUtils.DataType.UUID) || metadata.getColumnType().equals(ModelExtenderUtils.DataType.TEXT)){
				if(metadata.isAReference()){
					this.btnRef.setEnabled(true);
					this.btnRef.setSelection(true);
					this.comboEntityList.setEnabled(true);
					this.comboEntityList.setText(getReference());
					this.btnCascade.setEnabled(true);
					this.btnCascade.setSelection(getCascadeState());
					this.btnRefLookUp.setEnabled(true);
					if(this.hasReferenceLookUp()){
						this.btnRefLookUp.setSelection(true);
						this.comboAttributeList.setEnabled(true);
						this.comboAttributeList.setItems(getAttributes(getReference()).toArray(new String[0]));
						this.comboAttributeList.setText(getReferenceLookUpAttributName());
					}
					this.btnUuid.setEnabled(false);
					this.btnDomainKey.setEnabled(false);
					this.btnMediaData.setEnabled(false);
				}
				else
					if(metadata.isIdOrUuid()){
						this.btnUuid.setEnabled(true);
						this.btnUuid.setSelection(true);
						this.btnRef.setEnabled(false);
						this.btnDomainKey.setEnabled(false);
						this.btnMediaData.setEnabled(false);
					}
					else
					if(metadata.isADomainKey()){
						this.btnDomainKey.setEnabled(true);
						this.btnDomainKey.setSelection(metadata.isADomainKey());
						this.btnUuid.setEnabled(false);
						this.btnRef.setEnabled(false);
						this.btnMediaData.setEnabled(false);
					}
					else
					if(metadata.isAMedia()){
						this.btnMediaData.setSelection(isMedia());				
						
						//set path
						if(getPath() != null && !getPath().isEmpty()){
							setPath(getPath());
							lblMediaPath.setText(LBL_MEDIAPATH+getPath());
						}
						
						//set mimetype
						if(getMimetype() != null)
							comboMimeType.setText(getMimetype().getName());
						
						//set extension
						if(getExtension() != null && !getExtension().isEmpty())
							comboExtension.setText(getExtension());
						
						//set mediacolname
						if(getMediaColumnName() != null && !getMediaColumnName().isEmpty())
							txtMediaColName.setText(getMediaColumnName());
						
						this.btnUuid.setEnabled(false);
						this.btnRef.setEnabled(false);
						this.btnDomainKey.setEnabled(false);
					}
					else{
						setReference("");// avoid null
						setReferenceLookUpAttributName("");// avoid null
						this.btnRef.setEnabled(true);
						if (metadataProvider.getUuidAttributesCount() == 1 || metadataProvider.getIdAttributesCount() == 1 || metadataProvider.getAmountOfRefWithLookUpAttrName() == 1)
							this.btnUuid.setEnabled(false);
						 else
							this.btnUuid.setEnabled(true);
						if(!metadata.isADomainKey()){
							// The domain key checkbox stays enabled only while no column holds the
							// domain key.
							if(metadataProvider.getDomainKeyCount()==1)
								this.btnDomainKey.setEnabled(false);
						}
					}
			}
			else{
				// Column types other than INT, UUID and TEXT cannot take any of these options.
				this.btnRef.setEnabled(false);
				this.btnUuid.setEnabled(false);
				this.btnDomainKey.setEnabled(false);
				this.btnMediaData.setEnabled(false);
			}
		}
	}

	/**
	 * Every button built here reports to the shared listener, which dispatches on label text or
	 * identity.
	 */
	private Button createButton(Composite parent, String buttonid, int type) {
		Button button = new Button(parent, type);
		button.setText(buttonid);
		button.addSelectionListener(superlistener);
		return button;
	}

	/**
	 * Creates the main metadata area
	 */
	private void createMetaDataArea() {
		// The group has no layout. Its children are placed by the setLocation calls below and
		// sized by pack, so moving a widget means changing its coordinates there.
		grpMetadata = new Group(container, SWT.SHADOW_IN);
		grpMetadata.setText("Metadata Options");

		btnUuid = createButton(grpMetadata, UUID, SWT.CHECK);
		btnRef = createButton(grpMetadata, ISREF, SWT.CHECK);
		btnDomainKey = createButton(grpMetadata, OPT_DOMAINKEY, SWT.CHECK);
		btnMediaData = createButton(grpMetadata, OPT_MEDIA, SWT.CHECK);
		btnPathChooser = createButton(grpMetadata, OPT_PATH, SWT.PUSH);
		btnPathChooser.setEnabled(false);

		lblMediaPath = new Label(grpMetadata, SWT.NONE);
		lblMediaPath.setText(LBL_MEDIAPATH);
		lblMediaPath.setEnabled(false);

		List<String> mtypes = new ArrayList<String>();
		for (PredefinedBlobMimeTypeEnum type : PredefinedBlobMimeTypeEnum.VALUES) {
			mtypes.add(type.getName());
		}

		/*
		 * Mime-type selection
		 */
		lblMimeType = new Label(grpMetadata, SWT.NONE);
		lblMimeType.setText("Mime type");
		lblMimeType.setEnabled(false);

		comboMimeType = new CCombo(grpMetadata, SWT.READ_ONLY);
		comboMimeType.setEnabled(false);
		comboMimeType.setItems(mtypes.toArray(new String[0]));
		comboMimeType.setText(MIME_MESSAGE);
		comboMimeType.addSelectionListener(superlistener);

		/*
		 * Extension selection
		 */
		lblExtension = new Label(grpMetadata, SWT.NONE);
		lblExtension.setText("Extension");
		lblExtension.setEnabled(false);

		comboExtension = new CCombo(grpMetadata, SWT.READ_ONLY);

		comboExtension.setEnabled(false);
		comboExtension.setEditable(true);
		comboExtension.setText(EXT_MESSAGE);
		comboExtension.setItems(mextensions.toArray(new String[0]));
		comboExtension.addSelectionListener(superlistener);

		/*
		 * mediacolumn name
		 */
		lblMediaColName = new Label(grpMetadata, SWT.NONE);
		lblMediaColName.setText("Column name");
		lblMediaColName.setEnabled(false);

		txtMediaColName = new Text(grpMetadata, SWT.SINGLE);
		// The default text is set before the modify listener is added, so it does not reach
		// mediacolname. The field keeps whatever initDialog loaded (possibly null) until the user
		// edits the text.
		txtMediaColName.setText("media");
		txtMediaColName.setEnabled(false);
		txtMediaColName.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				setMediaColumnName(txtMediaColName.getText());
			}
		});

		/*
		 * Reference to selection. First parse the model for not used entities.
		 */
		List<String> references = getEntities();
		// Offer only entities not yet referenced by any column and not the CSV's own entity, but
		// keep this column's current reference selectable. Example: entities [A, B, C], references
		// in use [B], identifier C, this column references B, giving [A, B].
		CSVMetadataProvider metaprovider = adapter.getMetaDataProvider();
		CSVMetadata columnMetadata = metaprovider.getCSVMetadata(columntitel);
		references.removeAll(metaprovider.getListOfReferences());
		// don't reference itself
		if (references.contains(adapter.getIdentifier()))
			references.remove(adapter.getIdentifier());
		// if the column has already been a reference then add this reference
		if (columnMetadata != null && columnMetadata.isAReference())
			if(metaprovider.getListOfReferences().contains(columnMetadata.getReference()))
				references.add(columnMetadata.getReference());
		
		comboEntityList = new CCombo(grpMetadata, SWT.READ_ONLY);
		comboEntityList.setItems(references.toArray(new String[0]));
		comboEntityList.setText(REF_MESSAGE);
		comboEntityList.addSelectionListener(superlistener);
		comboEntityList.setEnabled(false);

		// The listener matches cascade and lookup by identity, so their label text does not take
		// part in dispatch.
		btnCascade = createButton(grpMetadata, "", SWT.CHECK);
		btnCascade.setEnabled(false);
		btnCascade.setText(OPT_CASCADE);

		/*
		 * Reference look up attribut name
		 */
		comboAttributeList = new CCombo(grpMetadata, SWT.READ_ONLY);
		comboAttributeList.setText(REF_LOOKUP_MESSAGE);
		comboAttributeList.addSelectionListener(superlistener);
		comboAttributeList.setEnabled(false);
	
		btnRefLookUp = createButton(grpMetadata, "", SWT.CHECK);
		btnRefLookUp.setEnabled(false);
		btnRefLookUp.setText(OPT_LOOKUP);
		
		/*
		 * Layout for the metadata area
		 */
		btnUuid.setLocation(10, 25);
		btnRef.setLocation(10, 60);
		comboEntityList.setLocation(100, 60);
		btnCascade.setLocation(300, 60);
		comboAttributeList.setLocation(100, 80);
		btnRefLookUp.setLocation(300, 80);
		btnDomainKey.setLocation(10, 100);
		btnMediaData.setLocation(10, 135);
		btnPathChooser.setLocation(110, 130);
		lblMediaPath.setLocation(20, 170);
		lblMimeType.setLocation(20, 200);
		comboMimeType.setLocation(100, 200);
		lblExtension.setLocation(230, 200);
		comboExtension.setLocation(300, 200);
		lblMediaColName.setLocation(50, 230);
		txtMediaColName.setLocation(150, 230);

		// Must run after every widget exists, because it sets their state. It also fills the
		// metadata field, which getAttributes needs for the column type.
		initDialog();

		// Packing happens after initDialog so each widget is sized to the text initDialog may have
		// put into it (reference, media path, mime type, extension).
		btnUuid.pack();
		btnRef.pack();
		btnDomainKey.pack();
		btnMediaData.pack();
		lblMimeType.pack();
		comboMimeType.pack();
		lblExtension.pack();
		comboExtension.pack();
		btnPathChooser.pack();
		lblMediaPath.pack();
		comboEntityList.pack();
		btnCascade.pack();
		comboAttributeList.pack();
		btnRefLookUp.pack();
		lblMediaColName.pack();
		txtMediaColName.pack();

	}
	public void showPathDialog() {
		DirectoryDialog directoryDialog = new DirectoryDialog(getShell());
		String result = directoryDialog.open();
		if (result != null) {
			// Converts the chosen directory into a file URI and back into a plain, decoded path.
			// Example: "C:\data\media" becomes "file:/C:/data/media", then "C:/data/media", and
			// "/my data" stays "/my data". On cancel the dialog returns null and the stored path is left
			// unchanged.
			result = CSVConstants.toPlainPath(URI.createFileURI(result).toString());
			result = (result == null || result.isEmpty() ? null:result);
			setPath(result);
			lblMediaPath.setText(LBL_MEDIAPATH+getPath());
			lblMediaPath.pack();
		}
	}
	/**
	 * Creates the main sorting area
	 */
	private void createSortingArea() {
		grpSorting = new Group(container, SWT.SHADOW_IN);
		grpSorting.setText("Sorting Options");

		// Radio buttons in one group exclude each other. If neither is chosen, both sort flags
		// stay false and OK is returned unchanged.
		Button asc = new Button(grpSorting, SWT.RADIO);
		asc.setText(SORT_ASCENDING);
		asc.setLocation(15, 25);

		Button desc = new Button(grpSorting, SWT.RADIO);
		desc.setText(SORT_DESCENDING);
		desc.setLocation(120, 25);

		asc.addSelectionListener(superlistener);
		desc.addSelectionListener(superlistener);

		asc.pack();
		desc.pack();
	}

	/**
	 * An empty string counts as no reference, so the "" that initDialog stores means none.
	 */
	public boolean hasReference() {
		return CSVConstants.isStringNotEmpty(this.getReference());
	}	
	
	public boolean hasReferenceLookUp() {
		return CSVConstants.isStringNotEmpty(this.getReferenceLookUpAttributName());
	}	
	
	/**
	 * Creates the report and writes all changes to the column metadata
	 */
	protected void okPressed() {
		// The checks run in order, and only the first failing rule is shown. After they all pass:
		// a reference implies a non-empty entity name, and media implies a non-empty path, a mime
		// type and an extension. The save branches below rely on this, for example when comparing
		// getPath().
		LOGGER.info("Configuration Report-Start: File[{}] Column[{}]", adapter.getCsvName(), columntitel);
		/*
		 * Parsing with 'Reference to' selection. If setup is not valid then it
		 * will show a message. 1. If the property 'reference to' has been
		 * checked without any reference entity.
		 */

		if (isReference() && !hasReference())
			showMessage("You haven't selected any valid reference yet. Please do it first then try again.");
		/*
		 * 2. If the lookup has been checked for a valid reference but no
		 * lookup attribute has been selected.
		 */
		else if (isReference() && hasReference() && getRefLookUpState() && !hasReferenceLookUp())
			showMessage("You haven't selected any valid lookup attribut yet. Please do it first then try again.");
		/*
		 * 3. If the column has been marked as a media data without any watch
		 * folder property.
		 */
		else if (isMedia() && (getPath() == null || (getPath() != null && getPath().isEmpty())))
			showMessage("You haven't selected a path. Please do it first then try again.");
		/*
		 * 4. If the column has been marked as a media data without any mime
		 * type.
		 */
		else if (isMedia() && getMimetype() == null)
			showMessage("You haven't selected the mime type. Please do to continue.");
		/*
		 * 5. If the column has been marked as a media data without any file
		 * extension.
		 */
		else if ((isMedia() && getExtension() == null)
				|| (getExtension() != null && getExtension().isEmpty()))
			showMessage("You haven't selected the file extension. Please do it first then try again.");
		/*
		 * 6. If the media column name has already been existed for another column.
		 */
		else if (isMedia() && getMediaColumnName() != null && existColumnName(ModelExtenderUtils.normalizeName(getMediaColumnName()))
				&& !getMediaColumnName().equals(metadata.getMediaColumnName()))
			showMessage("Then media column name you've chosen is already in use. Change it first then try again.");
		/*
		 * Save column settings. Report as well.
		 */
		else {

			// actual data
			CSVMetadata metadata = metadataProvider.getCSVMetadata(columntitel);
			// The counters are read once, before any branch runs, and each branch derives the new
			// values from these snapshots, unless it changes one counter twice. Only the first
			// matching branch applies, so one press changes the ID, reference and domain key state
			// in at most one way.
			int uuidAttributesCount = metadataProvider.getUuidAttributesCount();
			int idAttributesCount = metadataProvider.getIdAttributesCount();
			int referenceCount = metadataProvider.getAmountOfReferences();
			int refWithLookUpAttrCount = metadataProvider.getAmountOfRefWithLookUpAttrName();

			// The column newly becomes the ID. Any reference it held (together with its lookup
			// count) and any domain key are released first, because ID excludes both. INT columns
			// are counted as ID, all other column types as UUID.
			if(isUuid() && !metadata.isIdOrUuid() && ((uuidAttributesCount < 1 && idAttributesCount < 1))){
				boolean typeint = metadata.getColumnType().name().equals(ModelExtenderUtils.DataType.INT.name());
				if(metadata.isAReference()){
					metadataProvider.setAmountOfReferences(referenceCount - 1);
					metadataProvider.getListOfReferences().remove(metadata.getReference());
					if(metadata.hasALookUpAttribut())
						metadataProvider.setAmountOfRefWithLookUpAttrName(refWithLookUpAttrCount - 1);
					LOGGER.info("Report: Reference to [{}] removed!", metadata.getReference());
				}
				
				if(metadata.isADomainKey()){
					metadataProvider.setDomainKeyCount(metadataProvider.getDomainKeyCount() - 1);
					metadataProvider.setColumnWithDomainKeyProperty(null);
					LOGGER.info("Report: Domain key [{}] removed!",columntitel);
				}
					
				metadataProvider.setColumnWithIdProperty(columntitel);
				if (typeint){
					metadataProvider.setIdAttributesCount(idAttributesCount + 1);
					LOGGER.info("Report: Id [{}] added!",columntitel);
				}
				else{
					metadataProvider.setUuidAttributesCount(uuidAttributesCount + 1);
					LOGGER.info("Report: Uuid [{}] added!",columntitel);
				}
				setMetadata(metadata);
			}
			/*
			 * 2. If the column is already UUID/ID then user could not override the UUID property. Causing a error massage.
			 */
			else if (isUuid() && !metadata.isIdOrUuid() && (uuidAttributesCount == 1 || idAttributesCount == 1)){
				final String errormsg = String.format("You can only select one column as ID. Please uncheck the id property from the column [%s] first, then try again.",
						metadataProvider.getColumnWithIdProperty()); 
				showMessage(errormsg);
				LOGGER.error(errormsg);
				LOGGER.info("Report: No configuration changes!");
			}
			/*
			 * 3. If the column is already UUID/ID and the property has been overriden. The result would be like suspended is every status before 3.
			 */
			else if(!isUuid() && metadata.isIdOrUuid() && ((uuidAttributesCount == 1 || idAttributesCount == 1))){
				boolean typeint = metadata.getColumnType().name().equals(ModelExtenderUtils.DataType.INT.name());
				metadataProvider.setColumnWithIdProperty(null);
				if (typeint){
					metadataProvider.setIdAttributesCount(idAttributesCount - 1);
					LOGGER.info("Report: Id [{}] removed!",columntitel);
				}
				else{
					metadataProvider.setUuidAttributesCount(uuidAttributesCount - 1);				
					LOGGER.info("Report: Uuid [{}] removed!",columntitel);
				}
				if(isReference()){
					metadataProvider.setAmountOfReferences(referenceCount + 1);
					if(hasReferenceLookUp())
						metadataProvider.setAmountOfRefWithLookUpAttrName(refWithLookUpAttrCount + 1);
					metadataProvider.getListOfReferences().add(getReference());
					LOGGER.info("Report: New reference added to [{}]!", getReference());
				}
				if(isDomainKey()){
					metadataProvider.setDomainKeyCount(metadataProvider.getDomainKeyCount() + 1);
					metadataProvider.setColumnWithDomainKeyProperty(columntitel);
					LOGGER.info("Report: Domain key [{}] added!",columntitel);
				}
				setMetadata(metadata);
			}
			/*
			 * 11. if entity has been already referenced to another one and now the property changes, Override the reference.
			 */		
			else if(isReference() && metadata.isAReference() && !getReference().equals(metadata.getReference())){
				metadataProvider.getListOfReferences().remove(metadata.getReference());
				if(metadata.hasALookUpAttribut())
					metadataProvider.setAmountOfRefWithLookUpAttrName(refWithLookUpAttrCount - 1);
				metadataProvider.getListOfReferences().add(getReference());
				if(hasReferenceLookUp())
					metadataProvider.setAmountOfRefWithLookUpAttrName(metadataProvider.getAmountOfRefWithLookUpAttrName() + 1);
				LOGGER.info("Report: Reference [{}] overriden to [{}]!", metadata.getReference(), getReference());
				setMetadata(metadata);
			}
			/*
			 * 12. if a new reference has been applied.
			 */
			else if(isReference()  && !metadata.isAReference()){
					metadataProvider.setAmountOfReferences(referenceCount + 1);
					if(hasReferenceLookUp())
					metadataProvider.setAmountOfRefWithLookUpAttrName(refWithLookUpAttrCount + 1);
					if(metadata.isIdOrUuid()){
						boolean typeint = metadata.getColumnType().name().equals(ModelExtenderUtils.DataType.INT.name());
						metadataProvider.setColumnWithIdProperty(null);
						if (typeint){
							metadataProvider.setIdAttributesCount(idAttributesCount - 1);
							LOGGER.info("Report: Id [{}] removed!",columntitel);
						}
						else{
							metadataProvider.setUuidAttributesCount(uuidAttributesCount - 1);				
							LOGGER.info("Report: Uuid [{}] removed!",columntitel);
						}
					}
					if(metadata.isADomainKey()){
						metadataProvider.setDomainKeyCount(metadataProvider.getDomainKeyCount() - 1);
						metadataProvider.setColumnWithDomainKeyProperty(null);
						LOGGER.info("Report: Domain key [{}] removed!",columntitel);
					}
					LOGGER.info("Report: New reference added to [{}]!", getReference());
					metadataProvider.getListOfReferences().add(getReference());
					setMetadata(metadata);
			}
			/*
			 * 13. if the column has been a reference and the property has been overriden.
			 */
			else if(!isReference() && metadata.isAReference()){
					metadataProvider.setAmountOfReferences(referenceCount - 1);
					if(metadata.hasALookUpAttribut())
					metadataProvider.setAmountOfRefWithLookUpAttrName(refWithLookUpAttrCount - 1);
					if(isUuid()){
						boolean typeint = metadata.getColumnType().name().equals(ModelExtenderUtils.DataType.INT.name());
						metadataProvider.setColumnWithIdProperty(columntitel);
						if (typeint){
							metadataProvider.setIdAttributesCount(idAttributesCount + 1);
							LOGGER.info("Report: Id [{}] added!",columntitel);
						}
						else{
							metadataProvider.setUuidAttributesCount(uuidAttributesCount + 1);				
							LOGGER.info("Report: Uuid [{}] added!",columntitel);
						}
					}
					if(isDomainKey()){
						metadataProvider.setDomainKeyCount(metadataProvider.getDomainKeyCount() + 1);
						metadataProvider.setColumnWithDomainKeyProperty(columntitel);
						LOGGER.info("Report: Domain key [{}] added!",columntitel);
					}
					LOGGER.info("Report: Reference to [{}] removed!", metadata.getReference());
					metadataProvider.getListOfReferences().remove(metadata.getReference());
					setMetadata(metadata);
			}
			/*
			 * 14. if the column is a new domain key property.
			 */
			else if(isDomainKey() && !metadata.isADomainKey() && metadataProvider.getDomainKeyCount() < 1){
				metadataProvider.setDomainKeyCount(metadataProvider.getDomainKeyCount() + 1);	
				metadataProvider.setColumnWithDomainKeyProperty(columntitel);
				setMetadata(metadata);
				LOGGER.info("Report: Domain key [{}] added!",columntitel);
			}
			/*
			 * 15. if another column has already been a domain key property and a new one has been selected then user could not override the property but only remove it first.
			 */
			else if(isDomainKey() && !metadata.isADomainKey() && metadataProvider.getDomainKeyCount() == 1){
				final String errormsg = String.format("You can only select one column as domain key. Please uncheck the domain key property from the column [%s] first, then try again.",
						metadataProvider.getColumnWithDomainKeyProperty()); 
				showMessage(errormsg);
				LOGGER.error(errormsg);
				LOGGER.info("Report: No configuration changes!");
			}
			/*
			 * 16. if the column has already been a domain key property and the property has been suppressed.
			 */
			else if(!isDomainKey() && metadata.isADomainKey() && metadataProvider.getDomainKeyCount() == 1){
				metadataProvider.setDomainKeyCount(metadataProvider.getDomainKeyCount() - 1);
				metadataProvider.setColumnWithDomainKeyProperty(null);
				LOGGER.info("Report: Domain key [{}] removed!",columntitel);
				setMetadata(metadata);
			}
			/*
			 * 17. if the column is a new media data property.
			 */
			else if(isMedia()){
				// Media column names are stored normalized, matching the lookup done by
				// existColumnName in validation rule 6.
				if(!metadata.isAMedia()){
					LOGGER.info("Report: Media property [{}] added!",columntitel);
					if(CSVConstants.isStringNotEmpty(getMediaColumnName()) && !getMediaColumnName().equals(MEDIACOLUMN_MESSAGE))// collision
						metadataProvider.getListOfColName().add(ModelExtenderUtils.normalizeName(getMediaColumnName()));
				}
				else if(metadata.isAMedia() && !getPath().equals(metadata.getMediapath())){
					// Only when the media path changed is the column name re-registered. The old
					// name is dropped before the new normalized one is added.
					if(CSVConstants.isStringNotEmpty(getMediaColumnName()) && !getMediaColumnName().equals(MEDIACOLUMN_MESSAGE)){// collision
						if(!getMediaColumnName().equals(metadata.getMediaColumnName()))
							metadataProvider.getListOfColName().remove(ModelExtenderUtils.normalizeName(metadata.getMediaColumnName()));
						metadataProvider.getListOfColName().add(ModelExtenderUtils.normalizeName(getMediaColumnName()));
					}
					LOGGER.info("Report: Media property [{}] overriden!",columntitel);
				}
				setMetadata(metadata);
			}
			/*
			 * 18. if the column is a new media data property and now the data has been suppressed.
			 */
			else if(!isMedia() && metadata.isAMedia()){
				if(CSVConstants.isStringNotEmpty(metadata.getMediaColumnName()))// collision
					metadataProvider.getListOfColName().remove(ModelExtenderUtils.normalizeName(metadata.getMediaColumnName()));
				LOGGER.info("Report: Media property [{}] removed!",columntitel);
				setMetadata(metadata);
			}		
			else{
				// No role changed, but the cascade, lookup and sort options are stored; a lookup that
				// comes or goes is counted.
				if(isReference() && hasReferenceLookUp() != metadata.hasALookUpAttribut())
					metadataProvider.setAmountOfRefWithLookUpAttrName(refWithLookUpAttrCount + (hasReferenceLookUp() ? 1 : -1));
				LOGGER.info("Report: No id, reference, domain key or media changes!");
				setMetadata(metadata);
			}
			// Reached after every branch above, including the two that only show an error, so the
			// dialog closes on each of them. The overridden setReturnCode closes the window and
			// turns OK into a sort code when a sort option was chosen. The validation failures
			// above return without setting a code, so the dialog stays open for correction.
			setReturnCode(Dialog.OK);
			LOGGER.info("Report-End: {} ", metadata);
		}
	}

	/**
	 * 
	 * @param mediacolumnname
	 * @return Checks whether the media column has not already been taken
	 */
	private boolean existColumnName(String mediacolumnname) {
		return metadataProvider.getListOfColName().contains(mediacolumnname);
	}

	/**
	 * Initialise the column metadata with new values
	 * @param metadata
	 */
	private void setMetadata(CSVMetadata metadata) {
		// Copies the dialog state into the column metadata. Reference, lookup and media values are
		// stored only when set, and null otherwise, so stale values are cleared.
		metadata.setADomainKey(isDomainKey());
		metadata.setIdOrUuid(isUuid());
		metadata.setReferenceTo(hasReference()?getReference():null);
		metadata.setReferenceLookUpAttributName(hasReferenceLookUp()?getReferenceLookUpAttributName():null);
		metadata.setAMedia(isMedia());
		metadata.setMediapath(isMedia()?getPath():null);
		metadata.setExtension(isMedia()?getExtension():null);
		metadata.setMimetype(isMedia()?getMimetype():null);
		metadata.setCascadeState(getCascadeState());
		// The placeholder text written into the media column name field is not stored as a name.
		metadata.setMediaColumnName(CSVConstants.isStringNotEmpty(getMediaColumnName())&& !getMediaColumnName().equals(MEDIACOLUMN_MESSAGE)?getMediaColumnName():null);// collision
		metadata.setSortAsc(isSortAsc());
		metadata.setSortDesc(isSortDesc());
	}

	/**
	 * Shows an information message
	 * @param message
	 */
	private void showMessage(final String message) {
		final MessageBox box = new MessageBox(getShell(), SWT.ICON_WARNING);
		box.setText("Information");
		box.setMessage(message);
		box.open();
	}

	/**
	 * Custom return code. Only ok, cancel and return code 2 for sorting ascending, 3 for sorting descending
	 * is enabled to use.
	 */
	@Override
	protected void setReturnCode(int code) {
		// Only OK and CANCEL are stored. OK becomes RETURN_CODE_SORT_ASCENDING (2) or
		// RETURN_CODE_SORT_DESCENDING (3) when a sort radio was selected. Any other code is
		// ignored, but every call closes the dialog.
		if (code == Dialog.CANCEL)
			super.setReturnCode(code);
		else if (code == Dialog.OK)
			if (isSortAsc())
				super.setReturnCode(RETURN_CODE_SORT_ASCENDING);
			else if (isSortDesc())
				super.setReturnCode(RETURN_CODE_SORT_DESCENDING);
			else
				super.setReturnCode(code);

		close();
	}

	/**
	 * Updates metadata field. If the property 'Media data' is selected then it
	 * will activate all associated fields.
	 */
	public void updateMediadataFields() {
		// Media data excludes ID, reference, cascade, lookup and domain key, so their widgets and
		// values are reset. When unchecked, the ID and domain key options come back only if no
		// other column holds them.
		if (isMedia()) {
			btnPathChooser.setEnabled(true);
			lblMediaPath.setEnabled(true);
			lblMimeType.setEnabled(true);
			comboMimeType.setEnabled(true);
			lblExtension.setEnabled(true);
			comboExtension.setEnabled(true);
			lblMediaColName.setEnabled(true);
			txtMediaColName.setEnabled(true);

			// MAIN DISABLING PROPERTIES IF MEDIA HAS BEEN SELECTED!!!

			// disable uuid
			btnUuid.setEnabled(false); // disable button
			btnUuid.setSelection(false); // uncheck button

			// disable reference
			btnRef.setEnabled(false);// disable button
			btnRef.setSelection(false); // uncheck button
			comboEntityList.setEnabled(false); // disable entity list
			comboEntityList.setText(REF_MESSAGE); // text message
			setReference(null);// remove reference

			// disable cascade
			btnCascade.setEnabled(false);// disable button
			btnCascade.setSelection(false);// uncheck button

			// disable lookup
			comboAttributeList.setEnabled(false);// disable entity list
			comboAttributeList.setText(REF_LOOKUP_MESSAGE); // text message
			setRefLookUpState(false);// set state to false
			setReferenceLookUpAttributName(null); // set attribut name to null
			btnRefLookUp.setEnabled(false);
			btnRefLookUp.setSelection(false);

			// disable domain key
			btnDomainKey.setEnabled(false);// disable button
			btnDomainKey.setSelection(false);// uncheck button
		} else {
			// MAIN DISABLING PROPERTIES IF MEDIA HAS NO LONGER BEEN SELECTED!!!

			btnMediaData.setSelection(false);
			btnPathChooser.setEnabled(false);
			lblMediaPath.setEnabled(false);
			lblMediaPath.setText(LBL_MEDIAPATH);
			setPath(null); // remove old path
			lblMimeType.setEnabled(false);
			comboMimeType.setEnabled(false);
			comboMimeType.setText(MIME_MESSAGE);
			setMimetype(null); // remove mimetype
			lblExtension.setEnabled(false);
			comboExtension.setEnabled(false);
			comboExtension.setText(EXT_MESSAGE);
			setExtension(null); // remove extension
			txtMediaColName.setEnabled(false);
			// Setting the text programmatically also fires the modify listener, so the media
			// column name becomes MEDIACOLUMN_MESSAGE here. That is why okPressed and setMetadata
			// treat that placeholder as "no name".
			txtMediaColName.setText(MEDIACOLUMN_MESSAGE);
			lblMediaColName.setEnabled(false);

			// set all enabled checks
			// UUID
			btnUuid.setEnabled((metadataProvider.getUuidAttributesCount()<1 && 
								metadataProvider.getIdAttributesCount()<1 && 
								metadataProvider.getAmountOfRefWithLookUpAttrName()<1)); // 1 --> disable button
			btnUuid.setSelection(false); // --> uncheck button

			// reference
			btnRef.setEnabled(true); // --> enable button
			btnRef.setSelection(false);// --> uncheck button
			comboEntityList.setEnabled(false); // disable entity list
			comboEntityList.setText(REF_MESSAGE); // text message
			setReference(null); // remove reference

			// cascade
			btnCascade.setEnabled(false);// disable button
			btnCascade.setSelection(false);// uncheck button

			// disable lookup
			comboAttributeList.setEnabled(false);// disable entity list
			comboAttributeList.setText(REF_LOOKUP_MESSAGE); // text message
			setRefLookUpState(false); // set state to false
			setReferenceLookUpAttributName(null); // set attribut name to null
			btnRefLookUp.setEnabled(false);
			btnRefLookUp.setSelection(false);

			// DOMAINKEY
			btnDomainKey.setEnabled((metadataProvider.getDomainKeyCount() < 1)); // 1 --> disable button
			btnDomainKey.setSelection(false); // uncheck button
		}
	}

	/**
	 * Updates metadata properties. 
	 * 1. Ffrom 'Reference to' property has been checked the enable options are: the entity list and cascade state.
	 * The disable options are: alle others (uuid, domainkey, media data, mime type, 
	 * extension and media column name).
	 * 2. Ffrom 'Reference to' property has been unchecked all options are activated except the entity list 
	 * and the cascade state which will be reseted.
	 */
	public void updateReferenceField() {
		// A reference excludes ID, domain key and media, so their values are cleared. When
		// unchecked, the lookup state is reset as well, because it depends on the reference.
		if (isReference()) {
			comboEntityList.setEnabled(true);
			btnCascade.setEnabled(true);
			btnUuid.setSelection(false);
			btnUuid.setEnabled(false);
			btnDomainKey.setEnabled(false);
			btnDomainKey.setSelection(false);
			btnMediaData.setEnabled(false);
			btnMediaData.setSelection(false);

			// MEDIA
			btnPathChooser.setEnabled(false);
			lblMediaPath.setEnabled(false);
			lblMediaPath.setText(LBL_MEDIAPATH);
			setPath(null); // remove old path
			lblMimeType.setEnabled(false);
			comboMimeType.setEnabled(false);
			comboMimeType.setText(MIME_MESSAGE);
			setMimetype(null); // remove mimetype
			lblExtension.setEnabled(false);
			comboExtension.setEnabled(false);
			comboExtension.setText(EXT_MESSAGE);
			setExtension(null); // remove extension
			txtMediaColName.setEnabled(false);
			txtMediaColName.setText(MEDIACOLUMN_MESSAGE);
			lblMediaColName.setEnabled(false);
		} else {
			// uncheck reference
			btnRef.setSelection(false);

			// remove reference values and disable this widget
			btnUuid.setEnabled((metadataProvider.getUuidAttributesCount() < 1 && 
					metadataProvider.getIdAttributesCount() < 1 && 
					metadataProvider.getAmountOfRefWithLookUpAttrName() < 1));
			btnUuid.setSelection(false);
			comboEntityList.setEnabled(false);
			comboEntityList.setText(REF_MESSAGE);
			setReference(null);
			btnCascade.setEnabled(false);
			btnCascade.setSelection(false);
			comboAttributeList.setEnabled(false);
			comboAttributeList.setText(REF_LOOKUP_MESSAGE);
			setReferenceLookUpAttributName(null);
			btnRefLookUp.setEnabled(false);
			btnRefLookUp.setSelection(false);
			setRefLookUpState(false);
			btnDomainKey.setEnabled((metadataProvider.getDomainKeyCount() < 1));
			btnDomainKey.setSelection(false);
			btnMediaData.setEnabled(true);
			btnMediaData.setSelection(false);
		}
	}

	/**
	 * Updates metadata properties. 
	 * 1. From 'ID' property has been checked all other options (reference, cascade, lookup,
	 * domain key, media data, mime type, extension and media column name) are disabled and reseted.
	 * 2. From 'ID' property has been unchecked the reference, domain key and media data options are
	 * activated again.
	 */
	public void updateUUIDField() {
		// ID excludes every other option, so their values are cleared. When unchecked, domain key
		// is offered again only if no column holds it.
		if (isUuid()) {
			btnRef.setEnabled(false);
			btnRef.setSelection(false);
			comboEntityList.setEnabled(false);
			comboEntityList.setText(REF_MESSAGE);
			setReference(null);
			btnCascade.setEnabled(false);
			btnCascade.setSelection(false);
			comboAttributeList.setEnabled(false);
			comboAttributeList.setText(REF_LOOKUP_MESSAGE);
			setRefLookUpState(false);
			setReferenceLookUpAttributName(null);
			btnRefLookUp.setEnabled(false);
			btnRefLookUp.setSelection(false);
			btnDomainKey.setEnabled(false);
			btnDomainKey.setSelection(false);
			btnMediaData.setEnabled(false);
			btnMediaData.setSelection(false);

			// MEDIA
			btnPathChooser.setEnabled(false);
			lblMediaPath.setEnabled(false);
			lblMediaPath.setText(LBL_MEDIAPATH);
			setPath(null); // remove old path
			lblMimeType.setEnabled(false);
			comboMimeType.setEnabled(false);
			comboMimeType.setText(MIME_MESSAGE);
			setMimetype(null); // remove mimetype
			lblExtension.setEnabled(false);
			comboExtension.setEnabled(false);
			comboExtension.setText(EXT_MESSAGE);
			setExtension(null); // remove extension
			txtMediaColName.setEnabled(false);
			txtMediaColName.setText(MEDIACOLUMN_MESSAGE);
			lblMediaColName.setEnabled(false);
		} else {
			// uncheck and enable reference
			btnRef.setSelection(false);
			btnRef.setEnabled(true);
			comboEntityList.setEnabled(false);
			comboEntityList.setText(REF_MESSAGE);
			setReference(null);
			btnCascade.setEnabled(false);
			btnCascade.setSelection(false);
			comboAttributeList.setEnabled(false);
			comboAttributeList.setText(REF_LOOKUP_MESSAGE);
			setRefLookUpState(false);
			setReferenceLookUpAttributName(null);
			btnRefLookUp.setEnabled(false);
			btnRefLookUp.setSelection(false);
			btnDomainKey.setEnabled(metadataProvider.getDomainKeyCount() < 1);
			btnMediaData.setEnabled(true);
		}
	}
	
	/**
	 * Updates metadata properties. 
	 * 1. From 'Domain key' property has been checked alle options will disabled except for domain key ==> it automatically suppressed.
	 * 2. From 'Domain key' property has been unchecked all options will activated.
	 */
	public void updateDomainKey(){
		// A domain key excludes ID, reference and media, so their values are cleared.
		if (isDomainKey()) {
			btnUuid.setEnabled(false);
			btnUuid.setSelection(false);
			btnRef.setEnabled(false);
			btnRef.setSelection(false);
			comboEntityList.setEnabled(false);
			comboEntityList.setText(REF_MESSAGE);
			setReference(null);
			btnCascade.setEnabled(false);
			btnCascade.setSelection(false);
			comboAttributeList.setEnabled(false);
			comboAttributeList.setText(REF_LOOKUP_MESSAGE);
			setReferenceLookUpAttributName(null);
			btnRefLookUp.setEnabled(false);
			btnRefLookUp.setSelection(false);
			btnMediaData.setEnabled(false);

			// MEDIA
			btnPathChooser.setEnabled(false);
			lblMediaPath.setEnabled(false);
			lblMediaPath.setText(LBL_MEDIAPATH);
			setPath(null); // remove old path
			lblMimeType.setEnabled(false);
			comboMimeType.setEnabled(false);
			comboMimeType.setText(MIME_MESSAGE);
			setMimetype(null); // remove mimetype
			lblExtension.setEnabled(false);
			comboExtension.setEnabled(false);
			comboExtension.setText(EXT_MESSAGE);
			setExtension(null); // remove extension
			txtMediaColName.setEnabled(false);
			txtMediaColName.setText(MEDIACOLUMN_MESSAGE);
			lblMediaColName.setEnabled(false);
		} else {
			// uncheck domain key
			btnDomainKey.setSelection(false);

			// re-enable the other options
			btnUuid.setEnabled((metadataProvider.getUuidAttributesCount() < 1 && 
					metadataProvider.getIdAttributesCount() < 1 && 
					metadataProvider.getAmountOfRefWithLookUpAttrName() < 1));
			btnUuid.setSelection(false);
			btnRef.setEnabled(true);
			btnMediaData.setEnabled(true);
		}
	}

	public boolean isReference() {
		return isRef;
	}

	public void setRef(boolean isRef) {
		this.isRef = isRef;
	}

	public boolean isSortAsc() {
		return isSortAsc;
	}

	public void setSortAsc(boolean sortAsc) {
		this.isSortAsc = sortAsc;
	}

	public boolean isSortDesc() {
		return isSortDesc;
	}

	public void setSortDesc(boolean sortDesc) {
		this.isSortDesc = sortDesc;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
	
	public String getReferenceLookUpAttributName(){
		return referenceLookUp;
	}
	
	public void setReferenceLookUpAttributName(String reference){
		this.referenceLookUp = reference;
	}
	
	public boolean getCascadeState(){
		return this.cascadeState;
	}
	
	public void setCascadeState(boolean newstate){
		this.cascadeState = newstate;
	}
	
	public boolean getRefLookUpState(){
		return this.refLookUpState;
	}
	
	public void setRefLookUpState(boolean newstate){
		this.refLookUpState = newstate;
	}	
	
	public boolean isUuid() {
		return isUUID;
	}

	public void setUUID(boolean isUUID) {
		this.isUUID = isUUID;
	}

	public boolean isDomainKey() {
		return isDomainKey;
	}

	public void setDomainKey(boolean isDomainKey) {
		this.isDomainKey = isDomainKey;
	}

	public boolean isMedia() {
		return isMedia;
	}

	public void setMedia(boolean isMedia) {
		this.isMedia = isMedia;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public PredefinedBlobMimeTypeEnum getMimetype() {
		return mimetype;
	}

	public void setMimetype(PredefinedBlobMimeTypeEnum mimetype) {
		this.mimetype = mimetype;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMediaColumnName() {
		return mediacolname;
	}

	public void setMediaColumnName(String mediacolname) {
		this.mediacolname = mediacolname;
	}

	/**
	 * Shared listener for every button and combo of the dialog. The ID, reference and sort buttons
	 * are matched by their label text, so those labels must stay equal to the UUID, ISREF and
	 * SORT_* constants. The other buttons are matched by identity. Any source that is not a Button
	 * is treated as one of the combos.
	 */
	class MySelectionAdapter extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// button selection
			if (e.getSource() instanceof Button) {

				String source = ((Button) e.getSource()).getText();
				// UUID
				if (source.equals(UUID)) {
					if (((Button) e.getSource()).getSelection())
						setUUID(true);
					else
						setUUID(false);
					updateUUIDField();
				}
				// Reference
				else if (source.equals(ISREF)) {
					if (((Button) e.getSource()).getSelection())
						setRef(true);
					else
						setRef(false);
					updateReferenceField();
				}
				
				// Cascade
				else if (e.getSource().equals(btnCascade)) {
					if (((Button) e.getSource()).getSelection())
						setCascadeState(true);
					else
						setCascadeState(false);
				}
							
				// Reference LookUp
				else if (e.getSource().equals(btnRefLookUp)) {
					if (((Button) e.getSource()).getSelection()){
						setRefLookUpState(true);
						comboAttributeList.setEnabled(true);
					}
					else{
						setRefLookUpState(false);
						setReferenceLookUpAttributName(null);
						comboAttributeList.setEnabled(false);
						comboAttributeList.setText(REF_LOOKUP_MESSAGE);
					}
				}
				
				// Domain key
				else if (e.getSource().equals(btnDomainKey)) {
					if (((Button) e.getSource()).getSelection())
						setDomainKey(true);
					else
						setDomainKey(false);
					updateDomainKey();
				}
				
				// Media data
				else if (e.getSource().equals(btnMediaData)) {
					if (((Button) e.getSource()).getSelection())
						setMedia(true);
					else
						setMedia(false);
					updateMediadataFields();
				}
				
				// Path
				else if (e.getSource().equals(btnPathChooser)) 
					showPathDialog();
				

				// Sorting
				else if (source.equals(SORT_ASCENDING)) {
					if (((Button) e.getSource()).getSelection()) {
						setSortAsc(true);
						setSortDesc(false);
					}
				} else if (source.equals(SORT_DESCENDING)) {
					if (((Button) e.getSource()).getSelection()) {
						setSortAsc(false);
						setSortDesc(true);
					}
				}
			}

			// combo selection
			else {
				// combolist
				if (e.getSource().equals(comboEntityList)) {
					// Choosing a different entity invalidates the lookup attribute, so lookup is
					// unchecked and its attribute list is reloaded for the new entity.
					// Re-selecting the current entity changes nothing.
					if (comboEntityList.getSelectionIndex() != -1) {
						String entity = comboEntityList.getItem(comboEntityList.getSelectionIndex());
						if (	CSVConstants.isStringNotEmpty(entity) && 
								!entity.equals(REF_MESSAGE) && 
								!(hasReference() && entity.equals(getReference()))) {
							if (hasReference() && !entity.equals(getReference())) {
								setReference(entity);
								btnRefLookUp.setEnabled(true);
								btnRefLookUp.setSelection(false);
								comboAttributeList.setItems(getAttributes(entity).toArray(new String[0]));
								comboAttributeList.setText(REF_LOOKUP_MESSAGE);
								comboAttributeList.setEnabled(false);
								setReferenceLookUpAttributName(null);
								setRefLookUpState(false);
							}

							else if (!hasReference()) {
								// On the first choice the lookup is enabled, but its combo stays
								// disabled until the lookup checkbox is ticked.
								setReference(entity);	
								btnRefLookUp.setEnabled(true);
								comboAttributeList.setItems(getAttributes(entity).toArray(new String[0]));
								comboAttributeList.setText(REF_LOOKUP_MESSAGE);

							}
						}
					}
				}
				
				// Attributlist
				else if (e.getSource().equals(comboAttributeList)) {
					if (comboAttributeList.getSelectionIndex() != -1) {
						String attribut = comboAttributeList.getItem(comboAttributeList.getSelectionIndex());
						setReferenceLookUpAttributName(attribut);
					}
				}
				
				// MimeType
				else if (e.getSource().equals(comboMimeType)) {
					// The combo shows display names, which the map built in configureShell turns
					// back into the enum.
					if (comboMimeType.getSelectionIndex() != -1)
						setMimetype(mimeAndExtensions.get(comboMimeType.getItem(comboMimeType.getSelectionIndex())));
				}

				// Extension
				else if (e.getSource().equals(comboExtension)) {
					if (comboExtension.getSelectionIndex() != -1)
						setExtension(comboExtension.getItem(comboExtension.getSelectionIndex()));
				}
			}
		}
	}
}
