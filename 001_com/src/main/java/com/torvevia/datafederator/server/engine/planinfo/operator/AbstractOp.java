package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependencyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;
import com.torvevia.datafederator.server.engine.planinfo.info.KeyInfo;
import com.torvevia.datafederator.server.engine.planinfo.info.MetadataInfo;
import com.torvevia.datafederator.server.engine.planinfo.info.TableStatisticInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every operator node in an annotated plan; each node keeps its operands, a back link to
 * its parent and metadata and statistics read from the CQG node it was built from.
 */
public abstract class AbstractOp {

    /**
     * Kinds of operators that can appear in an annotated plan.
     */
    
    public enum Type {

        AGGREGATION,
        
        GROUP_BY_AGGREGATION,
        
        CALCULATION,
        
        UNION,
        
        SOURCE_QUERY,

        // Semi join
        SEMIJOIN,
        
        // Bind join
        BIND_JOIN,
        
        FULL_OUTER_JOIN,
        
        /** Generated cache operation in the plan */
        CACHE,
        
        /** Operation that references an existing cache */ 
        CACHE_REFERENCE,
        
        /** generic operators coming from cqg types that have no display mapping */
        GENERIC,
        
        ORDER_BY,
    }
    
    
    private AnnotatedPlan plan;

    private String id;

    private AbstractOp parent;

    private List<AbstractOp> operands;

    private MetadataInfo metadataInfo;

    private TableStatisticInfo statisticInfo;

    // Lazily computed, flattened list of the source subqueries below this operator
    protected List<SourceQueryOp> sourceSubQueries;

    /**
     * Reads the projected-variable, dependency, key and statistics annotations from the node; the
     * id comes from the node, so operators built from the same node share an id.
     */
    public AbstractOp(AnnotatedPlan plan, CQGNode node) {

        this.plan = plan;
        this.id = AnnotatedPlan.generateOperatorId(node);
        this.operands = new ArrayList<AbstractOp>();
 
        this.metadataInfo = new MetadataInfo(
                (ProjectedVarAnnotation) node.getAnnotation(CQGAnnotationType.PROJECTED_VARS),
                (VariableDependencyAnnotation) node.getAnnotation(CQGAnnotationType.VAR_DEPENDENCY),
                (KeyAnnotation) node.getAnnotation(CQGAnnotationType.KEY));
        
        this.statisticInfo = new TableStatisticInfo(
                (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION));
        
    }
    
    
    /**
     * Appends in list order and points each operand's parent at this operator, overwriting any
     * earlier parent.
     */
    public void addOperands(List<AbstractOp> operands) {
        this.operands.addAll(operands);
        for (AbstractOp operand : operands) {
            operand.setParent(this);
        }
    }
    
    
    public void addOperand(AbstractOp operand) {
        this.operands.add(operand);
        operand.setParent(this);
    }
    
    
    /**
     * Returns the live list, so changes made by callers are seen here and skip the parent link set
     * by addOperand.
     */
    public List<AbstractOp> getOperands() {
        return this.operands;
    }
    
    
    public KeyInfo getKeyInfo() {
        return this.metadataInfo.getKeyInfo();
    }
    
    
    public MetadataInfo getMetadataInfo() {
        return this.metadataInfo;
    }
    
    
    public void setStatisticInfo(TableStatisticInfo statisticInfo) {
        this.statisticInfo = statisticInfo;
    }
    
    
    public TableStatisticInfo getStatisticInfo() {
        return this.statisticInfo;
    }
    
    
    /**
     * Gets operator type
     * @return Type
     */
    public abstract Type getType();

    /**
     * Gets operator id
     */
    public String getId() {
        return this.id;
    }
    
    
    /**
     * Gets all source queries below this operator, collected from the
     * operands on first call and cached afterwards.
     * 
     * @return list of source subqueries
     */
    public List<SourceQueryOp> getSourceSubQueryList() {
        // Filled once and never rebuilt, so operands added after the first call are not reflected.
        // A leaf with no operands yields an empty list unless a subclass fills the field.
        if (this.sourceSubQueries == null) {
            this.sourceSubQueries = new ArrayList<SourceQueryOp>();
            for (AbstractOp opValue : this.operands) {
                this.sourceSubQueries.addAll(opValue.getSourceSubQueryList());
            }
        }
        return this.sourceSubQueries;
    }
    
    
    /**
     * Accepts a plan visitor
     * @param visitor the plan visitor
     */
    public abstract void accept(PlanVisitor visitor);
    
    
    /**
     * Sets the parent
     * @param parent the new parent
     */
    public void setParent(AbstractOp parent) {
        this.parent = parent;
    }
    
    
    /**
     * Gets the parent
     * @return the parent
     */
    public AbstractOp getParent() {
        return this.parent;
    }


    @Override
    public String toString() {
        return this.id;
    }
    
    
    public AnnotatedPlan getPlan() {
        return plan;
    }
}
