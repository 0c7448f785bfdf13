package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.analyser.AnalysedSQLQueryImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalysedTermImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticException;
import com.torvevia.datafederator.server.engine.analyser.AnalyticFunctionImpl;
import com.torvevia.datafederator.server.engine.analyser.ColumnMetaData;
import com.torvevia.datafederator.server.engine.analyser.Conjunction;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Disjunction;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.OrderByTermImpl;
import com.torvevia.datafederator.server.engine.analyser.OuterJoinNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedSQL;
import com.torvevia.datafederator.server.engine.analyser.QueryNodeMetadataImpl;
import com.torvevia.datafederator.server.engine.analyser.SelectClauseTerm;
import com.torvevia.datafederator.server.engine.analyser.SetOperationNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.CommonMetaData;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * class generating the analysed query of a parseQuery
 *
 */
public class AnalysedQueryGen {
	
   /** the parsed query */
   private ParsedQuery parsedQuery;

   /** intermediate object for normal form computation */
   private Vector disjunctions;
   /** intermediate object for normal form computation */
   private Vector leftDisjunctions;
   /** intermediate object for normal form computation */
   private Vector rightDisjunctions;
   /** The query context */
   private QueryContext context;

  /** 
   * Constructor
   * @param parsedQuery the parsed query
   * @param context The query context
   */
   public  AnalysedQueryGen(ParsedQuery parsedQuery, QueryContext context) {
      this.parsedQuery = parsedQuery;
      this.context = context;
   }

  /**
   * analyse the Query and give the tree representation (Analysed)
   * @return the generated analys query
   * @exception AnalyserSemanticException re-throws exceptions that can occur in the final steps of post-analysis
   */
   public AnalysedSQLQueryImpl generateAnalysedQuery() throws AnalyserSemanticException {
      
      QueryNode queryNode;
      AnalysedSQLQueryImpl analysedQuery;
      int noUnionTerms = parsedQuery.getUnionTermsCount();
      // With more than one union term, each term is analysed on its own and added to a
      // set-operation node that carries the query name as its alias.
      if(noUnionTerms > 1) {
        SetOperationNodeImpl unionNode = new SetOperationNodeImpl(parsedQuery.getOperationType());
        for(int i=0; i<parsedQuery.getUnionTermsCount(); i++) {
          AnalysedTermImpl unionTerm = generateAnalysedTerm(parsedQuery.getUnionTerm(i));
          unionNode.addTerm(unionTerm);
        }
        unionNode.getMetaData();
        unionNode.setAlias(parsedQuery.getName());
		analysedQuery = new AnalysedSQLQueryImpl(unionNode);
        analysedQuery.setMetaData(unionNode.getMetaData());
      }
      else {
        ParsedSQL parsedSQL = parsedQuery.getUnionTerm(0);
        // A single term is either an outer join node or a plain term; only the plain term gets the
        // query alias and the flag that passes the inner alias on when the join type is non-zero.
        if(parsedSQL.isOuterJoin()) {
          queryNode = generateOuterJoin(parsedSQL);
        }
        else {
		  queryNode = generateAnalysedTerm(parsedSQL);
          ((AnalysedTermImpl)queryNode).setAlias(parsedQuery.getName());
          ((AnalysedTermImpl)queryNode).setPropagateInnerAlias(parsedSQL.getJoinType() != ParsedSQL.NO_JOIN);
		}
        analysedQuery = new AnalysedSQLQueryImpl(queryNode);
        analysedQuery.setMetaData(parsedQuery.getUnionTerm(0).getMetaData());
      }

      //post-analys
      checkOrderByClause(analysedQuery);
      //set the number of needed parameters for this analysed query
      analysedQuery.setNumberOfParameters(parsedQuery.getNumberOfParameters());
      return analysedQuery;
   }

