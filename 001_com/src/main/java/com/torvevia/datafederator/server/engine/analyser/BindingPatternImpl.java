package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.server.wrappermanager.WrapperManagerInstallParameters;
import com.sap.tracelog.TraceLog;

/**
 * Basic implementation of the BindingPattern interface
 */
public class BindingPatternImpl implements BindingPattern {
  /**
   * Denotes the startup cost parameter
   */
  private static final String P_WD_DEFAULT_START_COST = "core.wrappers.defaultStartupCost";

  /**
   * Denotes the retrieval cost per tuple
   */
  private static final String P_WR_DEFAULT_RETRIEVAL_TUPLE = "core.wrappers.defaultRetrievalCostPerTuple";

  /**
   * column available flags
   */
  private final boolean[] available;

  /**
   * column required flags
   */
  private final boolean[] required;

  /**
   * For each possible index, the flag tells if the value is optional or not.
   */
  private final boolean[] optional;

  /**
   * Denotes the startup cost of this binding pattern according to the non linear cost model
   */
  private double startupCost;

  /**
   * Denotes the coefficient corresponding to the retrieval cost per tuple.
   */
  private double retrievalCostPerTuple;

  /**
   * Indicator that all columns are free
   */
  private boolean hasAllFree;

  /**
   * Indicator that all columns are present
   */
  private boolean hasAllPresent;

  /**
   * the indicator that the two previous ones have been initialized
   */
  private boolean hasAllXSet;

  /**
   * Number of columns which are in this access pattern
   */
  private final int size;

  /**
   * Returns the availability, i.e. if a column is available (result) of a datas ource
   * @param columnIndex a column index >= 0
   * @return true if the column is available for sure, false otherwise
   */
  @Override
  public boolean isAvailable(int columnIndex) {
    return available[columnIndex];
  }

  /**
   * Returns the presence, i.e. if a column is bound or exported by a datas ource
   * @param columnIndex a column index >= 0
   * @return true if the column is present, false otherwise
   */
  @Override
  public boolean isPresent(int columnIndex) {
    // A column is present if it is an output, a required binding, or an optional binding.
    return available[columnIndex] || required[columnIndex] || optional[columnIndex];
  }

  /**
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#isBound(int)
   */
  @Override
  public boolean isBound(int columnIndex) {
    return required[columnIndex] || optional[columnIndex];
  }

  /**
   * Returns true if the binding value for this column is optional.
   * @param columnIndex the column to find out whether it is optional
   * @return true if the binding variable for this column is set to optional, false otherwise
   */
  @Override
  public boolean isOptional(int columnIndex) {
    return optional[columnIndex];
  }

  /**
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#getSize()
   */
  @Override
  public int getSize() {
    return size;
  }

  /**
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#isRequired(int)
   */
  @Override
  public boolean isRequired(int columnIndex) {
    return required[columnIndex];
  }

  /**
   * Returns the absence of binding for the specified index, i.e. there is no binding (value need nor export) and the column can be inferred
   * @param columnIndex the index of the column to test
   * @return true if the column can be inferred, false otherwise.
   */
  @Override
  public boolean isFree(int columnIndex) {
    // Free means the column is returned by the source but needs no input value; a required or
    // optional binding makes it not free.
    return (available[columnIndex] && !(required[columnIndex] || optional[columnIndex]));
  }

  /**
   * Clears the required and optional flags of the specified column, making it free if it is available.
   * @param columnIndex the column index to be transformed into a free one.
   */
  @Override
  public void setFree(int columnIndex) {
    // The cached hasAllFree and hasAllPresent flags are not reset here, so values already computed
    // stay as they were.
    optional[columnIndex] = false;
    required[columnIndex] = false;
  }


  /**
   * Denotes the startup cost of this binding pattern according to the non linear cost model
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#getStartupCost()
   * @return the Start up cost
   */
  @Override
  public double getStartupCost() {
    return startupCost;
  }

  /**
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#getRetrievalCostPerTuple()
   * @return the retrieval cost per resulting tuple
   */
  @Override
  public double getRetrievalCostPerTuple() {
    return retrievalCostPerTuple;
  }

  void setStartupCost(double startupCost) {
    this.startupCost = startupCost;;
  }

  void setRetrievalCostPerTuple(double retrievalCostPerTuple) {
    this.retrievalCostPerTuple = retrievalCostPerTuple;
  }

  /**
   * Construct an BindingPattern from boolean arrays giving the status of each column
   * @param available if a column supports availability
   * @param required if a column supports requirement
   * @param optional if a column supports optional binding
   */
  public BindingPatternImpl(boolean[] available, boolean[] required, boolean[] optional) {
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("Creating, size " + available.length);
    }

    // The size comes from the available array alone; required and optional must be at least this
    // long or lookups will throw.
    size = available.length;

    // The arrays are kept by reference, so the caller's later writes to them change this pattern.
    this.available = available;
    this.required = required;
    this.optional = optional;

