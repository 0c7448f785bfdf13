package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Function repository entry interface.
 */
public interface FunctionEntry
{
  /**
   * Returns the function description.
   */
  public String getDescription(Locale locale);

  /**
   * Returns the function category.
   */
  public String getCategory(Locale locale);

  /**
   * Function name.
   */
  public String getName();

  /**
   * Function signatures
   */
  public Signature[] getSignatures();

  /**
   * Returns the instance of the function.
   */
  public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] args, QueryContext context)
    throws LeSelectException;
}
