package org.galrilia.eclipse.plugins.csvedit.model;

import java.util.List;

/**
 * One line of a CSV file: the header, a comment line, or a data row.
 */
public class CSVRow {
	private final List<String> entries;
	private final boolean header;
	private final boolean commentLine;

	public CSVRow(List<String> entries, boolean header, boolean commentLine) {
		this.entries = entries;
		this.header = header;
		this.commentLine = commentLine;
	}

	public String[] getEntriesAsArray() {
		return entries.toArray(new String[0]);
	}

	public boolean isHeader() {
		return header;
	}

	public boolean isCommentLine() {
		return commentLine;
	}
}
