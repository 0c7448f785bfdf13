package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AggregateVariable;
import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.ProjectNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.common.QueryContext;

import java.util.ArrayList;

/**
 * This class represents an outer join operation.
 */
public class OuterJoinNodeImpl implements OuterJoinNode {
    private String alias;
    private QueryNode leftFromClause;
    private QueryNode rightFromClause;

    /** list of the ProjectNode of the outer join */
    private ArrayList selectClause;

    /** list of the WhereNode of the outer join */
    private Conjunction whereClause;

    /** list of the Variables within the Outer join project list */
    private VariableNodeListImpl projectList;

    /** type of the outer join */
    private int outerJoinType;

    /** MetaData of this outer join */
    private QueryNodeMetadata metadata = null;

    private boolean               isCached = false;

    /*-----------------------------------------------
      ---------------- constructor() -----------------
	 - - - - - - - - - - - - - - - - - - - - - - - - */
    /**
     * Constructs a new OuterJoin
     * @param outerJoinType outer join type (3 = LEFT, 4 = RIGHT, 5 = FULL)
     */
    public OuterJoinNodeImpl(int outerJoinType) {
        // maps the parsed join type to the outer join node type (10/11/12)
        switch (outerJoinType) {
        // A parsed type of 3 becomes 10, so getOuterJoinType and getOuterJoinTypeName see the node
        // codes, not the parsed ones.
        case ParsedSQL.OUTERJOIN_LEFT:
            this.outerJoinType = LEFT_OUTER_JOIN;
            break;
        case ParsedSQL.OUTERJOIN_RIGHT:
            this.outerJoinType = RIGHT_OUTER_JOIN;
            break;
        case ParsedSQL.OUTERJOIN_FULL:
            this.outerJoinType = FULL_OUTER_JOIN;
            break;
        // Any other input leaves outerJoinType at 0; getOuterJoinTypeName then returns null and
        // toIndentedString prints "type:null".
        default:
        }
        // Both lists start empty so addSelectClauseTerm can append without a null check.
        selectClause = new ArrayList();
        projectList = new VariableNodeListImpl();
    }

    /*-----------------------------------------------
      ------------- setAlias(String)	-------------
	 - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Sets the alias of this operation.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /*-----------------------------------------------
      ------------- getAlias()		-------------
	 - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the alias of this operation.
     */
    public String getAlias() {
        return alias;
    }

    /*-----------------------------------------------
      ----------------- addSelectClauseTerm() -----------------
	 - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Adds a select clause term to the local list of select clause.
     * @param selectClauseTerm the select clause item to add
     */
    public void addSelectClauseTerm(SelectClauseTerm selectClauseTerm) {
        // The select list and the project list grow together, so index i in one matches index i in
        // the other.
        selectClause.add(selectClauseTerm);
        projectList.addVariableNode(selectClauseTerm.getAnalysedExpressionTree());
    }

    public ProjectNode getSelectClauseTerm(int index) {
        return (ProjectNode) selectClause.get(index);
    }

    /*-----------------------------------------------
      ----------------- getSelectClauseTermsCount() -----------------
	 - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the number of projection in the local list of select clause.
     * @return the number of projection in the local list of select clause.
     */
    public int getSelectClauseTermsCount() {
        return selectClause.size();
    }

    /*-----------------------------------------------
      ----------------- getCondition() -----------------
	 - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the where clause of the outer join node.
     * @return the where clause of the outer join node.
     */
    public Condition getCondition() {
        return whereClause;
    }

    /*-----------------------------------------------
      ----------------- setWhereClause() -----------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Sets the where clause of the outer join nodes.
     * @param whereClause the whereClause to be set
     */
    public void setWhereClause(Conjunction whereClause) {
        this.whereClause = whereClause;
    }

    /*-----------------------------------------------
      ----------------- getWhereClause() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the where clause of the outer join.
     * @return the where clause of the outer join.
     */
    public Conjunction getWhereClause() {
        return whereClause;
    }

    /*-----------------------------------------------
      ----------------- getProjectVariablesList() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the list of the project variables.
     * @return the list of the project variables.
     */
    public VariableNodeList getProjectVariablesList() {
        return projectList;
    }

    /*-----------------------------------------------
      ----------------- getLeftOperations() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the left operations of the outer join.
     * @return the left operations of the outer join.
     */
    public QueryNode getLeftOperations() {
        return leftFromClause;
    }

    /*-----------------------------------------------
      ----------------- setLeftOperations() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Sets the left operations of the outer join.
     * @param leftFromClause left operations of the outer join.
     */
    public void setLeftOperations(QueryNode leftFromClause) {
        this.leftFromClause = leftFromClause;
    }

    /*-----------------------------------------------
      ----------------- setRightOperations() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Sets the right operations of the outer join.
     * @param rightFromClause right operations of the outer join.
     */
    public void setRightOperations(QueryNode rightFromClause) {
        this.rightFromClause = rightFromClause;
    }