   /** generate a simple analysed query from a parsed query*/
   private AnalysedTermImpl generateAnalysedTerm(ParsedSQL parsedSQL) throws AnalyserSemanticException {
      AnalysedTermImpl sqlTerm = new AnalysedTermImpl();

      // select node
	for(int j=0; j<parsedSQL.getSelectClauseSize(); j++) {
		SelectClauseTerm selectTerm = new SelectClauseTerm();
  		selectTerm.setAlias(parsedSQL.getSelectAlias(j));
  		selectTerm.setAnalysedExpressionTree(parsedSQL.getSelectNode(j));

		sqlTerm.addSelectClauseTerm(selectTerm);
      }
      //"From" node
      for(int j=0; j<parsedSQL.getFromEntitiesCount(); j++) {
         sqlTerm.addFromClauseNode(parsedSQL.getFromEntity(j));
      }
      // where clause: put the expression tree in a conjunction of disjunctions
      Node whereNode = parsedSQL.getWhereClause();
      if(whereNode != null) {
         //create a conjunction
         Conjunction listOfDisjonctions = new Conjunction();
         // reset the array
         disjunctions = new Vector();
         leftDisjunctions = new Vector();
         rightDisjunctions = new Vector();
         //make the cnf via the recursive instance vectors
         normalDisjunctiveForm(whereNode);
         //fill the conjunction with the already filled elements
         for(int k=0; k<disjunctions.size(); k++) {
            listOfDisjonctions.addDisjunction((Disjunction)disjunctions.elementAt(k));
         }
         sqlTerm.setWhereClause(listOfDisjonctions);
      }
      //same with having clause
      Node havingNode = parsedSQL.getHavingClause();
      if(havingNode != null) {
         //create a conjunction
         Conjunction listOfDisjonctions = new Conjunction();
         // reset the array
         disjunctions = new Vector();
         leftDisjunctions = new Vector();
         rightDisjunctions = new Vector();
         //make the cnf via the recursive instance vectors
         normalDisjunctiveForm(havingNode);
         
         //fill the conjunction with the already filled elements
         for(int k=0; k<disjunctions.size(); k++) {
            listOfDisjonctions.addDisjunction((Disjunction)disjunctions.elementAt(k));
         }
         sqlTerm.setHavingClause(listOfDisjonctions);
      }
      //set distinct and metadata
      sqlTerm.setDistinct(parsedSQL.getDistinct());
      sqlTerm.setMetaData(parsedSQL.getMetaData());
      List bindingParameters = parsedSQL.getBindingParameters();
      if(bindingParameters != null){
         sqlTerm.setBindingParameters(bindingParameters);
      }
      
      //set binding functions
      List bindingFunctions = parsedSQL.getBindingFunctions();
      if(bindingFunctions != null){
        Conjunction bfConjunction = new Conjunction();
        for(int i = 0 ; i < bindingFunctions.size() ; i++){
          Disjunction disj = new Disjunction();
          disj.addCondition(new WhereExpressionNode((Node)bindingFunctions.get(i)));
          bfConjunction.addDisjunction(disj);
        }
        sqlTerm.setBindingFunctions(bfConjunction);
      }
      
      
      boolean doSubQuery = false;
      // group by clause
      if(parsedSQL.getGroupByClauseSize() > 0) {
        //Check if this Group By is complex
        for(int i=0; i<parsedSQL.getGroupByClauseSize(); i++) {
		  // Any GROUP BY expression whose type is not 2 makes the group by complex, and that one
		  // is enough to need the inline-view rewrite.
		  if(parsedSQL.getGroupByClauseExpression(i).getType() != Node.VARIABLE) {
            doSubQuery = true;
            break; //can exit this loop
          }
        }
      }
      // Without a complex expression the GROUP BY expressions are attached directly, and an empty
      // GROUP BY adds nothing.
      if(!doSubQuery) { //simple group by clause
        if(parsedSQL.getGroupByClauseSize() > 0) {
          for(int i=0; i<parsedSQL.getGroupByClauseSize(); i++) {
            sqlTerm.addGroupByVariable(parsedSQL.getGroupByClauseExpression(i));
          }
        }
        return sqlTerm;
      } else { //complex group by clause, need to create an inline view for renaming complex projection fields
        return rewriteComplexGroupBy(parsedSQL, sqlTerm);
      }
   }

