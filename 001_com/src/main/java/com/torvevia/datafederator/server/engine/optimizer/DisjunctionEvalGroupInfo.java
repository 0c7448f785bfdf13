package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

/**********************************************************************************************************************
 * DisjunctionEvalGroupInfo implements a variable size vector of descriptions for disjunction pushdown. * The filters on
 * the eval variables are stored in the <code>disjunctions</code> vector; each filter gets a set of information which
 * describes where to push it * in the global pushdown solution. *
 *********************************************************************************************************************/
public interface DisjunctionEvalGroupInfo {
    /**
     * Return true if <code>disjunction</code> is a new one, false else. If returning true then the disjunction is
     * stored, else it is ignored. Also updates the needed set of variables
     * 
     * @param disjunction
     */
    public abstract boolean addOriginalDisjunction(Disjunction disjunction);

    /**
     * Stores the original node from which the described / corresponding disjunction's are computed. getNbEvaluations()
     * must return the same number as getNbDisjunctions()
     * 
     * @param evaluationNode the corresponding evaluation
     * 
     * @return boolean
     */
    public boolean addOriginalEvaluation(EvaluationNode evaluationNode);

    /**
     * @param i index of the originalEvaluation to return
     * 
     * @return the evaluation node sequence index i
     */
    public EvaluationNode getOriginalEvaluationNode(int i);

    /**
     * get the ith original disjunction stored.
     * 
     * @param i the disjunction number
     * 
     * @return the disjunction
     */
    public Disjunction getOriginalDisjunction(int i);

    /**
     * get the ith disjunction after evaluation group partitionning.
     * 
     * @param i
     */
    public Disjunction getDisjunction(int i);

    /**
     * get the number disjunctions. == Number of filters
     * 
     * @return number of filters
     */
    public abstract int getNbDisjunctions();

    /**
     * Compute the optimal push side for <code>disjunction</code>. The inputRestrictions allow to do this.
     */
    public OneDisjunctionPushInfo getDisjunctionPushInfo(int disjNumber);

    /**
     * Store the set of eval variables that the filters need to be calculated.
     * 
     * @param neededVariables set of variables to store
     */
    public abstract void setNeedeVariables(List neededVariables);

    /**
     * returns the needed variables.
     * 
     * @return the needed variables
     */
    public abstract List getNeededVariables();

    /**
     * Must equal getNbDisjunctions, since each stored disjunction has one original evaluation at
     * the same index.
     */
    public abstract int getNbEvaluations();

    /**
     * Returns the evaluation that computes the variable sequence i.
     * 
     * @param i the index of the needed variable
     */
    public PlanEvalVariable getEvaluation(int i);

    /**
     * Returns the evaluation node at index i.
     * 
     * @param i
     * 
     * @return EvaluationNode
     */
    public abstract EvaluationNode getEvaluationNode(int i);

    /**
     * There may be intermediary evaluation variables ! return intermediary eval variables between the variables in the
     * needed vector, stored in array element i.
     * 
     * @param i
     * 
     * @return List of vars
     */
    public List getIntermediaryEvalVars(int i);

    /**
     * Forget about the link between an evaluation node and its theDisjunctionEvalGroupInfo. This must be done because
     * each time we delete a vertically partitionned evaluation we cannot point out we are already pushed down when we
     * try pushdown in evaluation group pushdown.
     * 
     * @param i
     */
    public void eraseOriginalEvaluationReference(int i);

    /**
     * The needed eval variables together with outopts if some exist..
     * 
     * @return a vector of evav's
     */
    public List getProducedEvalVariables();

    /**
     * Adds variables to the needed set; setNeedeVariables replaces the set instead.
     */
    public abstract void addNeedeVariables(List variables);

    /**
     * Tells whether the eval variable at index i is needed.
     * 
     * @param i
     */
    public abstract boolean isEvalVarNeeded(int i);
}
