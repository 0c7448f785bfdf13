package com.torvevia.datafederator.server.engine.executor.monitor;

import com.torvevia.datafederator.server.monitoring.OperatorExecutionInfo;
import com.torvevia.datafederator.server.monitoring.OperatorInfo;
import com.torvevia.datafederator.server.monitoring.QueryInfo;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.torvevia.datafederator.server.util.monitoring.Category;
import com.torvevia.datafederator.server.util.monitoring.CategoryId;
import com.torvevia.datafederator.server.util.monitoring.Message;
import com.torvevia.datafederator.server.util.monitoring.MessageFactory;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;

/**
 * Contain all the logic to create different Category messages From Execution engine Monitoring
 * information.
 */
public class CategoryFactory {

  // Separator used for displaying array items
  public static final char VALUE_SEPARATOR = '/';

  /**
   * Create the base category, identified by the query id.
   *
   * @param context immutable information on the query monitored
   */
  public static Category createQueryCategory(QueryInfo context) throws MonitorException {

    // Creation of a category id object
    Object[] categoryIdElements = new Object[QueryCategory.getInstance().getIdLength()];

    // QueryCategory has an id length of 1, so the query id is the whole category id.
    categoryIdElements[0] = context.getQueryID();

    CategoryId categoryId = new CategoryId(categoryIdElements);

    Category category = new Category(QueryCategory.getInstance(), categoryId);

    return category;
  }

  /**
   * Create category for "submittable operator" (operator that are send to datasource).
   *
   * @param context information on the submitted operator
   * @return category for submitted operator
   * @throws MonitorException
   */
  public static Category createSubmittableOperatorCategory(SubmitInfo context)
      throws MonitorException {

    // Creation of a category id object
    Object[] categoryIdElements = new Object[SubmittableOperatorCategory.getInstance().getIdLength()];

    // The id length here must be at least 3. The elements are, in order, query, operator and
    // execution count, and that order is part of the id.
    categoryIdElements[0] = context.getQueryID();
    categoryIdElements[1] = context.getOperatorID();
    categoryIdElements[2] = context.getNbExecution();

    CategoryId categoryId = new CategoryId(categoryIdElements);

    Category category = new Category(SubmittableOperatorCategory.getInstance(), categoryId);

    // The message value is the operator type, with 0 passed as the third argument.
    Message message = MessageFactory.createMessage(SubmittableOperatorCategory.NAME, categoryId, 0,
        context.getOperatorType());

    category.addMessage(message);

    return category;
  }

  /**
   * Encapsulate the creation of the category for execution engine operator information (memory
   * consuming operator). This Category have timestamp identifying different steps of the execution
   * (buffer acquisition, first record, and last record).
   *
   * @param executionContext information on the operator execution
   * @return the category
   * @throws MonitorException
   */

  public static Category createMemoryConsumingOperatorCategory(OperatorExecutionInfo executionContext)
      throws MonitorException {

    // Query and operator ids come from the operator context, but the execution ordinal comes from
    // the execution context.
    OperatorInfo context = executionContext.getOperatorContext();

    // MemoryConsumingOperatorCategory declares an id length of 3, matching the three elements set
    // below.
    Object[] categoryIdElements = new Object[MemoryConsumingOperatorCategory.getInstance()
        .getIdLength()];

    categoryIdElements[0] = context.getQueryID();
    categoryIdElements[1] = context.getOperatorID();
    categoryIdElements[2] = executionContext.getExecutionOrdinal();

    CategoryId categoryId = new CategoryId(categoryIdElements);

    Category category = new Category(MemoryConsumingOperatorCategory.getInstance(), categoryId);

    // Creation of message associated to this category
    Message message = MessageFactory.createMessage(MemoryConsumingOperatorCategory.NAME,
        categoryId, 0, context.getOperatorType());

    category.addMessage(message);

    // FAMILY gets the same operator type value as NAME, so both messages carry the operator type.
    Message familyMessage = MessageFactory.createMessage(MemoryConsumingOperatorCategory.FAMILY,
        categoryId, 0, context.getOperatorType());

    category.addMessage(familyMessage);

    return category;
  }

  // Internal tool for converting long values array into a string
  private static String longArrayToString(long[] values) {
    // Null and empty arrays both give null rather than an empty string.
    if (values == null || values.length == 0) {
      return null;
    }

    StringBuilder buffer = new StringBuilder();
    // The first value is appended before the loop, so the separator only goes between values. For
    // example, {3, 5, 8} gives "3/5/8".
    buffer.append(values[0]);

    for (int i = 1; i < values.length; i++) {
      buffer.append(VALUE_SEPARATOR);
      buffer.append(values[i]);
    }

    return buffer.toString();
  }

  // Internal tool for converting an object array into a "$index=value" string
  private static String objectArrayToString(Object[] values) {
    // Null and empty arrays both give null.
    if (values == null || values.length == 0) {
      return null;
    }

    StringBuilder buffer = new StringBuilder();
    buffer.append('$');
    buffer.append(0);
    buffer.append('=');
    // Each element is prefixed by its index. For example, {"a", 7} gives "$0=a/$1=7". A null
    // element is appended as the text "null".
    buffer.append(values[0]);

    for (int i = 1; i < values.length; i++) {
      buffer.append(VALUE_SEPARATOR);
      buffer.append('$');
      buffer.append(i);
      buffer.append('=');
      buffer.append(values[i]);
    }

    return buffer.toString();
  }

}