   public OuterJoinNodeImpl generateOuterJoin(ParsedSQL parsedSQL) throws AnalyserSemanticException {
      OuterJoinNodeImpl outerJoin = null;
      outerJoin = new OuterJoinNodeImpl(parsedSQL.getJoinType());
      // select clause
      for(int j=0; j<parsedSQL.getSelectClauseSize(); j++) {
        SelectClauseTerm selectTerm = new SelectClauseTerm();
	    selectTerm.setAlias(parsedSQL.getSelectAlias(j));
        selectTerm.setAnalysedExpressionTree(parsedSQL.getSelectNode(j));
        outerJoin.addSelectClauseTerm(selectTerm);
      }
      //"from" node = 2 elements
      outerJoin.setLeftOperations(parsedSQL.getFromEntity(0));
      outerJoin.setRightOperations(parsedSQL.getFromEntity(1));
      outerJoin.getMetaData();
      // where clause: put the expression tree in a conjunction of disjunctions
      Node whereNode = parsedSQL.getWhereClause();
      if(whereNode!=null) {
        //create a conjunction
        Conjunction listOfDisjonctions = new Conjunction();
        // reset the array
        disjunctions = new Vector();
        leftDisjunctions = new Vector();
        rightDisjunctions = new Vector();
        //make the cnf via the recursive instance vectors
        normalDisjunctiveForm(whereNode);
        //fill the conjunction with the already filled elements
        for(int k=0; k<disjunctions.size(); k++) {
          listOfDisjonctions.addDisjunction((Disjunction)disjunctions.elementAt(k));
        }
        outerJoin.setWhereClause(listOfDisjonctions);
      }
      return outerJoin;
   }

   /**check if the elements in the orderByList are all identiquals ones of the projectionList (same detination and variables )
     * it just regroup the orderByAttribute with the corresponding element in the projection list
     */
    public void checkOrderByClause(AnalysedSQLQueryImpl analysedQuery) throws AnalyserSemanticException {
        //used to keep all indexes refereced in the orderby clause and check for
        //overlap
        List allIndexes = new ArrayList();
        
        //get projected columns from first Query Block Node
        QueryNodeMetadata metadata = parsedQuery.getUnionTerm(0).getMetaData();
        
        for (int i = 0; i < parsedQuery.getOrderByTermsCount(); i++) {
            ParsedQuery.OrderByTerm orderBy = parsedQuery.getOrderByTerm(i);
            int indexInMedataData = -1; //positionnal index relative to 0 (0-based)
            
            // A named term is resolved by alias, by table alias or by qualified table. It must
            // match exactly one column: more than one match is ambiguous and none is an error.
            if (!orderBy.isIndex()) {
                int matches = 0;
                
                //try to match column Alias if any
                if (orderBy.getTableName() == null) {
                    for (int j = 0; j < metadata.getColumnCount(); j++) {
                        if (metadata.getColumnName(j).equals(
                                orderBy.getColumnName())) {
                            indexInMedataData = j;
                            matches++;
                        }
                    }
                } else {
                    // A simple table name may be a table alias, so it is tried against column
                    // table aliases first. Matches found here add to those of the qualified-name
                    // pass below.
                    if (orderBy.getTableName().isSimpleName()) {
                        //if the "table" of the order by term is only a name. This could be a table alias
                        String alias = orderBy.getTableName().getTable();

                        for (int j = 0; j < metadata.getColumnCount(); j++) {
                            if ((metadata.getColumnTableAlias(j) != null)
                                    && (metadata.getColumnTableAlias(j).equals(alias))
                                    && metadata.getColumnName(j).equals(
                                            orderBy.getColumnName())) {
                                indexInMedataData = j;
                                matches++;
                            }
                        }
                    }

                    QualifiedName table = new QualifiedName(orderBy.getTableName().getCatalog(),
                    		orderBy.getTableName().getSchema(), orderBy.getTableName().getTable());
                    
                    //Fill table info with default catalogs and schema if necessary
                    if(table.getCatalog() == null) {
                    	// Missing catalog and schema are filled from the connection context so
                    	// that the name compares equal to the fully qualified table of each
                    	// column.
                    	table.setCatalog(context.getConnectionContext().getCatalog());
                    }
                    if(table.getSchema() == null) {
                    	table.setSchema(context.getConnectionContext().getSchema());
                    }

                    for(int j=0; j<metadata.getColumnCount(); j++) {
                        if ((metadata.getColumnTableFrom(j) != null) 
                             && (metadata.getColumnTableFrom(j).equals(table) 
                                 && metadata.getColumnName(j).equals(orderBy.getColumnName()))) {
                            indexInMedataData = j;
                            matches++;
                        }
                    }
                    
                }                
                if (matches > 1) {
                    throw new AnalyserSemanticException("AMBIGOUS_COLUMN_NAME_IN_ORDERBY_LIST",
                            new Object[] { orderBy });
                }

                // not found
                if (matches == 0) {
                    throw new AnalyserSemanticException("COLUMN_NAME_NOT_FOUND_IN_ORDERBY_LIST",
                            new Object[] { orderBy });
                }
            } else {
                // index-specified order by column -> use it directly
                indexInMedataData = orderBy.getIndex() - 1;
                if (indexInMedataData >= metadata.getColumnCount()) {
                    throw new AnalyserSemanticException("ORDERBY_COLUMN_INDEX_OVERFLOW",
                            new Object[] { Integer.valueOf(indexInMedataData + 1) });
                } 
            }

            // Each projected column may appear only once in ORDER BY, whether given by name or by
            // position. The error reports the 1-based position.
            if (allIndexes.contains(indexInMedataData)) {
                // same index specified twice in the orderby clause
                throw new AnalyserSemanticException("COLUMN_INDEX_SPECIFIED_MULTIPLE_TIMES_IN_ORDERBY_LIST",
                         new Object[] { Integer.valueOf(indexInMedataData + 1) });
            }

            // finally: add column index as orderbyterm
            allIndexes.add(Integer.valueOf(indexInMedataData));
            OrderByTermImpl orderByTermToAdd = new OrderByTermImpl(indexInMedataData, orderBy.isAscending());
            analysedQuery.addOrderByTerm(orderByTermToAdd);
        }
    }
   
