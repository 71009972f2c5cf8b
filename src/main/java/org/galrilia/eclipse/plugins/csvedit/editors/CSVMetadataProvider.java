/*
 * Collects one CSVMetadata per column in a LinkedHashMap, so iteration follows the order of
 * addMetadata calls. Adding a second metadata under the same name replaces the first but keeps its
 * place. Alongside the map it holds plain counters, two column names and two lists that other
 * classes read and write through getters and setters. Nothing here derives them from the map, so
 * any code that changes a column's role has to update them as well. Both the lists and the map are
 * handed out as the live objects.
 */
package org.galrilia.eclipse.plugins.csvedit.editors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of all columns of one CSV file, in column order, and the counters that the settings
 * dialog and the metadata analysis keep across columns.
 */
public class CSVMetadataProvider {
	/**
	 * Keyed by column name, so two columns with the same header name share one entry.
	 */
	private final Map<String, CSVMetadata> metadata = new LinkedHashMap<>();
	/**
	 * Entities in the order they were added; callers add to and remove from this list directly.
	 */
	private final List<String> listOfReferences = new ArrayList<>();
	private final List<String> listOfColName = new ArrayList<>();
	/**
	 * Every counter below is a plain int set from outside; none is computed from the map.
	 */
	private int idCandidatesCount;
	private int uuidCandidatesCount;
	private int domainKeyCandidatesCount;
	private int idAttributesCount;
	private int uuidAttributesCount;
	private int amountOfReferences;
	private int amountOfRefWithLookUpAttrName;
	private int domainKeyCount;
	/**
	 * Null until set; it holds a column name, not a CSVMetadata.
	 */
	private String columnWithIdProperty;
	private String columnWithDomainKeyProperty;
	/**
	 * Set on its own through setIDorUUID, not computed from idAttributesCount or
	 * uuidAttributesCount.
	 */
	private boolean idOrUuid;

	public void addMetadata(CSVMetadata columnMetadata) {
		// A later entry with the same name replaces the earlier one and keeps its original
		// position.
		metadata.put(columnMetadata.getColumnName(), columnMetadata);
	}

	/** Null when the column has no metadata yet. */
	public CSVMetadata getCSVMetadata(String columnName) {
		return metadata.get(columnName);
	}

	/** By column name, in column order. */
	public Map<String, CSVMetadata> getAllMetadata() {
		// The live map, not a copy, so changes made through it change this provider.
		return metadata;
	}

	public boolean hasMediaColumns() {
		// Checks every column's media flag on each call; false when there are no columns.
		return metadata.values().stream().anyMatch(CSVMetadata::isAMedia);
	}

	/** The entities that columns reference. */
	public List<String> getListOfReferences() {
		return listOfReferences;
	}

	/** The (normalized) names of the media columns. */
	public List<String> getListOfColName() {
		return listOfColName;
	}

	public int getIdCandidatesCount() {
		return idCandidatesCount;
	}

	public void setIdCandidatesCount(int idCandidatesCount) {
		this.idCandidatesCount = idCandidatesCount;
	}

	public int getUuidCandidatesCount() {
		return uuidCandidatesCount;
	}

	public void setUuidCandidatesCount(int uuidCandidatesCount) {
		this.uuidCandidatesCount = uuidCandidatesCount;
	}

	public int getDomainKeyCandidatesCount() {
		return domainKeyCandidatesCount;
	}

	public void setDomainKeyCandidatesCount(int domainKeyCandidatesCount) {
		this.domainKeyCandidatesCount = domainKeyCandidatesCount;
	}

	public int getIdAttributesCount() {
		return idAttributesCount;
	}

	public void setIdAttributesCount(int idAttributesCount) {
		this.idAttributesCount = idAttributesCount;
	}

	public int getUuidAttributesCount() {
		return uuidAttributesCount;
	}

	public void setUuidAttributesCount(int uuidAttributesCount) {
		this.uuidAttributesCount = uuidAttributesCount;
	}

	public int getAmountOfReferences() {
		return amountOfReferences;
	}

	public void setAmountOfReferences(int amountOfReferences) {
		this.amountOfReferences = amountOfReferences;
	}

	public int getAmountOfRefWithLookUpAttrName() {
		return amountOfRefWithLookUpAttrName;
	}

	public void setAmountOfRefWithLookUpAttrName(int amountOfRefWithLookUpAttrName) {
		this.amountOfRefWithLookUpAttrName = amountOfRefWithLookUpAttrName;
	}

	public int getDomainKeyCount() {
		return domainKeyCount;
	}

	public void setDomainKeyCount(int domainKeyCount) {
		this.domainKeyCount = domainKeyCount;
	}

	public String getColumnWithIdProperty() {
		return columnWithIdProperty;
	}

	public void setColumnWithIdProperty(String columnWithIdProperty) {
		this.columnWithIdProperty = columnWithIdProperty;
	}

	public String getColumnWithDomainKeyProperty() {
		return columnWithDomainKeyProperty;
	}

	public void setColumnWithDomainKeyProperty(String columnWithDomainKeyProperty) {
		this.columnWithDomainKeyProperty = columnWithDomainKeyProperty;
	}

	/** Whether the entity got an id or uuid attribute from a column. */
	public boolean existIDorUUID() {
		return idOrUuid;
	}

	public void setIDorUUID(boolean idOrUuid) {
		this.idOrUuid = idOrUuid;
	}
}
