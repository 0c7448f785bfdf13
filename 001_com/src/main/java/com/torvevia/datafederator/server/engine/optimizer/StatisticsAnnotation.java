/*
 * Holds one or more statistics for a plan node under the STATISTICS annotation kind; subclasses
 * fill the list in computeStatistics, and readers either take the entries as a list or fold them
 * into one statistics by Cartesian-product merging. The two-argument constructor starts the list
 * with one entry, while the one-argument constructor leaves it null for a subclass to set.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public abstract class StatisticsAnnotation extends Annotation {
    /**
     * Null after the one-argument constructor; toAnnotationString then prints NULL, while both
     * integrating getters need a non-empty list.
     */
    protected List<StatisticsForDependentColumns> statistics;

    protected PlanNode planNode;
    /**
     * Written by toAnnotationString only when true.
     */
    public boolean hasError = false;

    public StatisticsAnnotation(final PlanNode planNode) {
        super(Annotation.STATISTICS);
        this.planNode = planNode;
    }

    public StatisticsAnnotation(final PlanNode planNode, final StatisticsForDependentColumns stat) {
        super(Annotation.STATISTICS);
        this.planNode = planNode;
        statistics = new ArrayList<StatisticsForDependentColumns>(); 
        statistics.add(stat);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n stats:" + statistics);
        return sb.toString();
    }

    protected List getStatistics() {
        return statistics;
    }
    
    /**
     * @return the single statistics or one integrated statistics
     */
    public StatisticsForDependentColumns getIntegratedStatistics() {
        // With one entry the stored object itself is returned, so changes by the caller reach this
        // annotation; with three entries the first is duplicated and the second and third are
        // merged into that duplicate in turn.
        StatisticsForDependentColumns result=statistics.get(0);
        if (statistics.size()>1){
            result=result.duplicate();
            for (int i=1;i<statistics.size();i++){
                result.mergeOnCartesianProduct(statistics.get(i));
            }
        }
        return result;
    }
    
    
    /**
     * get an integrated statistics for this node. can be modified (it is a new
     * statistics)
     * 
     * @return a clone
     * 
     */
    protected StatisticsForDependentColumns getIntegratedClonedStatistics() {
        // Same merge as above, but a single entry is also passed through duplicate, so the caller
        // always works on the object duplicate returns rather than on a stored entry.
        StatisticsForDependentColumns result=statistics.get(0);
        if (statistics.size()>1){
            result=result.duplicate();
            for (int i=1;i<statistics.size();i++){
                result.mergeOnCartesianProduct(statistics.get(i));
            }
        }else{
            result=result.duplicate();
        }
        return result;
    }

    /**
     * recompute statistics for planNode. Typically based on costInfo of the
     * children.
     * 
     * @param involvedAnnotations
     * @throws LeSelectException
     */
    public abstract void computeStatistics(List involvedAnnotations)
            throws LeSelectException;

    @Override
    public String toAnnotationString() {
        // Entries are joined as "[s1] [s2]"; the error flag is written just before them with no
        // separator, so an erroneous annotation without statistics prints "[error=trueNULL]".
        StringBuffer sb = new StringBuffer("[");
        if (hasError) {
            sb.append("error=" + hasError);
        }
        if (statistics == null) {
            sb.append("NULL");
        } else {
            for (int i = 0; i < statistics.size(); i++) {
                if (i > 0) {
                    sb.append("] [");
                }
                sb.append(statistics.get(i).toAnnotationString());
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