    /** 
     * a callqueue method for the normal form
     * push the expression in normal form 
     * each sub expression tree in a disjunction is appended to the instance vector 
     * "disjunctions", so no return value is needed
     *@param node the node
     */
    private void normalDisjunctiveForm(Node node) throws AnalyserSemanticException{
        switch (node.getType()) {
            // An AND node adds no clause of its own: each operand appends its own clauses to
            // disjunctions, and the outer conjunction joins them.
            case Node.AND: {
                //and case : the disjunctions of both operands are simply appended
                normalDisjunctiveForm(node.getChild(0));
                normalDisjunctiveForm(node.getChild(1));
            }
            break;
            // An OR node is distributed over its operands: each left clause is combined with each
            // right clause, so (a AND b) OR c becomes (a OR c) AND (b OR c).
            case Node.OR: {
                // do the disjunction
                // count the number of disjunction stored
                int size = disjunctions.size();
                normalDisjunctiveForm(node.getChild(0));
                // push a null as separator between the left and the right elements
                disjunctions.addElement(null);
                normalDisjunctiveForm(node.getChild(1));
                //copy the left elements in leftDisjunctions
                Disjunction elt = (Disjunction)disjunctions.elementAt(size);
                int k = size;
                // Walks from the first left disjunction up to the null separator; the left operand
                // always appends at least one element, so the loop stops at the separator.
                // Example: with size 2, left adding 2 entries and right adding 3, the separator
                // sits at index 4, the left run is 2..3 and the right run is 5..7.
                for(; elt != null; elt = (Disjunction)disjunctions.elementAt(k)) {
                    leftDisjunctions.addElement(elt);
                    k++;
                }
                //copy the right elements in rightDisjunctions
                int len = disjunctions.size();
                // Starts one past the separator found by the previous loop, so the null marker
                // itself is never copied into rightDisjunctions.
                for(int j = k + 1; j < len; j++) {
                    rightDisjunctions.addElement(disjunctions.elementAt(j));
                }
                //clear disjunctions
                disjunctions.setSize(size);
                //do the product
                cartesienProduct();
                //clear the two vectors
                leftDisjunctions.setSize(0);
                rightDisjunctions.setSize(0);
            }
            break;
            default:
            {
                // not boolean expression tree : atom maybe reduit by a constant
                // create a disjunction with one element
                Disjunction disj = new Disjunction();
                WhereExpressionNode whereNode = null; 
                // Atoms that are not binary, and types 100 and 121, are wrapped as a node of type
                // 70 pairing the atom with a boolean constant "true". Every condition therefore
                // ends up with two children, which the having-clause rewrite reads as child 0 and
                // child 1.
                if((node.getNumberOfChildren() != 2) || node.getType() == Node.FUNCTION || node.getType() == Node.NATIVE_EXPRESSION)
                {
                    Node andNode = new Node(null, Node.EQUAL, 2);
                    Node andNodeConstant = new Node(new Constant(WrapperTypes.BOOLEAN, "true"), Node.CONSTANT, 0);
                    andNodeConstant.setResultType(WrapperTypes.BOOLEAN);
                    andNode.setChild(0, node);
                    andNode.setChild(1, andNodeConstant);
                    andNode.setResultType(WrapperTypes.BOOLEAN);
                    whereNode = new WhereExpressionNode(andNode);
                }else
                {
                    whereNode = new WhereExpressionNode(node);
                }
                
                disj.addCondition(whereNode);
                disjunctions.addElement(disj);
            }
        }
    }
   
