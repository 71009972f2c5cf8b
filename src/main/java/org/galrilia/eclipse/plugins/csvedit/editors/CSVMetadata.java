/*
 * Holds one column's settings. The name and the inferred type are given at construction; every
 * other field starts as null or false until its setter is called. Reference and lookup have no
 * flags of their own: each counts as set while its name holds more than white space, so clearing
 * the name clears the flag. toString writes all settings on one line except format.
 */
package org.galrilia.eclipse.plugins.csvedit.editors;

import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils.DataType;
import org.eclipse.osbp.xtext.datainterchange.PredefinedBlobMimeTypeEnum;

/**
 * The settings of one CSV column: its inferred type and what the settings dialog made of it.
 */
public class CSVMetadata {
	/**
	 * Final, because the provider keys its map by this name.
	 */
	private final String columnName;
	private DataType columnType;
	private String format;
	private boolean idOrUuid;
	private String reference;
	private boolean cascadeState;
	private String referenceLookUpAttributName;
	private boolean domainKey;
	private boolean media;
	private String mediapath;
	private String mediaColumnName;
	private PredefinedBlobMimeTypeEnum mimetype;
	private String extension;
	/**
	 * Kept as two flags rather than one value; when both are true, toString reports "ascending".
	 */
	private boolean sortAsc;
	private boolean sortDesc;

	public CSVMetadata(String columnName, DataType columnType) {
		this.columnName = columnName;
		this.columnType = columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	public DataType getColumnType() {
		return columnType;
	}

	public void setColumnType(DataType columnType) {
		this.columnType = columnType;
	}

	/** The pattern of a DATE column's values; null for the other types. */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isIdOrUuid() {
		return idOrUuid;
	}

	public void setIdOrUuid(boolean idOrUuid) {
		this.idOrUuid = idOrUuid;
	}

	/** A column references the entity whose name it holds; null or empty means no reference. */
	public boolean isAReference() {
		// isStringNotEmpty makes null, "" and "   " all mean no reference.
		return CSVConstants.isStringNotEmpty(reference);
	}

	public String getReference() {
		return reference;
	}

	/**
	 * Passing null or a blank name removes the reference, as isAReference shows.
	 */
	public void setReferenceTo(String reference) {
		this.reference = reference;
	}

	/**
	 * Independent of the reference: setReferenceTo(null) leaves this flag as it was.
	 */
	public boolean getCascadeState() {
		return cascadeState;
	}

	public void setCascadeState(boolean cascadeState) {
		this.cascadeState = cascadeState;
	}

	/** The lookup is on while a lookup attribute is named. */
	public boolean getRefLookUpState() {
		// Derived from the name, so clearing the attribute name turns the lookup off; no separate
		// flag exists to keep in step.
		return hasALookUpAttribut();
	}

	public boolean hasALookUpAttribut() {
		return CSVConstants.isStringNotEmpty(referenceLookUpAttributName);
	}

	public String getReferenceLookUpAttributName() {
		return referenceLookUpAttributName;
	}

	public void setReferenceLookUpAttributName(String referenceLookUpAttributName) {
		this.referenceLookUpAttributName = referenceLookUpAttributName;
	}

	public boolean isADomainKey() {
		return domainKey;
	}

	public void setADomainKey(boolean domainKey) {
		this.domainKey = domainKey;
	}

	public boolean isAMedia() {
		return media;
	}

	public void setAMedia(boolean media) {
		this.media = media;
	}

	public String getMediapath() {
		return mediapath;
	}

	public void setMediapath(String mediapath) {
		this.mediapath = mediapath;
	}

	public String getMediaColumnName() {
		return mediaColumnName;
	}

	public void setMediaColumnName(String mediaColumnName) {
		this.mediaColumnName = mediaColumnName;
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

	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	public void setSortDesc(boolean sortDesc) {
		this.sortDesc = sortDesc;
	}

	/** One line for the configuration report. */
	@Override
	public String toString() {
		// Nulls print as "null". The sort part is "ascending" if sortAsc is set, else "descending"
		// if sortDesc is set, else "none".
		return String.format(
				"Column[%s] type[%s] id[%s] reference[%s] cascade[%s] lookup[%s] domainKey[%s] media[%s] path[%s] mimetype[%s] extension[%s] mediaColumn[%s] sort[%s]",
				columnName, columnType, idOrUuid, reference, cascadeState, referenceLookUpAttributName, domainKey, media,
				mediapath, mimetype, extension, mediaColumnName, sortAsc ? "ascending" : sortDesc ? "descending" : "none");
	}
}
