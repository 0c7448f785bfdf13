/*
 * Builds the report record for a star semi-join from the optimizer's star semi-join node. For each
 * dimension, the constructor looks up the dimension's cache node to read its statistics, pairs
 * dimension keys with fact keys into join-key entries carrying distinct-value counts, and stores
 * the cache operator id. It also records one strategy entry per optimizer strategy. After operands
 * are attached, computeBottomUpInfo links every strategy entry to the first operand, while
 * getFactOp returns the last operand.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.SemiJoinImpl;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;
import com.torvevia.datafederator.server.engine.planinfo.info.DimensionInfo;
import com.torvevia.datafederator.server.engine.planinfo.info.JoinKeyInfo;
import com.torvevia.datafederator.server.engine.planinfo.info.SemiJoinStrategyInfo;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StarSemiJoinOp extends AbstractOp
{
    private List<SemiJoinStrategyInfo> strategyInfos;

    private List<DimensionInfo> dimensionInfos;

    /**
     * Stays 0 until setMaxExecutionCount is called, and strategyNames stays null until its setter
     * is called; the constructor sets neither.
     */
    private long maxExecutionCount;
    
    private String strategyNames;

    public StarSemiJoinOp(AnnotatedPlan plan, PlanNodeCQGNodeImpl node)
            throws LeSelectException
    {
        super(plan, node);
        StarSemiJoinNodeImpl optimizerSemijoin = (StarSemiJoinNodeImpl) node
                .getPlanNode();
        List<SemiJoinImpl> dimensions = optimizerSemijoin.getSemiJoinList();
        dimensionInfos = new ArrayList<DimensionInfo>(dimensions.size());
        // Cache nodes are keyed by cache id, so each dimension's cache id must have an entry here,
        // or the getAnnotation call on the returned null throws NullPointerException.
        Map<Integer, CQGNode> cacheMap = node.getCQG().getCacheNodesMap();
        for (SemiJoinImpl dimension : dimensions)
        {
            Integer dimId = dimension.getDimension().getCacheId();
            CQGNode cache = cacheMap.get(dimId);
            StatisticsAnnotation anno = (StatisticsAnnotation)cache.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
            
            DimensionInfo dimensionInfo = new DimensionInfo();
           dimensionInfo.setCardinality(128);
            PlanCacheReferenceVariable[] dimKeys = dimension.getDimKeys();
            PlanVariable[] factKeys = dimension.getFactKeys();
            // Dimension keys and fact keys are paired by index, so factKeys needs at least as many
            // entries as dimKeys; for example, dims [d.a, d.b] with facts [f.x, f.y] give the
            // pairs (d.a, f.x) and (d.b, f.y).
            List<JoinKeyInfo> joinKeyList = new ArrayList<JoinKeyInfo>(
                    dimKeys.length);
            for (int k = 0; k < dimKeys.length; ++k)
            {
                JoinKeyInfo joinKey = new JoinKeyInfo();
                PlanCacheReferenceVariable refVar = dimKeys[k];
                PlanVariable cacheReference = refVar.getCacheReference();
                joinKey.setLeftColumn(cacheReference.toSQLString());
                joinKey.setRightColumn(factKeys[k].toSQLString());
                joinKeyList.add(joinKey);
                // The distinct-value count is looked up in the dimension cache's statistics by the
                // cache reference variable, not by the reference wrapper refVar.
                joinKey.setLeftNumberDistinctValues(anno.getNbOfDistinctValues(cacheReference));
            }
            dimensionInfo.setJoinKeyList(joinKeyList);
            // Stores the dimension cache node's operator id so the report can point this dimension
            // at that cache operator.
            String cacheId = AnnotatedPlan.generateOperatorId(dimension.getDimension().getCacheNode());
            dimensionInfo.setCacheRef(cacheId);
            dimensionInfos.add(dimensionInfo);
        }
        strategyInfos = new ArrayList<SemiJoinStrategyInfo>();
        // Each optimizer strategy becomes one entry, named by its toString; the entry's source
        // query is filled in later by computeBottomUpInfo.
        for (SemiJoinStrategy strategy : optimizerSemijoin.getStrategies())
        {
            SemiJoinStrategyInfo info = new SemiJoinStrategyInfo();
            info.setName(strategy.toString());
            // TODO use the correct value when needed
            info.setExecutionCount(777);
            strategyInfos.add(info);
        }
    }

    /**
     * Must run after operands are set, because the first operand is cast to SourceQueryOp; any
     * other operator type there throws ClassCastException, and an empty operand list throws
     * IndexOutOfBoundsException.
     */
    public void computeBottomUpInfo()
    {
        for (SemiJoinStrategyInfo info : strategyInfos)
        {
            info.setSourceQuery((SourceQueryOp) getOperands().get(0));
        }
    }

    public void accept(PlanVisitor visitor)
    {
        visitor.visit(this);
    }

    public Type getType()
    {
        return Type.SEMIJOIN;
    }

    public List<SemiJoinStrategyInfo> getStrategyInfos()
    {
        return strategyInfos;
    }

    public void setStrategyInfos(List<SemiJoinStrategyInfo> strategyInfos)
    {
        this.strategyInfos = strategyInfos;
    }

    public List<DimensionInfo> getDimensionInfos()
    {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos)
    {
        this.dimensionInfos = dimensionInfos;
    }

    public void setMaxExecutionCount(long maxExecutionCount)
    {
        this.maxExecutionCount = maxExecutionCount;
    }

    public long getMaxExecutionCount()
    {
        return maxExecutionCount;
    }
    
    public String getStrategyNames()
    {
    	return strategyNames;
    }
    
    public void setStrategyNames(String strategyNames)
    {
    	this.strategyNames = strategyNames;
    }

    /**
     * The fact side is taken from the last operand, while computeBottomUpInfo reads the first;
     * with a single operand, both refer to the same object.
     */
    public SemiJoinFactOp getFactOp() {
        List<AbstractOp> operands = getOperands();
        return (SemiJoinFactOp)operands.get(operands.size()-1);
    }
}
