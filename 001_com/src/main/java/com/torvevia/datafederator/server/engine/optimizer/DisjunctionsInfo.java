/*
 * Collects disjunctions together with the evaluation nodes that compute the variables they read,
 * so they can be handled as a group or one disjunction at a time. Every variable read by a
 * disjunction or an evaluation is registered once in usedVariables, and disjunctions and
 * evaluations refer to it by position there. A variable stays flagged as an input until an
 * evaluation producing it is added. An evaluation is accepted only when its variable is already
 * registered, so something that reads it must be added first. Queries follow these index links
 * backwards from a disjunction, and the duplicate methods rebuild evaluations in reverse list
 * order so that new variables reach whatever reads them.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class DisjunctionsInfo
    implements DisjunctionEvalGroupInfo, OneDisjunctionPushInfo
{
  /**
   * DisjunctionInfo entries; one whose current disjunction equals a held one is rejected. The
   * single-disjunction methods use entry 0.
   */
  private List disjunctions = new ArrayList();

  /**
   * EvaluationInfo entries; a new one is inserted before the earliest listed evaluation that
   * produces one of its inputs, and methods below address evaluations by their position here.
   */
  private List evaluations = new ArrayList();

  /**
   * Variables required downstream, matched by isEvalVarNeeded against each evaluation's variable
   * and intermediaries.
   */
  private List neededVariables = new ArrayList();

  /**
   * InputVariableInfo entries, one per distinct variable; the int arrays in DisjunctionInfo and
   * EvaluationInfo index into this list, and the code here only ever appends to it.
   */
  private List usedVariables = new ArrayList();

  private class DisjunctionInfo
  {
    private Disjunction originalDisjunction;

    private Disjunction disjunction;

    /**
     * Positions in usedVariables of the variables the disjunction reads, in the order getVariables
     * returned them.
     */
    int[] inputs;

    private DisjunctionInfo( Disjunction originalDisjunction,
        Disjunction disjunction, int[] inputIndexes )
    {
      this.originalDisjunction = originalDisjunction;
      this.disjunction = disjunction;
      this.inputs = inputIndexes;
    }

    public Object clone()
    {
      // The index array is copied so the clone's inputs can change independently, while the
      // disjunctions themselves are shared.
      int[] newInputs = inputs.clone();
      return new DisjunctionInfo(originalDisjunction, disjunction, newInputs);
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append( "<DISJI>\n" + "Original" + "disj = "
          + originalDisjunction.toAnnotationString() + "\n" + " disj = "
          + disjunction.toAnnotationString() + "\n </DISJ>" );
      return sb.toString();
    }
  }

  private class EvaluationInfo
  {
    private EvaluationNode originalEvaluationNode;

    /**
     * Variables this node also stands for, such as the old variable a rebuilt node replaced; null
     * until one is set. They count as produced by this evaluation and as matches in
     * isEvalVarNeeded.
     */
    private List intermediaryEvalVars;

    private EvaluationNode evaluationNode;

    /**
     * Position of this evaluation's own variable in usedVariables when it was added.
     */
    private int varIndex;

    /**
     * Positions in usedVariables of the variables the node reads.
     */
    private int[] inputs;

    private EvaluationInfo( EvaluationNode originalEvaluationNode,
        List intermediaryEvalVars, EvaluationNode evaluationNode,
        int[] inputIndexes, int varIndex )
    {
      this.originalEvaluationNode = originalEvaluationNode;
      this.intermediaryEvalVars = intermediaryEvalVars;
      this.evaluationNode = evaluationNode;
      this.inputs = inputIndexes;
      this.varIndex = varIndex;
    }

    private PlanEvalVariable getEvalVar()
    {
      return evaluationNode.getVariable();
    }

    public Object clone()
    {
      int[] newInputs = inputs.clone();
      return new EvaluationInfo(originalEvaluationNode, intermediaryEvalVars,
          evaluationNode, newInputs, varIndex);
    }

    private void addIntermediaryEvalVar( PlanVariable var )
    {
      // The list is created lazily, because evaluations added from originals carry null.
      if (intermediaryEvalVars == null)
      {
        intermediaryEvalVars = new ArrayList();
      }
      intermediaryEvalVars.add( var );
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append( "<EVAL>\n" + "Original" + "Eval = " );
      if (originalEvaluationNode != null)
      {
        sb.append( originalEvaluationNode.getVariable() );
      }
      else
      {
        sb.append( "NULL" );
      }
      sb.append( "\n eval = " );
      if (evaluationNode != null)
      {
        sb.append( evaluationNode.getVariable() );
      }
      else
      {
        sb.append( "NULL" );
      }
      sb.append( "\n </EVAL>" );
      return sb.toString();
    }
  }

  private class InputVariableInfo
  {
    /**
     * True while no evaluation here produces the variable; addEvaluation clears it.
     */
    private boolean isInput;

    private PlanVariable variable;

    private InputVariableInfo( boolean isInput, PlanVariable variable )
    {
      this.isInput = isInput;
      this.variable = variable;
    }

    private void setIsInput( boolean isInput )
    {
      this.isInput = isInput;
    }

    private boolean isInputVariable()
    {
      return isInput;
    }

    public Object clone()
    {
      return new InputVariableInfo(isInput, variable);
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "<DISJS>\n" + this.disjunctions + "</DISJS>\n" );
    sb.append( "<EVALS>\n" + this.evaluations );
    sb.append( "</EVALS>\n" );
    return sb.toString();
  }

  /**
   * Merges several single-disjunction infos into one. A disjunction equal to one already merged is
   * skipped, but its evaluations are still offered, and evalAlreadyExists drops those already
   * present; each info's evaluations are added in their listed order.
   */
  public static DisjunctionsInfo createFromListOfDisj( List disjunctionPushInfos )
  {
    DisjunctionsInfo duplicate = new DisjunctionsInfo();
    for (int i = 0; i < disjunctionPushInfos.size(); i++)
    {
      OneDisjunctionPushInfo toadd = (OneDisjunctionPushInfo) disjunctionPushInfos
          .get( i );
      duplicate.addDisjunction( toadd.getOriginalDisjunction(), toadd
          .getDisjunction() );
      for (int j = 0; j < toadd.getNbEvaluations(); j++)
      {
        duplicate.addEvaluation( toadd.getOriginalEvaluationNode( j ),
            toadd.getIntermediaryEvalVars( j ), toadd.getEvaluationNode( j ) );
      }
    }
    return duplicate;
  }

  /**
   * A disjunction reading no variables is refused. Otherwise the same object serves as both
   * original and current; false also means an equal disjunction is already held.
   */
  public boolean addOriginalDisjunction( Disjunction disj )
  {
    if (disj.getVariables().size() == 0)
    {
      return false;
    }
    else
    {
      return addDisjunction( disj, disj );
    }
  }

  /**
   * Original and current node are the same object; false when the node is already held or when
   * nothing added so far reads its variable.
   */
  public boolean addOriginalEvaluation( EvaluationNode evalNode )
  {
    return addEvaluation( evalNode, null, evalNode );
  }

  public EvaluationNode getOriginalEvaluationNode( int index )
  {
    return ( (EvaluationInfo) evaluations.get( index ) ).originalEvaluationNode;
  }

  public Disjunction getOriginalDisjunction( int index )
  {
    return ( (DisjunctionInfo) disjunctions.get( index ) ).originalDisjunction;
  }

  public Disjunction getDisjunction( int index )
  {
    return ( (DisjunctionInfo) disjunctions.get( index ) ).disjunction;
  }

  public int getNbDisjunctions()
  {
    return disjunctions.size();
  }

  /**
   * Builds a new info holding only disjunction index and the evaluations it reaches, directly or
   * through other evaluations, as found by getInputEvalIndexes. They are re-added in this info's
   * list order, so the result builds its own usedVariables and ordering.
   */
  public OneDisjunctionPushInfo getDisjunctionPushInfo( int index )
  {
    DisjunctionsInfo result = new DisjunctionsInfo();
    DisjunctionInfo disjI = getDisjunctionInfo( index );
    result.addDisjunction( disjI.originalDisjunction, disjI.disjunction );
    List evalIndexes = new ArrayList();
    getInputEvalIndexes( index, evalIndexes );
    for (int i = 0; i < evaluations.size(); i++)
    {
      EvaluationInfo evalI = (EvaluationInfo) evaluations.get( i );
      Integer indexI = new Integer( i );
      if (evalIndexes.contains( indexI ))
      {
        result.addEvaluation( evalI.originalEvaluationNode,
            evalI.intermediaryEvalVars, evalI.evaluationNode );
      }
    }
    return result;
  }

  /**
   * Adds each variable not yet present, so repeated calls add none twice.
   */
  public void addNeedeVariables( List neededVariables )
  {
    for (int i = 0; i < neededVariables.size(); i++)
    {
      PlanVariable var = (PlanVariable) neededVariables.get( i );
      if (!this.neededVariables.contains( var ))
      {
        this.neededVariables.add( var );
      }
    }
  }

  /**
   * An evaluation counts as needed when its own variable or any of its intermediary variables is
   * in neededVariables; a null intermediary list just skips the second check.
   */
  public boolean isEvalVarNeeded( int index )
  {
    EvaluationInfo evalI = (EvaluationInfo) evaluations.get( index );
    if (this.neededVariables.contains( evalI.getEvalVar() ))
    {
      return true;
    }
    else
    {
      if (evalI.intermediaryEvalVars != null)
      {
        for (int i = 0; i < evalI.intermediaryEvalVars.size(); i++)
        {
          PlanVariable var = (PlanVariable) evalI.intermediaryEvalVars.get( i );
          if (this.neededVariables.contains( var ))
          {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Keeps the given list object itself, so later addNeedeVariables calls append into the caller's
   * list.
   */
  public void setNeedeVariables( List neededVariables )
  {
    this.neededVariables = neededVariables;
  }

  public List getNeededVariables()
  {
    return neededVariables;
  }

  public int getNbEvaluations()
  {
    return evaluations.size();
  }

  public PlanEvalVariable getEvaluation( int index )
  {
    EvaluationInfo evalI = (EvaluationInfo) evaluations.get( index );
    return evalI.getEvalVar();
  }

  public EvaluationNode getEvaluationNode( int index )
  {
    return ( (EvaluationInfo) evaluations.get( index ) ).evaluationNode;
  }

  public List getIntermediaryEvalVars( int index )
  {
    return ( (EvaluationInfo) evaluations.get( index ) ).intermediaryEvalVars;
  }

  /**
   * Each evaluation's variable followed by its intermediary variables, in evaluation order.
   */
  public List getProducedEvalVariables()
  {
    List result = new ArrayList();
    for (int i = 0; i < evaluations.size(); i++)
    {
      EvaluationInfo evalI = (EvaluationInfo) evaluations.get( i );
      result.add( evalI.getEvalVar() );
      if (evalI.intermediaryEvalVars != null)
      {
        result.addAll( evalI.intermediaryEvalVars );
      }
    }
    return result;
  }

  /**
   * Single-disjunction view: entry 0, which throws IndexOutOfBoundsException when no disjunction
   * was added.
   */
  public Disjunction getDisjunction()
  {
    return getDisjunction( 0 );
  }

  public Disjunction getOriginalDisjunction()
  {
    return getOriginalDisjunction( 0 );
  }

  /**
   * Variables read here that no evaluation here produces, in the order they were first registered.
   */
  public List getInputVariables()
  {
    List result = new ArrayList();
    for (int i = 0; i < usedVariables.size(); i++)
    {
      InputVariableInfo varI = (InputVariableInfo) usedVariables.get( i );
      if (varI.isInputVariable())
      {
        result.add( varI.variable );
      }
    }
    return result;
  }

  /**
   * Walks back from disjunction 0. A read variable found in producedVariables is collected and not
   * followed; one produced by an evaluation here queues that evaluation, whose inputs are checked
   * in the next round. For example, if the disjunction reads x and y, evaluation E makes y from z
   * and producedVariables is [x, z], round one collects x and queues E, round two collects z, and
   * the result is [x, z].
   */
  public List extractNeededVariables( List producedVariables )
  {
    List result = new ArrayList();
    DisjunctionInfo disjI = getDisjunctionInfo( 0 );
    List res;
    for (List delta = addDirectNeededInputs( disjI.inputs, producedVariables,
        result ); delta.size() > 0; delta = res)
    {
      res = new ArrayList();
      for (int i = 0; i < delta.size(); i++)
      {
        int evalIndex = ( (Integer) delta.get( i ) ).intValue();
        EvaluationInfo evalI = (EvaluationInfo) evaluations.get( evalIndex );
        List res2 = addDirectNeededInputs( evalI.inputs, producedVariables,
            result );
        for (int j = 0; j < res2.size(); j++)
        {
          Integer index = (Integer) res2.get( j );
          // Only the next round's queue is deduplicated here; result is kept free of repeats by
          // addDirectNeededInputs.
          if (res.contains( index ) == false)
          {
            res.add( index );
          }
        }
      }
    }
    return result;
  }

  /**
   * Copies the disjunction and evaluation nodes as they are; with keepOrigin false the originals
   * become null. Intermediary lists are passed on as the same list objects.
   */
  public OneDisjunctionPushInfo duplicate( boolean keepOrigin )
  {
    DisjunctionsInfo result = new DisjunctionsInfo();
    DisjunctionInfo disjI = getDisjunctionInfo( 0 );
    result.addDisjunction( keepOrigin ? disjI.originalDisjunction : null,
        disjI.disjunction );
    for (int i = 0; i < evaluations.size(); i++)
    {
      EvaluationInfo evalI = (EvaluationInfo) evaluations.get( i );
      result.addEvaluation( keepOrigin ? evalI.originalEvaluationNode : null,
          evalI.intermediaryEvalVars, evalI.evaluationNode );
    }
    return result;
  }

  public OneDisjunctionPushInfo duplicateWithNewVariables(
      boolean keepOrigin,
      List oldVariables,
      List newVariables )
      throws LeSelectException
  {
    // Copies, so the caller's lists are not extended by the pairs added below; the two lists grow
    // in step, pairing each old variable with its replacement at the same position.
    List allOldVariables = new ArrayList();
    List allNewVariables = new ArrayList();
    allOldVariables.addAll( oldVariables );
    allNewVariables.addAll( newVariables );
    List newEvalNodes = new ArrayList();
    List indexOfNotChangedEvals = new ArrayList();
    // Walks from the last evaluation to the first, so a rebuilt evaluation adds its pair before
    // earlier-listed evaluations that may read it are examined. For example, with [E0: a from b,
    // E1: b from c] and c paired with c2, E1 becomes b2 from c2, then E0 reads b and becomes a2
    // from b2.
    for (int i = getNbEvaluations() - 1; i >= 0; i--)
    {
      EvaluationNode eval = getEvaluationNode( i );
      List variables = eval.getUsedVariables();
      PlanEvalVariable evalVar = eval.getVariable();
      // An evaluation reading no variables is rebuilt, as is one reading any old variable,
      // including those of evaluations rebuilt earlier in this walk.
      if (variables.size() == 0 || hasCommonVariables( variables,
          allOldVariables ))
      {
        PlanTree planTree = eval.getPlanTree();
        Expression exp = eval.getExpression();
        Expression newExp = exp.duplicateForEval();
        newExp.replaceVariables( allOldVariables, allNewVariables );
        // The new node comes from the same plan tree with a fresh variable, which is paired below
        // with the old one.
        eval = planTree.createArtificialEvaluationNode( newExp );
        allOldVariables.add( evalVar );
        allNewVariables.add( eval.getVariable() );
      }
      else
      {
        indexOfNotChangedEvals.add( new Integer( i ) );
      }
      // Inserting at the front keeps newEvalNodes aligned with the original positions despite the
      // reverse walk.
      newEvalNodes.add( 0, eval );
    }
    DisjunctionInfo disjI = getDisjunctionInfo( 0 );
    Disjunction disj = disjI.disjunction;
    Disjunction newDisj = disj.duplicate();
    // Done after the walk so the disjunction sees every replacement, both the caller's and those
    // of rebuilt evaluations.
    newDisj.replaceVariables( allOldVariables, allNewVariables );
    DisjunctionsInfo result = new DisjunctionsInfo();
    result.addDisjunction( keepOrigin ? disjI.originalDisjunction : null,
        newDisj );
    for (int i = 0; i < getNbEvaluations(); i++)
    {
      List intermediaryVars = getIntermediaryEvalVars( i );
      boolean isNotChanged = indexOfNotChangedEvals
          .contains( new Integer( i ) );
      if (isNotChanged == false)
      {
        if (intermediaryVars == null)
        {
          intermediaryVars = new ArrayList();
        }
        else
        {
          // Copied so that the receiver's own list is left unchanged.
          intermediaryVars = new ArrayList( intermediaryVars );
        }
        // The rebuilt node records the variable it replaced, so isEvalVarNeeded still matches
        // needed lists naming the old variable.
        intermediaryVars.add( getEvaluation( i ) );
      }
      // Without keepOrigin a rebuilt evaluation gets no intermediary list at all, while an
      // unchanged one keeps its own list.
      result.addEvaluation( keepOrigin ? getOriginalEvaluationNode( i ) : null,
          ( keepOrigin == false && isNotChanged == false ) ? null
              : intermediaryVars, (EvaluationNode) newEvalNodes.get( i ) );
    }
    return result;
  }

  /**
   * Evaluations whose variable is in constantVariables are duplicated. Evaluations reading an
   * already duplicated variable are rebuilt as well, reading the duplicated variables.
   */
  public OneDisjunctionPushInfo duplicateOnConstantVariables(
      boolean keepOrigin,
      List constantVariables )
      throws LeSelectException
  {
    // Unlike duplicateWithNewVariables, the pairs start empty, so only evaluations named in
    // constantVariables seed them, and an evaluation reading no variables is not rebuilt unless
    // named.
    List allOldVariables = new ArrayList();
    List allNewVariables = new ArrayList();
    List indexOfNotChangedEvals = new ArrayList();
    List newEvalNodes = new ArrayList();
    List keepOriginPerEval = new ArrayList();
    // Same reverse walk as above, so replacements made for later evaluations reach the earlier
    // ones that read them.
    for (int i = getNbEvaluations() - 1; i >= 0; i--)
    {
      EvaluationNode eval = getEvaluationNode( i );
      List variables = eval.getUsedVariables();
      PlanEvalVariable evalVar = eval.getVariable();
      boolean isConstantToDuplicate = constantVariables.contains( evalVar );
      if (isConstantToDuplicate || hasCommonVariables( variables,
          allOldVariables ))
      {
        PlanTree planTree = eval.getPlanTree();
        Expression exp = eval.getExpression();
        Expression newExp = exp.duplicateForEval();
        newExp.replaceVariables( allOldVariables, allNewVariables );
        eval = planTree.createArtificialEvaluationNode( newExp );
        allOldVariables.add( evalVar );
        allNewVariables.add( eval.getVariable() );
        // An evaluation duplicated for being in constantVariables drops its original node even
        // when keepOrigin is true; one rebuilt only because it reads a replaced variable follows
        // keepOrigin.
        if (isConstantToDuplicate)
        {
          keepOriginPerEval.add( 0, new Boolean( false ) );
        }
        else
        {
          keepOriginPerEval.add( 0, new Boolean( keepOrigin ) );
        }
      }
      else
      {
        indexOfNotChangedEvals.add( new Integer( i ) );
        keepOriginPerEval.add( 0, new Boolean( keepOrigin ) );
      }
      newEvalNodes.add( 0, eval );
    }
    DisjunctionInfo disjI = getDisjunctionInfo( 0 );
    Disjunction disj = disjI.disjunction;
    Disjunction newDisj = disj.duplicate();
    newDisj.replaceVariables( allOldVariables, allNewVariables );
    DisjunctionsInfo result = new DisjunctionsInfo();
    result.addDisjunction( keepOrigin ? disjI.originalDisjunction : null,
        newDisj );
    for (int i = 0; i < getNbEvaluations(); i++)
    {
      List intermediaryVars = getIntermediaryEvalVars( i );
      boolean isNotChanged = indexOfNotChangedEvals
          .contains( new Integer( i ) );
      if (isNotChanged == false)
      {
        if (intermediaryVars == null)
        {
          intermediaryVars = new ArrayList();
        }
        else
        {
          // As above, a copy, so the list of this info is left unchanged.
          intermediaryVars = new ArrayList( intermediaryVars );
        }
        intermediaryVars.add( getEvaluation( i ) );
      }
      // Unlike duplicateWithNewVariables, intermediary variables are passed on whether or not the
      // original is kept.
      boolean keepOriginForThisEval = ( (Boolean) keepOriginPerEval.get( i ) )
          .booleanValue();
      result.addEvaluation(
          keepOriginForThisEval ? getOriginalEvaluationNode( i ) : null,
          intermediaryVars, (EvaluationNode) newEvalNodes.get( i ) );
    }
    return result;
  }

  /**
   * Only the link to the original node is dropped; the current node, inputs and ordering stay as
   * they are.
   */
  public void eraseOriginalEvaluationReference( int index )
  {
    EvaluationInfo evalI = (EvaluationInfo) evaluations.get( index );
    evalI.originalEvaluationNode = null;
  }

  /**
   * The disjunction's variables are registered only after the duplicate check, so a refused
   * disjunction registers nothing.
   */
  private boolean addDisjunction( Disjunction originalDisjunction,
      Disjunction disj )
  {
    if (disjAlreadyExists( disj ))
    {
      return false;
    }
    List inputVars = disj.getVariables();
    int[] disjInputIndexes = addInputAsUsedVariables( inputVars );
    disjunctions.add( new DisjunctionInfo( originalDisjunction, disj,
        disjInputIndexes ) );
    return true;
  }

  /**
   * Compares current disjunctions only, not originals, by equals.
   */
  private boolean disjAlreadyExists( Disjunction disj )
  {
    for (int i = 0; i < disjunctions.size(); i++)
    {
      DisjunctionInfo disjI = (DisjunctionInfo) disjunctions.get( i );
      Disjunction compare = disjI.disjunction;
      if (compare.equals( disj ))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps each variable to its position in usedVariables, appending unseen ones flagged as input.
   * For example, with usedVariables [a, b] and inputs [b, c], c is appended and the result is [1,
   * 2]; an existing entry keeps its flag even if already produced.
   */
  private int[] addInputAsUsedVariables( List inputVars )
  {
    int[] indexes = new int[inputVars.size()];
    for (int i = 0; i < inputVars.size(); i++)
    {
      PlanVariable inputVar = (PlanVariable) inputVars.get( i );
      int index = searchIndexInUsedVariables( inputVar );
      if (index == -1)
      {
        index = usedVariables.size();
        usedVariables.add( new InputVariableInfo( true, inputVar ) );
      }
      indexes[i] = index;
    }

    return indexes;
  }

  /**
   * Linear search by equals; -1 when absent.
   */
  private int searchIndexInUsedVariables( PlanVariable var )
  {
    for (int i = 0; i < usedVariables.size(); i++)
    {
      InputVariableInfo varInfo = (InputVariableInfo) usedVariables.get( i );
      PlanVariable compare = varInfo.variable;
      if (compare.equals( var ))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Refuses a node equal to one held, and one whose variable nothing added so far reads, since its
   * position in usedVariables is needed. The node's inputs are registered before its position is
   * chosen, and its variable's input flag is cleared only after insertion.
   */
  private boolean addEvaluation( EvaluationNode originalEvalNode,
      List intermediaryEvalVars, EvaluationNode evalNode )
  {
    PlanVariable evalVar = evalNode.getVariable();
    if (evalAlreadyExists( evalNode ))
    {
      return false;
    }
    int index = searchIndexInUsedVariables( evalVar );
    if (index < 0)
    {
      return false;
    }

    EvaluationInfo newEval = constructNewEvaluationInfo( originalEvalNode,
        intermediaryEvalVars, evalNode, index );
    int indextoAdd = findPositionToAdd( newEval );

    // Appends when no producer of an input is listed; otherwise the insert shifts later
    // evaluations up by one, so positions obtained earlier from searchEvalIndex no longer hold.
    if (indextoAdd == evaluations.size())
    {
      evaluations.add( newEval );
    }
    else
    {
      evaluations.add( indextoAdd, newEval );
    }

    InputVariableInfo varI = (InputVariableInfo) usedVariables.get( index );
    varI.setIsInput( false );
    return true;

  }

  private boolean evalAlreadyExists( EvaluationNode evalNode )
  {
    for (int i = 0; i < evaluations.size(); i++)
    {
      EvaluationInfo evalI = (EvaluationInfo) evaluations.get( i );
      EvaluationNode compare = evalI.evaluationNode;
      if (compare.equals( evalNode ))
      {
        return true;
      }
    }
    return false;
  }

  private EvaluationInfo constructNewEvaluationInfo(
      EvaluationNode originalEvalNode,
      List intermediaryEvalVars,
      EvaluationNode evalNode,
      int varIndex )
  {
    List inputVars = evalNode.getUsedVariables();
    int[] evalInputIndexes = addInputAsUsedVariables( inputVars );
    return new EvaluationInfo(originalEvalNode, intermediaryEvalVars,
        evalNode, evalInputIndexes, varIndex);
  }

  /**
   * Starts at the end of the list and moves to the lowest position of any listed evaluation
   * producing one of the new evaluation's inputs. For example, if its inputs come from evaluations
   * at 3 and 1, it goes to 1, ahead of both.
   */
  private int findPositionToAdd( EvaluationInfo evalI )
  {
    int index = evaluations.size();
    for (int i = 0; i < evalI.inputs.length; i++)
    {
      InputVariableInfo varI = (InputVariableInfo) usedVariables
          .get( evalI.inputs[i] );
      if (varI.isInput == false)
      {
        int newIndex = searchEvalIndex( varI.variable );
        if (newIndex >= 0 && newIndex < index)
        {
          index = newIndex;
        }
      }
    }
    return index;
  }

  /**
   * First evaluation whose variable equals evalVar, or -1.
   */
  private int searchEvalIndex( PlanVariable evalVar )
  {
    for (int i = 0; i < evaluations.size(); i++)
    {
      EvaluationInfo evalI = (EvaluationInfo) evaluations.get( i );
      if (evalI.getEvalVar().equals( evalVar ))
      {
        return i;
      }
    }
    return -1;
  }

  private DisjunctionInfo getDisjunctionInfo( int index )
  {
    return (DisjunctionInfo) disjunctions.get( index );
  }

  /**
   * Collects into result the positions of every evaluation the disjunction depends on, directly or
   * through other evaluations, round by round until a round finds nothing new; result also serves
   * as the visited set, so each evaluation is expanded once.
   */
  private void getInputEvalIndexes( int disjIndex, List result )
  {
    DisjunctionInfo disjI = (DisjunctionInfo) disjunctions.get( disjIndex );
    int[] inputs = disjI.inputs;
    List res;
    for (List delta = getDirectInputEvalIndexes( inputs, result ); delta.size() > 0; delta = res)
    {
      res = new ArrayList();
      for (int i = 0; i < delta.size(); i++)
      {
        int evalIndex = ( (Integer) delta.get( i ) ).intValue();
        EvaluationInfo evalI = (EvaluationInfo) evaluations.get( evalIndex );
        List res2 = getDirectInputEvalIndexes( evalI.inputs, result );
        for (int j = 0; j < res2.size(); j++)
        {
          Integer index = (Integer) res2.get( j );
          if (res.contains( index ) == false)
          {
            res.add( index );
          }
        }

      }
    }
  }

  /**
   * Returns the positions of producers of the given inputs that are not yet in allEvals, adding
   * them to allEvals as it goes; variables still flagged as input have no producer here and are
   * skipped.
   */
  private List getDirectInputEvalIndexes( int[] inputs, List allEvals )
  {
    List result = new ArrayList();
    for (int i = 0; i < inputs.length; i++)
    {
      InputVariableInfo varI = (InputVariableInfo) usedVariables.get( inputs[i] );
      if (varI.isInputVariable() == false)
      {
        PlanVariable var = varI.variable;
        int index = searchEvalIndex( var );
        if (index >= 0)
        {
          Integer indexI = new Integer( index );
          if (allEvals.contains( indexI ) == false)
          {
            allEvals.add( indexI );
            result.add( indexI );
          }
        }
      }
    }

    return result;
  }

  /**
   * Inputs found in producedVariables go into allNeeded once; others produced by an evaluation
   * here yield that evaluation's position for the next round; remaining plain inputs contribute
   * nothing.
   */
  private List addDirectNeededInputs( int[] inputs,
      List producedVariables,
      List allNeeded )
  {
    List delta = new ArrayList();
    for (int i = 0; i < inputs.length; i++)
    {
      InputVariableInfo varI = (InputVariableInfo) usedVariables.get( inputs[i] );
      PlanVariable var = varI.variable;
      if (producedVariables.contains( var ))
      {
        if (allNeeded.contains( var ) == false)
        {
          allNeeded.add( var );
        }
      }
      else
      {
        if (varI.isInputVariable() == false)
        {
          int index = searchEvalIndex( var );
          Integer indexI = new Integer( index );
          if (index >= 0 && delta.contains( indexI ) == false)
          {
            delta.add( indexI );
          }
        }
      }
    }

    return delta;
  }

  /**
   * True as soon as one variable of the first list is in the second; false for an empty first
   * list.
   */
  private boolean hasCommonVariables( List variables, List otherVariables )
  {
    for (int i = 0; i < variables.size(); i++)
    {
      PlanVariable var = (PlanVariable) variables.get( i );
      if (otherVariables.contains( var ))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Variables of evaluations that read no variables, in list order.
   */
  public List getConstantEvalVariables()
  {
    List result = new ArrayList();
    for (int i = 0; i < getNbEvaluations(); i++)
    {
      EvaluationNode eval = getEvaluationNode( i );
      List variables = eval.getUsedVariables();
      if (variables.size() == 0)
      {
        result.add( eval.getVariable() );
      }
    }
    return result;
  }
}
