package com.dalsaza.airstream.httpserver;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case.
 */
final class FileNameComparator implements Comparator<File> {

	@Override
	public final int compare(File a, File b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}
}
