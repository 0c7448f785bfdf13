package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.io.File;
import java.io.IOException;

/**
 * This class contains the helper methods for BufferManager exceptions.
 * 
 */
public class BufferManagerExceptionHelper {

  /**
   * Tags every exception built here with this package and the "buffermanager" component. The
   * string keys below select the message for each error.
   */
  protected static final Component COMPONENT = new Component(BufferManagerExceptionHelper.class.getPackage(), "buffermanager");

  /**
   * Creates an exception for a file I/O error.
   * @param e the error.
   */
  public static LeSelectException createFileIOException(IOException e) {
    // Keeps the I/O error as the cause and passes its message as the only argument.
    return new LeSelectException(COMPONENT, "FILE_IO_ERROR", e.getMessage(), e);
  }

  /**
   * Wraps a ClassNotFoundException with its message and cause.
   */
  public static LeSelectException classNotFound(ClassNotFoundException e) {
    return new LeSelectException(COMPONENT, "CLASS_NOT_FOUND", e.getMessage(), e);
  }

  /**
   * Creates an exception when the specified temp file cannot be deleted.
   * @param tempFile the temp file.
   */
  public static LeSelectException cannotDeleteTempFile(File tempFile) {
    // No cause is attached; only the file is passed as a message argument.
    return new LeSelectException(COMPONENT, "CANNOT_DELETE_TEMP_FILE", new Object[] { tempFile });
  }

  /**
   * Creates an exception when the specified temp file cannot be closed.
   * @param tempFile the temp file.
   * @param e the error.
   */
  public static LeSelectException cannotCloseTempFile(File tempFile, Exception e) {
    // The file and the error are both message arguments, and the error is also kept as the cause.
    return new LeSelectException(COMPONENT, "CANNOT_CLOSE_TEMP_FILE", new Object[] { tempFile, e }, e);
  }

  /**
   * Creates an exception when the specified temp file cannot be created.
   * @param tempFile the temp file.
   * @param e the error.
   */
  public static LeSelectException cannotCreateTempFile(File tempFile, Exception e) {
    return new LeSelectException(COMPONENT, "CANNOT_CREATE_TEMP_FILE", new Object[] { tempFile, e }, e);
  }

  /**
   * Creates an exception when the specified temp file cannot be opened.
   * @param tempFile the temp file.
   * @param e the error.
   */
  public static LeSelectException cannotOpenTempFile(File tempFile, Exception e) {
    return new LeSelectException(COMPONENT, "CANNOT_OPEN_TEMP_FILE", new Object[] { tempFile, e }, e);
  }

  /**
   * Creates an exception when the specified temp file cannot be reopen.
   * @param tempFile the temp file.
   * @param e the error.
   */
  public static LeSelectException cannotReopenTempFile(File tempFile, Exception e) {
    return new LeSelectException(COMPONENT, "CANNOT_REOPEN_TEMP_FILE", new Object[] { tempFile, e }, e);
  }

  /**
   * Creates an exception when the specified temp file cannot be written.
   * @param tempFile the temp file.
   * @param e the error.
   */
  public static LeSelectException cannotWriteTempFile(File tempFile, Exception e) {
    return new LeSelectException(COMPONENT, "CANNOT_WRITE_TEMP_FILE", new Object[] { tempFile, e }, e);
  }

  /**
   * Creates an exception when the specified temp file cannot be accessed.
   * @param tempFile the temp file.
   * @param e the error.
   */
  public static LeSelectException cannotRandomAccessTempFile(File tempFile, Exception e) {
    return new LeSelectException(COMPONENT, "CANNOT_RANDOM_ACCESS_TEMP_FILE", new Object[] { tempFile, e }, e);
  }

  /**
   * Creates an exception when the seek operation in multiple file access
   * fails.
   *
   * @param e the cause of the problem.
   */
  public static LeSelectException cannotSeekMultiFileAccess(Exception e) {
    // Passes only the cause's message text, not a file.
    return new LeSelectException(COMPONENT, "CANNOT_SEEK_MULTI_FILE_ACCESS", e.getMessage(), e);
  }

  /**
   * Creates an exception when the position of the file pointer cannot be
   * found.
   * @param e the error.
   */
  public static LeSelectException cannotGetFilePointer(Exception e) {
    // Attaches the cause with no message arguments.
    return new LeSelectException(COMPONENT, "CANNOT_GET_FILE_POINTER", e);
  }

  /**
   * Creates an exception for an empty buffer.
   * @param maxBuffers the maximum number of buffers.
   */
  public static LeSelectException emptyBuffer(int maxBuffers) {
    // The buffer limit is passed as text, e.g. 64 becomes "64".
    return new LeSelectException(COMPONENT, "EMPTY_BUFFER", String.valueOf(maxBuffers));
  }

  /**
   * Creates an exception when the buffer list is empty.
   */
  public static LeSelectException emptyBufferList() {
    return new LeSelectException(COMPONENT, "EMPTY_BUFFER_LIST");
  }

  /**
   * Creates an exception when the specified temporary directory is not a directory
   * @param dir the directory.
   */
  public static LeSelectException invalidTempDirectory(File dir) {
    return new LeSelectException(COMPONENT, "INVALID_TEMP_DIRECTORY", new Object[] { dir });
  }

