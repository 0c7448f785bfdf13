/*
 * Runs the semantic checks on one parsed SQL SELECT. It resolves each column reference to a FROM
 * entity, assigns a result type to each expression node it checks, and rejects invalid queries by
 * throwing AnalyserSemanticException with a message key. start drives a fixed sequence: copy
 * per-entity column metadata into mds, fullFromNames and fromAliases; rewrite stars, NATURAL and
 * USING joins; resolve variables; optionally check catalog rights; then type-check each clause and
 * the aggregate rules. checkNode is the recursive core shared by the clause checks, the binding
 * functions and validateExpression, and it hands subqueries back to the QueryAnalyser held in
 * master. Many steps rewrite the parse tree in place, so each later step sees the transformed
 * tree.
 */
package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.AnalysedTerm;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.analyser.AggregateVariableImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserCookie;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticException;
import com.torvevia.datafederator.server.engine.analyser.AnalyticFunctionImpl;
import com.torvevia.datafederator.server.engine.analyser.ColumnMetaData;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeExpression;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedSQL;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.engine.analyser.QueryNodeMetadataImpl;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionNotFoundException;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.executor.functions.SignatureNotSupportedException;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.UnknownLeSelectTypeException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.torvevia.datafederator.server.legacycore.ViewParameterInfo;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The arrays below are filled only inside start, through getMetaData, so every private check that
 * reads them depends on start having reached that step first.
 */
public class SQLCheck
{

    /**
     * The parsed query that every step reads and rewrites in place; validateExpression leaves it
     * null and runs only checkNode.
     */
    private ParsedSQL         parsedSQL;
    private QueryContext      queryContext;
    /**
     * Copied column metadata, one entry per FROM entity in FROM order; a resolved variable's
     * indexOfTable selects the entry and its indexInTable selects the column inside it.
     */
    private QueryNodeMetadata mds[];
    /**
     * Qualified name of each FROM entity, indexed like mds; used for matching unaliased entities,
     * for the catalog rights check and in error messages.
     */
    private QualifiedName     fullFromNames[];
    /**
     * Alias of each FROM entity, or null when none was given; an aliased entity is matched only
     * through its alias, never through its full name.
     */
    private String            fromAliases[];
    /**
     * Analyser used to analyse EXISTS, IN and quantified subqueries; it is set at the start of
     * start, or by validateExpression.
     */
    private QueryAnalyser     master;
    /**
     * Carries the rights-check flag; its value is copied into the fresh cookie of every subquery
     * analysed from checkNode.
     */
    private AnalyserCookie    cookie;

    /**
     * Child positions in binary operator nodes: left operand 0, right operand 1. Predicate nodes
     * use the same positions for the tested expression and the subquery holder.
     */
    private static final int  LEFT_INDEX  = 0;
    private static final int  RIGHT_INDEX = 1;

    /**
     * Only stores its arguments; no metadata is read until start runs.
     */
    public SQLCheck(ParsedSQL psql, QueryContext qctx, AnalyserCookie cookie) throws AnalyserSemanticException
    {
        parsedSQL = psql;
        queryContext = qctx;
        this.cookie = cookie;
    }

    /**
     * The order matters. Parameters are tagged first, so later variable resolution skips them.
     * Column aliases are applied after star expansion, so their count is compared with the
     * expanded list. Variables get their types before checkNode reads them. The select clause is
     * checked before GROUP BY, so a positional GROUP BY entry can reuse an already typed select
     * node.
     */
    public void start(QueryAnalyser analyser, List bindingFunctions, Iterator inputParameters) throws AnalyserSemanticException
    {
        master = analyser;
        if (inputParameters != null)
        {
            checkParameters(inputParameters);
        }
        getMetaData(); // Must be done before any transformation
        transformations();
        checkProjectAliases();
        checkVariables();
        // Rights are checked only when the cookie asks for it; checkNode copies the same flag into
        // the cookies of subqueries.
        if (cookie.isNeedsRightsCheck())
        {
            TraceLog.S("Checking rights: begin");
            checkRights();
            TraceLog.S("Checking rights: end");
        }
        checkSelectClause();
        checkWhereClause();
        checkGroupByClause();
        checkHavingClause();
        checkAggregates();
        // Binding functions are checked last because they need the binding parameters stored by
        // checkParameters and variables that are already resolved.
        if (bindingFunctions != null)
        {
            checkBindingFunctions(bindingFunctions);
        }
    }

    /**
     * Builds fresh column metadata for each FROM entity instead of editing the entity's own
     * metadata, then sets the per-column alias or table-from name that checkVariable later
     * compares against qualifiers.
     */
    private void getMetaData() throws AnalyserSemanticException
    {
        int fromClauseSize = parsedSQL.getFromEntitiesCount();
        // The three arrays are sized from the FROM count and share one index, so position i refers
        // to the same FROM entity in all of them.
        mds = new QueryNodeMetadataImpl[fromClauseSize];
        fullFromNames = new QualifiedName[fromClauseSize];
        fromAliases = new String[fromClauseSize];
        for (int i = 0; i < fromClauseSize; i++)
        {
            FromClauseMetaData fromInfo = parsedSQL.getFromEntityMetaData(i);
            QueryNodeMetadata oldMetadata = fromInfo.getMetaData();
            QueryNodeMetadata newMetadata = new QueryNodeMetadataImpl(oldMetadata.getColumnCount());
            // OK : this is complex...
            // We have to transform the 'TableCorresponding' attribute (see column entity for more info) - in order to
            // allow query like
            // Select innerAlias.column from (select * from catalog.db.table1) as innerAlias
            boolean propagateInnerAlias = false;
            // getType() == 5 means the from clause contains an outer join
            if (parsedSQL.getFromEntity(i).getType() == QueryNode.OUTERJOIN)
            {
                propagateInnerAlias = true;
            }
            // parsedSQL.getFromEntity(i).getType()==3 means the from clause contains a sub query
            else
            {
                if (parsedSQL.getFromEntity(i).getType() == QueryNode.QUERY)
                {
                    // A subquery propagates its inner aliases only when its analysed term says so;
                    // otherwise its columns take the outer alias, like the columns of a plain
                    // table.
                    if (((AnalysedTerm) parsedSQL.getFromEntity(i)).getPropagateInnerAlias())
                    {
                        propagateInnerAlias = true;
                    }
                }
            }
            for (int c = 0; c < oldMetadata.getColumnCount(); c++)
            {
                ColumnMetaData column = new ColumnMetaData(oldMetadata.getColumnName(c), oldMetadata.getColumnType(c), oldMetadata
                        .getColumnSize(c), oldMetadata.getColumnScale(c), oldMetadata.getColumnInputStatus(c));
                // When propagating: with no outer alias, a column keeps its inner table alias if
                // it has one, and otherwise its originating table; an outer alias overrides both.
                // When not propagating, the outer alias is used, which may be null.
                if (propagateInnerAlias)
                {
                    // select c.a from (select a from 4D.iop.toto) as c => NPE
                    if (fromInfo.getAlias() == null)
                    {
                        // Select d.c,f.a from (select c,a from 4D.iop.toto) as d , (select a from 4D.autre) as f
                        if (oldMetadata.getColumnTableAlias(c) == null)
                        {
                            column.setTableFrom(oldMetadata.getColumnTableFrom(c));
                        }
                        // Select toto.a from (select c,a from 4D.iop.toto as toto) as d
                        else
                        {
                            column.setAlias(oldMetadata.getColumnTableAlias(c));
                        }
                    }
                    // Select c.cc from (select a as cc from 4D.iop.toto) as c
                    else
                    {
                        column.setAlias(fromInfo.getAlias());
                    }
                }
                else
                {
                    column.setAlias(fromInfo.getAlias());
                }
                newMetadata.setColumnMetaData(column, c);
            }
            // The entity's qualified name and alias are stored next to its metadata, so later
            // lookups can match a qualifier by either one.
            mds[i] = newMetadata;
            fullFromNames[i] = fromInfo.getQualifiedName();
            fromAliases[i] = fromInfo.getAlias();
        }
    }

    /**
     * Turns a NATURAL join of exactly two entities into one equality per column name the two
     * share. Each side is qualified by its entity's alias or name. Example: columns (id, name, x)
     * and (id, name, y) give name = name AND id = id, because each new comparison goes on the left
     * of an AND whose right side is the conjunction built so far. Column names are compared
     * exactly, including case.
     */
    private void transformNatural() throws AnalyserSemanticException
    {
        int fromClauseSize = parsedSQL.getFromEntitiesCount();
        if (fromClauseSize != 2)
        {
            throw new AnalyserSemanticException("NATURAL_JOIN_TERMS", new Object[] {});
        }
        QualifiedName fromTableName[] = new QualifiedName[fromClauseSize];
        for (int i = 0; i < fromClauseSize; i++)
        {
            // A plain table is named by its alias when it has one. A subquery must carry a name,
            // since its columns can be qualified only through that name; the error reports its
            // 1-based position.
            if (parsedSQL.getFromClause(i) instanceof QualifiedName)
            {
                if (fromAliases[i] != null)
                {
                    fromTableName[i] = new QualifiedName(fromAliases[i]);
                }
                else
                {
                    fromTableName[i] = (QualifiedName) parsedSQL.getFromClause(i);
                }
            }
            else
            // Query case
            {
                ParsedQuery parsedQuery = (ParsedQuery) parsedSQL.getFromClause(i);
                if (parsedQuery.getName() == null)
                {
                    throw new AnalyserSemanticException("NATURAL_JOIN_ALIAS_NOT_FOUND", new Object[] { (i + 1) + "" });
                }
                else
                {
                    fromTableName[i] = new QualifiedName(parsedQuery.getName());
                }

            }
        }
        boolean first = false;
        Node cNode = null;
        for (int i = 0; i < mds[0].getColumnCount(); i++)
        {
            for (int j = 0; j < mds[1].getColumnCount(); j++)
            {
                if (mds[0].getColumnName(i).equals(mds[1].getColumnName(j)))
                {
                    Node n1 = new Node(new VariableImpl(mds[0].getColumnName(i), fromTableName[0]), Node.VARIABLE, 0);
                    Node n2 = new Node(new VariableImpl(mds[1].getColumnName(j), fromTableName[1]), Node.VARIABLE, 0);
                    // The generated variables are registered so that checkVariables, which runs
                    // later, resolves them like columns written by the user.
                    parsedSQL.addVariable(n1.getVariable());
                    parsedSQL.addVariable(n2.getVariable());
                    Node n = new Node(Node.EQUAL, n1, n2);
                    if (first)
                    {
                        Node and = new Node(null, Node.AND, 2);
                        and.setChild(0, n);
                        and.setChild(1, cNode);
                        cNode = and;
                    }
                    else
                    {
                        first = true;
                        cNode = n;
                    }
                }
            }
        }
        // The conjunction is passed to setWhereClause. When the entities share no column, no
        // condition is built and the query is switched to a cross join instead.
        if (cNode != null)
        {
            parsedSQL.setWhereClause(cNode);
        }
        else
        {
            // if there are no common columns, the query is executed as a cross join -> set modetype to 2
            parsedSQL.setJoinType(ParsedSQL.CROSS_JOIN);
            parsedSQL.unsetNaturalJoin();
        }
    }

