/*
 * Lists the files of one local directory that pass a PatternFileFilter built from the pattern,
 * sorts them by name ignoring case, and hands them out one FileInputStream at a time. open must
 * run first: it fills fileList and resets currentIndex, which the other methods then share.
 * getNextStream advances the index, so the description and name getters afterwards refer to the
 * file just opened.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The files of a local directory whose names match a pattern ("*" and "?" wildcards), read in
 * case-insensitive name order.
 */
class LocalFileInputStreamList implements InputStreamList {

	private String path;
	private String filePattern;
	private File[] fileList;
	private int currentIndex;
	private InputStream current;

	LocalFileInputStreamList(String path, String filePattern) {
		this.path = path;
		this.filePattern = filePattern;
	}

	public void open() throws XMLException {
		File dir = new File(path);
		if (!dir.exists()) {
			throw XMLExceptionFactory.noFileError(path);
		}
		if (!dir.isDirectory()) {
			throw XMLExceptionFactory.invalidFileError(path);
		}
		// listFiles returns null rather than an array when the directory cannot be read, so that
		// case is reported like a non-directory path.
		fileList = dir.listFiles(new PatternFileFilter(filePattern));
		if (fileList == null) {
			throw XMLExceptionFactory.invalidFileError(path);
		}
		if (fileList.length == 0) {
			throw XMLExceptionFactory.emptyFileListError(new File(dir, filePattern).getPath());
		}
		// Case is ignored, so "a.xml", "B.xml", "c.xml" come in that order rather than the
		// uppercase name first.
		Arrays.sort(fileList, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		currentIndex = 0;
	}

	public boolean hasMoreStreams() {
		return currentIndex < fileList.length;
	}

	public InputStream getNextStream() throws XMLException {
		// Post-increment: after the file at index 0 is opened, currentIndex is 1, which is why the
		// getters below read currentIndex - 1.
		File file = fileList[currentIndex++];
		try {
			current = new FileInputStream(file);
			return current;
		} catch (FileNotFoundException e) {
			throw XMLExceptionFactory.noFileError(file.getPath());
		}
	}

	public String getCurrentDescription() {
		return fileList[currentIndex - 1].getPath();
	}

	public long getTotalLength() throws XMLException {
		long totalLength = 0;
		for (int i = 0; i < fileList.length; i++) {
			// File.length gives 0 for a file that has vanished since open, so such a file adds
			// nothing to the sum.
			totalLength += fileList[i].length();
		}
		return totalLength;
	}

	public void close() {
		// Moving the index to the end makes hasMoreStreams return false; a list that was never
		// opened gets index 0.
		currentIndex = (fileList == null) ? 0 : fileList.length;
	}

	public String getPath() {
		return path;
	}

	public String getCurrentStreamName() {
		// Null until getNextStream has been called once.
		return (currentIndex > 0) ? fileList[currentIndex - 1].getName() : null;
	}
}
