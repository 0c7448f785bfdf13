/*
 * Lists one directory as rows of the FILES table. The constructor asks the supplied FileBrowser
 * once for the file list of queryPath and keeps the resulting FileDescription array; next() walks
 * it, skipping entries whose path ends in ",D", and getString and getInt derive column values from
 * the current entry using the column numbers in FileBrowserMetaData. Each FileBrowserException is
 * rethrown as a WrapperException carrying it as cause, so callers only handle the wrapper
 * interface's exception.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser.FileBrowser;
import com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser.FileBrowserException;
import com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser.FileDescription;
import com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser.FileList;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileBrowserResultSet implements WrapperResultSet {

    /**
     * Matches a whole path ending with the two characters ",D"; such entries never become rows.
     */
    static final Pattern IGNORE_PATTERN = Pattern.compile(".*,D$");
    
    static final String FILE_TYPE_NAME_SELF_DIR = "SELF";
    static final String FILE_TYPE_NAME_PARENT_DIR = "PARENT";
    static final String FILE_TYPE_NAME_DIR = "DIR";
    static final String FILE_TYPE_NAME_FILE = "FILE";
    static final String FILE_TYPE_NAME_OTHER = "OTHER";

	/**
	 * Ids parallel the names above: getInt returns the id and getString the name from the same
	 * classification, e.g. "PARENT" and 2.
	 */
	static final int FILE_TYPE_ID_SELF_DIR = 1;
	static final int FILE_TYPE_ID_PARENT_DIR = 2;
	static final int FILE_TYPE_ID_DIR = 3;
	static final int FILE_TYPE_ID_FILE = 4;
	static final int FILE_TYPE_ID_OTHER = 5;
	
    /**
     * Filled once in the constructor; row n reads fileDesc[n - 1].
     */
    private FileDescription[] fileDesc;
    
    /** current row number (1: 'first row') 
     * <code>0</code>: before the first row
     */
    private int currentRow = 0;

    /**
     * Echoed as column 1 (queryPath) on every row, matching the input value the FILES table
     * requires.
     */
    private String queryPath = null;
    
    /** 
     * flag describing the state of the result set
     * <code>false</code>: result set is open
     * <code>true</code>: result set is closed
     */
    private boolean isClosed  = false;
    
	FileBrowserResultSet(FileBrowser fileBrowser, String queryPath) throws WrapperException {
	    this.queryPath = queryPath;
	    try {
	        // Traced before the call, so the path appears in the log even when listing fails.
	        TraceLog.S("Get file list for path '" + queryPath + "'");

    	    FileList fileList = fileBrowser.getFileList(queryPath);
    	    fileDesc = fileList.getFileDescriptions();

	    } catch (FileBrowserException e) {
	        // Keeps the original exception as cause so its stack trace is not lost.
	        WrapperException we = new WrapperException(e.getMessage());
			we.initCause(e);
	        throw we;
	    }
	}
	
    public boolean next() throws WrapperException {
        try {
            boolean isMatching;
            // Keeps advancing past skipped entries: with three paths where the second ends in
            // ",D", the calls land on rows 1 and 3, and the third call reaches 4 and returns
            // false.
            do {
                currentRow++;
                // An empty list returns false on the first call; after false, currentRow stays one
                // past the end.
                if (currentRow > fileDesc.length) {
                    return false;
                }
                // use matcher to skip some rows (depending on the pattern)
                Matcher matcher = IGNORE_PATTERN.matcher(fileDesc[currentRow - 1].getPath());
                isMatching = matcher.matches();
            } while (isMatching);
        } catch (FileBrowserException e) {
            WrapperException we = new WrapperException(e.getMessage());
            we.initCause(e);
            throw we;
        }
    	return true;
	}

    public String getString(int columnIndex) throws WrapperException {
        try {
            // Reads the current row's entry, so next() must have returned true first; otherwise
            // the array index is out of range.
            FileDescription currentFD = fileDesc[currentRow - 1];
    		String result = "";
    		switch (columnIndex) {
    			// Column 4 (fileTypeID) has no case here: getString(4) throws "not found", and
    			// that value is read with getInt.
    			case FileBrowserMetaData.COL_NUMBER_QUERY_PATH:
    			    result = queryPath;
    			    break;
    			case FileBrowserMetaData.COL_NUMBER_FILE_PATH:
    				result = currentFD.getPath();
    				break;
    			case FileBrowserMetaData.COL_NUMBER_FILE_NAME:
    				result = currentFD.getName();
    				break;
    			case FileBrowserMetaData.COL_NUMBER_FILE_TYPE_NAME:
    				// isFile is tested before isDirectory, and "." and ".." are recognised by
    				// name: a directory named ".." gives PARENT, any other directory DIR, and an
    				// entry that is neither file nor directory OTHER.
    				if (currentFD.isFile()) {
    					result = FILE_TYPE_NAME_FILE; 
    				} else if (currentFD.isDirectory()) {
    					if (currentFD.getName().equals(".")) {
        					result = FILE_TYPE_NAME_SELF_DIR;
        				} else if (currentFD.getName().equals("..")) {
        					result = FILE_TYPE_NAME_PARENT_DIR;
        				} else {
        					result = FILE_TYPE_NAME_DIR;
        				}
    				} else {
    					result = FILE_TYPE_NAME_OTHER;
    				}
    				break;
    			default:
    				String msg = "Column '" + columnIndex + "' not found";
    				throw new WrapperException(msg);
    		}
    		return result;
    	} catch (FileBrowserException e) {
    	    WrapperException we = new WrapperException(e.getMessage());
            we.initCause(e);
            throw we;
        }
	}

	public int getInt(int columnIndex) throws WrapperException {
	    try{
	        FileDescription currentFD = fileDesc[currentRow - 1];
    		int result = 0;
    		switch (columnIndex) {
    			// Only column 4 is an integer; every other index, including 1, throws.
    			case FileBrowserMetaData.COL_NUMBER_FILE_TYPE_ID:
    				// Same order of tests as getString, so the name and the id of a row always
    				// agree.
    				if (currentFD.isFile()) {
    					result = FILE_TYPE_ID_FILE; 
    				} else if (currentFD.isDirectory()) {
    					if (currentFD.getName().equals(".")) {
        					result = FILE_TYPE_ID_SELF_DIR;
        				} else if (currentFD.getName().equals("..")) {
        					result = FILE_TYPE_ID_PARENT_DIR;
        				} else {
        					result = FILE_TYPE_ID_DIR;
        				}
    				} else {
    					result = FILE_TYPE_ID_OTHER;
    				}
    				break;
    			default:
    				String msg = "Column '" + columnIndex + "' not found";
    				throw new WrapperException(msg);
    		}
    		return result;
        } catch (FileBrowserException e) {
            WrapperException we = new WrapperException(e.getMessage());
            we.initCause(e);
            throw we;
        }
	}
	
	public boolean wasNull() {
		// Constant false; no value is ever flagged as missing.
		return false;
	}

	public WrapperWarning getWarnings() {
		return null;
	}

	public void close() {
    	// Only sets the flag reported by isClosed().
    	isClosed = true;
	}

	public boolean getBoolean(int columnIndex) throws WrapperException {
		// Only string and int access exist; this and the getters below throw with the column index
		// in the message.
		String msg = "Can not convert column '" + columnIndex + "' into boolean";
		throw new WrapperException(msg);
	}

	public double getDouble(int columnIndex) throws WrapperException {
		String msg = "Can not convert column '" + columnIndex + "' into double";
		throw new WrapperException(msg);
	}
	
	public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
		String msg = "Can not convert column '" + columnIndex + "' into BigDecimal";
		throw new WrapperException(msg);
	}

	public InputStream getBinaryStream(int columnIndex) throws WrapperException {
		String msg = "Can not convert column '" + columnIndex + "' into BinaryStream";
		throw new WrapperException(msg);
	}

	public Timestamp getTimestamp(int columnIndex) throws WrapperException {
		String msg = "Can not convert column '" + columnIndex + "' into Timestamp";
		throw new WrapperException(msg);
	}

    public Date getDate(int columnIndex) throws WrapperException {
		String msg = "Can not convert column '" + columnIndex + "' into Date";
        throw new WrapperException(msg);
    }

    public Time getTime(int columnIndex) throws WrapperException {
		String msg = "Can not convert column '" + columnIndex + "' into Time";
        throw new WrapperException(msg);
    }

    public Blob getBlob(int columnIndex) throws WrapperException {
		String msg = "Can not convert column '" + columnIndex + "' into Blob";
        throw new WrapperException(msg);
    }

    public WrapperResultSetMetaData getMetaData() throws WrapperException {
        return null;
    }

    public boolean supportsConversions() throws WrapperException {
		return false;
	}

    public boolean isClosed() {
        return isClosed;
    }
}