    /**
     * Matches each view input parameter, by exact column name, against the plain-column items of
     * the select list. Each matching item is tagged as an entity parameter, given its select
     * position as index and the parameter's type, and collected. A parameter that matches several
     * items adds each of them. A parameter that matches none aborts the analysis.
     */
    private void checkParameters(Iterator inputParameters) throws AnalyserSemanticException
    {
        List bindingParameters = new ArrayList();
        while (inputParameters.hasNext())
        {
            ViewParameterInfo param = (ViewParameterInfo) inputParameters.next();
            String bpName = param.getName();
            boolean found = false;
            for (int i = 0; i < parsedSQL.getSelectClauseSize(); i++)
            {
                Node projectNode = parsedSQL.getSelectNode(i);
                if (projectNode.getType() == Node.VARIABLE)
                {
                    VariableImpl var = projectNode.getVariable();
                    if (var.getColumnName().equals(bpName))
                    {
                        // the parameter can be found in the view definition
                        var.setIndexOfTable(VariableImpl.INDEX_FROM_ENTITY_FOR_ENTITY_PARAMETER);
                        var.setIndexInTable(i);
                        var.setType(param.getType());
                        bindingParameters.add(var);
                        found = true;
                    }
                }
            }
            if (!found)
            {
                throw new AnalyserSemanticException("INPUT_PARAMETER_NOT_FOUND_IN_VIEW_DEFINITION", new Object[] { bpName });
            }

        }
        // The collected variables form the lookup list that checkBindingFunctions uses to resolve
        // binding function arguments.
        parsedSQL.setBindingParameters(bindingParameters);
    }

