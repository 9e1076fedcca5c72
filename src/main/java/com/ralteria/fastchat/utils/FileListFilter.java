/*
 * A FilenameFilter for File.list or listFiles that keeps only exact, case-sensitive matches of one
 * name.
 */
package com.ralteria.fastchat.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the one file whose name equals the given name.
 */
public class FileListFilter implements FilenameFilter {

	private String name;

	public FileListFilter(String name) {
		this.name = name;
	}

	@Override
	public boolean accept(File directory, String filename) {
		// A null name matches nothing, because equals with null is false.
		return filename.equals(name);
	}
}
