/*
 * Carries one parameter set, identified by a Long id, through a connector execution. The
 * constructor fixes the id and parameters, while the result set, exception and execution context
 * are attached later through setters and stay null until set. Nothing ties the result and
 * exception fields together, so a tuple may hold both, either or neither.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;

class BindingTuple {

  private Long tId;
  private WrapperQueryParameterSet params;
  private ConnectorResultSet result;
  private LeSelectException exception;

  private SubmitExecutionInfo context;

  public BindingTuple(Long tId, WrapperQueryParameterSet parameters) {
    this.tId = tId;
    this.params = parameters;
  }

  public Long getId() {
    return tId;
  }

  public WrapperQueryParameterSet getParameters() {
    return params;
  }

  public void setResult(ConnectorResultSet rs) {
    this.result = rs;
  }

  public void setException(LeSelectException exception) {
    this.exception = exception;
  }

  public void setExecutionContext(SubmitExecutionInfo context) {
    this.context = context;
  }

  public LeSelectException getException() {
    return this.exception;
  }

  public ConnectorResultSet getResultSet() {
    return this.result;
  }

  public SubmitExecutionInfo getExecutionContext() {
    return this.context;
  }

}
