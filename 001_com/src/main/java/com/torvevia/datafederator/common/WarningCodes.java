package com.torvevia.datafederator.common;

/**
 * This class defines the integers used to report warnings.
 */
public class WarningCodes
{
  /** a default code for unidentifiied warning */
  public static final int DEFAULT_CODE = 50000;

  /** a warning reported by a wrapper */
  public static final int REPORTED_WRAPPER_WARNING = 50101;

  /** The new column [%1] conflict with a column already in the table or view [%2] */
  public static final int CONFLICTING_COLUMNS = 52000;

  /** the default value for warnings raised by remote servers */
  public static final int REMOTE_DEFAULT_CODE = 60000;

  /** the warning code used to report the warnings returned by a thread which sent no result to the main thread */
    public static final int REMOTE_SERVER_ERRONEOUS_WARNING = 60001;

  /** the warning code used to report the warnings returned by a thread which sent a result to the main thread */
  public static final int REMOTE_REPORTED_WARNING = 60002;

  /** the default value for warnings raised by remote wrappers */
  public static final int REMOTE_WRAPPER_DEFAULT_CODE = 70000;
}