   /**
    * very simple kind of cartesien product for disjunction
    * the left disjunctions are in leftDisjunctions, the right ones in rightDisjunctions
    */
    private void cartesienProduct(){
      int leftSize = leftDisjunctions.size();
      int rightSize = rightDisjunctions.size();
      // Produces leftSize * rightSize clauses. Example: 2 left and 3 right give 6, so nested ORs
      // can make the output grow fast.
      for(int i=0; i<leftSize; i++) {
         for(int j=0; j<rightSize; j++) {
            Disjunction first = (Disjunction)leftDisjunctions.elementAt(i);
            Disjunction second = (Disjunction)rightDisjunctions.elementAt(j);
            disjunctions.addElement(concatDisjunction(first,second));
         }
      }
   }
   
  /** concatenated two disjunctions in a disjunction */
   private Disjunction concatDisjunction(Disjunction first, Disjunction second) {
      Disjunction result = new Disjunction();

      int len1 = first.getConditionsCount();
      int len2 = second.getConditionsCount();

      for (int i = 0; i < len1; i++) {
         WhereExpressionNode whereExpressionNode = first.getCondition(i);
         // Each condition is closed and then duplicated, so a clause reused in several products
         // does not share its node with the other results.
         whereExpressionNode.close();
         result.addCondition((WhereExpressionNode)whereExpressionNode.duplicate());
      }

      for (int i = 0; i < len2; i++) {
        WhereExpressionNode whereExpressionNode = second.getCondition(i);
        whereExpressionNode.close();
        result.addCondition((WhereExpressionNode)whereExpressionNode.duplicate());
      }

      return result;
   }
   
