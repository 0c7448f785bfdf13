package com.torvevia.datafederator.server.communication.ebus.module;

import com.sap.tracelog.TraceLog;

import java.util.TimeZone;

/**
 * Represents the context of a DF client.<br/>
 * It is used by client managers to keep user params.
 * 
 */
public class ORBSessionContext {
	/** The number of rows of the DataChunks sent to the client. */
	private int dataChunkRows;

	/** The length (in bytes) of the blob chunks sent to the client. */
	private int blobChunkSize;

	/** Enable asynchronous close. */
	private boolean asyncClose;

	/** The timezone of the remote client */
	private TimeZone clientJVMTimezone;
	
	/** Settings name for the timezone adjustement algorithm */	
    static final String NONE_ADJUSTMENT_VALUE = "none"; 
    /**
     * Setting names accepted by parseTimezoneAdjustmentAlgorithm, compared without case.
     */
    static final String JVM_TIMEZONE_OFFSET_VALUE = "offset";
    static final String JVM_CALENDAR_VALUE = "calendar";

	/**
	 * Returned when no algorithm setting is given or the name is unknown.
	 */
	public static final int NOT_SPECIFIED = -1;

	public static final int NONE_ADJUSTMENT = 0;	
	public static final int JVM_TIMEZONE_OFFSET_ADJUSTMENT = 1;
	public static final int JVM_CALENDAR_ADJUSTMENT = 2;

	/** The timezone adjustment algorithm to use */
	private int timezoneAdjustmentAlgorithm;

	/**
	 * The algorithm argument is one of the int constants below, not the setting name;
	 * parseTimezoneAdjustmentAlgorithm converts names.
	 */
	public ORBSessionContext(final int dataChunkRows, final int blobChunkSize, final boolean asyncClose, 
			final TimeZone clientJVMTimezone, final int timezoneAdjustmentAlgorithm) {
		this.dataChunkRows = dataChunkRows;
		this.blobChunkSize = blobChunkSize;
		this.asyncClose = asyncClose;
		this.clientJVMTimezone = clientJVMTimezone;
		setTimezoneAdjustmentAlgorithm(timezoneAdjustmentAlgorithm);
	}

	/**
	 * @return Returns the data chunk size.
	 */
	public int getDataChunkRows() {
		return dataChunkRows;
	}

	/** @param dataChunkRows The data chunk size to set. */
	public void setDataChunkRows(final int dataChunkRows) {
		this.dataChunkRows = dataChunkRows;
	}

	/** @return Returns the blob chunk size. */
	public int getBlobChunkSize() {
		return blobChunkSize;
	}

	/** @param blobChunkSize The blob chunk size to set. */
	public void setBlobChunkSize(final int blobChunkSize) {
		this.blobChunkSize = blobChunkSize;
	}

	/** @return Retruns true if asynchronous close is enabled. */
	public boolean isAsyncClose() {
		return asyncClose;
	}

	/** @param asyncClose true to enable asychronous close. */
	public void setAsyncClose(final boolean asyncClose) {
		this.asyncClose = asyncClose;
	}

	public TimeZone getClientJVMTimezone() {
		return clientJVMTimezone;
	}

	public void setClientJVMTimezone(TimeZone clientJVMTimezone) {
		this.clientJVMTimezone = clientJVMTimezone;
	}
	
	/**
	 * Matching ignores case, so "Offset" gives JVM_TIMEZONE_OFFSET_ADJUSTMENT; null and unknown
	 * names give NOT_SPECIFIED, and only unknown names log a warning.
	 */
	public static int parseTimezoneAdjustmentAlgorithm(String algorithmSettingName) {
		if (algorithmSettingName == null) {
			return NOT_SPECIFIED;
		} else if (NONE_ADJUSTMENT_VALUE.equalsIgnoreCase(algorithmSettingName)) {
			return NONE_ADJUSTMENT;
		} else if (JVM_TIMEZONE_OFFSET_VALUE.equalsIgnoreCase(algorithmSettingName)) {
			return JVM_TIMEZONE_OFFSET_ADJUSTMENT;
		} else if (JVM_CALENDAR_VALUE.equalsIgnoreCase(algorithmSettingName)) {
			return JVM_CALENDAR_ADJUSTMENT;
		} else {
    		TraceLog.Warning("Unknown timezone adjustment algorithm: " + algorithmSettingName);
			return NOT_SPECIFIED;
		}
	}	
	
	public int getTimezoneAdjustmentAlgorithm() {
		return timezoneAdjustmentAlgorithm;
	}

	public void setTimezoneAdjustmentAlgorithm(int timezoneAdjustmentAlgorithm) {
		this.timezoneAdjustmentAlgorithm = timezoneAdjustmentAlgorithm;
	}
	
}
