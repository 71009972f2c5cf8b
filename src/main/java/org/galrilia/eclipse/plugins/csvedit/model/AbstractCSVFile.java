package org.galrilia.eclipse.plugins.csvedit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a CSV file, split with the delimiter and text qualifier of the settings. The first
 * line that is not a comment is the header; a comment line starts with '#'.
 */
public abstract class AbstractCSVFile {
	public static final char COMMENT_CHAR = '#';

	private final List<CSVRow> rows = new ArrayList<>();
	private String[] header = new String[0];

	public void setInput(String text) {
		rows.clear();
		header = new String[0];
		for (String line : text.split("\r?\n")) {
			if (line.isEmpty()) {
				continue;
			}
			boolean comment = line.charAt(0) == COMMENT_CHAR;
			CSVRow row = new CSVRow(comment ? List.of(line) : split(line), !comment && rows.stream().noneMatch(CSVRow::isHeader), comment);
			if (row.isHeader()) {
				header = row.getEntriesAsArray();
			}
			rows.add(row);
		}
	}

	/** A qualified entry may hold the delimiter; a doubled qualifier inside it stands for one. */
	private List<String> split(String line) {
		char delimiter = getCustomDelimiter();
		char qualifier = getTextQualifier();
		List<String> entries = new ArrayList<>();
		StringBuilder entry = new StringBuilder();
		boolean qualified = false;
		for (int index = 0; index < line.length(); index++) {
			char ch = line.charAt(index);
			if (ch == qualifier && qualifier != 0) {
				if (qualified && index + 1 < line.length() && line.charAt(index + 1) == qualifier) {
					entry.append(ch);
					index++;
				} else {
					qualified = !qualified;
				}
			} else if (ch == delimiter && !qualified) {
				entries.add(entry.toString());
				entry.setLength(0);
			} else {
				entry.append(ch);
			}
		}
		entries.add(entry.toString());
		return entries;
	}

	/** All lines: header, comments and data rows. */
	public List<CSVRow> getRows() {
		return rows;
	}

	public String[] getArrayHeader() {
		return header;
	}

	public int getColumnCount() {
		return header.length;
	}

	/** (char) 0 when none is set. */
	public abstract char getCustomDelimiter();

	/** (char) 0 when none is set. */
	public abstract char getTextQualifier();

	public abstract String getPersistenceUnit();

	/** The absolute path of the model file of the given kind, e.g. "entity"; null when none is set. */
	public abstract String getModelPath(String modelExtension);
}