   /** Group By clause must be renamed for projection fields */
   private  AnalysedTermImpl rewriteComplexGroupBy(ParsedSQL parsedSQL, AnalysedTermImpl sqlTerm) {
     //General Description: this method rewrites a complex group by query by creating two nesting levels
     //The inner view creates a list of all fromAttributes (the order is crucial, since its not certain that really used attributes are in the select clause)
     //and of the complex expressions needed by the outer level.
     //The outer view holds the projected columns, the group by clause and the having clause of the original statement
     
     
     QueryNodeMetadata metadata = parsedSQL.getMetaData();

     AnalysedTermImpl outerQuery = new AnalysedTermImpl();
     AnalysedTermImpl innerQuery = new AnalysedTermImpl();      
     
     //first, get the length of each from table    
     int[] fromClauseLength = new int[sqlTerm.getFromClauseTermsCount()];  
     // Counts the columns of all FROM nodes together. Example: tables of 3 and 4 columns give 7.
     int totalVariables = 0;
     for(int i=0; i<fromClauseLength.length; i++) {
        fromClauseLength[i] = sqlTerm.getFromClauseNode(i).getMetaData().getColumnCount();
        totalVariables+=fromClauseLength[i];
     }
     
     List columnMetadata = new ArrayList(); //holds ColumnMetadata
     List selectList = new ArrayList(); //holds complex ast ExpressionNodes of inner view

     //fill select list of inner view with all columns of the from nodes
     for(int i=0; i<sqlTerm.getFromClauseTermsCount(); i++) {
        QueryNode fromNode = sqlTerm.getFromClauseNode(i);
        CommonMetaData fromMetadata = fromNode.getMetaData();
        for(int j=0; j<fromMetadata.getColumnCount(); j++) {
              //select element for inner level, simply a variable 
              Node varNode = createNodeVariable(fromNode, i, j); //use original indexInTable = j
              selectList.add(varNode);
              SelectClauseTerm newSelectTerm = new SelectClauseTerm(varNode);
              innerQuery.addSelectClauseTerm(newSelectTerm);
              //add the metadata
              columnMetadata.add(new ColumnMetaData(fromMetadata.getColumnName(j),  
                                 varNode.getResultType(), 
                                 fromMetadata.getColumnSize(j),
                                 fromMetadata.getColumnScale(j),
                                 fromMetadata.getColumnInputStatus(j) ) ); 
         }
         // The inner view takes over the original FROM nodes and WHERE clause, so filtering
         // happens before grouping.
         innerQuery.addFromClauseNode(fromNode);
      }
 
      //add original where clause
      if(sqlTerm.getWhereClause() != null) {
        innerQuery.setWhereClause(sqlTerm.getWhereClause());
      }

      // The inner view is never distinct, since that would remove duplicate rows before
      // aggregation; the outer query keeps the original distinct flag.
      innerQuery.setDistinct(false);

      // ensure that distinct in outerQuery as defined in original query
      outerQuery.setDistinct(sqlTerm.getDistinct());

      //Intermediate step for building inner-&outer query: fill select expressions of outer query.
      //For this, check each field if it exists in inner view already. If so it has to be mapped
      //to the ordinal number of wherever it exists in the inner select clause. Each expression, which
      //does not exist this way has to be in the outer query and added with an equivalent ordinal number
      //to inner select clause
      for (int i=0; i<sqlTerm.getSelectClauseTermsCount(); i++) {
        //each select Term may be variable, aggregate var, or in big enough expression: Const, variable or aggregate var
		AnalysedExpressionNode selectExpression = sqlTerm.getSelectClauseTerm(i).getExpression();
        Node newSelectNode = null;
        // A select expression that is not itself a GROUP BY expression has its variables remapped
        // to inner-view columns, which keeps aggregates evaluated in the outer query.
        if (!parsedSQL.expressionInGroupByClause((Node)selectExpression)) {
            //the whole expression is not part of the original group by clause
            //rewrite the expression tree so that its variables refer to the columns of the inner view
            newSelectNode = rewriteOuterAnalysedNode((Node)selectExpression, fromClauseLength, innerQuery);
        } else {
            //the expression is part of the original group by clause: look it up in the inner view
            int index = selectList.indexOf(selectExpression);
            if (index != -1) {
                //already found in inner view and thus only simple variable node
                newSelectNode = createNodeVariable(innerQuery, 0, index, selectExpression.getResultType());
            } else {
                //add the whole complex expression to the projected columns of the inner view
                newSelectNode = createNodeVariable(innerQuery, 0, selectList.size(), selectExpression.getResultType());
                innerQuery.addSelectClauseTerm(new SelectClauseTerm((Node)selectExpression));
                selectList.add(selectExpression);
                //add metadata for the column added
                //the metadata is taken from the projected column of the original query
                columnMetadata.add(new ColumnMetaData(metadata.getColumnName(i), 
                        metadata.getColumnType(i),
                        metadata.getColumnSize(i),
                        metadata.getColumnScale(i),
                        metadata.getColumnInputStatus(i)));
            }
        }
        
        outerQuery.addSelectClauseTerm(new SelectClauseTerm(newSelectNode));
	  }

      //now add remaining group by columns to the inner view where necessary. 
      //only group by columns not yet included within the inner view have to be added
      outerQuery.addFromClauseNode(innerQuery);

	  //every group by expression has to be projected by the inner view and referenced by the outer view
      for (int i=0; i<parsedSQL.getGroupByClauseSize(); i++) {
        Node groupByExpression = parsedSQL.getGroupByClauseExpression(i);
        
        //find out if inner view contains the group by columns already
        int index = selectList.indexOf(groupByExpression);
            
        // A GROUP BY expression not yet projected is appended to the inner view under a generated
        // name. Example: the second group expression becomes "GROUP_BY_2".
        if (index == -1) {
            //add of expected groupby field to inner view and to column metadata Array needed for metadata creation. 
            //We are loosing here the exact semantics of the field, but this seems to be no problem for those meta attributes
            index = selectList.size();
            innerQuery.addSelectClauseTerm(new SelectClauseTerm(groupByExpression));
            selectList.add(groupByExpression);
            columnMetadata.add(new ColumnMetaData("GROUP_BY_"+ (i+1), 
                    groupByExpression.getResultType(), 
                    groupByExpression.getResultSize(), 
                    groupByExpression.getResultScale(), 
                    InputStatus.NONE));
        }

        //add the variable representing the group by expression to the outer query
        outerQuery.addGroupByVariable(createNodeVariable(innerQuery, 0, index, groupByExpression.getResultType()));
      }

      //rewrite the having clause so that it refers to the columns of the inner view
      Conjunction havingConjunction = (Conjunction)sqlTerm.getHavingClause();
      Conjunction newHavingConjunction = null;

      if (havingConjunction != null)
      {
          newHavingConjunction = new Conjunction();
          
          // check each conjunction
          for (int k=0; k<havingConjunction.getDisjunctionsCount(); k++)
          {
            Disjunction analysedDisjunction = havingConjunction.getDisjunction(k);
            //now, check each disjunction. replace every field by the column ordinal of the inner view
            //if this column exist in the select list of the inner view.
            Disjunction disjunction = new Disjunction();
            for (int l=0; l<analysedDisjunction.getConditionsCount(); l++) {
                WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
                //it is necessary to replace the conditional relation(s) (again compare with expressions column)
                Node conditionalRelation = aDisjunctionTerm.getNode();
                Node left = conditionalRelation.getChild(0);
                Node right = conditionalRelation.getChild(1);
                int index = selectList.indexOf(left);
                // Operands that are plain variables (type 2) are always remapped through
                // rewriteOuterAnalysedNode. Other operands already projected by the inner view are
                // replaced by a reference to that column.
                if (index >-1 && left.getType() != Node.VARIABLE) {    
                    left = createNodeVariable(innerQuery, 0, index, left.getResultType());
                } else {
                    left = rewriteOuterAnalysedNode(left, fromClauseLength, innerQuery);
                }
    
                index = selectList.indexOf(right);
                if (index > -1 && right.getType() != Node.VARIABLE) {
                    right = createNodeVariable(innerQuery, 0, index, right.getResultType());
                } else {
                    right = rewriteOuterAnalysedNode(right, fromClauseLength, innerQuery);
                }          
                //compose the relation again and combine the disjunction      
                Node newConditionalNode = new Node(conditionalRelation.getType(), left, right);
                newConditionalNode.setResultType(WrapperTypes.BOOLEAN);
                WhereExpressionNode disjunctionTerm = new WhereExpressionNode(newConditionalNode);
                disjunction.addCondition(disjunctionTerm);
            }
              
            //again, combine conjunction again
            newHavingConjunction.addDisjunction(disjunction);
          }
          
          //set final having clause
          outerQuery.setHavingClause(newHavingConjunction);
      }
      
      //set the metadata of both levels
      setMetadata(innerQuery, columnMetadata); 
      outerQuery.setMetaData(metadata);
     
      return outerQuery;
   }
   
