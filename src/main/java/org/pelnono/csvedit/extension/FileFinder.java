/*
 * Collects, during a file tree walk, every visited file whose file name matches a glob pattern and
 * whose full path contains none of the given ignore substrings. Each match is added to a set, so
 * duplicates collapse and results build up across walks until cleared.
 */
package org.pelnono.csvedit.extension;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;

public class FileFinder extends SimpleFileVisitor<Path> {

	private PathMatcher matcher;
	private Set<Path> foundPaths = new HashSet<>();
	private String[] ignoreCriteria;
	public FileFinder(String filenamepattern, String... ignorecriteria) {
		this.ignoreCriteria = ignorecriteria;
		matcher = FileSystems.getDefault().getPathMatcher("glob:" + filenamepattern);
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		Path name = file.getFileName();
		// The glob applies to the file name alone, so "*.csv" matches files at any depth.
		if (matcher.matches(name)) {
			if (ignoreCriteria != null) {
				boolean ignore = false;
				// A plain substring test on the whole path string, so any single hit skips the
				// file.
				for (String criteria : ignoreCriteria)
					if (file.toString().contains(criteria)) {
						ignore = true;
						break;
					}
				if (!ignore)
					foundPaths.add(file);
			} else
				foundPaths.add(file);

		}
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Gets the found paths.
	 *
	 * @return the found paths
	 */
	public Set<Path> getFoundPaths() {
		// This is the live set itself, which later walks and clearFoundPathsList still change.
		return foundPaths;
	}

	/**
	 * Clear found paths list.
	 */
	public void clearFoundPathsList() {
		this.foundPaths.clear();
	}

}
