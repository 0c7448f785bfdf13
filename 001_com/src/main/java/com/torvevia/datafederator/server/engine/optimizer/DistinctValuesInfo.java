/*
 * Pairs a plan variable with a ColumnInfo that holds its distinct-value count, its expected rows
 * per equality selection and an index flag. Every update and multiply method writes through to
 * that ColumnInfo, which is kept by reference from the constructor or setter.
 */
package com.torvevia.datafederator.server.engine.optimizer;

/**
 * A DistinctValuesInfo object stores information about one column of a
 * relation: the column itself, the number of distinct values in this column
 * and the number of results that are expected on an equality selection on
 * this column.
 */
public class DistinctValuesInfo
{
    private PlanVariable variable;
    private ColumnInfo columnInfo;

    public PlanVariable getVariable()
    {
        return variable;
    }

    public ColumnInfo getColumnInfo()
    {
        return this.columnInfo;
    }

    public void setColumnInfo(ColumnInfo columnInfo)
    {
        this.columnInfo = columnInfo;
    }

    public void updateNbDistinctValue(long nbd)
    {
        columnInfo.setNbDistinctValues(nbd);
    }

    public void updateNbOfResultsOnEqSel(long nbd)
    {
        columnInfo.setNbResultsOnEqSel(nbd);
    }

    public void setVariable(PlanVariable variable)
    {
        this.variable = variable;
    }

    public DistinctValuesInfo(PlanVariable variable, ColumnInfo info)
    {
        this.variable = variable;
        this.columnInfo = info;
    }

    public Object clone()
    {
        // Copies the ColumnInfo so that scaling the copy's statistics leaves the original
        // unchanged; the PlanVariable is shared.
        return new DistinctValuesInfo(variable, (ColumnInfo) columnInfo.clone());
    }

    public void multiplyResultOnSel(long mf)
    {
        long nbResOnSel = columnInfo.getNbResultsOnEqSel();
        // A value of -1 is left unchanged; otherwise the count is scaled, so 4 with a factor of 3
        // becomes 12.
        if (nbResOnSel != -1)
        {
            columnInfo.setNbResultsOnEqSel(nbResOnSel * mf);
        }
    }

    public String toString()
    {
        return new StringBuffer("<DVI ").append(variable.toAnnotationString())
                .append(" dv=").append(columnInfo.getNbDistinctValues())
                .append(" reseq= ").append(columnInfo.getNbResultsOnEqSel())
                .append("DVI>").toString();
    }

    public void multiplyNbOfResultsOnEqSel(double factor)
    {
        columnInfo.multiplyNbOfResultsOnEqSel(factor);
    }

    public long getNbDistinctValues()
    {
        return columnInfo.getNbDistinctValues();
    }

    public long getNbResultsOnEqSel()
    {
        return this.columnInfo.getNbResultsOnEqSel();
    }

    public String toAnnotationString()
    {
        return variable.toAnnotationString() + " "
                + this.getColumnInfo().toAnnotationString();
    }

    public boolean hasIndex()
    {
        return columnInfo.getHasIndex();
    }

}
