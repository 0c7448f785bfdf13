/*
 * Turns a parsed query into an analysed query for the engine. Each union term's FROM entries
 * (temporary views, native queries, catalog tables, inline views) become from entities with column
 * metadata. Each term is then validated by SQLCheck and given select-clause metadata, and the
 * column types of all union terms are reconciled. Each WHERE clause is rewritten by pushing NOTs
 * down to the leaves, counting its conjunction terms against a configured limit and distributing
 * OR over AND. The steps depend on each other: access rights, then FROM resolution, then term
 * checks, then AnalysedQueryGen. setMaster must be called before any query that references a
 * temporary or inline view, because those paths call back into the master analyser.
 */
package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.analyser.AnalysedSQLQueryImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserCookie;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticException;
import com.torvevia.datafederator.server.engine.analyser.ColumnMetaData;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.NativeQuery;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeParameter;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedSQL;
import com.torvevia.datafederator.server.engine.analyser.QueryNodeMetadataImpl;
import com.torvevia.datafederator.server.engine.analyser.TableImpl;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetadataProvider;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance carries the query context, cookie and master analyser, and these are shared by
 * every union term processed through start.
 */
public class SQLSemantic {
    
    // parent analyser of the current instance
    private QueryAnalyser master = null;
    /**
     * Supplies the metadata provider used for table and data source lookups, and the connection
     * context used for catalog, schema and authorization.
     */
    private QueryContext queryContext = null;
    /**
     * Passed to SQLCheck and to the analysis of inline views; temporary views are analysed with a
     * fresh AnalyserCookie instead.
     */
    private AnalyserCookie cookie = null;

    /**
     * Upper bound on the conjunction count of a WHERE clause; -1 disables the check, and the value
     * is read once per instance.
     */
    private int maxNbConj = -1;
    
    
    public SQLSemantic(final QueryContext queryContext, final AnalyserCookie cookie) {
        super();
        this.queryContext = queryContext;
        this.cookie = cookie;
        try {
            // The constructor declares no checked exceptions, so a failure to read
            // MAX_CONJUNCTIONS is rethrown as LeSelectFatalError and construction fails rather
            // than running without a limit.
            this.maxNbConj = SystemParameters.getInstance().getInt("MAX_CONJUNCTIONS");
        } catch (LeSelectException e) {
            throw new LeSelectFatalError(e);
        }
    }
    
    /**
     * @param master : parent analyser
     */
    public void setMaster(final QueryAnalyser master) {
        // Used by fillSQLFromClause to analyse temporary and inline views, and handed to
        // SQLCheck.start for each term.
        this.master = master;
    }
    
    
    /**
     * @return the analysed query built from the parsed query
     * @param in
     * @throws AnalyserSemanticException
     * @throws AnalyserException
     */
    public AnalysedSQLQueryImpl start(final ParsedQuery in) throws AnalyserSemanticException, AnalyserException {
        // Access rights are checked before any metadata lookup, and FROM resolution must come
        // before checkSQLTerms because setMetaData reads the from entity metadata it attaches.
        checkAccessRights(in);
        fillQueryFromClause(in);
        checkSQLTerms(in);
        // By this point every union term has its from entities, select metadata and rewritten
        // WHERE clause, which the generator consumes.
        return new AnalysedQueryGen(in, this.queryContext).generateAnalysedQuery();
    }
    
    
    /**
     * Variant for parameterised queries: the binding functions and parameter iterator are passed
     * to SQLCheck for the single union term, and no union compatibility check is run.
     */
    public AnalysedSQLQueryImpl start(final ParsedQuery in, final List bindingFunctions, final Iterator parameters) 
        throws AnalyserSemanticException, AnalyserException {
        checkAccessRights(in);
        fillQueryFromClause(in);
        // no chance to have set view when we want to check parameters in the select clause
        if (in.getUnionTermsCount() > 1) {
            // Raised only after FROM resolution, so a lookup failure in any union term is reported
            // before this restriction.
            throw new AnalyserSemanticException("UNSUPPORTED_SET_VIEWS_WITH_PARAMETERS", new Object[0]);
        }
        // Only term 0 exists here, so the parameter iterator is consumed by one SQLCheck.
        checkSQLTerm(in.getUnionTerm(0), bindingFunctions, parameters);
        return new AnalysedQueryGen(in, this.queryContext).generateAnalysedQuery();
        
    }    
    
    private void fillQueryFromClause(ParsedQuery in) throws AnalyserSemanticException, AnalyserException {
        for (int i = 0, size = in.getUnionTermsCount() ; i < size ; i++) {
            // Every union term is resolved, including the ones that are later checked one at a
            // time.
            fillSQLFromClause(in, in.getUnionTerm(i));
        }
    }
    
