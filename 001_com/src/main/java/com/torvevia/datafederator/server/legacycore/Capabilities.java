package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * The capabilities specify what the RDBMS is able to compute. The public
 * methods describe the RDBMS capabilities.
 * <p>
 * This interface allows to define fine grained capabilities to optimize
 * operators placement.
 */

public interface Capabilities {

   /**
    * Say whether the capabilities describe a XML compliant source or not.
    */
   public boolean isXML();

   /**
    * Say whether the capabilities may be non-working, because the
    * corresponding connectors has been intended for a very early version of
    * Next Wave and has never been updated.
    */
   public boolean isNWBI();

   /**
    * Say whether the capabilities describe a fully SQL compliant source or not.
    */
   public boolean isFullSQL();

   /**
    * Says if the RDBMS can perform projection.
    */
   public boolean canDoProject();

   /**
    * Says if the RDBMS can perform an order by clause.
    */
   public boolean canDoOrderBy();

   /**
    * Says if the RDBMS can order strings correctly.
    */
   public boolean canDoOrderByStrings();

   /**
    * Says if the RDBMS can perform a distinct.
    */
   public boolean canDoDistinct();

   /**
    * Says if the RDBMS can perform union.
    */
   public boolean canDoUnion();

   /**
    * Says if the RDBMS can perform union all.
    */
   public boolean canDoUnionAll();

   /**
    * Says if the RDBMS can perform all calculated columns.
    */
   public boolean canDoFunctionEvaluation();

   /**
    * Says if the RDBMS can perform join.
    */
   public boolean canDoJoin();

   /**
    * Says if the RDBMS can perform join on foreign key.
    */
   public boolean canDoForeignKeyJoin();

   /**
    * Says if the RDBMS can perform outer join.
    */
   public boolean canDoOuterJoin();

   /**
    * Says if the RDBMS can perform left outer join.
    */
   public boolean canDoLeftOuterJoin();

   /**
    * Says if the RDBMS can perform right outer join.
    */
   public boolean canDoRightOuterJoin();

   /**
    * Says if the RDBMS can perform all kind of aggregation.
    */
   public boolean canDoAggregate();

   /**
    * Says if the RDBMS can perform min aggregation.
    */
   public boolean canDoMinAggregate();

   /**
    * Says if the RDBMS can perform max aggregation.
    */
   public boolean canDoMaxAggregate();

   /**
    * Says if the RDBMS can perform count aggregation.
    */
   public boolean canDoCountAggregate();

   /**
    * Says if the RDBMS can perform average aggregation.
    */
   public boolean canDoAvgAggregate();

   /**
    * Says if the RDBMS can perform sum aggregation.
    */
   public boolean canDoSumAggregate();

   /**
    * Says if the RDBMS can perform all distinct aggregations.
    */
   public boolean canDoAggregateDistinct();

   /**
    * Says if the RDBMS can perform min distinct aggregation.
    */
   public boolean canDoMinAggregateDistinct();

   /**
    * Says if the RDBMS can perform max distinct aggregation.
    */
   public boolean canDoMaxAggregateDistinct();

   /**
    * Says if the RDBMS can perform count distinct aggregation.
    */
   public boolean canDoCountAggregateDistinct();

   /**
    * Says if the RDBMS can perform average distinct aggregation.
    */
   public boolean canDoAvgAggregateDistinct();

   /**
    * Says if the RDBMS can perform sum distinct aggregation.
    */
   public boolean canDoSumAggregateDistinct();

   /**
    * Says if the RDBMS can perform equality predicate.
    */
   public boolean canDoEqualityPredicate();

   /**
    * Says if the RDBMS can perform comparison predicate.
    */
   public boolean canDoComparisonPredicate();

   /** Says if the RDBMS can perform a like predicate. */
   public boolean canDoLikePredicate();

   /** Says if the RDBMS can test for null. */
   public boolean canDoNullPredicate();

   /**
    * Say if the RDBMS can perform IN predicate.
    */
   public boolean canDoInPredicate();

   /**
    * Says if the RDBMS knows the difference between a null and an empty
    * string.
    */
   public boolean canDoEmptyStringEvaluation();

   /**
    * Says if the RDBMS can evaluate arithmetic expressions.
    */
   public boolean canDoArithmeticEvaluation();

   /**
    * Says if the RDBMS can evaluate a constant of type given in parameter.
    */
   public boolean canDoConstantEvaluation(int theType);

   /**
    * Says if the RDBMS can evaluate a function with name and argument types
    * given in parameter.
    */
   public boolean canDoFunctionEvaluation(
      String theFunctionName,
      int[] theArgumentTypes);

   /**
    * Says if the RDBMS can evaluate a locale sensitive function with name
    * and argument types and locale given in parameter.
    *
    * @param theFunctionName the function name
    * @param theArgumentTypes the arguments types
    * @param theLocale the locale
    */
   public boolean canDoLocaleSensitiveFunctionEvaluation(
      String theFunctionName,
      int[] theArgumentTypes,
      Locale theLocale);

