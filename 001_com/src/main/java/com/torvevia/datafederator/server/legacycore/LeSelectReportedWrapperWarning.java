package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.LeSelectWarning;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

import java.sql.SQLWarning;

/**
 * {@link LeSelectWarning} which reports a {@link SQLWarning} from a wrapper.
 */
public class LeSelectReportedWrapperWarning extends LeSelectWarning {
  private String message;
  private int errorCode;
  private SQLWarning wrapperWarning;

  /**
   * Constructor.
   * @param warning the {@link WrapperWarning} to report
   */
  public LeSelectReportedWrapperWarning(WrapperWarning warning) {
    // Each later warning in the chain becomes its own reported warning. Building walks forward and
    // links each new node to the one before it, so the rebuilt chain comes out in reverse order:
    // for wrapper warnings A→B→C the result is A→C→B.
    LeSelectReportedWrapperWarning rw = null;
    // preserve the chained warning 
    for (SQLWarning w = warning.getNextWarning(); w != null; w = w.getNextWarning()) {
      rw = new LeSelectReportedWrapperWarning(w, rw);
    }
    message = warning.getMessage();
    // Fixed vendor code for every reported wrapper warning, whatever the source warning's own
    // code.
    errorCode = 50101;
    wrapperWarning = warning;
    setNextWarning(rw);
  }

  /**
   * Private constructor used only for the chained warnings, so their chain is built by the public
   * constructor.
   */
  private LeSelectReportedWrapperWarning(SQLWarning w, LeSelectReportedWrapperWarning rw) {
    message = w.getMessage();
    errorCode = 50101;
    wrapperWarning = w;
    setNextWarning(rw);
  }
  
  /* (non-Javadoc)
   * @see java.lang.Throwable#getMessage()
   */
  public String getMessage() {
    return message;
  }

  /* (non-Javadoc)
   * @see java.sql.SQLException#getErrorCode()
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Returns the underlying wrapper warning.
   * @return the wrapper's warning
   */
  public SQLWarning getWrapperWarning() {
    return wrapperWarning;
  }

}