    /*-----------------------------------------------
      ----------------- getRightOperations() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the right operations of the outer join.
     * @return the right operations of the outer join.
     */
    public QueryNode getRightOperations() {
        return rightFromClause;
    }

    /*-----------------------------------------------
      ------------------ getOuterJoinType() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns the type of the outer join.
     *  Possible values are:
     *  <UL>
     *  <LI>10 (left outer join)
     *  <LI>11 (right outer join)
     *  <LI>12 (full outer join)
     *  </UL>
     */
    public int getOuterJoinType() {
        return outerJoinType;
    }

    /*-----------------------------------------------
      ------------------ getOuterJoinTypeName() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** Returns a string representing the type of the outer join.
     *  Possible values are:
     *  <UL>
     *  <LI>"LEFT_OUTER_JOIN"
     *  <LI>"RIGHT_OUTER_JOIN"
     *  <LI>"FULL_OUTER_JOIN"
     *  </UL>
     */
    protected String getOuterJoinTypeName() {
        switch (outerJoinType) {
        case LEFT_OUTER_JOIN:
            return "LEFT_OUTER_JOIN";
        case RIGHT_OUTER_JOIN:
            return "RIGHT_OUTER_JOIN";
        case FULL_OUTER_JOIN:
            return "FULL_OUTER_JOIN";
        }
        return null;
    }

    /*-----------------------------------------------
      ------------------ getType() ---------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** @see QueryNode
     */
    public int getType() {
        // outer join node type
        return QueryNode.OUTERJOIN;
    }

    public int getNumberOfViews() {
        return 1;
    }

    /*-----------------------------------------------
      ----------------- duplicate() -----------------
	 - - - - - - - - - - - - - - - - - - - - - - - - */
    /** @see QueryNode
     */
    public QueryNode duplicate(QueryContext context) {
        // -1 matches no case, so the constructor sets no type; the next line copies the code
        // already mapped (10/11/12).
        OuterJoinNodeImpl oj = new OuterJoinNodeImpl(-1);
        oj.outerJoinType = this.outerJoinType;
        oj.setAlias(this.alias);
        // The children are duplicated before the select and where terms because
        // rewriteVariableList points variables at oj's children, which must be set by then.
        oj.setLeftOperations(this.getLeftOperations().duplicate(context));
        oj.setRightOperations(this.getRightOperations().duplicate(context));

        Node projection;
        for (int i = 0; i < this.selectClause.size(); i++) {
            // The expression tree is copied so the variables rewritten below belong to the copy
            // and the source node's variables keep their from entities.
            projection = ((SelectClauseTerm) this.selectClause.get(i)).getAnalysedExpressionTree().duplicate();
            oj.addSelectClauseTerm(new SelectClauseTerm(projection));
            // The variables of the new projection still refer to the old children; this points
            // them at oj's left or right child.
            rewriteVariableList(projection.getVariables(), oj);
        }

        // A null where clause stays null in the copy; the Conjunction/Disjunction nesting is
        // rebuilt level by level.
        if (this.getWhereClause() != null) {
            Conjunction c = this.getWhereClause();
            Conjunction newC = new Conjunction();
            for (int i = 0; i < c.getDisjunctionsCount(); i++) {
                Disjunction d = c.getDisjunction(i);
                Disjunction newD = new Disjunction();
                for (int j = 0; j < d.getConditionsCount(); j++) {
                    WhereExpressionNode t = d.getCondition(j);
                    // Each condition's node is duplicated, and both its left and right variable
                    // lists are rewritten against oj.
                    WhereExpressionNode newT = new WhereExpressionNode(t.getNode().duplicate());
                    rewriteVariableList(newT.getVariablesLeft(), oj);
                    rewriteVariableList(newT.getVariablesRight(), oj);
                    newD.addCondition(newT);
                }
                newC.addDisjunction(newD);
            }
            oj.setWhereClause(newC);
        }
        // The metadata reference is shared, not rebuilt, so the copy has no need to call
        // getMetaData on its new children.
        oj.metadata = this.metadata;
        return oj;
    }

    /*-----------------------------------------------
      ----------------- addTables() -----------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** @see QueryNode
     * Fills in the ArrayList with all the tables names involved in the operation.
     * @param tables an ArrayList of String in which the tables names will be added.
     */
    public void addTables(ArrayList tables) {
        this.getLeftOperations().addTables(tables);
        this.getRightOperations().addTables(tables);
    }

    /**
     * Quickly recursively fix the variable list in all expressions.
     * @param varList the list of variables to fix
     * @param oj the outer join node that the selectclause and where clause expressions refer to
     */
    private void rewriteVariableList(VariableNodeList varList, OuterJoinNodeImpl oj) {
        // Aggregate variables are followed into their input node so variables nested in an
        // aggregate are rewritten too.
        for (int i = 0; i < varList.getVariablesCount(); i++) {
            if (varList.isAggregateVariable(i)) {
                AggregateVariable aggVar = varList.getAggregateVariable(i);
                rewriteVariableList(aggVar.getInputNode().getVariables(), oj);
            } else {
                VariableImpl var = (VariableImpl) varList.getVariable(i);
                // Index 0 in the from clause means the left child and 1 the right; a variable with
                // any other index keeps its current from entity.
                if (var.getIndexInFromClause() == 0) {
                    var.setFromEntity(oj.getLeftOperations());
                } else if (var.getIndexInFromClause() == 1) {
                    var.setFromEntity(oj.getRightOperations());
                }
            }
        }
    }

