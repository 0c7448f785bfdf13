/*
 * Reads the files of one FTP directory as a sequence of input streams. The constructor only stores
 * settings and builds a password-masked location string for messages. open connects, logs in,
 * changes to the remote path and fills fileList, either by listing everything and filtering with a
 * wildcard pattern or by listing the exact name. getNextStream then hands out one retrieved stream
 * per file in fileList order. currentIndex, needsPending and the shared ftpClient carry state
 * between calls, so open must be called before the other methods.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

class FtpFileInputStreamList
    implements InputStreamList {
	private String username = null;
	private String password = null;
	private String host = null;
	/**
	 * Stays 21 unless the constructor receives a port other than -1; ConnectionConfig reports -1
	 * when no PORT attribute is given.
	 */
	private int port = Constants.DEFAULT_FTP_PORT;
	private String remotePath = null;
	private String filePattern = null;
	private FTPFile[] fileList = null;
	private int currentIndex = 0;
	/**
	 * Location text with the password replaced by asterisks, used in error messages and
	 * descriptions instead of a string holding the password.
	 */
	private String noPasswordPath = null;
	private FTPClient ftpClient = null;
	/**
	 * True while a retrieved file transfer is still pending on the FTP connection; it must be
	 * completed with completePendingCommand before the next retrieval can be issued.
	 */
	private boolean needsPending = false;

	FtpFileInputStreamList(String username, 
				     	   String password, 
				     	   String host,
				     	   int port, 
				     	   String path,
				     	   String filePattern)
        		       throws NumberFormatException
		    {
		this.username = username;
		this.password = password;
		this.host = host;
		if (port != -1 ) {
				//-1 means: keep the default port
			this.port = port;
		}
		remotePath = path;
		this.filePattern = filePattern;
		
		//generate noPasswordPath
		StringBuffer url = new StringBuffer();
		StringBuffer noPasswordUrl = new StringBuffer();
		url.append("ftp://");
		noPasswordUrl.append("ftp://");
		if (username != null) {
			url.append(username);
			noPasswordUrl.append(username);
			if (password != null) {
				url.append(":").append(password);
				noPasswordUrl.append(":").append("*****");
			}
			url.append("@");
			noPasswordUrl.append("@");
		}
		url.append(host);
		noPasswordUrl.append(host);
		
		if (port != -1) {	//-1 means no explicit port
			url.append(":").append(port);
			noPasswordUrl.append(":").append(port);
		}
		// Backslashes become '/' and a slash is added on both sides, so path a\b appears as /a/b/
		// after the host and port.
		String slashedPath = path.replace('\\', '/');
		url.append("/").append(slashedPath).append("/");	//trailing separator
		noPasswordUrl.append("/").append(slashedPath).append("/");
		noPasswordPath = noPasswordUrl.toString();
		
	}

	public void open()
		throws XMLException
	{
		ftpClient = new FTPClient();
		
		try {
			
			//connect using the ftpclient
			ftpClient.connect(host,port);
			// connect can succeed at the socket level even when the server refuses the session, so
			// the greeting reply code is checked separately.
			int reply = ftpClient.getReplyCode();
			
			if(!FTPReply.isPositiveCompletion(reply)) {
			    ftpClient.disconnect();
			    throw XMLExceptionFactory.couldNotConnectToFTPError(host + ":"+ port);
			}
			
			// A failed login logs out and disconnects before throwing, so no session stays open;
			// the error names only the username.
			if (!ftpClient.login(username, password)) {
				ftpClient.logout();
			    ftpClient.disconnect();

			    throw XMLExceptionFactory.invalidFTPCredentialsError(username);
			}
			
			if (TraceLog.S.wouldTrace())		{
				TraceLog.S("XMLWrapper:FtpFileInputStreamList remotePath:" + remotePath);
			}
			
			// A failed directory change is reported with the masked location, so the password does
			// not appear in the message.
			if (!ftpClient.changeWorkingDirectory(remotePath)) {
				throw  XMLExceptionFactory.invalidFTPPathError(noPasswordPath);
			}
			//
			// if the pattern contains * or ?, list all the files and
			// match them against the pattern
			//
			if ((filePattern.indexOf('*') != -1 )
					|| (filePattern.indexOf('?') != -1))
			{
				// Wildcard branch: the whole directory is listed and each name is kept only if
				// PatternFileFilter accepts it.
				FTPFile[] allFiles = ftpClient.listFiles();
				PatternFileFilter fileFilter = new PatternFileFilter(filePattern);
				if(allFiles == null) {
					ftpClient.disconnect();
					throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath, filePattern);
				} else {
					ArrayList matchFiles = new ArrayList(allFiles.length);
					for (int i=0; i < allFiles.length; i++) {
						if (fileFilter.accept(allFiles[i].getName())) {
							matchFiles.add(allFiles[i]);
						}
					}
					// Zero matches is treated as invalid access parameters rather than as an empty
					// list.
					if (matchFiles.size() == 0) {
						ftpClient.disconnect();
						throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath,
																								 filePattern);
					} else {
						fileList = (FTPFile[]) matchFiles.toArray(new FTPFile[matchFiles.size()]);						
						//in-memory sort, no IO
						alphabeticallySortFiles(fileList);
					}					
				}
			} else {
				// Without wildcards the pattern is passed to the server as the listing argument;
				// unlike the wildcard branch, an empty result array is accepted and only null is
				// an error.
				fileList = ftpClient.listFiles(filePattern);				
				if (fileList==null) {
					ftpClient.disconnect();
					throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath, filePattern);					
				}				
			}
			// A fresh listing has no transfer outstanding, including when getNextStream reopens
			// the connection.
			needsPending = false;
		} catch (IOException e) {
			// An I/O failure in connecting, listing or changing directory drops the connection
			// quietly and surfaces as a single invalid-parameters error.
			if(ftpClient.isConnected()) {
			    try {
			    	ftpClient.disconnect();
			    } catch(IOException f) {
			      // do nothing
			    }
			  }			
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath, filePattern);
		}		
	}
	
	/**
	 * In-place bubble sort by name ignoring case, so wildcard matches are read in case-insensitive
	 * order; for example B.xml, a.xml becomes a.xml, B.xml. Cost grows with the square of the file
	 * count.
	 */
	private void alphabeticallySortFiles(FTPFile[] fl){
		FTPFile temp;
	    for(int i = 0; i < fl.length; i++){
	        for(int j = fl.length - 1; j > i; j--){
	                if(fl[j-1].getName().compareToIgnoreCase(fl[j].getName())>0){
	                    temp = fl[j-1];
	                    fl[j-1]=fl[j];
	                    fl[j] = temp;
	                }    
	        }    
	    }
	}	

	/**
	 * Requires open to have created ftpClient; disconnect errors are ignored because the list is
	 * being discarded.
	 */
	public void close() {
		if(ftpClient.isConnected()) {
		    try {
		      ftpClient.disconnect();
		    } catch(IOException f) {
		      // do nothing
		    }
		  }		
	}

	public boolean hasMoreStreams() {
		// Counts files from the listing, not open streams; fileList must have been filled by open.
		return currentIndex < fileList.length;
	}

	/**
	 * Reopens when the connection is gone; that re-lists the files but leaves currentIndex
	 * unchanged.
	 */
	public java.io.InputStream getNextStream()
        							  throws XMLException
    {
		InputStream is = null;
		if (!ftpClient.isConnected()) {
			open();		//not opened
		}
		// currentIndex moves past the file before the retrieve call runs, so an IOException still
		// skips that file on the next attempt.
		try {
			// Completes the previous file's transfer, which the server needs before it accepts the
			// next retrieve command.
			if( needsPending){
				ftpClient.completePendingCommand();
			}
			is = ftpClient.retrieveFileStream(fileList[currentIndex++].getName());
		} catch (IOException e) 
		{
			throw XMLExceptionFactory.defaultFTPIOError(e.getLocalizedMessage());
		} 
		// Set after every retrieval, including one returning null, so the next call completes it
		// first.
		needsPending=true;
		return is;
    }

	public String getCurrentDescription() {
		// Describes the file last returned by getNextStream, so it needs at least one prior
		// getNextStream call; currentIndex-1 is that file's slot.
		return noPasswordPath + "/"  + fileList[currentIndex-1].getName();
	}

	public long getTotalLength()
        				throws XMLException
    {
		// Sum of the sizes reported in the directory listing; no file data is transferred.
		long totalLength = 0;
		for (int i=0; i < fileList.length; i++) {
			totalLength += fileList[i].getSize();
		}
		return totalLength;
    }

	public String getPath() {
		return remotePath;
	}

	public String getCurrentStreamName() {
		// Like getCurrentDescription it refers to the last returned file, but returns null instead
		// of failing before the first getNextStream or when the slot is empty.
		int index = currentIndex - 1;
		if (index > -1  && index < fileList.length) {
			FTPFile f = fileList[index];
			if (f != null) {
				return f.getName();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}	
	
}
