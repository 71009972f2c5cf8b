/*
 * Turns a loaded CSV file into generated application models when a widget is selected. It infers
 * one data type per column from up to 501 data rows and records each type in the metadata
 * provider, along with counts of key candidates. It then checks the delimiter, text qualifier,
 * persistence unit and the model path of each listed extension. If those checks pass, a metadata
 * analysis may raise a warning that the user has to accept before a ModelExtender extends the
 * models. If they fail, the CSV preference page can be opened instead. The per-column arrays
 * filled by initCsvInfo are shared by determineType, dotStatistic and columnTypePostRun, so the
 * type pass must run before the post run and before model creation.
 */
package org.pelnono.csvedit.extension;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderAdapter;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils.DataType;
import org.eclipse.osbp.xtext.builder.ui.access.IXtextUtilService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVConstants;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadata;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadataProvider;
import org.galrilia.eclipse.plugins.csvedit.editors.SettingsDialog;
import org.galrilia.eclipse.plugins.csvedit.model.AbstractCSVFile;
import org.galrilia.eclipse.plugins.csvedit.model.CSVRow;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVAdapter extends SelectionAdapter implements IModelExtenderAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(CSVAdapter.class);
	

	/**
	 * The CSV model being analysed; its header array, rows, delimiter, qualifier, persistence unit
	 * and model paths feed every check in this class.
	 */
	protected AbstractCSVFile csvFileInfo;
	/**
	 * Column count read in initCsvInfo; the per-column arrays below get this length, and
	 * columnTypePostRun loops up to it.
	 */
	private int numCols;
	/**
	 * Inferred type per column, starting at NONE; TEXT is final, because determineType returns
	 * early for it.
	 */
	private DataType[] colTypes;
	/**
	 * Separator counts of the DOUBLE value with the most commas or dots seen so far, used to
	 * choose between DOUBLE and DOUBLECOLON.
	 */
	private SeparatorInfo[] separatorInfos;
	/**
	 * Set once a column has held an empty value; after that, integer values are no longer accepted
	 * as INT for that column.
	 */
	private Boolean[] hadEmptyValue;
	/**
	 * Pattern of the first date parser that matched a value in the column; copied into the
	 * metadata format of DATE columns.
	 */
	private String[] dateFormats;

	/**
	 * Maps each date pattern to its Joda parser; re-adding a pattern on a later run replaces the
	 * entry instead of duplicating it.
	 */
	private Map<String, DateTimeParser> dateFormatParsers = new HashMap<String, DateTimeParser>();
	private String csvName;
	private String csvFileName;
	private IXtextUtilService xtextUtilService;
	/**
	 * Decides in appCreationAllowed whether the overwrite prompt is shown before createApp; only
	 * its setter changes it.
	 */
	private boolean entityAlreadyExisting;
	private CSVMetadataProvider csvMetaDataProvider;

	/**
	 * Each extension here needs a non-empty, existing model path inside an open project before
	 * isFunctionalUseAllowed returns true.
	 */
	private List<String> modelextensions = Arrays.asList("entity",
			"authorization",
			"datamart",
			"data",
			"dto",
			"action",
			"table",
			"dialog",
			"perspective",
			"menu");

	/**
	 * Tells widgetSelected whether to open the preference page after a failed check;
	 * isFunctionalUseAllowed sets it true and clears it only for a closed project.
	 */
	private boolean openPrefPage = false;

	public DataType[] getColTypes() {
		return colTypes;
	}

	public void setColTypes(DataType[] colTypes) {
		this.colTypes = colTypes;
	}

	public CSVMetadataProvider getMetaDataProvider(){
		return csvMetaDataProvider;
	}
	
	/**
	 * The metadata provider is created once per adapter and kept across runs, so metadata found on
	 * an earlier run is updated rather than added again.
	 */
	public CSVAdapter(AbstractCSVFile csvHandle) {
		this.csvFileInfo = csvHandle;
		csvMetaDataProvider = new CSVMetadataProvider();
	}

	private void addParser(String pattern) {
		// Only the parser half of the formatter is kept; checkTypeDate wraps it in a fresh
		// formatter for each attempt.
		dateFormatParsers.put(pattern, DateTimeFormat.forPattern(pattern).getParser());
	}

	/**
	 * Resets all per-column state to its starting values, so each determineColumnTypes call infers
	 * types from scratch; the parser map is refilled, not cleared.
	 */
	private void initCsvInfo() {
		// preparsing for all possible combinations
		// with and without millis and timezone
		addParser("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
		addParser("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		addParser("yyyy-MM-dd'T'HH:mm:ss.SSS");
		addParser("yyyy-MM-dd'T'HH:mm:ss");
		addParser("yyyy-MM-dd'T'HH:mm");
		addParser("yyyy-MM-dd'T'HH");
		addParser("yyyy-MM-dd");

		addParser("yyyyMMdd'T'HHmmssSSSZZ");
		addParser("yyyyMMdd'T'HHmmssSSSZ");
		addParser("yyyyMMdd'T'HHmmssSSS");
		addParser("yyyyMMdd'T'HHmmss");
		addParser("yyyyMMdd'T'HHmm");
		addParser("yyyyMMdd'T'HH");

		addParser("dd.MM.yyyy'T'HH:mm:ss.SSSZZ");
		addParser("dd.MM.yyyy'T'HH:mm:ss.SSSZ");
		addParser("dd.MM.yyyy'T'HH:mm:ss.SSS");
		addParser("dd.MM.yyyy'T'HH:mm:ss");
		addParser("dd.MM.yyyy'T'HH:mm");
		addParser("dd.MM.yyyy'T'HH");
		addParser("dd.MM.yyyy");

		try {
			// If csvFileInfo is null, the NullPointerException is only logged, and the arrays keep
			// their earlier values, or stay null on a first run.
			numCols = csvFileInfo.getColumnCount();

			colTypes = new DataType[numCols];
			separatorInfos = new SeparatorInfo[numCols];

			hadEmptyValue = new Boolean[numCols];
			dateFormats = new String[numCols];

			// Zero counts and a '\0' rightmost let the first DOUBLE value that has any separator
			// replace this entry in dotStatistic.
			for (int idx = 0; idx < numCols; idx++) {
				colTypes[idx] = DataType.NONE;
				separatorInfos[idx] = new SeparatorInfo();
				separatorInfos[idx].dotCount = 0;
				separatorInfos[idx].commaCount = 0;
				separatorInfos[idx].rightmost = '\0';
				hadEmptyValue[idx] = false;
			}
		} catch (NullPointerException e) {
			LOGGER.error("{}", e.getMessage());
		}
	}

	/**
	 * Reports only whether the value looks like a short integer; the arrays passed in are not
	 * touched. Values longer than five characters fail, so "123456" fails here, and since it has
	 * no '.', '-', separator or boolean text, determineType makes it TEXT. Spaces between digits
	 * pass, as in "1 234".
	 */
	private boolean isTypeInt(String value, DataType[] colTypes, int idx) {
		boolean retcode = false;
		try {
			if (value.length() > 5) {
				retcode = false;
			} else if (value.matches("[+-]?\\d+")) {
				// even with preceding + or -
				retcode = true;
			} else if (value.matches("[+-]?[\\d ]*\\d")) {
				// numbers with spaces
				retcode = true;
			}
		} catch (Exception e) {
			LOGGER.error("{}", e.getMessage());
		}
		return retcode;
	}

	/**
	 * Accepts a value only while the column is NONE or DATE and the value contains '.' or '-'.
	 * Patterns are tried in HashMap iteration order, which is not the order they were added. The
	 * first pattern that parses the value is stored in dateFormats and makes the column DATE,
	 * while no match leaves the type as it was.
	 */
	private boolean checkTypeDate(String value, DataType[] colTypes, int idx) {
		boolean retcode = false;
		if (colTypes[idx] != DataType.NONE && colTypes[idx] != DataType.DATE){
			return retcode;
		}
		
		if (!value.contains(".") && !value.contains("-")) {
			return retcode;
		}

		DateTimeFormatter formatter;
		try {


			for (Entry<String, DateTimeParser> parserEntry : dateFormatParsers.entrySet()) {
				if (parserEntry.getValue() != null) {
					formatter = new DateTimeFormatterBuilder().append(parserEntry.getValue()).toFormatter();
					try {
						// A failed parse throws IllegalArgumentException, which is logged at debug
						// level so the loop goes on to the next pattern.
						formatter.parseDateTime(value);
						colTypes[idx] = DataType.DATE;
						dateFormats[idx] = parserEntry.getKey();
						retcode = true;
						break;
					} catch (IllegalArgumentException e) {
						LOGGER.debug("{} does not match the datetime pattern '{}'- try next one", value,
								parserEntry.getKey());
					}
				} else {
					LOGGER.error("no date parser found for pattern: {}", parserEntry.getKey());
				}
			}
		} catch (Exception e) {
			LOGGER.error("date formatter problem: {}", e);
		}
		return retcode;
	}

	/**
	 * Lets NONE, INT or DOUBLE become DOUBLE. The pattern needs at least one '.' or ',' after an
	 * optional sign, digits, spaces and separators, so "1.234,50", "-3,5" and "7." match but "42"
	 * does not.
	 */
	private boolean checkTypeDouble(String value, DataType[] colTypes, int idx) {
		boolean retcode = false;
		try {
			if (colTypes[idx] != DataType.NONE && colTypes[idx] != DataType.DOUBLE && colTypes[idx] != DataType.INT)
				return retcode;
			if (value.matches("[+-]?[\\d \\.,]*[\\.,]\\d*")) {
				// even with preceding + or -
				retcode = true;
			}
		} catch (Exception e) {
			LOGGER.error("{}", e.getMessage());
		}
		if (retcode) {
			colTypes[idx] = DataType.DOUBLE;
		}
		return retcode;
	}


	
	/**
	 * Unlike the date, double and boolean checks, this one ignores the current type, so a single
	 * UUID value turns an INT or DOUBLE column into UUID.
	 */
	private boolean checkTypeUUID(String value, DataType[] colTypes, int idx) {
		boolean retcode = false;
		
		if (checkUuidFormat(value)) {
			retcode = true;
		}
		if (retcode) {
			colTypes[idx] = DataType.UUID;
		}
		return retcode;
	}

	private boolean checkUuidFormat(String value) {
		// The value is lowercased first, so upper-case hex digits also fit the 8-4-4-4-12 layout.
		return value.toLowerCase().matches("([a-f\\d]{8}(-[a-f\\d]{4}){3}-[a-f\\d]{12}?)");
    }

	/**
	 * Returns false for the column headed "id" in any letter case; otherwise it checks whether the
	 * first data row's cell in that column has UUID layout. With no data row the value stays empty
	 * and the result is false.
	 */
	public boolean isForeignUuid(int idx) {
		boolean retcode = false;

		if (!csvFileInfo.getArrayHeader()[idx].equalsIgnoreCase("id")) {
			String value = "";

			// use the value of the first data row
			List<CSVRow> rows = csvFileInfo.getRows();
			for (CSVRow row : rows) {
				if (!row.isHeader() && !row.isCommentLine()) {
					value = row.getEntriesAsArray()[idx];
					break;
				}
			}
			retcode = value.toLowerCase().matches("([a-f\\d]{8}(-[a-f\\d]{4}){3}-[a-f\\d]{12}?)");

		}
		return retcode;
	}

	/**
	 * Only reports a match, and determineType sets BOOLEAN. TEXT columns never reach this check,
	 * so only NONE or BOOLEAN columns can become BOOLEAN, on "true" or "false" in any letter case.
	 */
	private boolean checkTypeBoolean(String value, DataType[] colTypes, int idx) {
		boolean retcode = false;
		try {
			// upgrade only from string to boolean
			if (colTypes[idx] != DataType.NONE && colTypes[idx] != DataType.TEXT && colTypes[idx] != DataType.BOOLEAN)
				return retcode;
			if (value.matches("^(?i)(true|false)$")) {
				retcode = true;
			}
		} catch (Exception e) {
			LOGGER.error("{}", e.getMessage());
		}
		return retcode;
	}

	/**
	 * Applies one cell to its column's type through a fixed order of checks, and a value that
	 * fails every check allowed for the current type makes the column TEXT. Example: an INT column
	 * that holds an empty cell sets hadEmptyValue, so a later "42" fails the integer branch and
	 * every other check rejects it, which makes the column TEXT. An index exception for cells
	 * beyond numCols is only logged by the catch.
	 */
	protected void determineType(int idx, String[] values) {
		try {
			String value = values[idx].trim();
			if (colTypes[idx] == DataType.TEXT) {
				return;
			}
			// isTypeInt only reports a match. INT is written here, and only while the column is
			// untyped or INT; a DOUBLE column stays DOUBLE.
			if (isTypeInt(value, colTypes, idx) && (hadEmptyValue[idx] == false)
					&& (colTypes[idx] == DataType.NONE || colTypes[idx] == DataType.INT
							|| colTypes[idx] == DataType.DOUBLE)) {
				if (colTypes[idx] != DataType.DOUBLE) {
					colTypes[idx] = DataType.INT;
				}
			} else if (checkTypeDate(value, colTypes, idx)) {
				colTypes[idx] = DataType.DATE;
			} else if (checkTypeUUID(value, colTypes, idx)) {
				colTypes[idx] = DataType.UUID;
			} else if (checkTypeDouble(value, colTypes, idx)) {
				colTypes[idx] = DataType.DOUBLE;
			} else if (checkTypeBoolean(value, colTypes, idx)) {
				colTypes[idx] = DataType.BOOLEAN;
			} else if (value.isEmpty()) {
				hadEmptyValue[idx] = true;
			} else {
				colTypes[idx] = DataType.TEXT;
			}

			// Every cell of a DOUBLE column, plain integers included, goes through dotStatistic so
			// that the separator statistics stay current.
			if (colTypes[idx] == DataType.DOUBLE) {
				dotStatistic(value, idx);
			}
		} catch (Exception e) {
			LOGGER.error("{}", e.getMessage());
		}
	}

	/**
	 * Counts the commas and dots in one value, and stores that count for the column only when the
	 * value has more commas or more dots than the stored one. Example: "1.234,5" gives one dot,
	 * one comma and rightmost ','; a later "12,5" has no more of either and is ignored.
	 */
	protected void dotStatistic(String value, int idx) {
		SeparatorInfo spi = new SeparatorInfo();
		int len = value.length();
		for (int index = 0; index < len; index++) {
			char ch = value.charAt(index);
			switch (ch) {
			case ',':
				spi.commaCount++;
				spi.rightmost = ',';
				break;
			case '.':
				spi.dotCount++;
				spi.rightmost = '.';
				break;
			}
		}
		if (separatorInfos[idx].commaCount < spi.commaCount || separatorInfos[idx].dotCount < spi.dotCount) {
			separatorInfos[idx] = spi;
		}
	}

	/**
	 * Reinitializes state, passes each data row's cells to determineType and then finalizes types
	 * and metadata. Header and comment rows are skipped and do not count toward the row limit.
	 */
	public void determineColumnTypes() {
		try {
			List<CSVRow> rows = csvFileInfo.getRows();
			initCsvInfo();
			String[] values;
			int counter = 0;
			for (CSVRow row : rows) {
				if (!row.isHeader() && !row.isCommentLine()) {
					values = row.getEntriesAsArray();
					for (int idx = 0; idx < values.length; idx++) {
						determineType(idx, values);
					}
					counter++;
					// Every data row can change a column's type, so scanning stops only after 501
					// data rows, because the counter is checked after it is incremented.
					if (counter > 500) {
						break;
					}
				}
			}
			columnTypePostRun();
		} catch (Exception e) {
			LOGGER.error("{}", e.getMessage());
		}
	}

	/**
	 * Makes still-untyped columns TEXT and picks DOUBLECOLON for DOUBLE columns as tested below.
	 * It then writes each header column's type into the metadata provider.
	 */
	protected void columnTypePostRun() {
		int idx = 0;
		for (idx = 0; idx < numCols; idx++) {
			if (colTypes[idx] == DataType.NONE) {
				colTypes[idx] = DataType.TEXT;
			}
		}
		for (idx = 0; idx < numCols; idx++) {
			// Example: "1.234,5", stored with one comma, one dot and rightmost ',', gives
			// DOUBLECOLON; "1,234.5" ends in '.' and stays DOUBLE.
			if (colTypes[idx] == DataType.DOUBLE && separatorInfos[idx].commaCount >= separatorInfos[idx].dotCount
					&& separatorInfos[idx].rightmost == ',') {
				colTypes[idx] = DataType.DOUBLECOLON;
			}
		}

		idx = 0;
		// The header array is walked in step with colTypes, so it must not be longer than numCols.
		for (String colName : csvFileInfo.getArrayHeader()) {
			DataType datatype = colTypes[idx++];
			CSVMetadata metadata = getMetaDataProvider().getCSVMetadata(colName);
			// Existing metadata only gets its type updated; the candidate counters below are
			// raised only in the branch that adds new metadata.
			if(metadata != null){
				metadata.setColumnType(datatype);
			} else {
				getMetaDataProvider().addMetadata(new CSVMetadata(colName, datatype));
			
			switch (datatype) {
			// INT columns count as id candidates, UUID columns as both UUID and domain-key
			// candidates and TEXT columns as domain-key candidates; other types are not counted.
			case INT:
				getMetaDataProvider().setIdCandidatesCount(getMetaDataProvider().getIdCandidatesCount()+1);
				break;
			case UUID:
				getMetaDataProvider().setUuidCandidatesCount(getMetaDataProvider().getUuidCandidatesCount()+1);
				getMetaDataProvider().setDomainKeyCandidatesCount(getMetaDataProvider().getDomainKeyCandidatesCount()+1);
				break;
			case TEXT:
				getMetaDataProvider().setDomainKeyCandidatesCount(getMetaDataProvider().getDomainKeyCandidatesCount()+1);
				break;
			default:
			}
		}
			// idx has already been advanced, hence idx - 1; DATE columns get their matched pattern
			// as format, and every other column gets null.
			getMetaDataProvider().getCSVMetadata(colName).setFormat(datatype == DataType.DATE ? dateFormats[idx - 1] : null);
	}
	}

	/**
	 * Runs the same typing over every data row with no row limit, but without initCsvInfo, so it
	 * builds on the arrays and types left by an earlier determineColumnTypes.
	 */
	protected void displayColumnTypes() {
		try {
			List<CSVRow> rows = csvFileInfo.getRows();
			String[] values;

			for (CSVRow row : rows) {
				if (!row.isHeader() && !row.isCommentLine()) {
					values = row.getEntriesAsArray();
					for (int idx = 0; idx < values.length; idx++) {
						determineType(idx, values);
					}
				}
			}
			columnTypePostRun();
		} catch (Exception e) {
			LOGGER.error("{}", e.getMessage());
		}
	}

	/**
	 * Prefixes the text with "Error - ", uses the title "CSV Error" when none is given, and
	 * returns the id of the button that closed the box.
	 */
	private int showErrorMessage(String errormsg, String titel) {
		StringBuilder dlgMsg = new StringBuilder(String.format("Error - %s", errormsg));
		return openMessageBox(SWT.ICON_ERROR, titel != null ? titel : "CSV Error", dlgMsg.toString());
	}

	/** Opens a message box on a shell of its own, which is disposed once the box is closed. */
	private static int openMessageBox(int style, String title, String message) {
		Shell shell = new Shell();
		MessageBox box = new MessageBox(shell, style);
		box.setText(title);
		box.setMessage(message);
		// open blocks until the box is closed and returns the id of the pressed button, such as
		// SWT.YES.
		int result = box.open();
		shell.dispose();
		return result;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		determineColumnTypes();

		boolean allPrefsSet = isFunctionalUseAllowed();

		if (allPrefsSet) {
			String warnings = runCSVMetadataAnalysis();
			if (CSVConstants.isStringNotEmpty(warnings)) {
				if (showCreateAppNotAllowedMessage(warnings) == SWT.YES) {
					appCreationAllowed();
				}
			} else {
				appCreationAllowed();
			}
		} else {
			// The preference page opens after any failed check except a closed project, for which
			// isFunctionalUseAllowed clears openPrefPage.
			if(!allPrefsSet && openPrefPage()){
				openCSVPreferencePage();
			}
		}
	}

	private void openCSVPreferencePage() {
		Shell shell = new Shell();
		// Opens the preference dialog filtered to the CSV preference page alone, on a temporary
		// shell that is disposed after open returns.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, "org.galrilia.eclipse.plugins.csvedit.preferences.CSVPreferencePage", new String[]{"org.galrilia.eclipse.plugins.csvedit.preferences.CSVPreferencePage"}, null);
		dialog.open();
		shell.dispose();
	}

	/**
	 * A SettingsDialog is built for this adapter and closed at once. The entityAlreadyExisting
	 * flag then decides whether the user must confirm overwriting before createApp runs.
	 */
	private void appCreationAllowed() {

		SettingsDialog dialog = new SettingsDialog(this, null, null);
		dialog.close();

		if (isEntityAlreadyExisting()) {
			int answer = showReplaceEntityMessage();
			if (answer == SWT.YES) {
				createApp();
			}
		} else {
			createApp();
		}
	}

	/**
	 * Builds at most one warning from the candidate counts and the defined id, UUID, reference and
	 * domain-key counts. Each later match overwrites an earlier warning, so the domain-key check
	 * at the end wins whenever it applies. Returns null when no rule matches.
	 */
	private String runCSVMetadataAnalysis() {
		int amountDefinedId;
		int amountDefinedUUID;
		int amountIdCandidates;
		int amountUuidCandidates;
		int amountDefinedReferences;
		int amountOfDefinedDomainKey;
		int amountOfDomainKeyCandidates;
		
		String warning = null;

		amountUuidCandidates = getMetaDataProvider().getUuidCandidatesCount();
		amountDefinedUUID = getMetaDataProvider().getUuidAttributesCount();
		
		amountIdCandidates = getMetaDataProvider().getIdCandidatesCount();
		amountDefinedId = getMetaDataProvider().getIdAttributesCount();
		
		amountDefinedReferences = getMetaDataProvider().getAmountOfReferences();
		amountOfDefinedDomainKey = getMetaDataProvider().getDomainKeyCount();
		amountOfDomainKeyCandidates = getMetaDataProvider().getDomainKeyCandidatesCount();

		 // Example: two UUID candidates with no defined id or UUID and no references pass this
		 // test and hit the first branch, which sets the missing-id warning.
		 if((amountUuidCandidates >= 1 && amountDefinedReferences <= amountUuidCandidates) ||
				 (amountIdCandidates >= 1 && amountDefinedReferences <= amountIdCandidates)){
			 if(amountDefinedUUID != 1 && amountDefinedId != 1){
				 warning = "You haven't specify an id column. You should set the id column first, then try again.";
			 }
			 else if((amountDefinedUUID == 1 && amountUuidCandidates-amountDefinedReferences >= 1)||
					 	(amountDefinedId == 1 && amountIdCandidates-amountDefinedReferences >= 1)){
				 warning = "There is at least one (foreign) key candidate you haven't specified. You could set the corresponding column as a reference first, then try again.";
			 }
			 else if(amountUuidCandidates >= 1 && amountDefinedUUID < 1 &&
					 amountIdCandidates >= 1 && amountDefinedId < 1){
				 warning = "You haven't specify an id column. You should set the id column first, then try again.";
			 } 
			 else if(amountDefinedUUID == 1 && amountUuidCandidates-(amountDefinedReferences + amountDefinedUUID) >= 1 ){
				 warning = "There is at least one (foreign) key candidate you haven't specified. You could set the corresponding column as a reference first, then try again.";
			 } 
			 else if(amountDefinedId == 1 && amountIdCandidates-(amountDefinedReferences + amountDefinedId) >= 1){
				 warning = "There is at least one (foreign) key candidate you haven't specified. You could set the corresponding column as a reference first, then try again.";
			 }
			 else if(amountUuidCandidates >= 1 && amountDefinedUUID < 1){
				 if(amountUuidCandidates-amountDefinedReferences == 1 || amountUuidCandidates == 1){
					 warning = "You haven't specify an id column. You should set the id column first, then try again.";
						
				 } else if(amountUuidCandidates-amountDefinedReferences > 1){
					 warning = "You haven't specify an id column. You should set the id column first, then try again.";
				 }
			 }
		 }

		 // The multiple-id check in the else branch runs only when no candidate group is matched
		 // by at least as many references, for example one UUID candidate and zero references.
		 if(amountUuidCandidates >= 1 && amountDefinedReferences >= amountUuidCandidates ||
				 amountIdCandidates >= 1 && amountDefinedReferences >= amountIdCandidates){
			 if(amountUuidCandidates >= 1 && amountDefinedUUID < 1 &&
					 amountIdCandidates >= 1 && amountDefinedId < 1){
				 warning = "You haven't specify an id column. You should set the id column first, then try again.";
			 } 
		 }

		 else if((amountDefinedUUID == 1 && amountDefinedId == 1) || (amountDefinedUUID > 1) ||(amountDefinedId > 1)){
				 warning = "You've defined more than one column with the id-property. This is incorrect! Only one column is allowed to have the id-property.\n\nYou should review your overall configuration, then try again.";
		}


		// Example: with two UUID candidates, zero references and no defined id or domain key, the
		// id warning set above is replaced here, so only the domain-key message is returned.
		if(amountOfDomainKeyCandidates >= 1 && amountOfDefinedDomainKey < 1){
			warning = "You haven't specify a domain key. You could define a domain key first, then try again.";
		} else {
			LOGGER.info("Create App should be allowed... [return -> true]");
		}


		// A non-empty warning is logged before it is returned; a null or empty one is returned
		// without logging.
		if (!CSVConstants.isStringNotEmpty(warning)) {
			return warning;
		} else {
			LOGGER.warn(warning);
			LOGGER.info("Create App should not be allowed... [return -> false]");
			return warning;
		}

	}

	private int showCreateAppNotAllowedMessage(String message) {
		// Returns SWT.YES when the user chooses to continue despite the warning.
		return openMessageBox(SWT.ICON_WARNING | SWT.YES | SWT.NO, "Metadata Analysis", message + "\n\nDo you wish to continue?");
	}

	private int showReplaceEntityMessage() {
		// Uses getIdentifier, so csvName must be set and contain a dot before this prompt is
		// shown.
		return openMessageBox(SWT.ICON_WARNING | SWT.YES | SWT.NO, "App creation",
				String.format("An entity exists already with the name %s. Do you wish to overwrite this entity?",
						getIdentifier()));
	}

	/**
	 * Only logs when no column metadata exists. Any exception from extendModels is shown in an
	 * error box with its message instead of being thrown.
	 */
	private void createApp() {
		if (!getMetaDataProvider().getAllMetadata().isEmpty()) {
			ModelExtender extender = new ModelExtender(this);

			try {
				extender.extendModels();

				openMessageBox(SWT.OK | SWT.ICON_INFORMATION, "App creation", "App creation started!");
			} catch (Exception ex) {
				showErrorMessage("The application could not be created. Please review your column settings.\n\n\n"+ ex.getMessage(), "Create App Error");
			}
		} else {
			LOGGER.error("no columns found");
		}
	}

	public String getModelPath(String modelExtension) {
		return csvFileInfo.getModelPath(modelExtension);
	}

	/**
	 * csvName must be set and contain a '.'. Everything from the last dot on is dropped, so
	 * "orders.csv" becomes the normalized, capitalized "Orders". A reserved word gets the number
	 * that the entity's name gets, so "order.csv" becomes "Order1".
	 */
	@Override
	public String getIdentifier() {
		StringBuilder name = new StringBuilder(csvName);
		name.delete(name.lastIndexOf("."), name.length()); 
		return EntityExtender.generateIdentifier(StringUtils.capitalize(ModelExtenderUtils.normalizeName(name.toString())));
	}

	public String getCsvName() {
		return csvName;
	}

	public void setCsvName(String csvName) {
		this.csvName = csvName;
	}

	@Override
	public String getFileName() {
		return csvFileName;
	}

	public void setFileName(String csvFileName) {
		this.csvFileName = csvFileName;
	}

	@Override
	public char getCustomDelimiter() {
		return csvFileInfo.getCustomDelimiter();
	}

	@Override
	public char getTextQualifier() {
		return csvFileInfo.getTextQualifier();
	}

	@Override
	public String getPersistenceUnit() {
		return csvFileInfo.getPersistenceUnit();
	}

	public Map<String, DataType> getColInfo() {
		return null;
	}

	public boolean isEntityAlreadyExisting() {
		return entityAlreadyExisting;
	}

	public void setEntityAlreadyExisting(boolean entityAlreadyExisting) {
		this.entityAlreadyExisting = entityAlreadyExisting;
	}

	/**
	 * Checks the settings in order and stops at the first problem, showing one error box and
	 * returning false.
	 */
	public boolean isFunctionalUseAllowed(){
		 openPrefPage = true;
		// pre checks
		if(!CSVConstants.isStringNotEmpty(Character.toString(csvFileInfo.getCustomDelimiter()))){
			showErrorMessage("Please set the delimiter first, then try again!", "OSBP CSV2App Preferences Missing");
			return false;
		} 
		if(!CSVConstants.isStringNotEmpty(Character.toString(csvFileInfo.getTextQualifier()))){
			showErrorMessage("Please set the text qualifier first, then try again!", "OSBP CSV2App Preferences Missing");
			return false;
		}
		if(!CSVConstants.isStringNotEmpty(csvFileInfo.getPersistenceUnit())){
			showErrorMessage("Please set the persistence unit first, then try again!", "OSBP CSV2App Preferences Missing");
			return false;
		} 
		
		// Each extension in modelextensions is checked, and a single missing path, nonexistent
		// file or closed project fails the whole check.
		for(String extension : modelextensions){
			String modelpath = csvFileInfo.getModelPath(extension);
			if(!CSVConstants.isStringNotEmpty(modelpath)){
				showErrorMessage("Please select each model file first, then try again!", "OSBP CSV2App Preferences Missing");
				return false;
			}
			
			try {
				Path path = Paths.get(modelpath);
				
				if(path != null && path.toFile() != null){
					if(!path.toFile().exists()){
						showErrorMessage("The selected model file:\n\n"+path+"\n\ndoesn't exist. Select a proper one, then try again!", "OSBP CSV2App Preferences Missing");
						return false;
					}

					String projectname = null;
					Path currentPath = Paths.get(modelpath);
					FileFinder finder = new FileFinder("*.project");
					// Climbs from the model file through its parent folders until findProjectName
					// names a folder. If no ancestor matches, getParent eventually gives null, and
					// the next walk throws, which the catch below reports.
					while (projectname == null) {
						projectname = findProjectName(currentPath, finder);
						currentPath = currentPath.getParent();
					}
 
					// getProject returns a handle for any name, and isOpen is false both for a
					// closed project and for one that does not exist, so either case fails here.
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectname);
					if(project != null && !project.isOpen()){
						showErrorMessage("The project bundle containing the selected model file:\n\n"+path+"\n\nis not open. Open the corresponding project, then try again!", "OSBP CSV2App Preferences Missing");
						openPrefPage = false;
						return false;
					}
				}
			} catch (Exception e) {
				showErrorMessage(e.getLocalizedMessage(), "OSBP CSV2App Preferences Missing");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Walks the whole tree under currentPath with the finder and, if the finder reports any found
	 * path, returns the last name segment of currentPath itself rather than of the found file.
	 * Example: a match under /ws/shop gives "shop". Returns null when nothing is found or the walk
	 * throws an IOException.
	 */
	public String findProjectName(Path currentPath, FileFinder finder) {
		try {
			Files.walkFileTree(currentPath, finder);
			if (!finder.getFoundPaths().isEmpty()) {
				String result = currentPath.toString();
				return result.substring(result.lastIndexOf(FileSystems.getDefault().getSeparator()) + 1);
			}

		} catch (IOException e) {
			return null;
		}
		return null;
	}
	
	public boolean openPrefPage(){
		return openPrefPage;
	}
	/**
	 * Per-column decimal separator statistics.
	 */
	class SeparatorInfo {
		int dotCount;
		int commaCount;
		/**
		 * Last ',' or '.' seen in the value, or '\0' when the value had neither.
		 */
		char rightmost;
	}

}
