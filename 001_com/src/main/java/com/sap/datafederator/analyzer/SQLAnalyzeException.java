package com.sap.datafederator.analyzer;

import com.sap.datafederator.service.exception.DataFederationServiceException;
import com.sap.datafederator.service.exception.MessageResourceLocator;

/**
 * Base of all the exceptions of the Analyze service.
 * This type is generic and can be thrown for any technical exception.
 * This exceptions are checked, as their happening should not be considered as a bug;
 * if they are thrown, the calling service knows how to process, or, if not possible,
 * will translate in an appropriate runtime exception, associated to an important logged
 * error message.
 *
 */
public class SQLAnalyzeException extends DataFederationServiceException {

	private static final long serialVersionUID = 6395487844552928147L;

	/**
	 * Message keys below are looked up in the sql_analyze_service resource of this package, so
	 * each constant must match an entry there.
	 */
	private static final MessageResourceLocator LOCATOR =
			new MessageResourceLocator(SQLAnalyzeException.class.getPackage().getName(), "sql_analyze_service");

	//corresponding to the names of the elements in sql_analyze_service.properties
	public static final String DF_EXCEPTION_ID = "DFException";
	public static final String METADATA_SIZE_MISMATCH_ID = "MetadataSizeMismatchException";
	public static final String METADATA_NAME_MISMATCH_ID = "MetadataNameMismatchException";
	public static final String UNSUPPORTED_EXPRESSION_ID = "UnsupportedExpressionException";
	public static final String UNKNOWN_OPERATION_ID = "UnknownOperationException";
	public static final String INVALID_DATA_TYPE_ID = "InvalidDataTypeException";
	public static final String JAVACC_TYPE_ID = "JavaCCException";

	/**
	 * The cause is kept for the log, while the arguments fill the placeholders of the localized
	 * message.
	 */
	public SQLAnalyzeException(String messageKey, Throwable cause, Object... arguments) {
		super(LOCATOR, messageKey, cause, arguments);
	}

	public SQLAnalyzeException(String messageKey, Object... arguments) {
		super(LOCATOR, messageKey, arguments);
	}

}