    /**
     * @param in 
     */
    private void checkSQLTerms(final ParsedQuery in) throws AnalyserSemanticException {
        for (int i = 0, size = in.getUnionTermsCount() ; i < size ; i++) {
            // Without parameters, SQLCheck gets null binding functions and a null iterator.
            checkSQLTerm(in.getUnionTerm(i), null, null);
        }
        // Runs after all terms have metadata, because it compares the metadata built by
        // setMetaData for each term.
        checkUnionTermsCompatibility(in);
    }
    
    private void checkSQLTerm(final ParsedSQL unionTerm, final List bindingFunctions, final Iterator parameters) 
        throws AnalyserSemanticException {
        // The check runs before setMetaData, which then reads each select node's variable indexes
        // and its result type, size and scale.
        SQLCheck check = new SQLCheck(unionTerm, this.queryContext, this.cookie);
        check.start(this.master, bindingFunctions, parameters);
        setMetaData(unionTerm);

        // A null WHERE clause skips both the conjunction limit and the normal-form rewrite.
        Node whereClause = unionTerm.getWhereClause();
        if (whereClause != null) {
            // NOTs are pushed down first so that the count and the distribution below see only AND
            // and OR nodes above the leaves; the returned node may be a different root.
            whereClause = propagateNot(whereClause);
            // For example, (a AND b) OR (c AND d) counts (1+1)*(1+1)=4, the number of ORed clauses
            // after distribution, while (a OR b) AND c counts 1*1+1=2.
            int nbConjunctions = getNumberOfConjunctionTerms(whereClause);
            // A limit of -1 turns the check off; otherwise a count strictly above the limit is
            // rejected before the costly rewrite is attempted.
            if (this.maxNbConj != -1 && nbConjunctions > this.maxNbConj) {
                throw new AnalyserSemanticException("MAX_NB_CONJUNCTIONS",
                        new Object[] { new Integer(nbConjunctions),
                            new Integer(this.maxNbConj) });
            }
            // passage a la forme normale disjonctive - ne s'applique qu'au terme de requete SQL
            whereClause = normalDisjunctiveForm(whereClause);
            // Stored back because both rewrites can replace the root node, for example NOT (a AND
            // b) returns the former AND node.
            unionTerm.setWhereClause(whereClause);
        }
    }

    
    private void fillSQLFromClause(ParsedQuery in, ParsedSQL sql) throws AnalyserSemanticException, AnalyserException {
        
        // The analysed flag, set at the end, keeps a term from getting its from entities added
        // twice when it is reached again.
        if (sql.isAnalysed()) {
            return;
        }
        // dans le cas ou il y a des tables ou des vues
        for (int j = 0 ; j < sql.getFromClauseSize() ; j++) {
            // QualifiedName entries are named entities; any other entry is handled as an inline
            // ParsedQuery in the else branch.
            if (sql.getFromClause(j) instanceof QualifiedName) {
                QualifiedName fromClauseEntity = (QualifiedName)sql.getFromClause(j);
                String alias = sql.getFromClauseAlias(j);
                
                // Counts the definitions matching an unqualified name: 0 means it is looked up as
                // a table, 1 means it is resolved, and more than 1 is an error.
                int found = 0;
                /* when no catalog/schema part in the From clause:
                 *   search 
                 *     - a view in the temporary views list
                 *     - a native query in the native queries list
                 *     - a table in the database
                 * */
                if (fromClauseEntity.getSchema() == null &&
                    fromClauseEntity.getCatalog() == null) {
                    // Only names without catalog and schema are searched among temporary views and
                    // native queries; qualified names go straight to the table lookup below.
                    String fromClauseString = fromClauseEntity.getName();
                    
                    List<ParsedQuery> views = in.searchTempViews(fromClauseString);
                    
                    // Several temporary views with the same name make found exceed 1, and then
                    // native queries are not searched.
                    found += views.size();
                    
                    if (found == 1) {
                    // on trouve la vue dans la liste des vues temporaires : tout va bien
                    // on va charger les attributs correspondants
                        String tempViewName = views.get(0).getName();

                        // Temporary views are analysed with a new AnalyserCookie, unlike inline
                        // views, which share this instance's cookie.
                        AnalysedSQLQuery tempViewAQuery = this.master.fillTemporaryViewMetaData(
                            views.get(0), this.queryContext, new AnalyserCookie());
                        // on ajoute la vue dans le select de notre vue mere

                        /* add metaData to parsedSQL */
                        FromClauseMetaData fromInfo = new FromClauseMetaData();
                        // The metadata comes from the operations tree of the analysed view, and
                        // that tree is duplicated below.
                        fromInfo.setMetaData(tempViewAQuery.getOperationsTree().getMetaData());
                        // The view is named without catalog or schema, and when the query gives no
                        // alias the view name is used, so columns can still be qualified by the
                        // view name.
                        QualifiedName qualifiedName = new QualifiedName(null, null, tempViewName);
                        fromInfo.setQualifiedName(qualifiedName);
                        // By default set name of entity as alias
                        fromInfo.setAlias((alias==null)? tempViewName: alias);

                        /*
                         * Add a duplicate of the view's operations tree.
                         */                    
                        sql.addFromEntity(tempViewAQuery.getOperationsTree().duplicate(queryContext), fromInfo);
                    }
                    // Native queries are searched only when no temporary view matched; each one
                    // with the same name increments found, but only the first is turned into a
                    // node.
                    if (found < 1) {
                    // we try to find a native query
                        for (ParsedNativeQuery parsedNQ : in.getNativeQueryList()) {
                            if (fromClauseString.equals(parsedNQ.getName())) {
                                // The pre-increment builds the node for the first match only; a
                                // later match raises found to 2, which is rejected below.
                                if (++found == 1) {
                                    // The data source ID is used as the catalog part of a
                                    // qualified name to look up the Source.
                                    String dataSourceString = parsedNQ.getDataSourceID();
                                    Source dataSourceID = null;
                                    try {
                                        QualifiedName qualifiedName = new QualifiedName(dataSourceString, null, null);
                                        dataSourceID = this.queryContext.getMetadataProvider().getSource(qualifiedName);
                                    } catch (MetaDataException e) {
                                        // Both lookup failures become an AnalyserException
                                        // carrying the original as message argument and as cause.
                                        AnalyserException x =
                                            new AnalyserException("REPORTED_EXCEPTION", new Object[]{e});
                                        x.initCause(e);
                                        throw x;
                                    } catch (LeSelectException lse) {
                                        AnalyserException x =
                                            new AnalyserException("REPORTED_EXCEPTION", new Object[]{lse});
                                        x.initCause(lse);
                                        throw x;
                                    }
                                    
                                    // Parameters are converted and validated by
                                    // generateNativeParameters before the node is built, so a bad
                                    // parameter value aborts the resolution here.
                                    NativeQuery nativeQueryNode = 
                                        new NativeQuery(parsedNQ.getName(), dataSourceID, this.queryContext, 
                                                        parsedNQ.getSQLExpression(), parsedNQ.getColumnMetaDataList(),
                                                        generateNativeParameters(parsedNQ.getParameterList())); 

                                    FromClauseMetaData fromInfo = new FromClauseMetaData();
                                    // Unlike the data source lookup, the entity's qualified name
                                    // uses the connection's current catalog and schema together
                                    // with the native query name.
                                    QualifiedName qualifiedName = 
                                        new QualifiedName(this.queryContext.getConnectionContext().getCatalog(),
                                                          this.queryContext.getConnectionContext().getSchema(),
                                                          parsedNQ.getName());
                                    // The alias stays null when the query gives none; unlike
                                    // views, no default alias is set for native queries.
                                    fromInfo.setQualifiedName(qualifiedName);
                                    // set alias if not null
                                    fromInfo.setAlias(alias);
                                    // native query entity
                                    fromInfo.setType(QueryNode.NATIVE_QUERY);
                                    // The column metadata comes from the native query node, which
                                    // was built from the parsed column metadata list.
                                    fromInfo.setMetaData(nativeQueryNode.getMetaData());

                                    sql.addFromEntity(nativeQueryNode, 
                                                      fromInfo);
                                }
                            }
                        }
                    }
                
                }
                // Reached for duplicate temporary views or duplicate native queries with the same
                // unqualified name.
                if (found > 1) {
                    System.err.println(sql.getFromClause(j));
                    throw new AnalyserSemanticException("VIEWS_TEMPORARY_DEFINITION_FOUND_SEVERAL_TIMES", new Object[0]);
                } 

                // Also reached for every qualified name, since found stays 0 when a catalog or
                // schema is given.
                if (found != 1) {
                    // the view is not in the temporary views list : it is a table

                    // first : check the existence
                    try {
                        MetadataProvider provider = this.queryContext.getMetadataProvider();
                        // Any LeSelectException from the existence check is reported as an
                        // AnalyserSemanticException, with the original kept as cause.
                        provider.checkIfTableExist(fromClauseEntity);
                    } catch (LeSelectException lookupError) {
                        AnalyserSemanticException e =
                            new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[]{lookupError});
                        e.initCause(lookupError);
                        throw e;
                    }

                    // second : create the table object
                    TableImpl tab = new TableImpl(fromClauseEntity, this.queryContext, alias);

                    // third : update the SQLResult out
                    FromClauseMetaData fromInfo = new FromClauseMetaData();
                    // The table's own metadata becomes the from entity metadata that setMetaData
                    // later reads by column index.
                    fromInfo.setMetaData(tab.getMetaData());
                    fromInfo.setQualifiedName(fromClauseEntity);
                    // The alias is read back from the TableImpl, which was built with the alias
                    // from the query, possibly null.
                    fromInfo.setAlias(tab.getAlias());
                    // table entity
                    fromInfo.setType(QueryNode.TABLE);
                    // Marked as TABLE, so setMetaData can later take the table's qualified name
                    // from this entity when it is a QueryTable.
                    sql.addFromEntity( tab, fromInfo );                        
                    
                }
            } else { // ( sql.getFromClause(j) instanceof ParsedQuery ) 
                /*
                 * Complementary processing for Inline Views, similar to view processing above.
                 */
                ParsedQuery query = (ParsedQuery) sql.getFromClause(j);
                // Same defaulting as temporary views: an inline view without an alias is referred
                // to by the name of its ParsedQuery.
                String alias = sql.getFromClauseAlias(j);
                
                // Inline views share this instance's cookie, whereas temporary views above get a
                // new one.
                AnalysedSQLQuery tempViewQuery =
                    this.master.fillTemporaryViewMetaData(query, this.queryContext, this.cookie);
                FromClauseMetaData fromInfo = new FromClauseMetaData();
                // Here the metadata is taken from the analysed query itself, while the temporary
                // view path takes it from the operations tree.
                QueryNodeMetadata queryMetadata = tempViewQuery.getMetaData();
                fromInfo.setMetaData(queryMetadata);
                fromInfo.setQualifiedName(new QualifiedName(null, null, query.getName()));
                fromInfo.setAlias(alias==null? query.getName() : alias); // default alias is the view's name
                // Each referencing term gets its own duplicate of the operations tree.
                sql.addFromEntity(tempViewQuery.getOperationsTree().duplicate(queryContext), fromInfo);
                
            }
        }        
        // Set only after every FROM entry resolved; an exception leaves the term unmarked.
        sql.setAnalysed();
    }

    
    /**
     * Builds a new metadata structure for the select clause of the parsed SQL,
     * one column per select item, with its name, datatype, width, scale and aliases.
     * 
     * @param parsedSQL
     * @throws AnalyserSemanticException 
     */
    private void setMetaData(final ParsedSQL parsedSQL) throws AnalyserSemanticException {
        
        // One column slot per select item; a slot index i matches the select item index i.
        QueryNodeMetadata queryMetaData = new QueryNodeMetadataImpl(parsedSQL.getSelectClauseSize());

        for (int i = 0 ; i < parsedSQL.getSelectClauseSize() ; i++) {
            Node selectNode = parsedSQL.getSelectNode(i);

            // An explicit select alias is the column name; otherwise it is derived below.
            String selectName = parsedSQL.getSelectAlias(i); 
            String varTableAlias = null;
            String entityAlias = null;
            QualifiedName tableFrom = null;
            QualifiedName tableName = null;
            
            if(selectName == null) {
                // variable node
                if (selectNode.getType() == Node.VARIABLE) {
                    // An unaliased variable takes its column name.
                    VariableImpl variable = selectNode.getVariable();
                    // we can't use getRawName because of case MixedAlias
                    selectName = new String(variable.getColumnName());
                } else {
                    // An unaliased expression is named from its 1-based position, so an unaliased
                    // third select item becomes EXP3.
                    selectName = new String("EXP"+(i+1));
                }
            }
            
            // Entity parameters are skipped here, so they get no table alias, entity alias,
            // tableFrom or table name.
            if (selectNode.getType() == Node.VARIABLE
                    && (!selectNode.getVariable().isEntityParameter())) {
                // The variable's table index selects the from entity metadata, and its index in
                // the table selects the column within it.
                QueryNodeMetadata qm = parsedSQL.getFromEntityMetaData(
                        selectNode.getVariable().getIndexOfTable()).getMetaData();
                varTableAlias = qm.getColumnTableAlias(selectNode.getVariable()
                        .getIndexInTable());
                /* entity alias check */
                entityAlias = parsedSQL.getFromClauseAlias(selectNode
                        .getVariable().getIndexOfTable());
                // When the FROM clause gives no alias, the alias stored on the from entity is
                // used, for example a view's default name or a table's alias.
                if (entityAlias == null) {
                    entityAlias = parsedSQL.getFromEntity(
                            selectNode.getVariable().getIndexOfTable())
                            .getAlias();
                }
                /* following test ensures we don't shadow a table alias */
                if (entityAlias == null) {
                    /*
                     * Set tableFrom field if it is not shadowed by a table
                     * alias
                     */
                    tableFrom = qm.getColumnTableFrom(selectNode.getVariable()
                            .getIndexInTable());
                }
                
                // Try to get table name if column it is a real column
                int fromIndex = selectNode.getVariable().getIndexOfTable();
                // A table name is set only when the from entity is a QueryTable; views and native
                // queries leave it null.
                Object fromEntity = parsedSQL.getFromEntity(fromIndex);
                if (fromEntity instanceof QueryTable) {
                    QueryTable table = (QueryTable) fromEntity;
                    tableName = table.getQualifiedName();
                }
            }
            
            if (selectNode.getType() == Node.VARIABLE) {
                VariableImpl v = selectNode.getVariable();
                // Entity parameter columns are marked required in the query metadata at their
                // select position.
                if (v.isEntityParameter()) {
                    ( (QueryNodeMetadataImpl) queryMetaData).setRequired(i);
                }
            }
            
            // Type, size and scale come from the select node, so they must already have been
            // computed by SQLCheck.
            ColumnMetaData columnMetaData = new
                ColumnMetaData(
                        selectName,
                        selectNode.getResultType(),
                        selectNode.getResultSize(),
                        selectNode.getResultScale(),
                        InputStatus.NONE);
            // tableName may be null, and it is set as is.
            columnMetaData.setTable(tableName);
            
            // The column is stored before its aliases are set, so the settings below apply to the
            // stored object.
            queryMetaData.setColumnMetaData(columnMetaData, i);

            // With an entity alias, the column takes it unless the user aliased the select item;
            // without one, the column's own table alias from the source metadata is used, which
            // may also be null.
            if (entityAlias != null) {
                // Don't change name if explicit column's alias already set by user.
                if (parsedSQL.getSelectAlias(i) == null) {
                    columnMetaData.setAlias(entityAlias);
                }
            } else {
                columnMetaData.setAlias(varTableAlias);
            }
            
            // tableFrom is non-null only when no entity alias exists, so an aliased entity never
            // exposes its source table through this field.
            if (tableFrom != null) {
                columnMetaData.setTableFrom(tableFrom);
            }
            
        }
        
        // Replaces the term's metadata, which checkUnionTermsCompatibility and the query generator
        // read afterwards.
        parsedSQL.setMetaData(queryMetaData);
    }

    
    /**
     * @param in
     */
    private void checkUnionTermsCompatibility(final ParsedQuery in) throws AnalyserSemanticException {
        // The first term's metadata serves as the reference and is adjusted in place, so the
        // result types of a UNION come from it.
        QueryNodeMetadata queryMetaData = in.getUnionTerm(0).getMetaData();
        int noColumns = queryMetaData.getColumnCount();

        for (int i = 1; i < in.getUnionTermsCount(); i++) {
            QueryNodeMetadata nextQueryMetaData = in.getUnionTerm(i).getMetaData();
            int nextColumnCount = nextQueryMetaData.getColumnCount();
            
            // Column counts must match exactly; types are compared only after that.
            if (noColumns != nextColumnCount) {
                throw new AnalyserSemanticException("UNION_TERMS_NOT_COMPATIBLE_BY_NUMBER", new Object[0]);
            }
            // Types are merged pairwise left to right, so with three terms the third is compared
            // with the already merged types of the first two.
            compareAndAdjustResultType(queryMetaData, nextQueryMetaData);
        }
    }

    /**
     * Per column: when the reference type is WrapperTypes.NULL it takes the other term's type;
     * when the other is NULL the reference is kept; when both differ,
     * TypeCheck.setOperationTypeConversion chooses the common type, and -1 means the types cannot
     * be combined.
     */
    private void compareAndAdjustResultType(final QueryNodeMetadata qmt1, final QueryNodeMetadata qmt2) throws AnalyserSemanticException {
        for (int i = 0; i < qmt1.getColumnCount(); i++) {
            // type 9: unknown column type
            if (qmt1.getColumnType(i) == WrapperTypes.NULL) {
                ( (QueryNodeMetadataImpl) qmt1).setColumnType(i, qmt2.getColumnType(i));
            } else {
                if ( (qmt2.getColumnType(i) != WrapperTypes.NULL)
                    && (qmt1.getColumnType(i) != qmt2.getColumnType(i))) {
                    // -1 is the sentinel for no common type and is also the value kept when the
                    // conversion call returns it.
                    int type = -1;
                    try {
                        type = TypeCheck.setOperationTypeConversion(
                            qmt1.getColumnType(i), qmt2.getColumnType(i));
                    } catch (LeSelectException e) {
                        // Conversion errors are reported as a semantic exception with the original
                        // as cause, not as a type mismatch.
                        AnalyserSemanticException ne =
                            new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[]{e});
                        ne.initCause(e);
                        throw ne;
                    }
                    if (type != -1) {
                        ( (QueryNodeMetadataImpl) qmt1).setColumnType(i, type);
                    } else {
                        // Only a -1 result ends here; a failed conversion call has already thrown
                        // above.
                        throw new AnalyserSemanticException("UNION_TERMS_NOT_COMPATIBLE_BY_TYPE", new Object[0]);
                    }
                }
            }
        }
    }    
    
    
    /**
     * Pushes NOT operators (type 32) down the expression tree, negating the
     * conditions they apply to.
     * 
     * @param node
     * @return the rewritten expression
     */
    private Node propagateNot(Node node) {
        // Only NOT, AND and OR nodes are acted on; any other root is returned unchanged.
        int type = node.getType();

        if (type == Node.NOT) {
            Node son = node.getChild(0);

            // The NOT node's only child decides the rewrite; in most cases the child is changed in
            // place and returned, so the NOT node leaves the tree.
            switch (son.getType()) {
                case Node.AND:
                // De Morgan: NOT (a AND b) becomes (NOT a) OR (NOT b). The child node is reused
                // with its operator swapped, and each operand is wrapped in a new NOT that is
                // pushed down recursively.
                case Node.OR: {
                    // swap the logical operator and negate both operands
                    if (son.getType() == Node.AND)
                        son.setType(Node.OR);
                    else
                        son.setType(Node.AND);

                    // New NOT nodes carry no payload and exactly one child slot, the same shape
                    // this method reads through getChild(0).
                    Node notLeft = new Node(null, Node.NOT, 1);
                    Node notRight = new Node(null, Node.NOT, 1);
                    notLeft.setChild(0, son.getChild(0));
                    notRight.setChild(0, son.getChild(1));
                    son.setChild(0, propagateNot(notLeft));
                    son.setChild(1, propagateNot(notRight));
                    // The former AND or OR child replaces the NOT node, which is why callers must
                    // use the returned node.
                    return son;
                }
                // NOT NOT x cancels to x, which is processed again in case it holds further NOTs.
                case Node.NOT:
                    /* remove the not not */
                    return propagateNot(son.getChild(0));
                // Predicates that have a negated node type are negated by switching to that type.
                case Node.BETWEEN:
                    son.setType(Node.NOT_BETWEEN);
                    break;
                case Node.NOT_BETWEEN:
                    son.setType(Node.BETWEEN);
                    break;
                case Node.LIKE:
                    son.setType(Node.NOT_LIKE);
                    break;
                case Node.NOT_LIKE:
                    son.setType(Node.LIKE);
                    break;
                case Node.IN:
                    son.setType(Node.NOT_IN);
                    break;
                case Node.NOT_IN:
                    son.setType(Node.IN);
                    break;
                case Node.EXISTS:
                    son.setType(Node.NOT_EXISTS);
                    break;
                case Node.NOT_EXISTS:
                    son.setType(Node.EXISTS);
                    break;
                case Node.ALL:
                case Node.ANY:
                // NOT (x op ALL q) becomes x op' ANY q, and ANY or SOME become ALL, where op' is
                // the negation of the comparison in child 0; for example NOT (x < ALL q) becomes x
                // >= ANY q.
                case Node.SOME: {
                    // if we have a sub query on the rigth part of the condition
                    Node compar = son.getChild(0);
                    if (son.getType() == Node.ALL)
                        son.setType(Node.ANY);
                    else
                        son.setType(Node.ALL);

                    // Comparison types other than the six listed are left unchanged while the
                    // quantifier is still swapped.
                    switch (compar.getType()) {
                        case Node.EQUAL:
                            compar.setType(Node.NOT_EQUAL);
                            break;
                        case Node.NOT_EQUAL:
                            compar.setType(Node.EQUAL);
                            break;
                        case Node.LESS_EQUAL:
                            compar.setType(Node.GREATER_THAN);
                            break;
                        case Node.LESS_THAN:
                            compar.setType(Node.GREATER_EQUAL);
                            break;
                        case Node.GREATER_EQUAL:
                            compar.setType(Node.LESS_THAN);
                            break;
                        case Node.GREATER_THAN:
                            compar.setType(Node.LESS_EQUAL);
                            break;
                        default:
                            break;
                    }
                }
                // Ends the quantified case; the changed node is returned below.
                break;
                // A plain comparison is negated in place, for example NOT (a <= b) becomes a > b.
                case Node.EQUAL:
                    son.setType(Node.NOT_EQUAL);
                    break;
                case Node.NOT_EQUAL:
                    son.setType(Node.EQUAL);
                    break;
                case Node.LESS_EQUAL:
                    son.setType(Node.GREATER_THAN);
                    break;
                case Node.LESS_THAN:
                    son.setType(Node.GREATER_EQUAL);
                    break;
                case Node.GREATER_EQUAL:
                    son.setType(Node.LESS_THAN);
                    break;
                case Node.GREATER_THAN:
                    son.setType(Node.LESS_EQUAL);
                    break;
                case Node.IN_QUERY:
                    son.setType(Node.NOT_IN_QUERY);
                    break;
                case Node.NOT_IN_QUERY:
                    son.setType(Node.IN_QUERY);
                    break;
                default:
                    /* rewrite NOT x as x <> true */
                    Node cstNode = new Node(new Constant(WrapperTypes.BOOLEAN, "true"), Node.CONSTANT, 0);
                    cstNode.setResultType(WrapperTypes.BOOLEAN);
                    // The child count is raised to 2 before child 1 is set on a node that was
                    // created with one.
                    node.setNumberOfChildren(2);
                    node.setChild(0, son);
                    node.setType(Node.NOT_EQUAL);
                    node.setChild(1, cstNode);
                    node.setResultType(WrapperTypes.BOOLEAN);
                    return node;
            }

            // Reached after an in-place negation of son, which replaces the NOT node in the tree.
            return son;
        } // end CASE NOT

        // Recursion continues only through AND and OR, so NOTs nested under other node types are
        // not rewritten.
        if (type == Node.OR || type == Node.AND) {
        /* comportement cycliques puisque on peux avoir un not à n niveau */
            Node left = node.getChild(0);
            Node right = node.getChild(1);

            left = propagateNot(left);
            right = propagateNot(right);

            // Children are reassigned because propagateNot may return a different node than the
            // one passed in.
            node.setChild(0, left);
            node.setChild(1, right);
        } // end CASE audesous du not

        return node;
    }
    
    // calcul le nombre de termes dans la g.c.e apres la propagation des not 
    private int getNumberOfConjunctionTerms(Node node) {
        // AND adds the counts of its operands and OR multiplies them, which gives the number of
        // ORed clauses after OR is distributed over AND.
        switch (node.getType()) {
            case Node.AND:
                return getNumberOfConjunctionTerms(node.getChild(0)) + getNumberOfConjunctionTerms(node.getChild(1));
            case Node.OR:
                return getNumberOfConjunctionTerms(node.getChild(0)) * getNumberOfConjunctionTerms(node.getChild(1));
        }
        // Every other node, including comparisons and remaining NOT forms, counts as one term.
        return 1;
    }
    
    //recursive algo to bring normal disjunctive form
    private Node normalDisjunctiveForm(Node node) throws AnalyserSemanticException {
        // Distributes OR over AND so that AND nodes end up above OR nodes; only AND and OR nodes
        // are changed, and the node passed in is always the one returned.
        switch(node.getType()) {
            case Node.AND:
                // An AND node is kept, and each child is processed in place.
                for (int i = 0; i < node.getNumberOfChildren(); i++) {
                    Node tmpNode = node.getChild(i);
                    normalDisjunctiveForm(tmpNode);
                }
                break;

            case Node.OR:
                Node left = node.getChild(0);
                Node right = node.getChild(1);
                // Both operands are normalised first, so an AND produced inside them can be
                // distributed at this level.
                left = normalDisjunctiveForm(left);
                right = normalDisjunctiveForm(right);

                // When both operands are ANDs the left one is distributed first.
                if (left.getType() == Node.AND) { // (a1 && a2) || b
                    // (a1 AND a2) OR b is rewritten as (a1 OR b) AND (a2 OR b); the second
                    // disjunction gets its own copy of b.
                    Node leftLeft = left.getChild(0);
                    // Example: (a1 AND a2) OR b turns this node into AND(a1 OR b, a2 OR b'), where
                    // b' is a duplicate of b.
                    Node leftRight = left.getChild(1);
                    // The former left AND node is reused as the first disjunction a1 OR b.
                    left.setType(Node.OR);
                    left.setChild(0, leftLeft);
                    left.setChild(1, right);
                    // The second disjunction a2 OR b' is a new node with two children.
                    Node newNode = new Node(null, Node.OR, 2);
                    newNode.setChild(0, leftRight);
                    newNode.setChild(1, right.duplicate());
                    // The rewritten left node is copied so that each branch of the new AND
                    // owns a separate node.
                    Node newLeft = left.duplicate();
                    // The duplicate of the reused left node becomes child 0 of the new AND.
                    newLeft.setType(Node.OR);
                    // The OR node at this position is retyped to AND in place, so the parent's
                    // reference stays valid.
                    node.setType(Node.AND);
                    node.setChild(0, newLeft);
                    node.setChild(1, newNode);
                    normalDisjunctiveForm(left);
                    normalDisjunctiveForm(newLeft);
                    normalDisjunctiveForm(newNode);
                } else if (right.getType() == Node.AND) { // a || (b1 && b2)
                    // a OR (b1 AND b2) is rewritten as (a OR b1) AND (a OR b2); the node a is
                    // shared by both disjunctions.
                    Node rightLeft = right.getChild(0);
                    // Example: a OR (b1 AND b2) becomes AND(a OR b1, a OR b2'), where the second
                    // disjunction is a duplicate.
                    Node rightRight = right.getChild(1);
                    // The first disjunction a OR b1 is a new node with two children.
                    Node newNode = new Node(null, Node.OR, 2);
                    newNode.setChild(0, left);
                    newNode.setChild(1, rightLeft);
                    // The former right AND node is reused as a OR b2.
                    right.setType(Node.OR);
                    right.setChild(0, left);
                    right.setChild(1, rightRight);
                    // The duplicate of that reused node becomes child 1 of the new AND.
                    Node newRight = right.duplicate();
                    newRight.setType(Node.OR);
                    // Retyped in place, like the left-operand case.
                    node.setType(Node.AND);
                    node.setChild(0, newNode);
                    node.setChild(1, newRight);
                    // Each new disjunction is normalised again, because its operands may still
                    // contain ANDs to distribute.
                    normalDisjunctiveForm(newNode);
                    normalDisjunctiveForm(right);
                    normalDisjunctiveForm(newRight);
                }

                break;
        }

        return node;
    }
    
    private List<Constant> generateNativeParameters(final List<ParsedNativeParameter> params) throws AnalyserSemanticException {
        // A null parameter list yields null rather than an empty list.
        List<Constant> outParams = null;
        if (params != null) {
            outParams = new ArrayList<Constant>(params.size());
            for (int i=0; i<params.size(); i++) {
                // Each parsed parameter yields one Constant of the declared type, and list order
                // is preserved.
                String value = params.get(i).getValue();
                int type = params.get(i).getType();
                // character types: strip the surrounding quotes
                if (type == WrapperTypes.DATE
                    || type == WrapperTypes.TIME
                    || type == WrapperTypes.TIMESTAMP) {
                    // For date, time and timestamp parameters, the value between the first and
                    // last single quote is kept; for ts 'abc', start is 4 and the last quote is at
                    // 7, giving abc.
                    int start = value.indexOf('\'') + 1;
                    // indexOf returns -1 when there is no quote, so start is 0 and the value is
                    // kept as written.
                    if (start>0) {
                        value = value.substring(start, value.lastIndexOf('\''));
                    }
                }
                // Values of all other types are passed on unchanged, including any quotes they
                // contain.
                Constant cst = new Constant(type, value);
                try {
                    // The value is checked against its declared type before the constant is used;
                    // failures are reported with the original exception as cause.
                    cst.checkConversion(type);
                } catch (LeSelectConversionException e) {
                    throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[]{e}, e);
                } catch (LeSelectException e) {
                    throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[]{e}, e);
                }
                outParams.add(cst);
            }
        }
        return outParams;
    }    
    
    /**
     * Verify access rights for this query.
     * Throws a exception if any problem is detected.
     */
    private void checkAccessRights(final ParsedQuery query) throws AnalyserSemanticException {
        // Authorization is checked only for the data sources named by native queries; tables and
        // views are not checked here.
        ConnectionContext cc = this.queryContext.getConnectionContext();
        // Collects the data source IDs of all native queries before the authorization checks run.
        TinySet<String> catalogNames = new TinySet<String>();
        // Get necessary info
        try {
            for (ParsedNativeQuery nq : query.getNativeQueryList()) {
                catalogNames.add(nq.getDataSourceID());
            }
            for (Iterator<String> i = catalogNames.iterator(); i.hasNext();) {
                String cName = i.next();
                // Each collected catalog name needs ACCESS_CATALOG; the first denied name is
                // reported in the exception.
                boolean hasAccess = cc.checkAuthorization(DBAction.ACCESS_CATALOG, cName);
                if (!hasAccess) {
                    throw new AnalyserSemanticException("SELECT_AUTHORIZATION_ON_OBJECT_DENIED", new Object[]{cName});
                }
            }
        } catch (LeSelectException e) {
            // An error from reading the native queries or from the authorization call is reported
            // as REPORTED_EXCEPTION, with the original as message argument.
            throw new AnalyserSemanticException("REPORTED_EXCEPTION", new Object[]{e});
        }
    }    
}
