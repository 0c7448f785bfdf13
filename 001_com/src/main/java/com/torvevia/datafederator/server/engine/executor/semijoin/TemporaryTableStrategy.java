/*
 * Runs a semi-join by loading each dimension's binding rows into a temporary table created through
 * the fact side's Submit. It then rewrites the Submit's input so the fact data is hash-joined with
 * a scan of each of those tables. executeInternal fills the tables in dimension order and then
 * calls transformPlan, which builds a left-deep chain: the original input joined with dimension 0,
 * that result joined with dimension 1, and so on. openInternal, nextInternal and cancelInternal
 * all delegate to that same Submit.
 */
package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.Scan;
import com.torvevia.datafederator.server.engine.executor.SemiJoin;
import com.torvevia.datafederator.server.engine.executor.Submit;
import com.torvevia.datafederator.server.engine.executor.SubmitableHashJoin;
import com.torvevia.datafederator.server.engine.executor.SubmitableNode;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorTemporaryTable;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;

public class TemporaryTableStrategy extends ExecutionStrategy{
    
    /**
     * Holds one entry per dimension, in the same order as the owning operator's dimensions.
     * executeInternal fills each slot, and transformPlan reads them back.
     */
    private ConnectorTemporaryTable[] m_tables;
    private Submit m_submit;
    
    public TemporaryTableStrategy(SemiJoin owningOperator) {
        super(owningOperator);
        // The fact plan must be a Submit, or this cast throws ClassCastException during
        // construction.
        m_submit = (Submit) owningOperator.getFactPlan();
        m_tables = new ConnectorTemporaryTable[owningOperator.getDimensionCount()];
    }

    protected void executeInternal(BindingParameter bindingParameter) throws LeSelectException {
        
        for(int dim = 0; dim < owningOperator.getDimensionCount(); dim++) {
            int[] columnTypes = owningOperator.getDimension(dim).getOutputTypes();
            int[] columnSizes = owningOperator.getDimension(dim).getOutputSizes();
            int[] columnScales = owningOperator.getDimension(dim).getOutputScales();
            // The table's columns follow this dimension's output types, sizes and scales, so every
            // row inserted below must have that shape.
            m_tables[dim] = m_submit.createTemporaryTable(columnTypes, columnSizes, columnScales);
            // The binding parameter is switched to this dimension first, so hasNext and next walk
            // only this dimension's rows.
            bindingParameter.setCurrentDimension(dim);
            while(bindingParameter.hasNext()){
                ValueHolder[] row = bindingParameter.next();
                m_tables[dim].insert(row);
            }
        }
         
        // Called only after all tables are filled, because transformPlan reads each table's
        // metadata to build its scan.
        transformPlan();
    }

    private void transformPlan() throws LeSelectException
    {
        // A null value means no retained-column mapping exists, and the join key indexes are then
        // used unchanged.
        int[] prjectionInSubmit = m_submit.getColumnsToRetain();
        SubmitableNode submitable = (SubmitableNode) m_submit.getInputNode(0);
        int[] projectionInSubmitable = new int[submitable.getOutputTypes().length];
        for(int c = 0; c < projectionInSubmitable.length; c++)
            projectionInSubmitable[c] = c;
        
        for(int dim = 0; dim < owningOperator.getDimensionCount(); dim++){
            int[] factJoinKeyIndex =  owningOperator.getFactJoinKeyIndex(dim);
            // The Join keys indexes are related to the projection on the original source but we want to use them in the projected
            // data of the submit
            if(prjectionInSubmit != null)
            {
                for(int k = 0; k < factJoinKeyIndex.length; k++)
                    factJoinKeyIndex[k] = prjectionInSubmit[factJoinKeyIndex[k]];    
            }                
            Scan scan = createScanNode(m_tables[dim].getMetadata());
            // The previous result becomes the fact side of the next join, so the chain gains one
            // hash join per dimension. Passing null as columns to retain gives the join no
            // projection.
            submitable = createJoinNode(submitable, scan, factJoinKeyIndex, owningOperator.getDimensionJoinKeyIndex(dim), null);           
        }
        
        // Replaces the Submit's input with the last join in the chain, so the Submit's later open
        // and next calls run the whole chain.
        m_submit.setInputNode(submitable);
    }
    
    private Scan createScanNode(TableMetaData metadata) throws LeSelectException
    {
        String[] columnNames = new String[metadata.getColumnCount()];
        int[] columnTypes = new int[metadata.getColumnCount()];
        int[] columnSizes = new int[metadata.getColumnCount()];
        int[] columnScales = new int[metadata.getColumnCount()];
        for(int col = 0; col < metadata.getColumnCount(); col++)
        {
            columnNames[col] = metadata.getColumnName(col);
            columnTypes[col] = metadata.getColumnType(col);
            columnSizes[col] = metadata.getColumnSize(col);
            columnScales[col] = metadata.getColumnScale(col);
        }

        Scan scan;
        scan = (Scan) owningOperator.getQueryPlanFactory().genSubmitableScan(metadata,
                                                          columnNames,
                                                          columnTypes,
                                                          columnSizes,
                                                          columnScales, 
                                                          null);
        return scan;
    }
    
    private SubmitableHashJoin createJoinNode(SubmitableNode fact, SubmitableNode scan, int[] factJoinKeyIndex, int[]scanJoinKeyIndex, int[]columnsToRetain) throws LeSelectException{
        SubmitableHashJoin join = null;
            join = (SubmitableHashJoin) owningOperator.getQueryPlanFactory().genSubmitableHashJoin(fact,
                                                                scan, 
                                                                factJoinKeyIndex,
                                                                scanJoinKeyIndex,
                                                                columnsToRetain);
        return join;
    }

    protected void cancelInternal() {
        m_submit.cancel();
    }

    protected void closeInternal() {
    }

    protected boolean nextInternal(ValueHolder[] values) throws LeSelectException {
        boolean next = m_submit.next();
        
        if(next){
            // Copies the Submit's current outputs into the caller's holders by position. values
            // must not be longer than the Submit's output array, or the index runs out of range.
            for(int i = 0; i < values.length; i++)
                values[i].setFrom(m_submit.getOutputVariables()[i]);
        }
        return next;
    }

    protected void openInternal() throws LeSelectException {
        m_submit.open();
    }
    
    public SemiJoinStrategy getType(){
        return SemiJoinStrategy.TEMP_TABLE;
    }
}
