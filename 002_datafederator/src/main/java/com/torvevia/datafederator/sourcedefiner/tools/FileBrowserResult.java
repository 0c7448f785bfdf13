package com.torvevia.datafederator.sourcedefiner.tools;

import com.torvevia.datafederator.sourcedefiner.connection.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores information about a set of files and directories. These files and directories could be browsed from a FileBrowser, using the
 * method {@link FileBrowser#browse(String)}.
 */
public class FileBrowserResult {

	/**
	 * fileName is never null. A null argument is stored as an empty string.
	 */
	private String fileName;
	private String filePath;
	private String directory;
	private String parentPath;
	private List<FileBean> files;

	/**
	 * Constructs a FileBrowserResult which holds the result of the browsing of a directory.
	 * 
	 * @param tuples
	 *            = results of a query issued to a FileBrowserWrapper
	 * @exception FileBrowserException
	 *                when raw results are not properly formated
	 */
	FileBrowserResult(List<Tuple> tuples) throws FileBrowserException {
		this(null, tuples);
	}

	/**
	 * Constructs a FileBrowserResult which holds the result of the browsing of a directory.
	 * 
	 * @param fileName
	 *            = the name of the file or directory browsed. Can be null if the browsed file is a directory
	 * @param tuples
	 *            = results of a query issued to a FileBrowserWrapper
	 * @exception FileBrowserException
	 *                when raw results are not properly formated
	 */
	public FileBrowserResult(String fileName, List<Tuple> tuples) throws FileBrowserException {

		if (fileName == null) {
			this.fileName = "";
		} else {
			this.fileName = fileName;
		}

		// The row order is fixed: row 0 is SELF, row 1 is PARENT, and the entries follow. Fewer
		// than two rows is a format error.
		if (tuples.size() < 1) {
			throw FileBrowserException.createUnexpectedResultsException();
		}
		Tuple tuple = tuples.get(0);

		// The row kind is read from the last column. Path values are read from column 1.
		int lastColumnIndex = tuple.getNbColumns() - 1;
		if (!"SELF".equals(tuple.getValue(lastColumnIndex))) {
			throw FileBrowserException.createUnexpectedResultsException();
		}
		directory = (String) tuple.getValue(1);

		// The null test uses the argument, not the field, so a given name of "" still adds a
		// separator to the path.
		if (fileName == null) {
			filePath = directory;
		} else {
			String separator = "/";
			// Any backslash in the directory switches the separator. For example "C:\data" plus
			// "a.txt" gives "C:\data\a.txt".
			if (directory.contains("\\")) {
				separator = "\\";
			}
			filePath = new StringBuilder(directory).append(separator).append(fileName).toString();
		}

		if (tuples.size() < 2) {
			throw FileBrowserException.createUnexpectedResultsException();
		}
		tuple = tuples.get(1);
		if (!"PARENT".equals(tuple.getValue(lastColumnIndex))) {
			throw FileBrowserException.createUnexpectedResultsException();
		}
		String parentPathTmp = (String) tuple.getValue(1);
		// parentPath stays null when the parent equals the path itself, as it does at a root.
		if (!filePath.equals(parentPathTmp)) {
			parentPath = parentPathTmp;
		}

		files = new ArrayList<FileBean>();
		// Entries start at index 2, so a directory with no children gives an empty list, not null.
		for (int i = 2; i < tuples.size(); i++) {
			tuple = tuples.get(i);
			String filePath = (String) tuple.getValue(1);
			String fileName2 = (String) tuple.getValue(2);
			// Column 3 must be an Integer. Any other type throws ClassCastException, and null
			// throws NullPointerException on unboxing.
			int fileTypeId = (Integer) tuple.getValue(3);
			String fileTypeName = (String) tuple.getValue(4);

			FileBean fb = new FileBean(filePath, fileName2, fileTypeId, fileTypeName);
			files.add(fb);
		}
	}

	/**
	 * @return Returns the fileName. Empty if no file name was given.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return Returns the filePath.
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @return Returns the directory. The directory of all the files and the childrens of the current file or directory. All results have the same
	 *         directory.
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * @return Returns the parentPath. Null if the parent path is the same as the file path, for example root path "/".
	 */
	public String getParentPath() {
		return parentPath;
	}

	/**
	 * @return Returns the files. Can be empty if the browsed file has no child.
	 */
	public List<FileBean> getFiles() {
		return files;
	}
}
