package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;

/**
 * The Class ColumnInfo. Class which contain the information abut a column
 * 
 * @param <VAR> the generic type
 */
public class ColumnInfo<VAR> {

    /** The var. The variable of the column */
    private VAR var;

    /** The nb distinct values. The Number of distinct values of the column in a table */
    private long nbDistinctValues;

    /**
     * Gets the variable.
     * 
     * @return the variable
     */
    public VAR getVariable() {
         return var;
    }

    /**
     * Gets the number of distinct values.
     * 
     * @return the number of distinct values
     */
    public long getNbDistinctValues() {
         return this.nbDistinctValues;
    }

    /**
     * Sets the number of distinct values.
     * 
     * @param distValues the new number of distinct values
     */
    protected void setNbDistinctValues(final long distValues) {
         this.nbDistinctValues = distValues;
    }

    /**
     * Instantiates a new column info.
     * 
     * @param v the v
     */
    protected ColumnInfo(VAR v) {
         // Starts at -1, which toString reports as "Not Available"; callers must treat -1 as "no
         // statistic yet", not as a count.
         var = v;
         nbDistinctValues = -1;
    }

    /**
     * Instantiates a new column info.
     * 
     * @param v the v
     * @param distValues the distinct values
     */
    protected ColumnInfo(final VAR v, long distValues) {
         var = v;
         nbDistinctValues = distValues;
    }

    /**
     * Gets the column name.
     * 
     * @return the column name
     */
    public String getColumnName() {
         // The result depends only on the variable's kind: a table column gets "table.column", or
         // just the column name when the table name is empty, e.g. "T1.ID" or "ID".
         String columnName = "";
         String tableName = "";
         if (var instanceof PlanTableVariable) {
             final PlanTableVariable tableVar = (PlanTableVariable) var;
             tableName = tableVar.getTable().getName();
             if (tableName.length() > 0) {
                 columnName = tableName + "." + tableVar.getColumnName();
             } else {
                 columnName = tableVar.getColumnName();
             }
         } else if (var instanceof PlanEvalVariable) { // NOSONAR - instanceof only
             columnName = ((PlanEvalVariable) var).toAnnotationString();
         } else if (var instanceof PlanAggregatVariable) { // NOSONAR - instanceof only
             final PlanAggregatVariable aggVar = (PlanAggregatVariable) var;
             columnName = aggVar.toAnnotationString();
         } else {
             // Any other variable type falls back to toString, so var must not be null here.
             columnName = var.toString();
         }
         return columnName;
    }

    @Override
    public boolean equals(final Object obj) {
    if (this == obj) {
          return true;
        }
        // Equality uses the variable only, so two infos for the same column with different
        // distinct counts are equal.
        if ((obj != null) && (obj instanceof ColumnInfo)) {  //NOSONAR - instanceof only
            @SuppressWarnings("unchecked")
            final ColumnInfo<VAR> otherCI = (ColumnInfo<VAR>) obj;
            return getVariable().equals(otherCI.getVariable());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Like equals, the hash uses the variable only.
        hash = 31 * hash + this.var.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        final String columnName = this.getColumnName();
        final StringBuffer sb = new StringBuffer();
        sb.append("Column: " + columnName);
        // The value -1 is the "not computed" marker set by the one-argument constructor.
        if (nbDistinctValues == -1) {
            sb.append(" Distinct Values: Not Available"); //$NON-NLS-1$
            sb.append(System.getProperty("line.separator"));
        } else {
            sb.append(" Distinct Values: " + nbDistinctValues); //$NON-NLS-1$
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }

}
