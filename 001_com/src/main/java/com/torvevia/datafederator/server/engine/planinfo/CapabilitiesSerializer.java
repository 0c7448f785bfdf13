/*
 * Renders a database capabilities object as an indented XML fragment of nested operator and
 * property elements, with display labels looked up in a localized message bundle. The constructor
 * may write the XML prolog. serialize then writes a capabilities element holding three groups:
 * operators, an optional tables group with one entry per table and per column, and miscellaneous.
 * Every write goes into the buffer inherited from XmlLexer, and the inherited level field sets the
 * nesting depth. Each group raises level before its children and lowers it before its closing tag,
 * so those pairs must stay balanced. Operator and miscellaneous entries are always written, while
 * table and column entries appear only when supported.
 */
package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Utility class to serialize a Capabilities object.
 */
public class CapabilitiesSerializer extends XmlLexer
{
   // XML elements and attributes
   protected static final String  TYPE       = "type";
   protected static final String  CATEGORY   = "category";
   protected static final String  LABEL      = "label";
   private enum T { STRUCTURE, DETAIL, PROPERTY;
                    /**
                     * Lower-casing with Locale.ENGLISH keeps element names independent of the JVM
                     * default locale, so PROPERTY always becomes "property". Under a Turkish
                     * default, for example, "DETAIL".toLowerCase() would produce a dotless i.
                     */
                    public String lowerCase () { return name().toLowerCase(Locale.ENGLISH); } }
   /**
    * CAPABILITY marks the group elements (capabilities, operators, miscellaneous) and every
    * String-valued entry. The other three constants mark a boolean or Support entry's support
    * level and come only from getCategory.
    */
   private enum C { CAPABILITY, CAPABILITY_TRUE, CAPABILITY_FALSE, CAPABILITY_UNTRUSTED }

   // MessageHelper
   private static final Component   COMPONENT = 
      new Component (CapabilitiesSerializer.class.getPackage (), 
         "capabilities");
   /**
    * Set once in the constructor and never null afterwards, so each label in one output uses the
    * same language.
    */
   private Locale locale;
   /**
    * Looks up the message whose key is the constant's name, such as "TABLES_KEY" for L.TABLES_KEY,
    * in the "capabilities" component of this package. It passes no format arguments and trims
    * surrounding whitespace from the result.
    */
   private String localize (L key)
   {
      return MessageHelper.format (COMPONENT, locale, key.name (), new Object[] {}).trim ();
   }
   
   /**
    * Label of the property that carries a table or column name; unlike every other label it is not
    * localized.
    */
   private static final String NAME = "Name";
   
   // Literals
   private enum L 
   { 
      /**
       * Each constant's name is used directly as the message key, so renaming a constant changes
       * which bundle entry localize reads.
       */
      CAPABILITIES_KEY, 
      OPERATORS_KEY,
      TABLES_KEY,
      MISC_KEY,
      TABLE_KEY,
      COLUMN_KEY,
      AGGREGATE_KEY,
      AGGREGATE_DISTINCT_KEY,
      ANALYTIC_FUNCTION_KEY,
      ARITHMETIC_EVALUATION_KEY,
      AVERAGE_AGGREGATE_KEY,
      AVERAGE_AGGREGATE_DISTINCT_KEY,
      BOOLEAN_EVALUATION_KEY,
      COMPARISON_PREDICATE_KEY,
      CONSTANT_EVALUATION_KEY,
      COUNT_AGGREGATE_KEY,
      COUNT_AGGREGATE_DISTINCT_KEY,
      DISTINCT_KEY,
      EMPTY_STRING_EVALUATION_KEY,
      EQUALITY_PREDICATE_KEY,
      EQUALITY_PREDICATE_EVALUATION_ON_BOUND_COLUMNS_KEY,
      IN_PREDICATE_KEY,
      JOIN_KEY,
      FOREIGNKEY_JOIN_KEY,
      LEFT_OUTER_JOIN_KEY,
      LIKE_PREDICATE_KEY,
      MAX_AGGREGATE_KEY,
      MAX_AGGREGATE_DISTINCT_KEY,
      MIN_AGGREGATE_KEY,
      MIN_AGGREGATE_DISTINCT_KEY,
      NULL_PREDICATE_KEY,
      ORDER_BY_KEY,
      ORDER_BY_STRINGS_KEY,
      OUTER_JOIN_KEY,
      PROJECT_KEY,
      RIGHT_OUTER_JOIN_KEY,
      SUM_AGGREGATE_KEY,
      SUM_AGGREGATE_DISTINCT_KEY,
      UNION_KEY,
      UNION_ALL_KEY,
      FUNCTION_EVALUATION_KEY,
      COUNT_STAR_KEY,
      SAP_RANGE_KEY,
      GROUP_BY_KEY,
      MULTIPLE_AGGREGATE_FUNCTION_KEY,
      CANCEL_KEY,
      MAX_VALUES_IN_IN_CLAUSE_KEY,
      MAX_LEVEL_OF_FUNCTION_NESTING_KEY,
      SEMI_JOIN_MAX_QUERIES_KEY,
      SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY_KEY,
      SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY_KEY,
      SEMI_JOIN_EXECUTION_STRATEGY_KEY,
      SUPPORTS_SHARING_CONCURRENT_STATEMENTS_KEY,
      SUPPORTS_TEMPORARY_TABLES_KEY,
      ALLOWS_UPDATE_QUERIES_KEY,
      ALLOWS_TEMPORARY_TABLE_QUERIES_KEY,
      /**
       * These three keys supply the property text for boolean and Support entries through
       * getSupportAsString; the other keys supply element labels.
       */
      SUPPORTED_KEY,
      NOT_SUPPORTED_KEY,
      UNTRUSTED_KEY
   }
   