    /**
     * Check the parameters of a binding function with ones defined in the binding clause.
     */
    private void checkBindingFunctions(List bindList) throws AnalyserSemanticException
    {
        // Each binding function node holds the target column as child 0 and an expression over
        // binding parameters as child 1.
        for (int i = 0; i < bindList.size(); i++)
        {
            Node bf = (Node) bindList.get(i);
            // The left side must be an ordinary column of this query, resolved like any other
            // variable.
            checkVariable(bf.getChild(0).getVariable());
            VariableNodeList rightVars = bf.getChild(1).getVariables();
            for (int k = 0; k < rightVars.getVariablesCount(); k++)
            {
                // Each variable on the right must name a binding parameter. It copies that
                // parameter's select position and type, and the first matching parameter wins.
                VariableImpl paramExp = (VariableImpl) rightVars.getVariable(k);
                boolean found = false;
                for (int j = 0; j < parsedSQL.getBindingParameters().size(); j++)
                {
                    VariableImpl param = (VariableImpl) parsedSQL.getBindingParameters().get(j);
                    if (param.getColumnName().equals(paramExp.getColumnName()))
                    {
                        paramExp.setIndexOfTable(VariableImpl.INDEX_FROM_ENTITY_FOR_ENTITY_PARAMETER);
                        paramExp.setIndexInTable(param.getIndexInTable());
                        paramExp.setType(param.getType());
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    throw new AnalyserSemanticException("INPUT_PARAMETER_NOT_FOUND_IN_BINDING_FUNCTION", new Object[] {
                            paramExp.getColumnName(), bf.toSQLString() });
                }
            }
            // The whole node can be type-checked only after its parameters are resolved, since
            // checkNode reads the type of each variable.
            checkNode(bf);
        }
        parsedSQL.setBindingFunctions(bindList);
    }

    /**
     * Expands * in the select list in two ways. An empty list, or a lone STAR, becomes one column
     * for every column of every FROM entity. Each qualified t.* item is replaced in place by the
     * columns of the entity that t names. Variables from the first case get their table and column
     * indexes at once, which lets checkVariable skip searching for them.
     */
    private void transformStar() throws AnalyserSemanticException
    {
        int fromClauseSize = parsedSQL.getFromEntitiesCount();
        if (parsedSQL.getSelectClauseSize() == 0)
        {
            // An empty select list is treated as SELECT *.
            parsedSQL.addToSelectClause(new Node(null, Node.STAR, 0), null);
        }
        if ((parsedSQL.getSelectClauseSize() == 1) && (parsedSQL.getSelectNode(0).getType() == Node.STAR))
        {
            // The bare star is removed before columns are appended, so the list ends up in FROM
            // order, and column order within each entity.
            parsedSQL.removeSelectStar(0);
            for (int i = 0; i < fromClauseSize; i++)
            {
                int noColumns = mds[i].getColumnCount();
                for (int j = 0; j < noColumns; j++)
                {
                    VariableImpl variable;
                    // A variable is qualified by its entity's alias when present, and otherwise by
                    // the full entity name.
                    if (fromAliases[i] == null)
                    {
                        variable = new VariableImpl(mds[i].getColumnName(j), fullFromNames[i]);
                        variable.setIndexOfTable(i);
                        variable.setIndexInTable(j);
                        variable.setFromEntity(parsedSQL.getFromEntity(i));
                    }
                    else
                    {
                        variable = new VariableImpl(mds[i].getColumnName(j), fromAliases[i]);
                        variable.setIndexOfTable(i);
                        variable.setIndexInTable(j);
                        variable.setFromEntity(parsedSQL.getFromEntity(i));
                    }
                    Node node = new Node(variable, Node.VARIABLE, 0);
                    parsedSQL.addVariable(node.getVariable());
                    parsedSQL.addToSelectClause(node, null);
                }
            }
        }
        
        // OK - we have an extra * in the select query list
        // Supported syntax : table alias.* or table QualifiedName.* where the alias or QualifiedName make
        // the link between the * and a table in the from clause
        
        for (int i = 0; i < parsedSQL.getSelectClauseSize(); i++)
        {
            Node n = parsedSQL.getSelectNode(i);
            if (n.getType() == Node.VARIABLE)
            {
                // A qualified star arrives here as a variable whose column name is *; its
                // qualifier decides which entity is expanded.
                if (n.getVariable().getColumnName().equals("*"))
                {
                    VariableImpl v = n.getVariable();
                    QualifiedName varTabName = v.getQualifiedTableName();
                    
                    int fromIndex=-1;
                    int matches=0;
                    QueryNodeMetadata outerMetadata = null;
                    // First pass: an aliased entity matches only when its alias equals the last
                    // part of the qualifier; an unaliased one matches only when its whole
                    // qualified name equals the qualifier.
                    for (int ci = 0; ci < fromClauseSize; ci++)
                    {
                        if (fromAliases[ci] != null)
                        {
                            if (fromAliases[ci].equals(varTabName.getTable()))
                            {
                                fromIndex = ci;
                                matches++;
                            }
                        }
                        else
                        {
                            if ((fullFromNames[ci] != null) && fullFromNames[ci].equals(varTabName))
                            {
                                fromIndex = ci;
                                matches++;
                            }
                        }
                    }
                    // OK now sub queries against outer joins...
                    for (int ci = 0; ci < fromClauseSize; ci++)
                    {
                        // An unaliased outer join is walked along its chain of right operands,
                        // comparing each left operand by alias. For A LEFT JOIN (B LEFT JOIN C),
                        // it checks A, then B, then the final right operand C. A match inside the
                        // join supplies that operand's metadata rather than the metadata of the
                        // whole join.
                        if (parsedSQL.getFromEntity(ci).getType() == QueryNode.OUTERJOIN && fromAliases[ci] == null)
                        {
                            OuterJoinNode start = (OuterJoinNode) parsedSQL.getFromEntity(ci);
                            QueryNode queryNode = start.getRightOperations();
                            QualifiedName rightName = new QualifiedName(queryNode.getAlias());
                            while (true)
                            {
                                QualifiedName left = new QualifiedName(start.getLeftOperations().getAlias());
                                if (left != null && left.equals(varTabName))
                                {
                                    matches++;
                                    outerMetadata = start.getLeftOperations().getMetaData();
                                    fromIndex = ci;
                                }
                                queryNode = start.getRightOperations();
                                if (queryNode.getType() == QueryNode.OUTERJOIN)
                                    start = (OuterJoinNode) start.getRightOperations();
                                else
                                    break;
                            }
                            // The last right operand, which is not an outer join, is compared by
                            // its own alias.
                            if (queryNode.getAlias() != null)
                            {
                                rightName = new QualifiedName(queryNode.getAlias());
                                if (rightName.equals(varTabName))
                                {
                                    matches++;
                                    outerMetadata = queryNode.getMetaData();
                                    fromIndex = ci;
                                }
                            }
                        }
                    }
                    // Exactly one match is required over both passes. A qualifier that hits both
                    // an alias and an operand inside an outer join counts twice and is reported as
                    // ambiguous.
                    if (matches > 1)
                    {
                        throw new AnalyserSemanticException("VARIABLE_NAME_OR_ALIAS_AMBIGUOUS", new Object[] { varTabName });
                    }
                    if (matches == 0)
                    {
                        throw new AnalyserSemanticException("VARIABLE_NAME_OR_ALIAS_STAR_NOT_FOUND", new Object[] { varTabName });
                    }
                    // Columns come from the matched operand when the match was inside an outer
                    // join, and otherwise from the entity's metadata in mds.
                    QueryNodeMetadata starMetadata = mds[fromIndex];
                    if (outerMetadata != null)
                        starMetadata = outerMetadata;
                    int noColumns = starMetadata.getColumnCount();
                    // Columns are inserted at position i in reverse order, which leaves them in
                    // their original order. Example: t.* at position 1 over (a, b, c) gives [..,
                    // a, b, c, t.*], with the star pushed to 1 + 3 = 4.
                    for (int j = noColumns - 1; j >= 0; j--)
                    {
                        // These variables carry only the star's qualifier and no indexes, so
                        // checkVariables resolves them later like written columns.
                        Node node = new Node(new VariableImpl(starMetadata.getColumnName(j), v.getQualifiedTableName()),
                                Node.VARIABLE, 0);
                        parsedSQL.addVariable(node.getVariable());
                        parsedSQL.insertIntoSelect(node, null, i);
                    }
                    parsedSQL.removeSelectStar(i + noColumns);
                    // Moves i onto the last inserted column, so the loop's increment continues
                    // after the expansion; with three columns, i goes from 1 to 3 and then to 4.
                    i+=(noColumns-1);
                }
            }
        }
    }

    /**
     * Builds the USING join condition over exactly two entities. Each listed column name yields
     * left.col = right.col, qualified by alias or name as in transformNatural. The equalities are
     * chained with AND, newest on the left, so USING (a, b) gives b = b AND a = a.
     */
    private void transformUsing() throws AnalyserSemanticException
    {
        int fromClauseSize = parsedSQL.getFromEntitiesCount();
        if (fromClauseSize != 2)
        {
            throw new AnalyserSemanticException("USING_CLAUSE_TERMS", new Object[] {});
        }
        QualifiedName fromTableName[] = new QualifiedName[fromClauseSize];
        Node cNode = null;
        int j = 0;
        for (int i = 0; i < fromClauseSize; i++)
        {
            if (parsedSQL.getFromClause(i) instanceof QualifiedName)
            {
                if (fromAliases[i] != null)
                {
                    fromTableName[i] = new QualifiedName(fromAliases[i]);
                }
                else
                {
                    fromTableName[i] = (QualifiedName) parsedSQL.getFromClause(i);
                }
            }
            else
            // Query case
            {
                ParsedQuery parsedQuery = (ParsedQuery) parsedSQL.getFromClause(i);
                // A subquery in a USING join must be named, since the generated equalities qualify
                // columns by that name; the error reports its 1-based position.
                if (parsedQuery.getName() == null)
                {
                    throw new AnalyserSemanticException("USING_CLAUSE_NAME_NOT_FOUND", new Object[] { (i + 1) + "" });
                }
                else
                {
                    fromTableName[i] = new QualifiedName(parsedQuery.getName());
                }
            }
        }
        for (int i = 0; i < parsedSQL.getUsingClauseSize(); i++)
        {
            Node n1 = new Node(new VariableImpl(parsedSQL.getUsingClauseName(i), fromTableName[0]), Node.VARIABLE, 0);
            Node n2 = new Node(new VariableImpl(parsedSQL.getUsingClauseName(i), fromTableName[1]), Node.VARIABLE, 0);
            parsedSQL.addVariable(n1.getVariable());
            parsedSQL.addVariable(n2.getVariable());
            Node n = new Node(Node.EQUAL, n1, n2);
            // j only records whether a first comparison exists; it never goes above 1.
            if (j > 0)
            {
                Node and = new Node(null, Node.AND, 2);
                and.setChild(0, n);
                and.setChild(1, cNode);
                cNode = and;
            }
            else
            {
                j++;
                cNode = n;
            }
        }
        // start calls this method only when the USING list is non-empty, so cNode is already set
        // when it is stored as the where clause.
        parsedSQL.setWhereClause(cNode);
    }

    /**
     * Star expansion runs before the join rewrites. NATURAL and USING are applied only when the
     * parsed query asks for them, and each requires exactly two FROM entities.
     */
    private void transformations() throws AnalyserSemanticException
    {
        transformStar();
        if (parsedSQL.isNaturalJoin())
        {
            transformNatural();
        }
        if (parsedSQL.getUsingClauseSize() != 0)
        {
            transformUsing();
        }
    }

    // For now: only check the catalogs (should be enriched with more levels when needed)
    private void checkRights() throws AnalyserSemanticException
    {
        // Each distinct catalog named in a FROM entity's qualified name is checked once for
        // ACCESS_CATALOG through the connection; names without a catalog part add nothing. The
        // first denied catalog stops the check with an authorization error, and a
        // LeSelectException from the check is wrapped as a reported exception.
        ConnectionContext cc = queryContext.getConnectionContext();
        // unique set of all catalog names
        TinySet<String> catalogNames = new TinySet<String>();
        try
        {
            for (QualifiedName qName : fullFromNames)
            {
                if (qName.getCatalog() != null)
                    catalogNames.add(qName.getCatalog());
            }
            // run all checks (one check for each catalog)
            for (String cName : catalogNames)
            {
                boolean hasAccess = cc.checkAuthorization(DBAction.ACCESS_CATALOG, cName);
                if (!hasAccess)
                {
                    throw new AnalyserSemanticException("SELECT_AUTHORIZATION_ON_OBJECT_DENIED", new Object[] { cName });
                }
            }
        } catch (LeSelectException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e });
        }
    }

    /**
     * Resolves every variable registered on the parsed query, including those added by star
     * expansion and the join rewrites, so each has a table index, column index and type before any
     * clause is typed.
     */
    private void checkVariables() throws AnalyserSemanticException
    {
        for (int i = 0; i < parsedSQL.getVariablesCount(); i++)
        {
            checkVariable(parsedSQL.getVariable(i));
        }
    }

    /**
     * Resolves one column reference to a FROM entity index and a column index, then copies the
     * column's type. An unqualified name searches every entity. A qualified name is tried in turn
     * against entity aliases, the inner column aliases of unaliased entities, full entity names,
     * and finally the per-column table-from names. A reference that matches more than one place,
     * or none, throws.
     */
    private void checkVariable(VariableImpl variable) throws AnalyserSemanticException
    {
        // Entity parameters have no FROM column; their index and type come from checkParameters or
        // checkBindingFunctions.
        if (variable.isEntityParameter())
        {
            // checked in the CheckBindingFunctions method
            return;
        }
        // When both indexes are already set, the position is known and only the type is refreshed
        // from mds.
        if ((variable.getIndexOfTable() != VariableImpl.INDEX_NOT_INITIALIZED) && (variable.getIndexInTable() != VariableImpl.INDEX_NOT_INITIALIZED))
        {
            // variable already resolved (* expansion)
            variable.setType(mds[variable.getIndexOfTable()].getColumnType(variable.getIndexInTable()));
            return;
        }
        int fromClauseSize = parsedSQL.getFromEntitiesCount();
        String columnName = variable.getColumnName();
        QualifiedName qName = variable.getQualifiedTableName();
        String tableName = null;
        if (qName != null)
        {
            tableName = qName.getTable();
        }
        int fromIndex = -1;
        int columnNameIndex = -1;
        // Unqualified: the column name must occur exactly once over all columns of all entities.
        // For example, id present in two joined tables is ambiguous.
        if (tableName == null)
        {
            // The super-easy case : there is no table name, only column name to analyse...
            for (int i = 0; i < fromClauseSize; i++)
            {
                int columnCount = mds[i].getColumnCount();
                for (int j = 0; j < columnCount; j++)
                {
                    if (columnName.equals(mds[i].getColumnName(j)))
                    {
                        if (columnNameIndex != -1)
                        {
                            throw new AnalyserSemanticException("VARIABLE_COLUMN_NAME_AMBIGUOUS_IN_TABLE_NAME_OR_ALIAS", new Object[] { columnName });
                            
                        }
                        columnNameIndex = j;
                        fromIndex = i;
                    }
                }
            }
            if (columnNameIndex == -1)
            {
                throw new AnalyserSemanticException("VARIABLE_COLUMN_NAME_NOT_FOUND", new Object[] { columnName });
            }
        }

        // OK - we have a table / alias name and a column name - and... remember the instable
        // [region1.][co.]tata.toto
        // ==> catalog.schema.table.column
        // qname ==> region1.co.tata
        // qname.getTable() ==> tata
        // qname.getSchema() ==> co
        // qname.getCatalog() ==> region1
        else
            if (qName.isSimpleName() && qName.getTable() != null)
            {
                // We did not have an inner select query as a from entity.
                // So we need to check the original table name in the from clause with the aliases.
                // FROM catalog.db.table1 AS toto  OK for "toto"
                // FROM catalog.db.table1 WRONG for catalog.db.table1
                // The cases catalog1.db.table1 FROM catalog2.db.table1 are traited
                for (int i = 0; i < fromClauseSize; i++)
                {
                    // An alias equal to the qualifier selects that entity; two FROM entities with
                    // the same alias make the reference ambiguous.
                    if ( fromAliases[i] != null && fromAliases[i].equals(tableName))
                    {
                        if (fromIndex != -1)
                            throw new AnalyserSemanticException("VARIABLE_NAME_OR_ALIAS_AMBIGUOUS", new Object[] { tableName });
                        fromIndex = i;
                    }
                }
                
                // OK we have a from table with a counterpart in a class element - like tata
                // Select tata.toto From a.b.tata
                for (int t = 0; t < mds.length; t++)
                {
                    // Unaliased entities are also searched for columns whose inner alias equals
                    // the qualifier, as built by getMetaData for outer joins and propagating
                    // subqueries. Such a column with the wanted name also fixes the column index,
                    // and a second such column is ambiguous.
                    if ( fromAliases[t] == null)
                    {
                        for (int c = 0; c < mds[t].getColumnCount(); c++)
                        {
                            if (qName.getTable().equals(mds[t].getColumnTableAlias(c)))
                            {
                                fromIndex = t;
                                if (mds[t].getColumnName(c).equals(columnName))
                                {
                                    if (columnNameIndex != -1)
                                    {
                                        throw new AnalyserSemanticException("VARIABLE_COLUMN_NAME_AMBIGUOUS_IN_TABLE_NAME_OR_ALIAS", new Object[] { columnName });
                                    }
                                    columnNameIndex = c;
                                }
                            }
                        }
                    }
                }
                // When nothing has matched yet, the qualifier is completed in place with the
                // connection's default catalog and schema. This lets t.c be compared below as
                // catalog.schema.t against the full FROM names, and it changes the variable's own
                // qualified name.
                if (fromIndex == -1)
                {
                    qName.setCatalog(queryContext.getConnectionContext().getCatalog());
                    qName.setSchema(queryContext.getConnectionContext().getSchema());
                }
            }
            
        if (fromIndex == -1)
        {
            // Dans le cas ou ni l'alias external, ni l'alias interne se matche, on teste si on trouve dans les noms complets
            for (int i = 0; i < fromClauseSize; i++)
            {
                // Only unaliased entities are compared by full name; once an entity has an alias,
                // its table name no longer qualifies its columns.
                if ((fromAliases[i]==null) && (fullFromNames[i].equals(qName)))
                {
                    if (fromIndex != -1)
                        throw new AnalyserSemanticException("VARIABLE_COLUMN_NAME_AMBIGUOUS_IN_TABLE_NAME_OR_ALIAS", new Object[] { qName.toString()+"."+columnName });
                    fromIndex = i;
                }
            }
        }

        // Transformation of TableOrAlias into tableIndex
        if (fromIndex == -1)
        {
            // ex : SELECT MyColumn FROM (Select bar FROM foo) AS baz / search MyOutterQuery.baz.MyColumn
            int columnMatch = 0;
            // Last resort: a column whose table-from name equals the qualifier and whose name
            // equals the wanted column. Exactly one such column is accepted, and it fixes both
            // indexes.
            for (int i = 0; i < fromClauseSize; i++)
            {
                for (int j = 0; j < mds[i].getColumnCount(); j++)
                {
                    if (mds[i].getColumnTableFrom(j) != null && mds[i].getColumnTableFrom(j).equals(qName))
                    {
                        if (columnName.equals(mds[i].getColumnName(j)))
                        {
                            fromIndex = i;
                            columnNameIndex = j;
                            columnMatch++;
                        }
                    }
                }
            }
            if (columnMatch != 1)
            {
                if (columnMatch == 0)
                {
                    throw new AnalyserSemanticException("VARIABLE_NAME_OR_ALIAS_NOT_FOUND", new Object[] { qName });
                }
                else
                {
                    throw new AnalyserSemanticException("VARIABLE_COLUMN_NAME_MULTIPLE_TIMES_IN_TABLE_NAME_OR_ALIAS", new Object[] { columnName, tableName });
                }
            }
            if (fromIndex == -1)
            {
                throw new AnalyserSemanticException("VARIABLE_NAME_OR_ALIAS_NOT_FOUND", new Object[] { qName });
            }
        }

        // using fromIndex, find out columnName index
        int columnMatch = 0;
        // The entity is found but the column is not yet known: the name must occur exactly once
        // among that entity's columns.
        if (columnNameIndex == -1)
        {
            for (int i = 0; i < mds[fromIndex].getColumnCount(); i++)
            {
                if (columnName.equals(mds[fromIndex].getColumnName(i)))
                {
                    columnNameIndex = i;
                    columnMatch++;
                }
            }
            if (columnMatch != 1)
            {
                if (columnMatch == 0)
                {
                    throw new AnalyserSemanticException("VARIABLE_COLUMN_NAME_NOT_FOUND_IN_TABLE_NAME_OR_ALIAS", new Object[] { columnName, tableName });
                }
                else
                {
                    throw new AnalyserSemanticException("VARIABLE_COLUMN_NAME_MULTIPLE_TIMES_IN_TABLE_NAME_OR_ALIAS", new Object[] { columnName, tableName });
                }
            }
        }
        // checkNode and later stages read the indexes, type and entity stored here. For t.c over
        // FROM a AS t, b, the result is table index 0 and the position of c in a.
        variable.setIndexInTable(columnNameIndex);
        variable.setIndexOfTable(fromIndex);
        variable.setType(mds[fromIndex].getColumnType(columnNameIndex));
        variable.setFromEntity(parsedSQL.getFromEntity(fromIndex));
    }

    /**
     * Each select item is typed and then replaced by its conversion-simplified form;
     * simplification relies on the result types set by checkNode.
     */
    private void checkSelectClause() throws AnalyserSemanticException
    {
        for (int i = 0; i < parsedSQL.getSelectClauseSize(); i++)
        {
            Node projectNode = parsedSQL.getSelectNode(i);
            checkNode(projectNode);
            parsedSQL.setSelectNode(i, simplifyConversions(projectNode));
        }
    }

    /**
     * The WHERE condition must type to BOOLEAN and may hold neither analytic nor aggregate calls;
     * with no WHERE clause there is nothing to check.
     */
    private void checkWhereClause() throws AnalyserSemanticException
    {
        Node whereNode = parsedSQL.getWhereClause();
        if (whereNode == null)
        {
            return;
        }
        checkNode(whereNode);
        if (whereNode.getResultType() != WrapperTypes.BOOLEAN)
        {
            throw new AnalyserSemanticException("WHERE_CLAUSE_RESULT_IS_NOT_BOOLEAN", new Object[] {});
        }
        if (whereNode.containsAnalyticFunctionCall())
        {
            throw new AnalyserSemanticException("WHERE_CLAUSE_DO_NOT_ACCEPT_ANALYTIC_FUNCTIONS", new Object[] {});
        }
        if (whereNode.containsAggregates())
        {
            throw new AnalyserSemanticException("WHERE_CLAUSE_DO_NOT_ACCEPT_AGGREGATE_FUNCTIONS", new Object[] {});
        }
        // The simplified tree replaces the stored condition, so a conversion call around a
        // constant no longer appears in it.
        parsedSQL.setWhereClause(simplifyConversions(whereNode));
    }

    /**
     * Works like the WHERE check, except that aggregates are allowed here; their grouping rules
     * are enforced later by checkAggregates.
     */
    private void checkHavingClause() throws AnalyserSemanticException
    {
        Node havingNode = parsedSQL.getHavingClause();
        if (havingNode == null)
        {
            return;
        }
        checkNode(havingNode);
        if (havingNode.getResultType() != WrapperTypes.BOOLEAN)
        {
            throw new AnalyserSemanticException("HAVING_CLAUSE_RESULT_IS_NOT_BOOLEAN", new Object[] {});
        }
        if (havingNode.containsAnalyticFunctionCall())
        {
            throw new AnalyserSemanticException("HAVING_CLAUSE_DO_NOT_ACCEPT_ANALYTIC_FUNCTIONS", new Object[] {});
        }
        parsedSQL.setHavingClause(simplifyConversions(havingNode));
    }

    /**
     * Types each GROUP BY expression and turns integer constants into positions: GROUP BY 2 is
     * replaced by the second select item, so grouping uses the expression rather than the number.
     * Other constants are rejected, and no grouping expression may hold an aggregate.
     */
    private void checkGroupByClause() throws AnalyserSemanticException
    {
        for (int i = 0; i < parsedSQL.getGroupByClauseSize(); i++)
        {
            Node groupByExpression = parsedSQL.getGroupByClauseExpression(i);
            checkNode(groupByExpression);
            if (groupByExpression.getType() == Node.CONSTANT)
            {
                if (groupByExpression.getResultType() == WrapperTypes.INTEGER)
                {
                    int gbIindex = -1;
                    try
                    {
                        // The constant is 1-based. If converting it fails, the error is logged,
                        // gbIindex stays -1 and the range check below rejects it, reporting
                        // position 0.
                        gbIindex = groupByExpression.getConstant().intValue() - 1;
                    } catch (LeSelectConversionException e)
                    {
                        TraceLog.Error(e, "Error:");
                    }
                    if (gbIindex < 0 || gbIindex > parsedSQL.getSelectClauseSize() - 1)
                    {
                        throw new AnalyserSemanticException("INVALID_COLUMN_INDEX_IN_GROUPBY_LIST", new Object[] { new Integer(gbIindex + 1) });
                    }
                    // The select item was already typed and simplified by checkSelectClause, which
                    // start runs first, so its duplicate is stored without another checkNode.
                    groupByExpression = parsedSQL.getSelectNode(gbIindex).duplicate();
                    parsedSQL.replaceGroupByClause(i, groupByExpression);
                }
                else
                {
                    throw new AnalyserSemanticException("CONSTANT_PRESENT_IN_GROUPBY_LIST", new Object[] {});
                }
            }
            // The test also runs on the replacement, so GROUP BY 1 over SELECT SUM(x) is rejected.
            if (groupByExpression.containsAggregates())
            {
                throw new AnalyserSemanticException("AGGREGATES_PRESENT_IN_GROUPBY_LIST", new Object[] {});
            }
        }
    }

    // Check select list, having clause to find an illegal use of aggregation functions
    private void checkAggregates() throws AnalyserSemanticException
    {
        // Queries with no aggregate, no HAVING and no GROUP BY need no grouping rules.
        if (!parsedSQL.hasAggregates() && parsedSQL.getHavingClause() == null && parsedSQL.getGroupByClauseSize() == 0)
        {
            return;
        }
        // A select item that is itself a grouping expression is accepted whole; other items are
        // walked for bare columns. With GROUP BY a, SELECT a + 1 passes because a is grouped,
        // while SELECT b fails.
        for (int i = 0; i < parsedSQL.getSelectClauseSize(); i++)
        {
            if (!parsedSQL.expressionInGroupByClause(parsedSQL.getSelectNode(i)))
            {
                checkAggregateVariable(parsedSQL.getSelectNode(i), false);
            }
        }
        if (parsedSQL.getHavingClause() != null)
        {
            checkAggregateVariable(parsedSQL.getHavingClause(), false);
        }
    }

    /**
     * Walks an expression and rejects two things: a column used outside an aggregate that is not a
     * plain-column GROUP BY entry, and an aggregate nested in another aggregate. inAggregate is
     * true below an aggregate, where bare columns are allowed.
     */
    private void checkAggregateVariable(Node node, boolean inAggregate) throws AnalyserSemanticException
    {
        switch (node.getType())
        {
            case Node.CONSTANT :
            case Node.AUTO_PARAMETER :
            case Node.COLLECTION :
                break;
            case Node.VARIABLE :
                if (!inAggregate)
                {
                    VariableImpl var = node.getVariable();
                    // Only GROUP BY entries that are single columns can cover a bare column; a
                    // grouped expression such as a + b does not cover a on its own.
                    for (int i = 0; i < parsedSQL.getGroupByClauseSize(); i++)
                    {
                        Node expression = parsedSQL.getGroupByClauseExpression(i);
                        if (expression.getType() == Node.VARIABLE)
                        {
                            if (expression.getVariable().equals(var))
                            {
                                return;
                            }
                        }
                    }
                    // The error depends only on whether a GROUP BY exists, so the same ungrouped
                    // column is reported differently with and without one.
                    if (parsedSQL.getGroupByClauseSize() == 0)
                    {
                        throw new AnalyserSemanticException("VARIABLE_ILLEGAL_IN_EXPRESSION_WITHOUT_GROUP_BY", new Object[] { listVariable(var) });
                    }
                    else
                    {
                        throw new AnalyserSemanticException("VARIABLE_ILLEGAL_IN_EXPRESSION_WITH_GROUP_BY", new Object[] { listVariable(var) });
                    }
                }
                break;
            case Node.AGGREGATE :
                if (inAggregate)
                {
                    throw new AnalyserSemanticException("AGGREGATE_EXPRESSION_DO_NOT_ACCEPT_AGGREGATES", new Object[] {});
                }
                else
                {
                    // The aggregate's input is walked with inAggregate set, so SUM(b) accepts an
                    // ungrouped b but SUM(COUNT(b)) fails.
                    checkAggregateVariable((Node) node.getAggregateVariable().getInputNode(), true);
                }
                break;

            default :
                for (int i = 0; i < node.getNumberOfChildren(); i++)
                {
                    // For predicate nodes, a child that is itself a grouping expression is
                    // skipped; other node kinds descend into every child.
                    if ((!node.isPredicate() || !parsedSQL.expressionInGroupByClause(node.getChild(i))))
                    {
                        checkAggregateVariable(node.getChild(i), inAggregate);
                    }
                }
        }
    }

    /**
     * A derived column list must name every select item, counted after star expansion; for
     * example, (x, y) over SELECT * of a three-column table fails. The names become the select
     * aliases in order.
     */
    private void checkProjectAliases() throws AnalyserSemanticException
    {
        if (parsedSQL.getProjectAliasesSize() != 0)
        {
            if (parsedSQL.getSelectClauseSize() != parsedSQL.getProjectAliasesSize())
            {
                throw new AnalyserSemanticException("DERIVED_COLUMN_LIST_NUMBER_DOES_NOT_MATCH", new Object[] {});
            }
            for (int i = 0; i < parsedSQL.getSelectClauseSize(); i++)
            {
                parsedSQL.setSelectAlias(i, parsedSQL.getProjectAlias(i));
            }
        }
        else
        {
            TraceLog.S("No need for project aliases");
        }
    }

    /**
     * Check and set the result type of a specified node.
     * 
     * @param node
     *            subtree
     */
    private void checkNode(Node node) throws AnalyserSemanticException
    {
        // Typing is bottom-up: each case checks its children before setting its own result type,
        // and several cases rewrite the node in place while doing so.
        Node childNode;
        int childrenTypes[];
        switch (node.getType())
        {
            case Node.CONSTANT : // constant
                node.setResultType(node.getConstant().getType());
                break;
            case Node.VARIABLE : // variable
                node.setResultType(node.getVariable().getType());
                break;
            case Node.PARAMETER : // parameter
            case Node.AUTO_PARAMETER :
                if (node.getParameter().getType() == -1)
                {
                    node.setResultType(WrapperTypes.STRING);
                }
                else
                {
                    node.setResultType(node.getParameter().getType());
                }
                break;
            // 2 children
            case Node.PLUS :
            case Node.MINUS :
            case Node.MULTIPLY :
            case Node.DIVIDE :
            case Node.INT_DIVIDE :
            case Node.MODULUS :
            case Node.POWER :
            case Node.AND :
            case Node.OR :
            case Node.LIKE :
            case Node.NOT_LIKE :
            case Node.LIKE_PARAM :
            case Node.IN :
            case Node.NOT_IN :
            case Node.EQUAL :
            case Node.NOT_EQUAL :
            case Node.LESS_EQUAL :
            case Node.LESS_THAN :
            case Node.GREATER_EQUAL :
            case Node.GREATER_THAN :
                // Arithmetic, logical, LIKE, IN and comparison operators share one rule: both
                // operands are typed, then TypeCheck gives the result type and the conversion
                // type.
                checkBinaryNode(node);
                break;
            case Node.NOT : // NOT
                childNode = node.getChild(0);
                checkNode(childNode);
                node.setResultType(WrapperTypes.BOOLEAN);
                // A NOT over a predicate is kept. A NOT over any other operand is rewritten in
                // place into operand = false; for example, NOT flag becomes flag = false. The
                // BOOLEAN result type set just above carries over to the rewritten EQUAL node.
                switch (childNode.getType())
                {
                    case Node.AND :
                    case Node.OR :
                    case Node.BETWEEN :
                    case Node.NOT_BETWEEN :
                    case Node.LIKE :
                    case Node.NOT_LIKE :
                    case Node.IN :
                    case Node.NOT_IN :
                    case Node.EXISTS :
                    case Node.ALL :
                    case Node.ANY :
                    case Node.SOME :
                    case Node.EQUAL :
                    case Node.NOT_EQUAL :
                    case Node.LESS_EQUAL :
                    case Node.LESS_THAN :
                    case Node.GREATER_EQUAL :
                    case Node.GREATER_THAN :
                    case Node.IN_QUERY :
                    case Node.NOT_IN_QUERY :
                        break;
                    default :
                        // NOT (BOOLEAN) <=> BOOLEAN = FALSE (except NOT TRUE <=> FALSE)
                        Constant newConst = new Constant(WrapperTypes.BOOLEAN, "false");
                        Node andNodeConstant = new Node(newConst, Node.CONSTANT, 0);
                        // The new constant never passes through checkNode, so its result type is
                        // set here directly.
                        andNodeConstant.setResultType(WrapperTypes.BOOLEAN);
                        node.setType(Node.EQUAL);
                        node.setNumberOfChildren(2);
                        node.setChild(0, childNode);
                        node.setChild(1, andNodeConstant);
                }
                break;
            // transformParameterFunctions runs before the children are typed because it can rename
            // the function and drop or replace arguments. For example, CONVERT(x, 'INTEGER')
            // becomes TOINTEGER(x) with one child.
            case Node.FUNCTION : // function
                // Parameter functions (they don't follow the signatures list)
                transformParameterFunctions(node);
                // General: evaluate all children
                childrenTypes = new int[node.getNumberOfChildren()];
                for (int i = 0; i < node.getNumberOfChildren(); i++)
                {
                    checkNode(node.getChild(i));
                    childrenTypes[i] = node.getChild(i).getResultType();
                }
                // Check that signature is resolved
                try
                {
                    // The signature is looked up with the argument types. On failure, the message
                    // gives the function name followed by the comma-separated type names of its
                    // arguments.
                    FunctionRepository.verifySignature(node.getFunction().getName(), childrenTypes);
                } catch (SignatureNotSupportedException e)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append(node.getFunction().getName() + "(");
                    for (int i = 0; i < childrenTypes.length; i++)
                    {
                        try
                        {
                            sb.append(LSJdbcHelper.leSelectTypeName(LSJdbcHelper.wrapperTypeToLeSelectType(childrenTypes[i])));
                        } catch (UnknownWrapperTypeException e1)
                        {
                            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e1 }, e1);
                        } catch (UnknownLeSelectTypeException e2)
                        {
                            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e2 }, e2);
                        }
                        if (i < (childrenTypes.length - 1))
                        {
                            sb.append(", ");
                        }
                    }
                    sb.append(")");
                    throw new AnalyserSemanticException("UNKNOWN_FUNCTION_SIGNATURE", new Object[] { sb.toString() });
                } catch (FunctionNotFoundException e)
                {
                    throw new AnalyserSemanticException("UNKNOWN_FUNCTION_NAME", new Object[] { node.getFunction().getName() });
                }

                // Check the locale argument of locale sensitive functions
                validateLocaleSensitiveFunctions(node);

                // Translate function name to builtin name
                short id = FunctionRepository.getFunctionId(node.getFunction().getName());
                // The name is replaced by the repository's canonical name, upper-cased with
                // English rules, so later stages see one spelling whatever the user wrote. The
                // result type and determinism are then looked up under that name.
                String builtInName = FunctionRepository.getFunctionName(id).toUpperCase(Locale.ENGLISH);
                node.getFunction().setName(builtInName);

                int outputType = FunctionRepository.getResultType(node.getFunction().getName(), childrenTypes);
                node.setResultType(outputType);

                // Non deterministic functions need the query context
                if (!FunctionRepository.isDeterministic(builtInName))
                {
                    node.getFunction().setQueryContext(queryContext);
                }
                break;

            case Node.COLLECTION : // collection
                // Each element must have the same type as the one before it, so all elements share
                // one type. BOOLEAN and NULL elements are refused outright; for example, (1, 2,
                // 'x') fails on the third element.
                childrenTypes = new int[node.getNumberOfChildren()];
                for (int i = 0; i < node.getNumberOfChildren(); i++)
                {
                    checkNode(node.getChild(i));
                    childrenTypes[i] = node.getChild(i).getResultType();
                    if ((childrenTypes[i] == WrapperTypes.BOOLEAN) || (childrenTypes[i] == WrapperTypes.NULL))
                    {
                        try
                        {
                            // The inner try exists because naming the type can itself fail; either
                            // way, this block ends in an exception.
                            throw new AnalyserSemanticException("COLLECTION_TYPE_NOT_ACCEPTED", new Object[] { LSJdbcHelper
                                    .leSelectTypeName(LSJdbcHelper.wrapperTypeToLeSelectType(childrenTypes[i])) });
                        } catch (UnknownWrapperTypeException e1)
                        {
                            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e1 });
                        } catch (UnknownLeSelectTypeException e)
                        {
                            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e });
                        }
                    }
                    else
                    {
                        if ((i > 0) && (childrenTypes[i] != childrenTypes[i - 1]))
                        {
                            throw new AnalyserSemanticException("COLLECTION_TYPE_MUST_BE_THE_SAME", new Object[] {});
                        }
                    }
                }
                // colectionType is the type of the first child of the collection
                int collectionType = childrenTypes[LEFT_INDEX];
                // Set resulttype for children of the collection node
                for (int i = 0; i < node.getNumberOfChildren(); i++)
                {
                    // Every element, and the collection itself, is given the first element's type;
                    // an element can differ from it only as a constant retyped by checkConversion
                    // elsewhere, not here.
                    node.getChild(i).setResultType(collectionType);
                }
                node.setResultType(collectionType);
                break;

            case Node.BETWEEN : // between
            case Node.NOT_BETWEEN :
                checkBetweenNode(node);
                break;
            case Node.EXISTS : // exists
                // 1 child, a subquery
                ParsedQuery parsedQuery = node.getChild(LEFT_INDEX).getParsedQuery();
                // The subquery is analysed as a query of its own through master, with a fresh
                // cookie that inherits only the rights-check flag, so catalog rights are also
                // checked inside EXISTS. Its operation tree is stored on the child for later
                // stages; its columns are not inspected.
                AnalysedSQLQuery tempViewQuery = null;
                AnalyserCookie existsCookie = new AnalyserCookie();
                existsCookie.setNeedsRightsCheck(cookie.isNeedsRightsCheck());
                try
                {
                    tempViewQuery = master.fillTemporaryViewMetaData(parsedQuery, queryContext, existsCookie);
                } catch (AnalyserException e)
                {
                    throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e });
                }
                // set the node object to the subquery operationtree
                node.getChild(LEFT_INDEX).setObject(tempViewQuery.getOperationsTree());
                node.setResultType(WrapperTypes.BOOLEAN);
                break;
            case Node.ALL : // predicates with a subquery
            case Node.ANY :
            case Node.SOME :
                // For ALL, ANY and SOME, the single child is the comparison holding the left
                // expression and the subquery. That child is checked, and the quantified node
                // itself is BOOLEAN.
                checkPredicateSubQuery(node.getChild(LEFT_INDEX), node.getType());
                node.setResultType(WrapperTypes.BOOLEAN);
                break;
            case Node.IS_NULL :
            case Node.IS_NOT_NULL :
                childNode = node.getChild(LEFT_INDEX);
                checkNode(childNode);
                // Both children are typed, and the result is BOOLEAN whatever their types.
                checkNode(node.getChild(RIGHT_INDEX));
                node.setResultType(WrapperTypes.BOOLEAN);
                break;
            case Node.AGGREGATE : // aggregate
                AggregateVariableImpl aggVar = node.getAggregateVariable();
                // The aggregate's input expression is typed first; AggregateFunction then derives
                // the result from the function and that type, and the result is stored on both the
                // node and the aggregate variable.
                childNode = (Node) aggVar.getInputNode();
                checkNode(childNode);
                try
                {
                    int resultType = AggregateFunction.getResultType(node.getAggregateVariable().getAggregateFunction(),
                            childNode.getResultType());
                    node.setResultType(resultType);
                    aggVar.setResultType(resultType);
                } catch (LeSelectException exception)
                {
                    throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { exception });
                }
                break;

            case Node.IN_QUERY : // predicates with a subquery
            case Node.NOT_IN_QUERY :
                // IN and NOT IN with a subquery pass the node itself: child 0 is the tested
                // expression and child 1 the subquery.
                checkPredicateSubQuery(node, node.getType());
                break;
            case Node.NATIVE_EXPRESSION : // native expression
                // The arguments of a native expression are typed, but the node's own result type
                // is not set here; only its data source is resolved.
                for (int i = 0; i < node.getNumberOfChildren(); i++)
                {
                    checkNode(node.getChild(i));
                }
                checkNativeExpression(node.getNativeExpression());
                break;
            case Node.ANALYTIC_FUNCTION : // analytic function
                // Arguments are typed in order to build the signature. PARTITION BY and ORDER BY
                // entries are resolved as plain columns through checkVariable, so they must name
                // FROM columns.
                AnalyticFunctionImpl afVar = node.getAnalyticFunction();
                
                // Check arguments
                int argumentTypes[] = new int[afVar.getInputNodeCount()];
                for (int i=0 ; i < afVar.getInputNodeCount() ; i++)
                {
                    childNode = (Node)afVar.getInputNode(i);
                    checkNode(childNode);
                    argumentTypes[i] = childNode.getResultType();
                }
                // Check partition by clause
                for (int i=0 ; i < afVar.getPartitionByAttributesCount() ; i++)
                {
                    VariableImpl partitionVariable = (VariableImpl)afVar.getPartitionByVariable(i);
                    checkVariable(partitionVariable);
                }
                // Check order by clause
                for (int i=0; i < afVar.getAnalyticOrderByAttributesCount(); i++)
                {
                    VariableImpl obVariable = (VariableImpl)afVar.getAnalyticOrderByVariable(i);
                    checkVariable(obVariable);
                }
                
                // Resolve the function
                try
                {
                    // An unknown function name and unsupported argument types are reported
                    // separately; the latter lists the argument types the same way as for scalar
                    // functions.
                    int resultType = AnalyticFunctionRepository.getResultType(afVar.getAnalyticFunction(), argumentTypes);
                    node.setResultType(resultType);
                    afVar.setResultType(resultType);
                } catch (FunctionNotFoundException e)
                {
                    throw new AnalyserSemanticException("UNKNOWN_ANALYTICAL_FUNCTION_NAME",new Object[]{afVar.getName()});
                } catch (SignatureNotSupportedException e)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append(afVar.getName()+"(");
                    for (int i=0 ; i < argumentTypes.length; i++)
                    {
                        try
                        {
                            sb.append(LSJdbcHelper.leSelectTypeName(LSJdbcHelper.wrapperTypeToLeSelectType(argumentTypes[i])));
                        } catch (UnknownWrapperTypeException e1)
                        {
                            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e1 });
                        } catch (UnknownLeSelectTypeException e2)
                        {
                            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e2 });
                        }
                        if (i < (argumentTypes.length - 1))
                        {
                            sb.append(", ");
                        }
                    }       
                    sb.append(")");
                    throw new AnalyserSemanticException("UNKNOWN_FUNCTION_SIGNATURE",new Object[]{sb.toString()});
                }
                break;

            default :
                // Any node type not handled above is refused, so a new operator needs its own case
                // here.
                throw new AnalyserSemanticException("INTERNAL_UNKNOWN_OPERATOR_NAME", new Object[] { Node.stringOperator(node
                        .getType()) });
        }
    }

    private void checkBinaryNode(Node node) throws AnalyserSemanticException
    {
        // Both operands are typed first. TypeCheck then gives the result type and a common
        // conversion type, and string or null constants among the operands are retyped to that
        // type. A result of -1, or any LeSelectException, ends in typesNotCompatible, which always
        // throws.
        Node leftNode = node.getChild(LEFT_INDEX);
        checkNode(leftNode);
        Node rightNode = node.getChild(RIGHT_INDEX);
        checkNode(rightNode);
        int result = -1;
        try
        {
            result = TypeCheck.resultType(leftNode.getResultType(), Node.nodeOperatorToExpressionOperator(node.getType()), rightNode
                    .getResultType());
        } catch (LeSelectException e)
        {
            typesNotCompatible(leftNode.getResultType(), rightNode.getResultType(), node.getType());
        }
        if (result != -1)
        {
            node.setResultType(result);
        }
        else
        {
            typesNotCompatible(leftNode.getResultType(), rightNode.getResultType(), node.getType());
        }
        int conversionType = -1;
        try
        {
            conversionType = TypeCheck.binaryTypeConversion(leftNode.getResultType(), Node.nodeOperatorToExpressionOperator(node
                    .getType()), rightNode.getResultType());
        } catch (LeSelectException e)
        {
            typesNotCompatible(leftNode.getResultType(), rightNode.getResultType(), node.getType());
        }
        // Set conversions
        setConversionConstant(leftNode, conversionType);
        setConversionConstant(rightNode, conversionType);
    }

    // "a between b and c" <=> "( a >= b ) and ( a <= c )"
    // so bettween node is [OP_BETWEEN, a]-[OP_AND]-[OP_GE, b]-[OP_LE, c]
    private void checkBetweenNode(Node node) throws AnalyserSemanticException
    {
        // The right child, which holds both bounds, is typed as a binary node first. The BETWEEN
        // result then comes from the left type and that child's result type, and the conversion
        // type is applied to both children of the right node and to the left operand.
        Node leftNode = node.getChild(LEFT_INDEX);
        checkNode(leftNode);
        Node rightNode = node.getChild(RIGHT_INDEX);
        checkBinaryNode(rightNode);
        int result = -1;
        try
        {
            result = TypeCheck.resultType(leftNode.getResultType(), Node.nodeOperatorToExpressionOperator(node.getType()), rightNode
                    .getResultType());
        } catch (LeSelectException e)
        {
            typesNotCompatible(leftNode.getResultType(), rightNode.getResultType(), node.getType());
        }
        if (result != -1)
        {
            node.setResultType(result);
        }
        else
        {
            typesNotCompatible(leftNode.getResultType(), rightNode.getResultType(), node.getType());
        }
        int conversionType = -1;
        try
        {
            conversionType = TypeCheck.binaryTypeConversion(leftNode.getResultType(), Node.nodeOperatorToExpressionOperator(node
                    .getType()), rightNode.getResultType());
        } catch (LeSelectException e)
        {
            typesNotCompatible(leftNode.getResultType(), rightNode.getResultType(), node.getType());
        }
        // Set conversions
        Node right1 = rightNode.getChild(LEFT_INDEX);
        Node right2 = rightNode.getChild(RIGHT_INDEX);
        setConversionConstant(right1, conversionType);
        setConversionConstant(right2, conversionType);
        setConversionConstant(leftNode, conversionType);
    }

    private void typesNotCompatible(int t1, int t2, int t3) throws AnalyserSemanticException
    {
        // Never returns normally: it throws TYPES_NOT_COMPATIBLE_WITH_OPERATOR with both type
        // names and the operator named by t3, or a reported exception if a type has no name.
        String type1 = null;
        String type2 = null;
        try
        {
            type1 = LSJdbcHelper.leSelectTypeName(LSJdbcHelper.wrapperTypeToLeSelectType(t1));
            type2 = LSJdbcHelper.leSelectTypeName(LSJdbcHelper.wrapperTypeToLeSelectType(t2));
        } catch (UnknownWrapperTypeException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e }, e);
        } catch (UnknownLeSelectTypeException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e }, e);
        }
        throw new AnalyserSemanticException("TYPES_NOT_COMPATIBLE_WITH_OPERATOR", new Object[] { type1, type2,
                Node.stringOperator(t3) });
    }

    private void checkPredicateSubQuery(Node node, int nodeType) throws AnalyserSemanticException
    {
        // Types the left expression and analyses the subquery on the right through master, with a
        // cookie that inherits the rights flag; the subquery must return exactly one column.
        // Compatibility is checked as for = between the left type and that column's type, whatever
        // the real operator; nodeType only names the operator in the column-count error.
        Node leftNode = node.getChild(LEFT_INDEX);
        checkNode(leftNode);
        ParsedQuery rightNode = node.getChild(RIGHT_INDEX).getParsedQuery();
        AnalysedSQLQuery tempViewQuery = null;
        AnalyserCookie subQueryCookie = new AnalyserCookie();
        subQueryCookie.setNeedsRightsCheck(cookie.isNeedsRightsCheck());
        try
        {
            tempViewQuery = master.fillTemporaryViewMetaData(rightNode, queryContext, subQueryCookie);
        } catch (AnalyserException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e }, e);
        }
        if (tempViewQuery.getMetaData().getColumnCount() != 1)
        {
            throw new AnalyserSemanticException("PREDICATE_WITH_SUBQUERY", new Object[] { Node.stringOperator(nodeType) });
        }
        int result = -1;
        try
        {
            result = TypeCheck.resultType(leftNode.getResultType(), Node
                    .nodeOperatorToExpressionOperator(Node.EQUAL), tempViewQuery.getMetaData().getColumnType(0));
        } catch (LeSelectException e)
        {
            typesNotCompatible(leftNode.getResultType(), tempViewQuery.getMetaData().getColumnType(0), node.getType());
        }
        if (result != -1)
        {
            node.setResultType(result);
        }
        else
        {
            typesNotCompatible(leftNode.getResultType(), tempViewQuery.getMetaData().getColumnType(0), node.getType());
        }

        // Set the result type of the right node
        node.getChild(RIGHT_INDEX).setResultType(tempViewQuery.getMetaData().getColumnType(0));

        // Set the tree of the subquery, it is supposed to be processed when the predicate is added to the whereclause
        node.getChild(RIGHT_INDEX).setObject(tempViewQuery.getOperationsTree());
    }

    private void checkNativeExpression(ParsedNativeExpression nativeExp) throws AnalyserSemanticException
    {
        // Resolves the expression's data source ID, used as a catalog-only qualified name, to a
        // Source from the metadata provider and attaches it. A MetaDataException becomes a
        // reported exception with the original as its cause.
        Source catalog = null;
        try
        {
            QualifiedName qualifiedName = new QualifiedName(nativeExp.getDataSourceID(), null, null);
            catalog = queryContext.getMetadataProvider().getSource(qualifiedName);
        } catch (MetaDataException e)
        {
            AnalyserSemanticException x = new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e });
            x.initCause(e);
            throw x;
        } catch (LeSelectException e)
        {
            e.printStackTrace();
        }
        nativeExp.setSource(catalog);
    }

    /**
     * Convert 'constant to type' into 'constant'.
     */
    private void setConversionConstant(Node node, int conversionType) throws AnalyserSemanticException
    {
        // Non-constants are left as they are, except that a collection passes the conversion type
        // on to each of its elements.
        if (node.getType() != Node.CONSTANT)
        {
            switch (node.getType())
            {

                case Node.COLLECTION :
                    for (int i = 0; i < node.getNumberOfChildren(); i++)
                    {
                        setConversionConstant(node.getChild(i), conversionType);
                    }
                    break;
                default :
                    break;
            }
            return;
        }
        Constant constant = node.getConstant();
        try
        {
            // String and null constants are retyped to the conversion type. Any other constant
            // keeps its type and is only tested for convertibility, and the query fails if it
            // cannot convert.
            if ((constant.getType() == WrapperTypes.STRING) || (constant.isNull()))
            {
                constant.setType(conversionType);
            }
            else
            { // Throws LeSelectConversionException
                constant.checkConversion(conversionType);
            }
        } catch (LeSelectConversionException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e }, e);
        } catch (LeSelectException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e }, e);
        }
    }

    /**
     * Suppress conversion functions and evaluate to minimal length constants
     */
    private Node simplifyConversions(Node node) throws AnalyserSemanticException
    {
        // Only one-argument conversion functions are simplified. Over a constant, the constant is
        // converted and returned in place of the call, so TOINTEGER('12') becomes an INTEGER
        // constant. When the input already has the target type, the call is dropped, so
        // TOSTRING(name) over a STRING name becomes name. A conversion matching neither case is
        // returned unchanged, and its argument is not visited.
        if (node.getType() == Node.FUNCTION && FunctionRepository.isConversion(node.getFunction().getName()) && node.getNumberOfChildren() == 1)
        {
            // First case : constant
            if (node.getChild(0).getType() == Node.CONSTANT)
            {
                convertConstant(FunctionRepository.getFunctionId(node.getFunction().getName()), node.getChild(0));
                return node.getChild(0);
            }
            // Second case : identity conversion
            else
                if (checkIdentityConversion(FunctionRepository.getFunctionId(node.getFunction().getName()), node.getChild(0)
                        .getResultType()))
                {
                    // The child is simplified again, so nested identities such as
                    // TOINTEGER(TOINTEGER(n)) over an INTEGER n collapse down to n.
                    return simplifyConversions(node.getChild(0));
                }
        }
        else
        {
            // Simplification in depth
            for (int i = 0; i < node.getNumberOfChildren(); i++)
            {
                // Any other node is rebuilt child by child, so conversions anywhere below it are
                // reached.
                node.setChild(i, simplifyConversions(node.getChild(i)));
            }
        }
        return node;
    }

    private boolean checkIdentityConversion(short id, int inputType)
    {
        // True when the conversion's target type equals the input type, which makes the call a
        // no-op; ids outside the nine conversions give false.
        switch (id)
        {
            case FunctionRepository.TO_BOOLEAN :
                return inputType == WrapperTypes.BOOLEAN;
            case FunctionRepository.TO_DATE :
                return inputType == WrapperTypes.DATE;
            case FunctionRepository.TO_DECIMAL :
                return inputType == WrapperTypes.DECIMAL;
            case FunctionRepository.TO_DOUBLE :
                return inputType == WrapperTypes.DOUBLE;
            case FunctionRepository.TO_INTEGER :
                return inputType == WrapperTypes.INTEGER;
            case FunctionRepository.TO_NULL :
                return inputType == WrapperTypes.NULL;
            case FunctionRepository.TO_STRING :
                return inputType == WrapperTypes.STRING;
            case FunctionRepository.TO_TIME :
                return inputType == WrapperTypes.TIME;
            case FunctionRepository.TO_TIMESTAMP :
                return inputType == WrapperTypes.TIMESTAMP;
        }
        return false;
    }

    private void convertConstant(short id, Node constant) throws AnalyserSemanticException
    {
        // Maps the conversion id to its target type, then retypes the constant through setType and
        // records that type as the node's result type. A conversion exception from setType becomes
        // a semantic error.
        int conversionType = -1;
        switch (id)
        {
            case FunctionRepository.TO_BOOLEAN :
                conversionType = WrapperTypes.BOOLEAN;
                break;
            case FunctionRepository.TO_DATE :
                conversionType = WrapperTypes.DATE;
                break;
            case FunctionRepository.TO_DECIMAL :
                conversionType = WrapperTypes.DECIMAL;
                break;
            case FunctionRepository.TO_DOUBLE :
                conversionType = WrapperTypes.DOUBLE;
                break;
            case FunctionRepository.TO_INTEGER :
                conversionType = WrapperTypes.INTEGER;
                break;
            case FunctionRepository.TO_NULL :
                conversionType = WrapperTypes.NULL;
                break;
            case FunctionRepository.TO_STRING :
                conversionType = WrapperTypes.STRING;
                break;
            case FunctionRepository.TO_TIME :
                conversionType = WrapperTypes.TIME;
                break;
            case FunctionRepository.TO_TIMESTAMP :
                conversionType = WrapperTypes.TIMESTAMP;
                break;
        }
        try
        {
            constant.getConstant().setType(conversionType);
            constant.setResultType(conversionType);
        } catch (LeSelectConversionException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e }, e);
        } catch (LeSelectException e)
        {
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[] { e }, e);
        }
    }

    /**
     * SQL type names accepted as CONVERT's second argument, mapped to the names of the
     * two-argument conversion functions.
     */
    private static final HashMap<String, String> CONVERT_DATATYPES = new HashMap<String, String>();

    /**
     * The same type names mapped to the locale-taking variants, used when CONVERT has a third,
     * locale argument.
     */
    private static final HashMap<String, String> CONVERT_LOCALE_DATATYPES;
    static
    {
        CONVERT_DATATYPES.put("BIT", "TOBOOLEAN");
        CONVERT_DATATYPES.put("DATE", "TODATE");
        CONVERT_DATATYPES.put("DECIMAL", "TODECIMAL");
        CONVERT_DATATYPES.put("DOUBLE", "TODOUBLE");
        CONVERT_DATATYPES.put("INTEGER", "TOINTEGER");
        CONVERT_DATATYPES.put("NULL", "TONULL");
        CONVERT_DATATYPES.put("VARCHAR", "TOSTRING");
        CONVERT_DATATYPES.put("TIME", "TOTIME");
        CONVERT_DATATYPES.put("TIMESTAMP", "TOTIMESTAMP");

        CONVERT_LOCALE_DATATYPES = new HashMap<String, String>();
        CONVERT_LOCALE_DATATYPES.put("BIT", "TOBOOLEANL");
        CONVERT_LOCALE_DATATYPES.put("DATE", "TODATEL");
        CONVERT_LOCALE_DATATYPES.put("DECIMAL", "TODECIMALL");
        CONVERT_LOCALE_DATATYPES.put("DOUBLE", "TODOUBLEL");
        CONVERT_LOCALE_DATATYPES.put("INTEGER", "TOINTEGERL");
        CONVERT_LOCALE_DATATYPES.put("NULL", "TONULLL");
        CONVERT_LOCALE_DATATYPES.put("VARCHAR", "TOSTRINGL");
        CONVERT_LOCALE_DATATYPES.put("TIME", "TOTIMEL");
        CONVERT_LOCALE_DATATYPES.put("TIMESTAMP", "TOTIMESTAMPL");
    }

    /**
     * JDBC interval names accepted as the first argument of TIMESTAMPADD and TIMESTAMPDIFF, mapped
     * to the codes, written as strings, that replace that argument as INTEGER constants.
     */
    private static final HashMap<String, String> TIMESTAMP_ADD_DIFF_CONSTANTS = new HashMap<String, String>();
    static
    {
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_FRAC_SECOND", "0");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_SECOND", "1");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_MINUTE", "2");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_HOUR", "3");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_DAY", "4");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_WEEK", "5");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_MONTH", "6");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_QUARTER", "7");
        TIMESTAMP_ADD_DIFF_CONSTANTS.put("SQL_TSI_YEAR", "8");
    }

    // Transforms some parameters in order to fit the signature list
    private void transformParameterFunctions(Node node) throws AnalyserSemanticException
    {
        // Case Convert : only the first 2 parameters are taken (except for locale sensitive functions)
        if (node.getFunction().getName().equalsIgnoreCase("CONVERT"))
        {
            // The second argument must be a constant. Its text, upper-cased with English rules,
            // selects the target, so 'varchar' maps to TOSTRING. Only the two- and three-argument
            // forms find a name; any other count fails.
            String dataType = node.getChild(1).getConstant().stringValue().toUpperCase(Locale.ENGLISH);
            String newName = null;
            int numberOfChildren = node.getNumberOfChildren();
            if (numberOfChildren == 2)
            {
                newName = CONVERT_DATATYPES.get(dataType);
            }
            else if (numberOfChildren == 3)
            {
                newName = CONVERT_LOCALE_DATATYPES.get(dataType);
            }
            if (newName == null)
            {
                throw new AnalyserSemanticException("FUNCTIONS_INVALID_CONVERSION_DATATYPE", new Object[] { dataType,
                        node.getFunction().getName() });
            }
            node.getFunction().setName(newName);
            // The type-name argument is removed. The value stays at position 0 and, in the
            // three-argument form, the locale moves from 2 to 1, leaving one or two children.
            Node child0 = node.getChild(0);
            Node child1 = null;
            if (numberOfChildren == 3)
            {
                child1 = node.getChild(2);
            }
            node.setNumberOfChildren(numberOfChildren - 1);
            node.setChild(0, child0);
            if (numberOfChildren == 3)
            {
                node.setChild(1, child1);
            }
        }
        else
            if (node.getFunction().getName().equalsIgnoreCase("TIMESTAMPDIFF")
                    || node.getFunction().getName().equalsIgnoreCase("TIMESTAMPADD"))
            {
                // We suppose that :
                // 1 - The first param is a string constant (no column or function possible)
                // 2 - This constant matches the JDBC standard
                if (node.getChild(0).getType() != Node.CONSTANT)
                {
                    throw new AnalyserSemanticException("FUNCTIONS_PARAMETERS_CONSTANT_EXPECTED", new Object[] { "1",
                            node.getFunction().getName() });
                }
                // Only a STRING constant is rewritten: 'sql_tsi_day', for example, is upper-cased,
                // looked up, and replaced by an INTEGER constant that gets its result type at
                // once. A constant of any other type is left for the signature check.
                Constant constant = node.getChild(0).getConstant();
                if (constant.getType() == WrapperTypes.STRING)
                {
                    String param = constant.stringValue().toUpperCase(Locale.ENGLISH);
                    String res = TIMESTAMP_ADD_DIFF_CONSTANTS.get(param);
                    if (res == null)
                    {
                        throw new AnalyserSemanticException("FUNCTIONS_INVALID_CONSTANT", new Object[] { param,
                                node.getFunction().getName() });
                    }
                    node.setChild(0, new Node(new Constant(WrapperTypes.INTEGER, res), Node.CONSTANT));
                    node.getChild(0).setResultType(WrapperTypes.INTEGER);
                }
            }
    }

    /**
     * For functions the repository marks as locale-sensitive, the last argument must be a constant
     * naming a locale that LocaleHelper resolves and that has a non-empty country part; otherwise
     * the query is rejected. Other functions pass unchanged.
     */
    private void validateLocaleSensitiveFunctions(Node node) throws AnalyserSemanticException
    {
        // Check locale
        if (FunctionRepository.isLocaleSensitive(node.getFunction().getName()))
        {
            Node lastArg = node.getChild(node.getNumberOfChildren() - 1);
            if (lastArg.getType() != Node.CONSTANT)
            {
                throw new AnalyserSemanticException("FUNCTIONS_PARAMETERS_CONSTANT_EXPECTED", new Object[] { "1",
                        node.getFunction().getName() });
            }
            Constant constant = lastArg.getConstant();
            String param = constant.stringValue();
            Locale locale = LocaleHelper.getLocale(param);
            if (locale == null || locale.getCountry().equals(""))
            {
                throw new AnalyserSemanticException("FUNCTIONS_INVALID_CONSTANT", new Object[] { param, node.getFunction().getName() });
            }
        }
    }

    /**
     * Builds qualifier.column for error messages. An unqualified variable borrows the full name of
     * its FROM entity, found through getIndexInFromClause.
     */
    private String listVariable(VariableImpl var)
    {
        StringBuffer sb = new StringBuffer();
        int indexInFrom = var.getIndexInFromClause();
        if (var.getQualifiedTableName() == null)
        {
            sb.append(fullFromNames[indexInFrom]);
        }
        else
        {
            sb.append(var.getQualifiedTableName());
        }
        sb.append(".");
        sb.append(var.getColumnName());
        return sb.toString();
    }

    /**
     * Types a standalone expression with no query around it: the parsed query and query context
     * are null, and only checkNode runs, so none of the FROM resolution or clause rules apply. A
     * fresh QueryAnalyserImpl is supplied as master so subquery nodes have an analyser to call.
     */
    public static void validateExpression(Node node) throws AnalyserSemanticException
    {
        // Minimal checker without parsed query nor query context
        SQLCheck checker = new SQLCheck((ParsedSQL) null, (QueryContext) null, new AnalyserCookie());
        checker.master = new QueryAnalyserImpl();
        checker.checkNode(node);
    }

}
