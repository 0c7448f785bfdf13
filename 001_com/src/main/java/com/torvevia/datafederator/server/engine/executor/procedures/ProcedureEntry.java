/*
 * Describes one procedure: its name, a localized description and the signatures it accepts. It
 * also builds a ProcedureExecution for a chosen signature, arguments and query context, and that
 * step may fail with LeSelectException.
 */
package com.torvevia.datafederator.server.engine.executor.procedures;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Locale;

public interface ProcedureEntry {

  public String getName();

  public String getDescription(Locale locale);

  public ProcedureSignature[] getSignatures();

  public ProcedureExecution getInstance(ProcedureSignature signature,
                                        ProcedureArgument[] procedureArguments,
                                        ServerQueryContext serverContext) throws LeSelectException;

}