   /**
    * Constructor.
    * 
    * @param isStandAlone if this instance creates the top node of the XML tree,
    *        set it to true (to add the XML prefix).
    * @param locale the locale to use
    */
   public CapabilitiesSerializer (boolean isStandAlone, Locale locale)
   {
      // The XML declaration may appear only at the very start of a document, so an instance
      // writing an embedded fragment must leave it out.
      if (isStandAlone)
      {
         buffer.append ("<?xml version='1.0' encoding='UTF-8'?>");
         buffer.append (newline);
      }
      // A null locale falls back to the JVM default, so localize always has a locale to format
      // with.
      if (locale == null)
         this.locale = Locale.getDefault ();
      else
         this.locale = locale;
   }

   /** Serialize the given capabilities at the given level. */
   public String serialize (CapabilitiesImpl caps, int currentlevel)
   {
      // Passes filterTables as false, so the null list is never read.
      return serialize (caps, currentlevel, false, null);
   }

   /** Serialize the given capabilities at the given level. */
   public String serialize (CapabilitiesImpl caps, int currentlevel, boolean filterTables, List<String> filteredTableNames)
   {
      // The capabilities element opens and closes at the caller's level, and its three groups sit
      // one level deeper.
      level = currentlevel;

      // Serialize capabilities
      openTag ("capabilities", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      addAttribute (CATEGORY, C.CAPABILITY, Indent.NO, Newline.NO);
      addAttribute (LABEL, localize (L.CAPABILITIES_KEY), Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);

      level = currentlevel + 1;

      addOperatorCapabilities (caps);

      // get all tables names
      Set<String> tableNames = caps.availableCapabilities ().keySet ();
      // retainAll keeps only the names that the list contains by equals, so the match is exact and
      // case-sensitive. For example, tables {A, B, C} filtered by [B, D] leave {B}.
      if (filterTables)
      {
         tableNames.retainAll (filteredTableNames);
      }
      // When no table has capabilities, or the filter removes them all, the tables element is left
      // out instead of being written empty.
      if (!tableNames.isEmpty ())
         addTableCapabilities (caps, tableNames);

      addMiscCapabilities (caps);

      // Restoring the caller's level before closeTag indents the closing tag like the opening one.
      level = currentlevel;
      closeTag ("capabilities", Indent.YES, Newline.YES);

      // The buffer is not cleared here, so the result also holds the prolog from a stand-alone
      // constructor and the output of any earlier serialize call on the same instance.
      return buffer.toString ();
   }

   /** Generate operator capabilities. */
   private void addOperatorCapabilities (Capabilities caps)
   {
      openTag ("operators", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      addAttribute (CATEGORY, C.CAPABILITY, Indent.NO, Newline.NO);
      addAttribute (LABEL, localize (L.OPERATORS_KEY), Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      // Entries inside the operators group are written one level deeper than the group tag.
      level++;

      // Each entry takes its label from the bundle and its category and text from the last
      // argument. An unsupported operator is still written, marked CAPABILITY_FALSE with the
      // NOT_SUPPORTED_KEY text.
      addCapability ("Aggregate", caps.canDoAggregate (), localize (L.AGGREGATE_KEY), caps.canDoAggregate ());
      addCapability ("AggregateDistinct", caps.canDoAggregateDistinct (), localize (L.AGGREGATE_DISTINCT_KEY), caps.canDoAggregateDistinct ());
      addCapability ("AnalyticFunction", caps.canDoAnalyticFunction (), localize (L.ANALYTIC_FUNCTION_KEY), caps.canDoAnalyticFunction ());
      addCapability ("ArithmeticEvaluation", caps.canDoArithmeticEvaluation (), localize (L.ARITHMETIC_EVALUATION_KEY), caps.canDoArithmeticEvaluation ());
      addCapability ("AvgAggregate", caps.canDoAvgAggregate (), localize (L.AVERAGE_AGGREGATE_KEY), caps.canDoAvgAggregate ());
      addCapability ("AvgAggregateDistinct", caps.canDoAvgAggregateDistinct (), localize (L.AVERAGE_AGGREGATE_DISTINCT_KEY), caps.canDoAvgAggregateDistinct ());
      addCapability ("BooleanEvaluation", caps.canDoBooleanEvaluation (), localize (L.BOOLEAN_EVALUATION_KEY), caps.canDoBooleanEvaluation ());
      addCapability ("ComparisonPredicate", caps.canDoComparisonPredicate (), localize (L.COMPARISON_PREDICATE_KEY), caps.canDoComparisonPredicate ());
      addCapability ("ConstantEvaluation", caps.canDoConstantEvaluation (4), localize (L.CONSTANT_EVALUATION_KEY), caps.canDoConstantEvaluation (4));
      addCapability ("CountAggregate", caps.canDoCountAggregate (), localize (L.COUNT_AGGREGATE_KEY), caps.canDoCountAggregate ());
      addCapability ("CountAggregateDistinct", caps.canDoCountAggregateDistinct (), localize (L.COUNT_AGGREGATE_DISTINCT_KEY), caps.canDoCountAggregateDistinct ());
      addCapability ("Distinct", caps.canDoDistinct (), localize (L.DISTINCT_KEY), caps.canDoDistinct ());
      addCapability ("EmptyStringEvaluation", caps.canDoEmptyStringEvaluation (), localize (L.EMPTY_STRING_EVALUATION_KEY), caps.canDoEmptyStringEvaluation ());
      addCapability ("EqualityPredicate", caps.canDoEqualityPredicate (), localize (L.EQUALITY_PREDICATE_KEY), caps.canDoEqualityPredicate ());
      addCapability ("EqualityPredicateEvaluationOnBoundColumns", caps.canDoEqualityPredicateEvaluationOnBoundColumns (), localize (L.EQUALITY_PREDICATE_EVALUATION_ON_BOUND_COLUMNS_KEY), caps.canDoEqualityPredicateEvaluationOnBoundColumns ());
      addCapability ("FunctionEvaluation", caps.canDoFunctionEvaluation (), localize (L.FUNCTION_EVALUATION_KEY), caps.canDoFunctionEvaluation ());
      addCapability ("InPredicate", caps.canDoInPredicate (), localize (L.IN_PREDICATE_KEY), caps.canDoInPredicate ());
      addCapability ("Join", caps.canDoJoin (), localize (L.JOIN_KEY), caps.canDoJoin ());
      addCapability ("ForeignKeyJoin", caps.canDoForeignKeyJoin (), localize (L.FOREIGNKEY_JOIN_KEY), caps.canDoForeignKeyJoin ());
      addCapability ("LeftOuterJoin", caps.canDoLeftOuterJoin (), localize (L.LEFT_OUTER_JOIN_KEY), caps.canDoLeftOuterJoin ());
      addCapability ("LikePredicate", caps.canDoLikePredicate (), localize (L.LIKE_PREDICATE_KEY), caps.canDoLikePredicate ());
      addCapability ("MaxAggregate", caps.canDoMaxAggregate (), localize (L.MAX_AGGREGATE_KEY), caps.canDoMaxAggregate ());
      addCapability ("MaxAggregateDistinct", caps.canDoMaxAggregateDistinct (), localize (L.MAX_AGGREGATE_DISTINCT_KEY), caps.canDoMaxAggregateDistinct ());
      addCapability ("MinAggregate", caps.canDoMinAggregate (), localize (L.MIN_AGGREGATE_KEY), caps.canDoMinAggregate ());
      addCapability ("MinAggregateDistinct", caps.canDoMinAggregateDistinct (), localize (L.MIN_AGGREGATE_DISTINCT_KEY), caps.canDoMinAggregateDistinct ());
      addCapability ("NullPredicate", caps.canDoNullPredicate (), localize (L.NULL_PREDICATE_KEY), caps.canDoNullPredicate ());
      addCapability ("OrderBy", caps.canDoOrderBy (), localize (L.ORDER_BY_KEY), caps.canDoOrderBy ());
      addCapability ("OrderByStrings", caps.canDoOrderByStrings (), localize (L.ORDER_BY_STRINGS_KEY), caps.canDoOrderByStrings ());
      addCapability ("OuterJoin", caps.canDoOuterJoin (), localize (L.OUTER_JOIN_KEY), caps.canDoOuterJoin ());
      addCapability ("Project", caps.canDoProject (), localize (L.PROJECT_KEY), caps.canDoProject ());
      addCapability ("RightOuterJoin", caps.canDoRightOuterJoin (), localize (L.RIGHT_OUTER_JOIN_KEY), caps.canDoRightOuterJoin ());
      addCapability ("SumAggregate", caps.canDoSumAggregate (), localize (L.SUM_AGGREGATE_KEY), caps.canDoSumAggregate ());
      addCapability ("SumAggregateDistinct", caps.canDoSumAggregateDistinct (), localize (L.SUM_AGGREGATE_DISTINCT_KEY), caps.canDoSumAggregateDistinct ());
      addCapability ("Union", caps.canDoUnion (), localize (L.UNION_KEY), caps.canDoUnion ());
      addCapability ("UnionAll", caps.canDoUnionAll (), localize (L.UNION_ALL_KEY), caps.canDoUnionAll ());

      // Matches the level++ above so that the closing tag lines up with its opening tag.
      level--;
      closeTag ("operators", Indent.YES, Newline.YES);
   }

   /** Generate table capabilities. */
   private void addTableCapabilities (CapabilitiesImpl caps, Set<String> tableNames)
   {
      openTag ("tables", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      // The tables group, each table and each column carry the literal category "SCHEMA" instead
      // of a C constant.
      addAttribute (CATEGORY, "SCHEMA", Indent.NO, Newline.NO);
      addAttribute (LABEL, localize (L.TABLES_KEY), Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      level++;

      // For each table this writes an operator labelled with the table name, a Name property, the
      // supported table-level entries, and then one nested operator per column.
      for (String table : tableNames)
      {
         // Open table level
         openTag ("operator", Attribute.YES, Newline.NO);
         addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
         addAttribute (CATEGORY, "SCHEMA", Indent.NO, Newline.NO);
         // For example, if TABLE_KEY resolves to "Table", a table ORDERS gets the label "Table:
         // ORDERS".
         addAttribute (LABEL, localize (L.TABLE_KEY) + ": " + table, Indent.NO, Newline.NO);
         closeOpenTag (Newline.YES);
         // Written before level++ because addProperty adds its own one-level offset; the
         // capability entries that follow sit one level deeper than the table element.
         addProperty (NAME, table);
         level++;

         // Table-level entries go through addTableCapability, which writes nothing when the check
         // returns false.
         addTableCapability (table, "CountStar", caps.canDoCountStar (table), localize (L.COUNT_STAR_KEY), caps.canDoCountStar (table));
         addTableCapability (table, "MultipleAggregateFunction", caps.canDoMultipleAggregateFunction (table), localize (L.MULTIPLE_AGGREGATE_FUNCTION_KEY),
                             caps.canDoMultipleAggregateFunction (table));

         // get all columns names
         Set<String> columns = caps.availableCapabilities ().get (table);
         // The column names come from the same map, keyed by the current table.
         for (String column : columns)
         {
            // Open column level
            openTag ("operator", Attribute.YES, Newline.NO);
            addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
            addAttribute (CATEGORY, "SCHEMA", Indent.NO, Newline.NO);
            addAttribute (LABEL, localize (L.COLUMN_KEY) + ": " + column, Indent.NO, Newline.NO);
            closeOpenTag (Newline.YES);
            // Same Name property as for tables, carrying the column name.
            addProperty (NAME, column);
            level++;

            // The overload chosen for each line follows the return type of the caps check. Both
            // overloads skip unsupported results, so a column element can end up holding only its
            // Name property.
            addColumnCapability (table, column, "SAPRange", caps.canDoSAPRange (table, column), localize (L.SAP_RANGE_KEY), caps.canDoSAPRange (table, column));
            addColumnCapability (table, column, "GroupBy", caps.canDoGroupBy (table, column), localize (L.GROUP_BY_KEY), caps.canDoGroupBy (table, column));
            addColumnCapability (table, column, "OrderBy", caps.canDoOrderBy (table, column), localize (L.ORDER_BY_KEY), caps.canDoOrderBy (table, column));
            addColumnCapability (table, column, "AvgerageAggregate", caps.canDoAggregateFunction (Capabilities.Aggregate.AVG, false, table, column), localize (L.AVERAGE_AGGREGATE_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.AVG, false, table, column));
            addColumnCapability (table, column, "AvgerageAggregateDistinct", caps.canDoAggregateFunction (Capabilities.Aggregate.AVG, true, table, column),
                                 localize (L.AVERAGE_AGGREGATE_DISTINCT_KEY), caps.canDoAggregateFunction (Capabilities.Aggregate.AVG, true, table, column));
            addColumnCapability (table, column, "CountAggregate", caps.canDoAggregateFunction (Capabilities.Aggregate.COUNT, false, table, column), localize (L.COUNT_AGGREGATE_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.COUNT, false, table, column));
            addColumnCapability (table, column, "CountAggregateDistinct", caps.canDoAggregateFunction (Capabilities.Aggregate.COUNT, true, table, column),
                                 localize (L.COUNT_AGGREGATE_DISTINCT_KEY), caps.canDoAggregateFunction (Capabilities.Aggregate.COUNT, true, table, column));
            addColumnCapability (table, column, "MaxAggregate", caps.canDoAggregateFunction (Capabilities.Aggregate.MAX, false, table, column), localize (L.MAX_AGGREGATE_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.MAX, false, table, column));
            addColumnCapability (table, column, "MaxAggregateDistinct", caps.canDoAggregateFunction (Capabilities.Aggregate.MAX, true, table, column), localize (L.MAX_AGGREGATE_DISTINCT_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.MAX, true, table, column));
            addColumnCapability (table, column, "MinAggregate", caps.canDoAggregateFunction (Capabilities.Aggregate.MIN, false, table, column), localize (L.MIN_AGGREGATE_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.MIN, false, table, column));
            addColumnCapability (table, column, "MinAggregateDistinct", caps.canDoAggregateFunction (Capabilities.Aggregate.MIN, true, table, column), localize (L.MIN_AGGREGATE_DISTINCT_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.MIN, true, table, column));
            addColumnCapability (table, column, "SumAggregate", caps.canDoAggregateFunction (Capabilities.Aggregate.SUM, false, table, column), localize (L.SUM_AGGREGATE_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.SUM, false, table, column));
            addColumnCapability (table, column, "SumAggregateDistinct", caps.canDoAggregateFunction (Capabilities.Aggregate.SUM, true, table, column), localize (L.SUM_AGGREGATE_DISTINCT_KEY),
                                 caps.canDoAggregateFunction (Capabilities.Aggregate.SUM, true, table, column));

            // Each level-- here and below undoes the matching level++, in reverse order: the
            // column, then the table, then the tables group.
            level--;
            closeTag ("operator", Indent.YES, Newline.YES); // column
         }

         level--;
         closeTag ("operator", Indent.YES, Newline.YES); // table
      }

      level--;
      closeTag ("tables", Indent.YES, Newline.YES);
   }

   /** Generate miscellaneous capabilities. */
   private void addMiscCapabilities (Capabilities caps)
   {
      openTag ("miscellaneous", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      addAttribute (CATEGORY, C.CAPABILITY, Indent.NO, Newline.NO);
      addAttribute (LABEL, localize (L.MISC_KEY), Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      // Entries inside the miscellaneous group are written one level deeper than the group tag.
      level++;

      // Boolean settings such as cancel use the same always-written path as the operator entries.
      addCapability ("cancel", caps.canCancelQuery (), localize (L.CANCEL_KEY), caps.canCancelQuery ());
      // Numeric limits are turned into text with String.valueOf and go through the String
      // overload. For example, a limit of 250 gives the label "<localized text>: 250" and the
      // property text "250".
      addCapability ("maxValuesInInClause", localize (L.MAX_VALUES_IN_IN_CLAUSE_KEY), String.valueOf (caps.getMaxValuesInInClause ()));
      addCapability ("maxLevelOfFunctionNesting", localize (L.MAX_LEVEL_OF_FUNCTION_NESTING_KEY), String.valueOf (caps.getMaxLevelOfFunctionNesting ()));
      addCapability ("semiJoinMaxQueries", localize (L.SEMI_JOIN_MAX_QUERIES_KEY), String.valueOf (caps.getSemiJoinMaxQueries ()));
      addCapability ("semiJoinTempTableMinCardinality", localize (L.SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY_KEY), String.valueOf (caps.getSemiJoinTempTableMinCardinality ()));
      addCapability ("semiJoinTempTableMaxCardinality", localize (L.SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY_KEY), String.valueOf (caps.getSemiJoinTempTableMaxCardinality ()));
      // Passed through unchanged; the only three-argument overload takes Strings, so this getter's
      // result is already a String.
      addCapability ("semiJoinExecutionStrategies", localize (L.SEMI_JOIN_EXECUTION_STRATEGY_KEY), caps.getSemiJoinExecutionStrategies ());
      addCapability ("shareConcurrentStatements", caps.canShareConcurrentStatements (), localize (L.SUPPORTS_SHARING_CONCURRENT_STATEMENTS_KEY),
                     caps.canShareConcurrentStatements ());
      addCapability ("supportsTemporaryTables", caps.supportsTempTables (), localize (L.SUPPORTS_TEMPORARY_TABLES_KEY), caps.supportsTempTables ());
      addCapability ("enableUpdateQueries", caps.allowsUpdateQueries (), localize (L.ALLOWS_UPDATE_QUERIES_KEY), caps.allowsUpdateQueries ());
      addCapability ("enableTemporaryTableQueries", caps.allowsTempTableQueries (), localize (L.ALLOWS_TEMPORARY_TABLE_QUERIES_KEY), caps.allowsTempTableQueries ());

      // Matches the level++ after the group tag, restoring the group's own level before it closes.
      level--;
      closeTag ("miscellaneous", Indent.YES, Newline.YES);
   }

   /** Add operator capability. */
   private void addCapability (String name, String label, String value)
   {
      // For String values the category is always CAPABILITY rather than a support level.
      openTag ("operator", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      addAttribute (CATEGORY, C.CAPABILITY, Indent.NO, Newline.NO);
      // The value appears twice: appended to the label attribute here and again as the property
      // text below.
      addAttribute (LABEL, label + ": " + value, Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      // The property is labelled with the localized label, not with the NAME constant.
      addProperty (label, value);
      closeTag ("operator", Indent.YES, Newline.YES);
   }

   /** Add operator capability. */
   private void addCapability (String name, boolean value, String label, boolean support)
   {
      // Always writes the entry. A true support gives CAPABILITY_TRUE with the SUPPORTED_KEY text,
      // and false gives CAPABILITY_FALSE with the NOT_SUPPORTED_KEY text.
      openTag ("operator", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      addAttribute (CATEGORY, getCategory (support), Indent.NO, Newline.NO);
      addAttribute (LABEL, label, Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      // The category is recomputed from the same flag, so the property text always agrees with the
      // category attribute.
      addProperty (label, getSupportAsString (getCategory (support)));
      closeTag ("operator", Indent.YES, Newline.YES);
   }

   /** Add table capability. */
   private void addTableCapability (String tableName, String name, boolean value, String label, boolean support)
   {
      // Unlike the operator-level path, this returns without writing anything when the check is
      // false, so a table lists only its supported features.
      if (!support)
         return;

      // From here on support is true, so the category is always CAPABILITY_TRUE and the text is
      // always the SUPPORTED_KEY message.
      openTag ("operator", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      addAttribute (CATEGORY, getCategory (support), Indent.NO, Newline.NO);
      addAttribute (LABEL, label, Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      addProperty (label, getSupportAsString (getCategory (support)));
      closeTag ("operator", Indent.YES, Newline.YES);
   }

   /** Add column capability. */
   private void addColumnCapability (String tableName, String columnName, String name, boolean value, String label, boolean support)
   {
      // Unsupported column features are skipped in the same way, so only supported ones are
      // listed.
      if (!support)
         return;

      openTag ("operator", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      addAttribute (CATEGORY, getCategory (support), Indent.NO, Newline.NO);
      addAttribute (LABEL, label, Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      addProperty (label, getSupportAsString (getCategory (support)));
      closeTag ("operator", Indent.YES, Newline.YES);
   }

   /** Add column capability. */
   private void addColumnCapability (String tableName, String columnName, String name, Capabilities.Support value, String label, Capabilities.Support support)
   {
      // Only NO is skipped. FULL is written as supported, and any other Support value is written
      // as untrusted with the UNTRUSTED_KEY text.
      if (support == Capabilities.Support.NO)
         return;

      openTag ("operator", Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.DETAIL, Indent.NO, Newline.NO);
      // A null support passes the NO check above but makes the switch in getCategory throw a
      // NullPointerException.
      addAttribute (CATEGORY, getCategory (support), Indent.NO, Newline.NO);
      addAttribute (LABEL, label, Indent.NO, Newline.NO);
      closeOpenTag (Newline.YES);
      addProperty (label, getSupportAsString (getCategory (support)));
      closeTag ("operator", Indent.YES, Newline.YES);
   }

   /** Add a <property /> element. */
   private void addProperty (String label, Object text)
   {
      // Nests the property one level inside the element it follows. The decrement at the end
      // leaves the caller's level unchanged.
      level++;

      openTag (T.PROPERTY.lowerCase (), Attribute.YES, Newline.NO);
      addAttribute (TYPE, T.PROPERTY, Indent.NO, Newline.NO);
      addAttribute (LABEL, label, Indent.NO, Newline.NO);
      // A closeOpenTag without a newline, followed by a closeTag without indentation, keeps the
      // whole property on one line, as in <property ...>text</property>.
      closeOpenTag (Newline.NO);
      // String.valueOf turns a null text into the string "null" instead of throwing.
      addPCDATA (String.valueOf (text));
      closeTag (T.PROPERTY.lowerCase (), Indent.NO, Newline.YES);

      level--;
   }

   /** Return the support level category. */
   private C getCategory (boolean support)
   {
      // The boolean form yields only TRUE or FALSE, never CAPABILITY_UNTRUSTED.
      if (support)
         return C.CAPABILITY_TRUE;
      else
         return C.CAPABILITY_FALSE;
   }

   /** Return the support level category. */
   private C getCategory (Capabilities.Support support)
   {
      // Switching on a null enum throws a NullPointerException.
      switch (support)
      {
         case FULL:
            return C.CAPABILITY_TRUE;
         case NO:
            return C.CAPABILITY_FALSE;
         // Every Support constant other than FULL and NO lands here.
         default:
            return C.CAPABILITY_UNTRUSTED;
      }
   }

   /** Return the support level as string. */
   private String getSupportAsString (C category)
   {
      // All callers pass a getCategory result, so CAPABILITY never reaches this switch; the
      // default branch handles CAPABILITY_UNTRUSTED.
      switch (category)
      {
         case CAPABILITY_FALSE:
            return localize (L.NOT_SUPPORTED_KEY);
         case CAPABILITY_TRUE:
            return localize (L.SUPPORTED_KEY);
         default:
            return localize (L.UNTRUSTED_KEY);
      }
   }
}
