package com.torvevia.datafederator.sourcedefiner.tools;

/**
 * java bean to store information about a file or directory
 */
public class FileBean {

	/**
	 * file type is directory
	 */
    public static final int TYPE_DIRECTORY = 3;
	
	/**
	 * file type is regular file
	 */
    public static final int TYPE_FILE = 4;
	
	/**
	 * file type is different of directory and file
	 */
    public static final int TYPE_OTHER = 5;

	/**
	 * The type id is expected to be one of the TYPE_ constants above, but the constructor accepts
	 * any int and does not check it.
	 */
	private String filePath;
	private String fileName;
	private int fileTypeId;
	private String fileTypeName;
    
	/**
	 * Constructs a bean for storing information about a file or directory.
	 * 
	 * @param filePath the path of the file
	 * @param fileName the name of the file
	 * @param fileTypeId the identifier of the file type
	 * @param fileTypeName the type of the file
	 */
    public FileBean(String filePath, String fileName, int fileTypeId, String fileTypeName) {
    	// All fields are set once here and have no setters, so a bean never changes after it is
    	// built.
    	this.filePath = filePath;
    	this.fileName = fileName;
    	this.fileTypeId = fileTypeId;
    	this.fileTypeName = fileTypeName;
	}
    
	/**
	 * @return Returns the fileName.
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
	 * @return Returns the fileTypeId.
	 */
	public int getFileTypeId() {
		return fileTypeId;
	}
	
	/**
	 * @return Returns the fileTypeName.
	 */
	public String getFileTypeName() {
		return fileTypeName;
	}
    
}