    // Both costs start from the install defaults, and setStartupCost and setRetrievalCostPerTuple
    // can override them within this package.
    this.retrievalCostPerTuple = WrapperManagerInstallParameters.getInstance().getDouble(P_WR_DEFAULT_RETRIEVAL_TUPLE);
    this.startupCost = WrapperManagerInstallParameters.getInstance().getDouble(P_WD_DEFAULT_START_COST);

    hasAllXSet = false;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Write the access pattern like this:
    //   <AccessPattern
    //      required  = "1, 2"
    //      available = "1, 2, 3, 4, 5"
    //      optional = "3"
    //      startupCost = "..."
    //      retrievalCostPerTuple = "..."
    //   />
    StringBuffer sb = new StringBuffer();
    StringBuffer required = new StringBuffer();
    StringBuffer available = new StringBuffer();
    StringBuffer optional = new StringBuffer();

    // Whether this BP is completely full or empty
    boolean allRequired = true;
    boolean allAvailable = true;
    boolean allOptional = true;

    sb.append("<AccessPattern");
    sb.append(Constants.EOL);

    required.append("       required  = \"");

    boolean first = true;
    for (int i = 0; i < size; i++) {
      if (this.required[i]) {
        if (!first) {
          required.append(", ");
        }
        else {
          first = false;
        }
        // Columns are printed 1-based, so index 0 appears as 1.
        required.append(i + 1);
      }
      else {
        allRequired = false;
      }
    }
    required.append("\"");
    required.append(Constants.EOL);

    first = true;
    available.append("       available = \"");
    for (int i = 0; i < size; i++) {
      if (isAvailable(i)) {
        if (!first) {
          available.append(", ");
        }
        else {
          first = false;
        }
        available.append(i + 1);
      }
      else {
        allAvailable = false;
      }
    }
    available.append("\"");
    available.append(Constants.EOL);

    first = true;
    optional.append("       optional = \"");
    for (int i = 0; i < size; i++) {
      if (this.optional[i]) {
        if (!first) {
          optional.append(", ");
        }
        else {
          first = false;
        }
        optional.append(i + 1);
      }
      else {
        allOptional = false;
      }
    }
    optional.append("\"");
    optional.append(Constants.EOL);

    // When every column carries the flag the list is replaced by "*". With size 0 all three loops
    // run zero times, so every line prints "*".
    if (allRequired) {
      sb.append("       required  = \"*\"");
      sb.append(Constants.EOL);
    }
    else {
      sb.append(required);
    }
    if (allAvailable) {
      sb.append("       available = \"*\"");
      sb.append(Constants.EOL);
    }
    else {
      sb.append(available);
    }
    if (allOptional) {
      sb.append("       optional = \"*\"");
      sb.append(Constants.EOL);
    }
    else {
      sb.append(optional);
    }

    sb.append("       startupCost = \"" + startupCost + "\"");
    sb.append(Constants.EOL);

    sb.append("       retrievalCostPerTuple = \"" + retrievalCostPerTuple + "\"");
    sb.append(Constants.EOL);


    sb.append("/>");

    return sb.toString();
  }


  /*
   * (non-Javadoc)
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#hasBoundExactly(int[])
   */
  @Override
  public boolean hasBoundExactly(int[] cols) {
    // Every listed column must be bound, and the total bound count must equal the array length.
    // Duplicate entries make the length larger than the number of distinct columns, so the result
    // can be false even when each listed column is bound.
    for (int j = 0; j < cols.length; j++) {
      if (!isBound(cols[j])) {
        return false;
      }
    }
    int boundCount = 0;
    for (int i = 0; i < size; i++) {
      if (isBound(i)) {
        boundCount++;
      }
    }
    return boundCount == cols.length;

  }

  /*
   * (non-Javadoc)
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#hasAllPresent()
   */
  @Override
  public boolean hasAllPresent() {

    // Both results are computed once and cached; later changes to the flags are not seen by this
    // method.
    if (!hasAllXSet) {
      computeHasAll();
    }
    return hasAllPresent;
  }

  /*
   * (non-Javadoc)
   * @see com.torvevia.datafederator.server.legacycore.BindingPattern#hasAllFree()
   */
  @Override
  public boolean hasAllFree() {
    if (!hasAllXSet) {
      computeHasAll();
    }
    return hasAllFree;
  }

  /**
   * Initialize the binding pattern state indicators that all binding pattern columns are present and free
   */
  private void computeHasAll() {
    hasAllPresent = true;
    hasAllFree = true;
    for (int indexCol = 0; indexCol < size; indexCol++) {
      // A missing column makes both flags false, so the loop stops early. A free column is always
      // present, so hasAllFree can never be true when hasAllPresent is false.
      if (!isPresent(indexCol)) { // If any column is not present, there is no need to test further
        hasAllFree = false;
        hasAllPresent = false;
        break;
      }
      else {
        if (!isFree(indexCol)) { // If any column is not free
          hasAllFree = false;
        }
      }
    }
    // With size 0 both flags stay true.
    hasAllXSet = true;
  }

}