  /**
   * Creates an exception when no write access to the specified temporary directory
   * @param dir the directory.
   */
  public static LeSelectException cannotWriteTempDirectory(File dir) {
    return new LeSelectException(COMPONENT, "CANNOT_WRITE_TEMP_DIRECTORY", new Object[] { dir });
  }

  /**
   * Creates an exception when the specified temporary directory cannot be created
   * @param dir the directory.
   */
  public static LeSelectException cannotCreateTempDirectory(File dir) {
    return new LeSelectException(COMPONENT, "CANNOT_CREATE_TEMP_DIRECTORY", new Object[] { dir });
  }

  /**
   * Creates an exception when an operator cannot be registered because the max number
   * of operator has already been reached.
   * @param currentOperators the current number of registered operators.
   * @param maxOperator the maximum number of allowed operators.
   */
  public static LeSelectException cannotRegisterOperator(int currentOperators, int maxOperator) {
    // Both counts are converted to strings before being passed as message arguments.
    return new LeSelectException(COMPONENT, "CANNOT_REGISTER_OPERATOR", new Object[] { String.valueOf(currentOperators),
      String.valueOf(maxOperator)
    });
  }

  /**
   * Creates an exception when an operator is already registered.
   */
  public static LeSelectException operatorAlreadyRegistered() {
    return new LeSelectException(COMPONENT, "OPERATOR_ALREADY_REGISTERED");
  }

  /**
   * Creates an exception when an operator cannot be unregistered
   * because it is not registered.
   */
  public static LeSelectException operatorNotRegistered() {
    return new LeSelectException(COMPONENT, "OPERATOR_NOT_REGISTERED");
  }

  /**
   * Creates an exception when a query is not registered.
   */
  public static LeSelectException queryNotRegistered() {
    return new LeSelectException(COMPONENT, "QUERY_NOT_REGISTERED");
  }

  /**
   * Creates an exception when not all pages have been
   * released for an operator and its query.
   */
  public static LeSelectException pagesNotReleased() {
    return new LeSelectException(COMPONENT, "PAGES_NOT_RELEASED");
  }

  /**
   * Creates an exception when a percentage parameter is invalid.
   * @param parameterName the parameter name.
   * @param percentage the percentage value.
   */
  public static LeSelectException invalidPercentage(String parameterName, String percentage) {
    // The parameter name and its rejected value are both passed as text.
    return new LeSelectException(COMPONENT, "INVALID_PARAMETER_PERCENTAGE", new String[] { parameterName, percentage });
  }

  /**
   * Creates an exception when a parameter does not match an expected pattern.
   * @param parameterName the parameter name.
   * @param parameterValue the parameter value.
   */
  public static LeSelectException invalidPattern(String parameterName, String parameterValue) {
    return new LeSelectException(COMPONENT, "INVALID_PARAMETER_PATTERN", new String[] { parameterName, parameterValue });
  }

  /**
   * Creates an exception when the specified system physical memory is not enough for queries executions.
   * @param currentValue the current system physical memory value
   * @param minValue the minimum system physical memory requested.
   */
  public static LeSelectException insufficientMemory(long currentValue, long minValue) {
    // Sizes are formatted by MemoryUtil before being passed, so the message shows readable sizes
    // rather than raw byte counts.
    return new LeSelectException(COMPONENT, "INSUFFICIENT_MEMORY", new String[] { MemoryUtil.memorySizeToString(currentValue), MemoryUtil
      .memorySizeToString(minValue) });
  }

  /**
   * Creates an exception when the specified system physical memory is greater than the maximum value.
   * @param currentValue the current system physical memory value
   * @param maxValue the maximum system physical memory requested.
   */
  public static LeSelectException memoryOverflow(long currentValue, long maxValue) {
    return new LeSelectException(COMPONENT, "MEMORY_OVERFLOW", new String[] { MemoryUtil.memorySizeToString(currentValue), MemoryUtil
      .memorySizeToString(maxValue) });
  }

  /**
   * Creates an exception when the reserved static memory for query executors
   * is below the minimum required static memory.
   * @param currentValue the current static memory requested
   * @param minValue the minimum static memory required.
   */
  public static LeSelectException insufficientStaticMemory(long currentValue, long minValue) {
    // Same formatting as the physical memory checks, but for the static memory reserved for query
    // executors.
    return new LeSelectException(COMPONENT, "INSUFFICIENT_STATIC_MEMORY", new String[] { MemoryUtil.memorySizeToString(currentValue),
      MemoryUtil.memorySizeToString(minValue) });
  }

  /**
   * Creates an exception when the reserved static memory for query executors
   * is above the maximum allowed static memory.
   * @param currentValue the current static memory requested
   * @param maxValue the maximum static memory allowed.
   */
  public static LeSelectException staticMemoryOverflow(long currentValue, long maxValue) {
    return new LeSelectException(COMPONENT, "STATIC_MEMORY_OVERFLOW", new String[] { MemoryUtil.memorySizeToString(currentValue),
      MemoryUtil.memorySizeToString(maxValue) });
  }

}