   /**
    * creates a variable node
    * @param fromClause from node from which the variable is belonging to
    * @param indexOfTable indexOfTable def see variable.setIndexOfTable
    * @param indexInTable indexInTable def see variable.setIndexInTable
    * @param type type def see node.setType
    */
   private Node createNodeVariable(QueryNode fromClause, int indexOfTable, int indexInTable, int type) {
       // This variable has no name; it refers to the column only by its position in the given
       // node.
       VariableImpl var = new VariableImpl(null, fromClause.getAlias());
       var.setFromEntity(fromClause);
       var.setIndexInTable(indexInTable);
       var.setIndexOfTable(indexOfTable);
       var.setPosition(0);
       var.setType(type);

       Node varNode = new Node(var, Node.VARIABLE, 0);
       varNode.setResultType(type);
       return varNode;
   }

   /**
    * helper method
    * creates a variable node, its name and type being taken from the metadata of the from node
    * @param fromClause from node from which the variable is belonging to
    * @param indexOfTable indexOfTable def see variable.setIndexOfTable
    * @param indexInTable indexInTable def see variable.setIndexInTable
    */
   private Node createNodeVariable(QueryNode fromClause, int indexOfTable, int indexInTable) {
       CommonMetaData metadata = fromClause.getMetaData();
       int type = metadata.getColumnType(indexInTable);
       // When the FROM node has no alias, the column's own table alias from the metadata is used.
       VariableImpl var = new VariableImpl(metadata.getColumnName(indexInTable), 
               fromClause.getAlias() == null? 
                       fromClause.getMetaData().getColumnTableAlias(indexInTable) : 
                       fromClause.getAlias());
       var.setFromEntity(fromClause);
       var.setIndexInTable(indexInTable);
       var.setIndexOfTable(indexOfTable);
       var.setPosition(0);
       var.setType(type);

       Node varNode = new Node(var, Node.VARIABLE, 0);
       varNode.setResultType(type);
       return varNode;
   }   
   