    /*-----------------------------------------------
      ----------------- getMetaData() -----------------
     - - - - - - - - - - - - - - - - - - - - - - - - */
    /** @see QueryNode
     */
    public QueryNodeMetadata getMetaData() {

        // The metadata is built once and cached, and duplicate shares it; a change to a child
        // after the first call is not reflected.
        if (metadata != null) {
            return metadata;
        }

        QueryNodeMetadata leftMd = leftFromClause.getMetaData();
        QueryNodeMetadata rightMd = rightFromClause.getMetaData();
        // The output has the left columns first, then the right ones. With 3 left and 2 right
        // columns there are 5, and right column 0 goes to slot 3.
        metadata = new QueryNodeMetadataImpl(leftMd.getColumnCount() + rightMd.getColumnCount());
        for (int i = 0; i < leftMd.getColumnCount(); i++) {
            ColumnMetaData tmp = new ColumnMetaData(
                leftMd.getColumnName(i),
                leftMd.getColumnType(i),
                leftMd.getColumnSize(i),
                leftMd.getColumnScale(i),
                leftMd.getColumnInputStatus(i));
            tmp.setTable(leftMd.getColumnTable(i));
            // A child with an alias labels all its columns with that alias and sets no table-from;
            // otherwise each column keeps its own table alias and table-from.
            if (leftFromClause.getAlias() != null) {
                tmp.setAlias(leftFromClause.getAlias());
            } else {
                tmp.setAlias(leftMd.getColumnTableAlias(i));
                tmp.setTableFrom(leftMd.getColumnTableFrom(i));
            }
            metadata.setColumnMetaData(tmp, i);
        }

        for (int i = 0; i < rightMd.getColumnCount(); i++) {
            ColumnMetaData tmp =
                new ColumnMetaData(rightMd.getColumnName(i), rightMd.getColumnType(i), rightMd.getColumnSize(i), rightMd.getColumnScale(i), rightMd
                    .getColumnInputStatus(i));
            tmp.setTable(rightMd.getColumnTable(i));
            if (rightFromClause.getAlias() != null) {
                tmp.setAlias(rightFromClause.getAlias());
            } else {
                tmp.setAlias(rightMd.getColumnTableAlias(i));
                tmp.setTableFrom(rightMd.getColumnTableFrom(i));
            }
            // Right columns are offset by the left column count so they follow the left ones.
            metadata.setColumnMetaData(tmp, leftMd.getColumnCount() + i);
        }
        return metadata;
    }

    /*-----------------------------------------------
     ----------------- containsNonDeterministicFunctions() -----------------
    - - - - - - - - - - - - - - - - - - - - - - - - */
    /* @see QueryNode
     */
    public boolean containsNonDeterministicFunctions() {

        // sub query first (left)
        if (leftFromClause.containsNonDeterministicFunctions() == true) {
            // The node reports non-deterministic functions only from its two children; its select
            // terms and where clause are not checked here.
            return true;
        }

        // sub query first (right)
        if (rightFromClause.containsNonDeterministicFunctions() == true) {
            return true;
        }

        return false;
    }
    
    public void close() {
        leftFromClause.close();
        rightFromClause.close();
        // The where clause is optional, but both children must be set before close is called.
        if (whereClause != null) {
            whereClause.close();
        }
    }

    public String toIndentedString(String indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(indent + "(OUTER-JOIN [type:" + getOuterJoinTypeName() + "]\n");
        sb.append(indent + "    Project List:");
        // The project list is printed, not the select clause; both hold the same expressions in
        // the same order.
        for (int i = 0; i < this.projectList.getVariablesCount(); i++) {
            sb.append("\n");
            Node projectNode = this.projectList.getVariableNode(i);
            sb.append(projectNode.toIndentedString(indent + "  "));
        }
        sb.append("\n");
        sb.append(indent + "    Left operations:\n");
        sb.append(leftFromClause.toIndentedString(indent + "     "));
        sb.append("\n");
        sb.append(indent + "    Right operations:\n");
        sb.append(rightFromClause.toIndentedString(indent + "     "));
        sb.append("\n");
        if (whereClause != null) {
            sb.append(indent + "    Where Clause:\n");
            sb.append(whereClause.toIndentedString(indent + "     "));
            sb.append("\n");
        }
        sb.append(indent + ")");
        if (alias != null) {
            sb.append(" AS " + alias);
        }
        return sb.toString();
    }

    public String toString() {
        return toIndentedString("");
    }

    @Override
    public boolean isCached() {
        return isCached;
    }

    @Override
    public void setCached(boolean isCached) {
        this.isCached = isCached;
    }

}
