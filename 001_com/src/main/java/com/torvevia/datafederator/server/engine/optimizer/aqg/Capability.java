package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Capability interface used to test block extension capabilities
 */
public interface Capability
{
   /** 
    * Tests if the current CQG can push evaluation into underlying DB
    * so the given var will be returned as constant
    * 
    * @param evaluation the equivalent constant
    * @return true ifevaluation push is possible, false otherwise
    * @throws LeSelectException 
    */
   public boolean canPushEvaluation(PlanEvalVariable evaluation) throws LeSelectException;

   /**
    * Tests if the current ocntext allows a push down of a Disjunction.
    * @param disjonction the disjunction to push
    * @return true if the disjunction push is possible, false otherwise
    * @throws LeSelectException
    */
   public boolean canPushDisjunction(Disjunction disjonction) throws LeSelectException;
   
   /** 
    * Check if the context allows equi predicates push.
    * 
    * @return true if equi predicates are allowed, false otherwise
    * @throws LeSelectException 
    */
   public boolean canPushEquiPredicate()  throws LeSelectException;
}