   /**
    * sets the metadata of an analysedNode by copying from a list of ColumnMetaData
    * @param node node where the metadata shall be set
    * @param columnMetadata the column metadata
    */
   private void setMetadata(AnalysedTermImpl node, List columnMetadata) {
       QueryNodeMetadata metadata = new QueryNodeMetadataImpl(columnMetadata.size());
       for(int i=0; i<columnMetadata.size(); i++) {
          metadata.setColumnMetaData((ColumnMetaData)columnMetadata.get(i), i);
       }
       node.setMetaData(metadata);
   }
   
   /**
    * Rewrite the Expression Node on Outer View Level for Group by
    * It changes all variables of the original statement to their appropriate index in the SELECT list of the inner view.
    * @param expression expression node from original view to rewrite for outer view
    * @param fromClauseLengths from clause lengths of all original from clauses for rewritting
    * @param fromNode fromNode of inner select
    * @return the rewritten node
    */
   private Node rewriteOuterAnalysedNode(Node expression, int[] fromClauseLengths, QueryNode fromNode) {
       switch (expression.getType()) {
        // Types 1, 3, 5 and 40 are returned unchanged.
        case Node.CONSTANT:
        case Node.PARAMETER:
        case Node.AUTO_PARAMETER:
        case Node.INTERVAL:
           return expression;
           
		// Turns a table and column pair into a position in the inner view's concatenated columns.
		// This changes the variable in place, so the original expression tree is modified.
		case Node.VARIABLE: 
           //first rewrite index according to fromClauseLength: those are the variables prior to tables[table1].var[x]
           VariableImpl variable = expression.getVariable();
           variable.setIndexInTable(rewriteIndex(variable.getIndexOfTable(), variable.getIndexInTable(), fromClauseLengths));
           variable.setIndexOfTable(0);
           variable.setFromEntity(fromNode);
           return expression;
           
        // Only the aggregate's input is remapped; the aggregate itself stays in the outer query.
        case Node.AGGREGATE: //aggregate: rewrite its input
            Node newExpression = rewriteOuterAnalysedNode((Node)expression.getAggregateVariable().getInputNode(), fromClauseLengths, fromNode);
            expression.getAggregateVariable().setInputNode(newExpression);
			return expression;
		  
		// Arguments, PARTITION BY and ORDER BY nodes of an analytic function all refer to the
		// inner view after the rewrite.
		case Node.ANALYTIC_FUNCTION:
            AnalyticFunctionImpl function = expression.getAnalyticFunction();
            for (int i = 0 ; i < function.getInputNodeCount() ; i++) {
              function.setArgument(i, rewriteOuterAnalysedNode((Node) function.getInputNode(i),
                                                               fromClauseLengths,
                                                               fromNode));
            }            

            for (int i = 0 ; i < function.getPartitionByAttributesCount() ; i++) {
               function.setPartitionNode(i, rewriteOuterAnalysedNode(function.getPartitionByNode(i),
                                                                     fromClauseLengths, 
                                                                     fromNode));
            }

            for (int i = 0 ; i < function.getAnalyticOrderByAttributesCount() ; i++) {
               function.setOrderByNode(i, rewriteOuterAnalysedNode(function.getOrderByNode(i),
                                                                   fromClauseLengths, fromNode));
            }

            return expression;

        default: 
           //other nodes: rewrite all children
           for (int i=0; i<expression.getNumberOfChildren(); i++) {
               expression.setChild(i, rewriteOuterAnalysedNode(expression.getChild(i), fromClauseLengths, fromNode));
           }
           return expression;
       }
   }
   
   /**
    * calculates the correct index for a variable as if the from nodes are simply concenated
    * @param tableIndex the index of the corresponding table in the from list
    * @param oldIndex the index within the table in the from list 
    * @param fromClauseLength the column counts of the from nodes
    * @return the correct index for a variable as if the from nodes are simply concenated
    */
   private int rewriteIndex(int tableIndex, int oldIndex, int[] fromClauseLength) {
       // Adds the column counts of all preceding FROM nodes. Example: with lengths {3,4,2}, table
       // 2 column 1 becomes 3+4+1 = 8.
       int res = 0;
       for(int i=0; i<tableIndex; i++) {
           res+=fromClauseLength[i];
       }
       return res+oldIndex;
   }
   
}
