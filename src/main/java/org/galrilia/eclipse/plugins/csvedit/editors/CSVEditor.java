/*
 * Reads the editor input's file into a DefaultCSVFile, keeps its data rows in a list of its own
 * and shows them in an SWT table under a "Create App" button. createPartControl builds on the
 * csvFile, rows and adapter that init fills, so init has to run first. One adapter serves three
 * roles: it listens to the button, it infers the column types, and it holds the column metadata
 * that the settings dialog edits. Sorting reorders only the rows list and rebuilds the table from
 * it, so the file text stays as read; isDirty is always false and doSave does nothing.
 */
package org.galrilia.eclipse.plugins.csvedit.editors;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils.DataType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.galrilia.eclipse.plugins.csvedit.model.CSVRow;
import org.galrilia.eclipse.plugins.csvedit.model.DefaultCSVFile;
import org.pelnono.csvedit.extension.CSVAdapter;

/**
 * Shows a CSV file as a table. A column title opens the settings of that column, and "Create App"
 * turns the file into an application model.
 */
public class CSVEditor extends EditorPart {

	/**
	 * Parsed once in init, and the delimiter and qualifier are read from the preferences during
	 * that parse, so changing them later does not re-split an open editor.
	 */
	private final DefaultCSVFile csvFile = new DefaultCSVFile();
	private CSVAdapter adapter;
	/**
	 * Data rows only, in display order, so entry i of this list is item i of the table.
	 */
	private List<CSVRow> rows;
	private Table table;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		// The input has to adapt to a workspace file; that file's charset decides how the bytes
		// are decoded.
		IFile file = input.getAdapter(IFile.class);
		try (InputStream contents = file.getContents()) {
			csvFile.setInput(new String(contents.readAllBytes(), file.getCharset()));
		} catch (IOException | CoreException e) {
			throw new PartInitException("Cannot read " + file.getName(), e);
		}
		// The header is left out because it becomes the column titles, and comment lines are not
		// shown at all.
		rows = csvFile.getRows().stream().filter(row -> !row.isHeader() && !row.isCommentLine())
				.collect(Collectors.toList());
		adapter = new CSVAdapter(csvFile);
		adapter.setCsvName(file.getName());
		// The location is passed as a URI string, such as "file:/C:/data/x.csv", not as a plain
		// path.
		adapter.setFileName(file.getLocationURI().toString());
		// Types are inferred before any widget exists, so openSettings can index getColTypes() by
		// column position.
		adapter.determineColumnTypes();
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		Button createApp = new Button(parent, SWT.PUSH);
		createApp.setText("Create App");
		// The adapter itself is the button's listener.
		createApp.addSelectionListener(adapter);
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// One column per header entry, in header order, so a column's index matches the entry
		// index in every row.
		for (String name : csvFile.getArrayHeader()) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(name);
			// A click on a title opens that column's settings instead of sorting at once.
			column.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> openSettings(column)));
		}
		fillTable();
		for (TableColumn column : table.getColumns()) {
			// Packed after fillTable so that each width fits the cell texts as well as the title.
			column.pack();
		}
	}

	/** Opens the settings of the column; the dialog's return code may ask to sort by it. */
	private void openSettings(TableColumn column) {
		// The dialog blocks until it closes; only the two sort codes re-sort, and any other code
		// leaves the table as it is.
		int returnCode = new SettingsDialog(adapter, table.getShell(), column.getText()).open();
		if (returnCode == SettingsDialog.RETURN_CODE_SORT_ASCENDING
				|| returnCode == SettingsDialog.RETURN_CODE_SORT_DESCENDING) {
			int index = table.indexOf(column);
			// Types are kept by position, which is why the table index is used and not the title.
			DataType type = adapter.getColTypes()[index];
			// Null for columns that are not DATE; only the DATE branch of toNumber uses it.
			String format = adapter.getMetaDataProvider().getCSVMetadata(column.getText()).getFormat();
			// Numeric and date columns compare by parsed value and the rest as text: as INT "10"
			// comes after "9", but as text it comes before.
			Comparator<String> order = type == DataType.INT || type == DataType.DOUBLE || type == DataType.DOUBLECOLON
					|| type == DataType.DATE
					? Comparator.comparingDouble(value -> toNumber(value, type, format))
					: Comparator.naturalOrder();
			Comparator<CSVRow> byColumn = Comparator.comparing(row -> entry(row, index), order);
			// List.sort is stable, so rows with equal keys keep their current order. reversed()
			// flips the whole comparison, so unparsable values that come first ascending come last
			// descending.
			rows.sort(returnCode == SettingsDialog.RETURN_CODE_SORT_DESCENDING ? byColumn.reversed() : byColumn);
			table.setSortColumn(column);
			// The arrow only marks the column; the order itself comes from rows.
			table.setSortDirection(returnCode == SettingsDialog.RETURN_CODE_SORT_DESCENDING ? SWT.DOWN : SWT.UP);
			fillTable();
		}
	}

	/** A number, or a date read with the pattern that the type inference found for the column; any other value sorts first. */
	private static double toNumber(String value, DataType type, String format) {
		try {
			if (type == DataType.DATE) {
				// With "dd.MM.yyyy", "24.12.2023" gives an earlier time than "02.01.2024",
				// although it is larger as text.
				return new SimpleDateFormat(format).parse(value.trim()).getTime();
			}
			String digits = value.replace(" ", "");
			// DOUBLECOLON reads ',' as the decimal mark and '.' as the thousands mark, so
			// "1.234,5" becomes "1234.5". The other types drop ',' as a thousands mark, so
			// "1,234.5" becomes "1234.5". Spaces go in both cases, so "1 234" becomes "1234".
			digits = type == DataType.DOUBLECOLON ? digits.replace(".", "").replace(',', '.') : digits.replace(",", "");
			return Double.parseDouble(digits);
		} catch (ParseException | NumberFormatException e) {
			// Unparsable values, empty entries included, come before every number and compare
			// equal to each other.
			return Double.NEGATIVE_INFINITY;
		}
	}

	private static String entry(CSVRow row, int index) {
		String[] entries = row.getEntriesAsArray();
		// A row shorter than the header gives "" for the missing entries.
		return index < entries.length ? entries[index] : "";
	}

	private void fillTable() {
		// Rebuilt from scratch so that the items follow the current order of rows.
		table.removeAll();
		for (CSVRow row : rows) {
			new TableItem(table, SWT.NONE).setText(row.getEntriesAsArray());
		}
	}

	@Override
	public void setFocus() {
		table.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
