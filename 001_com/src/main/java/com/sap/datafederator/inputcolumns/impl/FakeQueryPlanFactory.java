/*
 * Implements the QueryPlanFactory interface with methods that build nothing. Every method ignores
 * its arguments and returns null. This holds whether it would make an executable operator, a
 * submitable operator, a procedure call or a prepared submit. No fields are kept, so there is no
 * shared state and no call order to respect. None of the methods throws, although each declares
 * LeSelectException.
 */
package com.sap.datafederator.inputcolumns.impl;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.PreparedSubmit;
import com.torvevia.datafederator.server.engine.executor.SubmitableNode;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.List;

/**
 * Holds no fields and has only the default constructor, so every instance behaves the same.
 */
public class FakeQueryPlanFactory implements QueryPlanFactory {
		/**
		 * Neither the execution source, the parameter set nor the exists-marker and
		 * retained-column arrays are read; null comes back even when they are null.
		 */
		public QueryPlan genExecutableSubmit(Source executionSource,
				QueryPlan bp, QueryParameterSet parameters, int[] withExistsMarker,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Update variant of the submit above; it likewise discards the source, the plan and the
		 * retained columns.
		 */
		public QueryPlan genExecutableSubmitUpdate(Source executionSource,
				QueryPlan bp, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Same arguments as genExecutableSubmit and the same null result; nothing is started
		 * asynchronously.
		 */
		public QueryPlan genExecutableAsyncSubmit(Source executionSource,
				QueryPlan bp, QueryParameterSet parameters, int[] withExistsMarker,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * bp is not wrapped in any scheduler; the result is null.
		 */
		public QueryPlan genExecutableScheduler(QueryPlan bp,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * The expression tree is never inspected, so an empty or null tree changes nothing.
		 */
		public QueryPlan genExecutableFilter(QueryPlan bp, ExpressionTree eTree,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * No plan is built from the expression tree here either.
		 */
		public QueryPlan genExecutablePrune(QueryPlan bp, ExpressionTree eTree,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * columnsToRetain is unused, so any indexes, even out of range, give null.
		 */
		public QueryPlan genExecutableProject(QueryPlan bp, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * The array of expression trees may have any length, including zero; none is read.
		 */
		public QueryPlan genExecutableEvaluate(QueryPlan bp, ExpressionTree[] eTrees,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Collations and LOB exception columns go unread and no distinct plan is made.
		 */
		public QueryPlan genExecutableDistinct(QueryPlan bp, int[] columnsToAggregate,
				int[] columnsTypeExceptionForLob, Collation[] collations,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * The lengths of columnsToSortOrGroup and columnsOrder are never compared, since neither
		 * array is read.
		 */
		public QueryPlan genExecutableOrderBy(QueryPlan bp,
				int[] columnsToSortOrGroup, boolean[] columnsOrder,
				int[] columnsTypeExceptionForLob, Collation[] collations,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * No aggregate is computed, whatever codes sqlAggregatesWithoutGroupBy holds.
		 */
		public QueryPlan genExecutableAggregate(QueryPlan bp,
				int[] columnsToAggregate, int[] sqlAggregatesWithoutGroupBy,
				boolean[] withDistinct, int[] columnsTypeExceptionForLob,
				Collation[] collations,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Ordered counterpart of genExecutableAggregate, with identical parameters and the same
		 * null result.
		 */
		public QueryPlan genExecutableOrderedAggregate(QueryPlan bp,
				int[] columnsToAggregate, int[] sqlAggregatesWithoutGroupBy,
				boolean[] withDistinct, int[] columnsTypeExceptionForLob,
				Collation[] collations,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Both collation arrays, collationsAgg and collationsGB, are ignored along with the
		 * grouping columns.
		 */
		public QueryPlan genExecutableGroupByAggregate(QueryPlan bp,
				int[] columnsToAggregate, int[] sqlAggregatesWithGroupBy,
				boolean[] withDistinct, Collation[] collationsAgg, int[] columnsToGroup,
				Collation[] collationsGB, int[] columnsTypeExceptionForLob,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}
				
		/**
		 * Mirrors genExecutableGroupByAggregate parameter for parameter and also returns null.
		 */
		public QueryPlan genExecutableOrderedGroupByAggregate(QueryPlan bp,
				int[] columnsToAggregate, int[] sqlAggregatesWithGroupBy,
				boolean[] withDistinct, Collation[] collationsAgg, int [] columnsToGroup,
				Collation[] collationsGB, int[] columnsTypeExceptionForLob, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * The two-dimensional column, order and collation arrays are never indexed, so rows of
		 * differing lengths raise no error.
		 */
		public QueryPlan genExecutableAnalyticPartitionBy(QueryPlan bp,
				short[] analyticFunctions, Collation[] collationsAgg,
				int[][] columnsToAggregate, int[][] columnsToPartition,
				Collation[][] collationPB, int[][] columnsToOrder,
				boolean[][] columnsOrder, Collation[][] collationsOB,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Any number of plans in bps, including none, gives null, and withDistinct has no effect.
		 */
		public QueryPlan genExecutableUnion(QueryPlan[] bps, boolean withDistinct,
				int[] columnsTypeExceptionForLob, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * actionType is not interpreted, so any int is accepted.
		 */
		public QueryPlan genExecutableOrderedSet(int actionType, QueryPlan[] bps,
				int[] columnsToOrder, 
				boolean[] columnsOrder, int[] columnsTypeExceptionForLob,
				Collation[] orderByCollation, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Neither op nor ip is read, storeOp has no effect, and the join condition is ignored.
		 */
		public QueryPlan genExecutableNestedLoopJoin(QueryPlan op, QueryPlan ip,
				boolean storeOp, ExpressionTree eTree, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * The source and columnsBindings are ignored along with both plans.
		 */
		public QueryPlan genExecutableBindJoin(QueryPlan op, Source source, QueryPlan ip,
				int[] columnsBindings, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * The two key arrays are never checked for equal length, and no hash table is built.
		 */
		public QueryPlan genExecutableHashJoin(QueryPlan bp, QueryPlan pp,
				int[] columnsToAggregate1, int[] columnsToAggregate2,
				int[] columnsTypeExceptionForLob, Collation[] joinCollations, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * resultCardinality and isUnique carry no weight; any cardinality, even zero or negative,
		 * gives null.
		 */
		public QueryPlan genExecutableMergeJoin(QueryPlan bp, QueryPlan pp,
				int[] columnsJoinBuild, int[] columnsJoinProbe,
				boolean[] columnsOrder, int[] columnsTypeExceptionForLob, 
				Collation[] joinCollations,
				int[] columnsToRetain, int resultCardinality, boolean isUnique)
				throws LeSelectException {
			return null;
		}

		/**
		 * Takes the same arguments as the nested loop join above and returns null.
		 */
		public QueryPlan genExecutableFullOuterJoin(QueryPlan op, QueryPlan ip,
				boolean storeOp, ExpressionTree eTree, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * pBuild and pProb are not read; the join keys and collations are ignored.
		 */
		public QueryPlan genExecutableHashOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				int[] columnsTypeExceptionForLob, Collation[] joinCollations,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Whatever isTemporary and isUpdatable hold, nothing is stored.
		 */
		public QueryPlan genExecutableStore(QueryPlan bp,
				int[] columnsTypeExceptionForLob, boolean isTemporary,
				boolean isUpdatable) throws LeSelectException {
			return null;
		}

		/**
		 * No cache is created for bp, and isUpdatable is unused.
		 */
		public QueryPlan genExecutableCache(QueryPlan bp,
				int[] columnsTypeExceptionForLob, boolean isUpdatable)
				throws LeSelectException {
			return null;
		}

		/**
		 * cacheId is a boxed Integer that is never unboxed, so null does no harm.
		 */
		public QueryPlan genExecutableMultiAccessCache(QueryPlan bp,
				int[] columnsTypeExceptionForLob, Integer cacheId)
				throws LeSelectException {
			return null;
		}

		/**
		 * First of two overloads of this name; it takes a plan and returns null without reading
		 * it.
		 */
		public QueryPlan genExecutableMultiAccessReference(QueryPlan bp,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Second overload, taking a primitive cache id with column types, sizes and scales; none
		 * is read.
		 */
		public QueryPlan genExecutableMultiAccessReference(int cacheId,
				int[] columnTypes, int[] columnSizes, int []columnScales, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * lobColumns is unused, and no empty plan is produced, only null.
		 */
		public QueryPlan genExecutableEmpty(QueryPlan bp, int[] lobColumns)
				throws LeSelectException {
			return null;
		}

		/**
		 * The preserved plan, the restricted plan, the restricted source and the bindings are all
		 * ignored.
		 */
		public QueryPlan genExecutableLeftBindOuterJoin(QueryPlan pPreserved,
				Source sourceRestricted, QueryPlan pRestricted,
				int[] columnsBindings, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * restrictions is never evaluated.
		 */
		public QueryPlan genExecutableLeftOuterJoin(QueryPlan pPreserved,
				QueryPlan pAddNull, boolean storeOp, ExpressionTree restrictions,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Same parameters as the left outer join and the same null result.
		 */
		public QueryPlan genExecutableRightOuterJoin(QueryPlan pPreserved,
				QueryPlan pAddNull, boolean storeOp, ExpressionTree restrictions,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * maxNbDistinct limits nothing because nothing is computed.
		 */
		public QueryPlan genExecutablePartialDistinct(QueryPlan bp,
				int[] columnsToDistinct, int[] columnsTypeForException,
				Collation[] collations, int[] columnsToRetain, int maxNbDistinct)
				throws LeSelectException {
			return null;
		}

		/**
		 * The fact plan, the dimension plans, the fkDims and keyDims arrays, the strategies and
		 * the count limits are all ignored.
		 */
		public QueryPlan genExecutablePartialSemiJoin(QueryPlan planFact,
				QueryPlan[] planDims, int[][] fkDims, int[][] keyDims,
				Collation collation, SemiJoinStrategy[] strategies, int maxQueryCount,
				int maxValuePerBinding, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Adds maxValuePerDistinct to the partial semi join arguments; the extra array is ignored
		 * like the rest.
		 */
		public QueryPlan genExecutablePartialDistinctAndSemiJoin(QueryPlan planFact,
				QueryPlan[] planDims, int[][] fkDims, int[][] keyDims,
				Collation collation, SemiJoinStrategy[] strategies, int maxQueryCount,
				int maxValuePerBinding, int[] maxValuePerDistinct, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * The table metadata and the column name, type, size and scale arrays are not read, so
		 * differing lengths raise nothing.
		 */
		public QueryPlan genSubmitableScan(TableMetaData table,
				String[] columnNames, int[] columnTypes,
				int[] columnTypeSizes, int[] columnTypeScales, 
				int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * The native query string is neither parsed nor sent anywhere.
		 */
		public QueryPlan genSubmitableNativeUpdateQuery(String nativeQuery,
				String[] outputColumnNames, int[] outputColumnTypes, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * Returns null, like genExecutableProject.
		 */
		public QueryPlan genSubmitableProject(QueryPlan bp, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * No distinct plan is formed from columnsToAggregate.
		 */
		public QueryPlan genSubmitableDistinct(QueryPlan bp, int[] columnsToAggregate,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Unlike genExecutableOrderBy, this takes no collations or LOB columns; it too returns
		 * null.
		 */
		public QueryPlan genSubmitableOrderBy(QueryPlan bp, int[] columnsToSortOrGroup,
				boolean[] columnsOrder, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * isOrdered does not change the result, which is null either way.
		 */
		public QueryPlan genSubmitableAggregate(QueryPlan bp, int[] columnsToAggregate,
				int[] sqlAggregatesWithoutGroupBy, boolean[] withDistinct,
				int[] columnsToRetain, boolean isOrdered) throws LeSelectException {
			return null;
		}

		/**
		 * Grouping columns and aggregate codes are unused, whatever isOrdered holds.
		 */
		public QueryPlan genSubmitableGroupByAggregate(QueryPlan bp,
				int[] columnsToAggregate, int[] sqlAggregatesWithoutGroupBy,
				boolean[] withDistinct, int[] columnsToGroup, int[] columnsToRetain, 
				boolean isOrdered)
				throws LeSelectException {
			return null;
		}

		/**
		 * Drops the collation arrays of the executable form; all arguments are ignored.
		 */
		public QueryPlan genSubmitableAnalyticPartitionBy(QueryPlan bp,
				short[] analyticFunctions, int[][] columnsToAggregate,
				int[][] columnsToPartition, int[][] columnsToOrder,
				boolean[][] columnsOrder, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * isHaving makes no difference; null is returned for either value.
		 */
		public QueryPlan genSubmitableFilter(QueryPlan bp, ExpressionTree eTree,
				int[] columnsToRetain, boolean isHaving) throws LeSelectException {
			return null;
		}

		/**
		 * Expression trees are not evaluated; an empty or non-empty array gives null alike.
		 */
		public QueryPlan genSubmitableEvaluate(QueryPlan bp, ExpressionTree[] eTrees,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * actionType, withDistinct and the input plans are all unused.
		 */
		public QueryPlan genSubmitableSetOperator(QueryPlan[] bps, int actionType,
				boolean withDistinct, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Ignores both plans and both key arrays.
		 */
		public QueryPlan genSubmitableHashJoin(QueryPlan bp, QueryPlan pp,
				int[] columnsToAggregate1, int[] columnsToAggregate2,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Same join arguments as the executable merge join, minus LOB columns and collations.
		 */
		public QueryPlan genSubmitableMergeJoin(QueryPlan bp, QueryPlan pp,
				int[] columnsJoinBuild, int[] columnsJoinProbe, boolean[] columnsOrder,
				int[] columnsToRetain, int resultCardinality, boolean isUnique)
				throws LeSelectException {
			return null;
		}
		
		/**
		 * Nothing is stored, and columnsToRetain is unused.
		 */
		public QueryPlan genSubmitableStore(QueryPlan bp, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}
		
		/**
		 * No empty plan is built from bp.
		 */
		public QueryPlan genSubmitableEmpty(QueryPlan bp, int[] columnsToRetain)
		throws LeSelectException {
			return null;
		}
		
		/**
		 * receivedParameterIndexes is never read, so out-of-range indexes cause no error.
		 */
		public QueryPlan genSubmitableBindAccess(QueryPlan bp,
				int[] receivedParameterIndexes, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * Neither pBuild nor pProb is touched.
		 */
		public QueryPlan genSubmitableHashOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Same five arguments as the executable left bind outer join, and the same null result.
		 */
		public QueryPlan genSubmitableLeftBindOuterJoin(QueryPlan pPreserved,
				Source sourceRestricted, QueryPlan pRestricted,
				int[] columnsBindings, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * storeOp and eTree are ignored along with op and ip.
		 */
		public QueryPlan genSubmitableNestedLoopJoin(QueryPlan op, QueryPlan ip,
				boolean storeOp, ExpressionTree eTree, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * pPreserved, pAddNull and restrictions are unused.
		 */
		public QueryPlan genSubmitableLeftOuterJoin(QueryPlan pPreserved,
				QueryPlan pAddNull, boolean storeOp, ExpressionTree restrictions,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Same ignored arguments and null result as the method above.
		 */
		public QueryPlan genSubmitableRightOuterJoin(QueryPlan pPreserved,
				QueryPlan pAddNull, boolean storeOp, ExpressionTree restrictions,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * All five arguments are discarded.
		 */
		public QueryPlan genSubmitableFullOuterJoin(QueryPlan op, QueryPlan ip,
				boolean storeOp, ExpressionTree eTree, int[] columnsToRetain)
				throws LeSelectException {
			return null;
		}

		/**
		 * preserveBuildSide has no effect whether true or false.
		 */
		public QueryPlan genExecutableHashFullOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				boolean preserveBuildSide, int[] columnsTypeExceptionForLob, 
				Collation[] joinCollations,
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Key arrays, collations and LOB columns are ignored.
		 */
		public QueryPlan genExecutableHashLeftOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				boolean preserveBuildSide, int[] columnsTypeExceptionForLob, Collation[] joinCollations, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Identical parameters to the hash left outer join and the same null result.
		 */
		public QueryPlan genExecutableHashRightOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				boolean preserveBuildSide, int[] columnsTypeExceptionForLob, 
				Collation[] joinCollations, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * isPPOuter, the ordered columns and their order flags are never read.
		 */
		public QueryPlan genExecutableHashJoinOrderPreserving(QueryPlan bp, QueryPlan pp,
				boolean isPPOuter, int[] columnsJoinBuild, int[] columnsJoinProbe,
				int[] orderedColumns, boolean[] orderedColumnsOrder,
				int[] columnsTypeExceptionForLob, Collation[] joinCollations, 
				Collation[] columnsCollation, int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Takes no collations; every argument is ignored.
		 */
		public QueryPlan genSubmitableHashFullOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				boolean preserveBuildSide, int[] columnsTypeExceptionForLob, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Left variant of the submitable hash outer joins; returns null.
		 */
		public QueryPlan genSubmitableHashLeftOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				boolean preserveBuildSide, int[] columnsTypeExceptionForLob, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Right variant of the submitable hash outer joins; returns null.
		 */
		public QueryPlan genSubmitableHashRightOuterJoin(QueryPlan pBuild,
				QueryPlan pProb, int[] columnsJoinBuild, int[] columnsJoinProbe,
				boolean preserveBuildSide, int[] columnsTypeExceptionForLob, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

		/**
		 * Neither the ordering columns nor isPPOuter affect the null result.
		 */
		public QueryPlan genSubmitableHashJoinOrderPreserving(QueryPlan bp,
				QueryPlan pp, boolean isPPOuter, int[] columnsJoinBuild,
				int[] columnsJoinProbe, int[] orderedColumns, boolean[] orderedColumnsOrder, 
				int[] columnsToRetain) throws LeSelectException {
			return null;
		}

      @Override
      public QueryPlan genSubmitableOrderedSetOperator(QueryPlan[] bps,
            int actionType, int[] columnsToOrder, boolean[] columnsOrder,
            int[] columnsToRetain) throws LeSelectException
      {
         return null;
      }

      /**
       * Grouping and aggregate arrays go unread.
       */
      @Override
      public QueryPlan genSubmitableOrderedGroupByAggregate(QueryPlan bp,
            int[] columnsToAggregate, int[] sqlAggregatesWithGroupBy,
            boolean[] withDistinct, int[] columnsToGroup,
            int[] columnsTypeExceptionForLob, int[] columnsToRetain)
            throws LeSelectException
      {
         return null;
      }

      /**
       * arguments is a varargs array, so callers may pass zero or more ProcedureArgument values;
       * they and the signature are ignored.
       */
      @Override
      public QueryPlan getExecutableProcedure(ProcedureSignature signature,
            ProcedureArgument... arguments) throws LeSelectException
      {
         return null;
      }

      /**
       * The only method returning PreparedSubmit rather than QueryPlan; the context, source and
       * node are unused.
       */
      @Override
      public PreparedSubmit genExecutablePreparedSubmit(ServerQueryContext serverQueryContext, Source source,
          SubmitableNode submitableNode, int[] columnsTypeForException) throws LeSelectException
      {
         return null;
      }

      /**
       * The parameter list and the column descriptors, float2numeric included, are not read.
       */
      @Override
      public QueryPlan genSubmitableNativeSelectQuery(String query,
            List<ExpressionNode> parameters, String[] columnNames, int[] columnTypes,
            int[] columnLengths, int[] columnScales, int[] float2numeric)
            throws LeSelectException
      {
         return null;
      }

}
