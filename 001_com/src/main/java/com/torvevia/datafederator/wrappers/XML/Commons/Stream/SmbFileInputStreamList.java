package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

class SmbFileInputStreamList implements InputStreamList {
	
	private String filePattern = null;
	private String remotePath = null;
	private SmbFile [] smbFileList = null;
	private String noPasswordPath = null;
	private String strURL = null;
	private int currentIndex = 0;
	
	SmbFileInputStreamList(String username, String password, String host, int port, String path, String filePattern){
		this.filePattern = filePattern ;
		remotePath = path;
		StringBuffer url = new StringBuffer();
		StringBuffer noPasswordUrl = new StringBuffer();
		url.append("smb://");
		noPasswordUrl.append("smb://");
		
		if (null != username) {
			url.append(username);
			noPasswordUrl.append(username);
			
			if (null != password) {
				url.append(":").append(password);
				noPasswordUrl.append(":").append("*****");
			}
			
			url.append("@");
			noPasswordUrl.append("@");
		}
		
		url.append(host);
		noPasswordUrl.append(host);
		
		if (port != -1) {
			url.append(":").append(port);
			noPasswordUrl.append(":").append(port);
		}
		
		String slashedPath = path.replace('\\','/');
		
		if (slashedPath.startsWith("/")) {
			url.append(slashedPath).append("/");
			noPasswordUrl.append(slashedPath).append("/");
		}
		else {
			url.append("/").append(slashedPath).append("/");
			noPasswordUrl.append("/").append(slashedPath).append("/");
		}
		
		strURL = url.toString();
		noPasswordPath = noPasswordUrl.toString();
	}
	
	

	public void open() throws XMLException {
		SmbFile smbFile = null;
		try {
			if(TraceLog.S.wouldTrace()) {
				TraceLog.S("XMLWrapper: creating SMB file from:" + noPasswordPath);
			}
			smbFile = new SmbFile(strURL);
			smbFileList = smbFile.listFiles(filePattern);
			
		} catch (SmbException e) {
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath, filePattern);
		} catch (MalformedURLException e) {
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath, filePattern);
		}
		
		// An empty match counts as an error, so a successful open always leaves at least one
		// stream.
		if (smbFileList.length == 0) {// path and pattern are both valid but no file were found to match
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath, filePattern);
		}
		
		alphabeticallySortFiles(smbFileList);
	}

	/**
	 * Bubble sort in place. Each outer pass moves the smallest remaining name, ignoring case, to
	 * position i, so "B.xml", "a.xml" ends up as "a.xml", "B.xml".
	 */
	private void alphabeticallySortFiles(SmbFile[] fl) {
		for (int i = 0; i < fl.length; i++) {
			for (int j = fl.length - 1; j > i; j--) {
				if (fl[j -1].getName().compareToIgnoreCase(fl[j].getName()) > 0) {
					SmbFile temp = fl[j -1];
					fl[j -1] = fl[j];
					fl[j] = temp;
				}
			}
		}

	}

	public void close() {
		//nothing to do
	}

	public boolean hasMoreStreams() {
		return (currentIndex < smbFileList.length) ? true : false;
	}

	public InputStream getNextStream() throws XMLException{
		try {
			// The index is advanced before the stream opens, so the catch blocks use
			// currentIndex-1 to name the failed file, and that file counts as consumed.
			return new SmbFileInputStream(smbFileList[currentIndex++]);
		} catch (SmbException e) {
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath,smbFileList[currentIndex-1].getName());
		} catch (MalformedURLException e) {
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath,smbFileList[currentIndex-1].getName());
		} catch (IOException e) {
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(noPasswordPath,smbFileList[currentIndex-1].getName());
		}
	}

	public String getCurrentDescription() {
		// Valid only after getNextStream has been called, since index -1 is out of range.
		return noPasswordPath + " | " + smbFileList[currentIndex-1].getName();
	}

	public long getTotalLength() throws XMLException {
		long totalLength = 0;
		try { 
			for (int i = 0; i < smbFileList.length; i++){
				totalLength += smbFileList[i].length();
			}
			return totalLength;
		} catch (SmbException e) {
			// If any file's length cannot be read, the whole total is -1 rather than a partial
			// sum.
			return -1;
		}
	}

	public String getPath() {
		return remotePath;
	}

	public String getCurrentStreamName() {
		int index = currentIndex -1;
		
		// Returns null until the first getNextStream call.
		if (index > -1) {
			SmbFile f = smbFileList[index];
			if (f!=null) { return f.getName(); }
		}
		
		return null; 
	}


}
