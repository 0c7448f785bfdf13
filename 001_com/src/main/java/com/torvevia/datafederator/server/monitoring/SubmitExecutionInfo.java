package com.torvevia.datafederator.server.monitoring;

import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * SubmitExecutionInfo represents the information on a submit SQL query
 * execution in the DataFederator query execution tree.
 *
 */
public class SubmitExecutionInfo extends OperatorExecutionInfo {
	/**
	 * The current query execution response time.
	 */
	long currentResponseTime = -1;
	/**
	 * Start of the current response-timing interval, -1 until startResponseTimer runs with
	 * monitoring enabled.
	 */
	long currentStartResponseTime = -1;

	/** True when still submitting. */
	boolean isSubmitting = false;

	/** Timestamp of the beginning of the submit. */
	long startSubmittingTimestamp = -1;

	/** Timestamp of the beginning of fetching data. */
	long startFetchingTimestamp = -1;

	private List<TupleInfo> bindingParameters = new ArrayList<TupleInfo>();

	/**
	 * Constructor of the SubmitExecutionInfo object.
	 *
	 * @param operatorContext
	 *            the submit context.
	 */
	protected SubmitExecutionInfo(SubmitInfo operatorContext) {
		super(operatorContext);
	}

	/**
	 * Add the newly added parameters.
	 */
	public void addBindingParameters(TupleInfo paramValues) {
		bindingParameters.add(paramValues);
	}

	/**
	 * Returns the binding parameters having the given schema.
	 *
	 * @return the binding parameters having the given schema.
	 */
	public List<TupleInfo> getBindingParameters(SchemaInfo paramSchema) {
		List<TupleInfo> result = new ArrayList<TupleInfo>();

		for (TupleInfo paramValues : bindingParameters) {
			if (paramValues.getSchema().equals(paramSchema)) {
				result.add(paramValues);
			}
		}
		return result;
	}

	/**
	 * True when still submitting, false otherwise.
	 *
	 * @return true or false.
	 */
	public boolean isSubmitting() {
		return isSubmitting;
	}

	/**
	 * Initialize the monitoring for the submitting.
	 */
	public void startSubmitting() {
		startExecuting();
		isSubmitting = true;
		startSubmittingTimestamp = System.currentTimeMillis();
	}

	/**
	 * Returns the submitting time for this query.
	 *
	 * @return returns the submitting time for this query.
	 */
	public long getSubmittingTime() {
		// Spans from the start of the submit to the start of fetching; a submit that was never
		// started or never fetched gives a value based on -1.
		return startFetchingTimestamp - startSubmittingTimestamp;
	}

	/**
	 * Returns the start submitting time.
	 *
	 * @return the start submitting time.
	 */
	public long getStartSubmittingTimestamp() {
		return startSubmittingTimestamp;
	}

	/**
	 * Start fetching data.
	 */
	public void startFetching() {
		// Fetching without a prior submit still starts execution, so the execution timing begins
		// here.
		if (!isSubmitting) {
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("No trace of submit");
			}
			this.startExecuting();
		} else {
			isSubmitting = false;
		}

		startFetchingTimestamp = System.currentTimeMillis();
	}

	/**
	 * Monitoring of parallel execution.
	 */
	public void startParallelExecution() {
		this.isParallel = true;
		// setClosed calls closeParallelSourceQuery only when isParallel is set, so these two calls
		// stay paired.
		this.operatorContext.queryInfo.startParallelSourceQuery();
	}

	/**
	 * Start the counter for the fetching of the data.
	 */
	public void startResponseTimer() {
		if (isMonitoringEnabled()) {
			currentStartResponseTime = System.currentTimeMillis();
		}
	}

	/**
	 * Increment the response time.
	 */
	public void stopResponseTimer() {
		if (isMonitoringEnabled()) {
			// A stop with no earlier start adds nothing.
			if (currentStartResponseTime == -1) {
				return; // not in fetching mode
			}

			long currentStopResponseTime = System.currentTimeMillis();
			// -1 means no interval yet, so the first interval replaces the sentinel instead of
			// being added to it.
			if (currentResponseTime == -1) {
				currentResponseTime = currentStopResponseTime
						- currentStartResponseTime;
			} else {
				// currentStartResponseTime is not reset, so a second stop without a new start adds
				// the span since the same start again.
				currentResponseTime += currentStopResponseTime
						- currentStartResponseTime;
			}
		}
	}

	/**
	 * Returns the binding parameters as text, each value as "P&lt;index&gt;=value".
	 *
	 * @return the binding parameters as text.
	 */
	public String getParametersAsString() {
		if (bindingParameters == null) {
			return null;
		}

		StringBuffer parmsStr = new StringBuffer();
		for (TupleInfo paramValues : bindingParameters) {
			// Positions restart at P0 for each tuple, and successive tuples are appended with no
			// separator between them.
			for (int i = 0; i < paramValues.getSchema().getSize(); i++) {
				parmsStr.append("P");
				parmsStr.append(i);
				parmsStr.append('=');
				String value = paramValues.getValue(i);
				if (value == null) {
					parmsStr.append("NULL");
				} else {
					parmsStr.append(value);
				}
				if (i != paramValues.getSchema().getSize() - 1) {
					parmsStr.append(", ");
				}
			}
		}

		return parmsStr.toString();
	}

	/**
	 * Returns the submit context.
	 *
	 * @return the submit context.
	 */
	public SubmitInfo getSubmitContext() {
		return (SubmitInfo) getOperatorContext();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.torvevia.datafederator.server.monitoring.OperatorExecutionInfo#incrementOutputTupleCount()
	 */
	@Override
	public void incrementOutputTupleCount() {
		super.incrementOutputTupleCount();
		// Rows output by a submit are rows read from a source, so they also count as input tuples
		// of the whole query.
		this.operatorContext.queryInfo.incrementInputTuples();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.torvevia.datafederator.server.monitoring.OperatorExecutionInfo#setClosed()
	 */
	@Override
	public synchronized void setClosed() {
		if (this.isParallel) {
			this.operatorContext.queryInfo.closeParallelSourceQuery();
		}

		// Clearing the submitting flag before closing keeps a closed submit from reporting
		// SUBMITTING.
		this.isSubmitting = false;
		super.setClosed();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.torvevia.datafederator.server.monitoring.OperatorExecutionInfo#getStatusString()
	 */
	@Override
	public String getStatusString() {
		switch (status) {
		case EXECUTING:
			if (isSubmitting) {
				return "SUBMITTING";
			} else {
				return "EXECUTING";
			}
		default:
			return super.getStatusString();
		}
	}
}