   /** Says if the RDBMS can evaluate boolean type columns. */
   public boolean canDoBooleanEvaluation();

   /** Says if the RDBMS has an optimizer. */
   public boolean canOptimize();

   /** Says if the RDBMS can handle windows function or recursion. */
   public boolean canDoAnalyticFunction();

   /**
    * Says if the RDBMS can properly cancel a query based on a connector
    * method.
    */
   public boolean canCancelQuery();

   /**
    * Specifies if the RDBMS can handle several connections to itself at the
    * same time (e.g. when implementing nested loops joins)
    */
   public boolean canShareConcurrentStatements();

   /**
    * Says if the charset RDBMS is compatible with that LS ones and can then
    * perform string comparison correctly.
    */
   public boolean supportsCompCollation(Collation theCollation);

   /**
    * Says if the RDBMS supports temporary tables.
    */
   public boolean supportsTempTables();

   /**
    * Says if the RDBMS allows queries to modify the database. The function
    * supportsTempTables should be set to true if the RDBMS supports
    * temporary tables in any way.
    */
   public boolean allowsUpdateQueries();

   /**
    * Says if the RDBMS allows queries to read from a temporary table. The
    * function supportsTempTables should be set to true if the RDBMS
    * supports temporary tables in any way.
    */
   public boolean allowsTempTableQueries();

   /** Gives the maximum number of values in an array IN predicate. */
   public int getMaxValuesInInClause();

   /** Gives the maximum level of function nesting allowed by the database. */
   public int getMaxLevelOfFunctionNesting();

   /**
    * Gives the maximum number of queries generated for one bind join using
    * the bind join strategy.
    */
   public int getSemiJoinMaxQueries();

   /**
    * Gives the minimum cardinality for using a dynamic temporary table
    * strategy in a semi join strategy.
    */
   public int getSemiJoinTempTableMinCardinality();

   /**
    * Gives the maximum cardinality for using a dynamic temporary table
    * strategy in a semi join strategy.
    */
   public int getSemiJoinTempTableMaxCardinality();

   /**
    * Gives the semi join execution strategies chosen by user. The strategies
    * are split by a comma (Ex: IN,TEMP,SELFMERGE) if several ones are
    * defined.
    */
   public String getSemiJoinExecutionStrategies();

   /**
    * Gives the enum value of the enum class Capabilities::Support for
    * canDoGroupBy method depending on the column and its associated table in
    * the group by expression.
    */
   public Support canDoGroupBy(String theTableName, String theColumnName);

   /**
    * Says if the RDBMS can perform a SAP Range for this column or not.
    */
   public Support canDoSAPRange(String theTableName, String theColumnName);

   /**
    * Says if the RDBMS can do an aggregation function on this column or not.
    */
   public boolean canDoAggregateFunction(Aggregate theFunction,
      boolean theDistinct, String theTableName, String theColumnName);

   /**
    * Says if the RDBMS can do multiple family aggregation function on the same
    * table.
    */
   public boolean canDoMultipleAggregateFunction(String theTableName);

   /**
    * Says if the RDBMS can do a countstar function for a column of this table.
    */
   public boolean canDoCountStar(String theTableName);

   /**
    * Says if the RDBMS can perform an order by clause in this column or not.
    */
   public boolean canDoOrderBy(String theTableName, String theColumnName);

   /**
    * Says if the RDBMS can perform a project while not breaking the
    * correctness of a structural predicate.
    */
   public boolean canDoStructuralProject();

   /**
    * Says if the RDBMS can perform a join while not breaking the correctness
    * of a structural predicate.
    */
   public boolean canDoStructuralJoin();

   /**
    * Says if the RDBMS can perform a left outer join while not breaking the
    * correctness of a structural predicate.
    */
   public boolean canDoStructuralLeftOuterJoin();

   /**
    * Says if the RDBMS can evaluate equality predicates with a bound column in it.
    */
   public boolean canDoEqualityPredicateEvaluationOnBoundColumns();

   /**
    * Gives a list of a column names of table theTableName passed by parameter or
    * an array of length 0 if it cannot be computed.
    */
   public String[] getSProjectableColumns(String theTableName);

   /**
    * Function returning the source.
    */
   public Source getSource();

   /**
    * Says if the RDBMS can perform multiple sort collations.
    */
   public boolean supportsSortCollation(Collation theCollation);

   /**
    * Gives a capabilities string representation.
    */
   public String toString();

   /**
    * Says if two collations have the same behavior for comparisons and
    * additions with a database.
    *
    */
   public boolean supportsCollations(Collation theCollation1,
      Collation theCollation2);

   /**
    * Levels of support of an operation by a database
    */
   public enum Support {
      /**
       * NO means the operation must not be delegated to the database.
       */
      NO, // unsupported
      FULL, // fully supported
      /**
       * UNTRUSTED means the database accepts the operation, but its results may not be relied on.
       */
      UNTRUSTED, // Supported but results may not be trustworthy
   }

   /**
    * Aggregation functions
    */
   public enum Aggregate {
      COUNT,
      SUM,
      MIN,
      MAX,
      AVG;
   }
}
