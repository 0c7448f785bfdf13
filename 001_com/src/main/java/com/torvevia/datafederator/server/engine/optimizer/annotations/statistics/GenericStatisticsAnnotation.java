/*
 * Stores the statistics for one plan node: an optional cardinality, a distinct-value count for
 * each column variable, and fanouts between ordered pairs of variables. Lookups scan both lists
 * linearly and use the first match. A missing count or fanout is reported as NOT_AVAILABLE (-1),
 * and a missing cardinality as null. The reverse of a stored fanout can be derived from the two
 * columns' distinct counts, either on demand in getFanout or stored through addReverseFanout.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericStatisticsAnnotation<VAR, CardType> implements CQGAnnotation {

    /**
     * Normally holds one entry per variable. addColumnInfo does not check for duplicates, and
     * lookups return only the first match.
     */
    List<ColumnInfo<VAR>> columnInfoList = new ArrayList<ColumnInfo<VAR>>();
    List<FanoutInfo<VAR>> fanoutInfoList;

    /**
     * A null value means the cardinality is unknown; isCardinalityAvailable relies on this.
     */
    CardType cardinality;

    protected GenericStatisticsAnnotation() {
        fanoutInfoList = new ArrayList<FanoutInfo<VAR>>();
    }

    /**
     * Column entries are rebuilt as new ColumnInfo objects. The copied fanout entries, however,
     * still refer to the source annotation's ColumnInfo objects.
     */
    protected GenericStatisticsAnnotation(GenericStatisticsAnnotation<VAR, CardType> annot) {
        this();
        if (annot.isCardinalityAvailable()) {
            setCardinality(annot.getCardinality());
        }
        for (ColumnInfo<VAR> ci : annot.columnInfoList) {
            ColumnInfo<VAR> copyOfci = new ColumnInfo<VAR>(ci.getVariable());
            copyOfci.setNbDistinctValues(ci.getNbDistinctValues());
            addColumnInfo(copyOfci);
        }
        for (FanoutInfo<VAR> fi : annot.fanoutInfoList) {
            FanoutInfo<VAR> copyOffi = new FanoutInfo<VAR>(fi.getFirstColumn(), fi.getSecondColumn());
            copyOffi.setFanout(fi.getFanout());
            addFanoutInfo(copyOffi);
        }
    }

    public CQGAnnotationType getType() {
        return CQGAnnotationType.STATISTICS_ANNOTATION;
    }

    /**
     * Does nothing if the variable already has an entry, so calling it more than once is harmless.
     */
    protected void addEmptyColumnInfo(VAR var) {
        if (!(contains(var))) {
            ColumnInfo<VAR> columnInfo = new ColumnInfo<VAR>(var);
            columnInfoList.add(columnInfo);
        }
    }

    /**
     * Skips a pair whose two ColumnInfo objects are equal, and skips a pair already present in the
     * same order. The reversed pair is still accepted.
     */
    protected void addEmptyFanoutInfo(ColumnInfo<VAR> ci1, ColumnInfo<VAR> ci2) {
        FanoutInfo<VAR> fanoutInfo = new FanoutInfo<VAR>(ci1, ci2);
        if ((!ci1.equals(ci2)) && (!fanoutAlreadyAdded(fanoutInfo))) {
            fanoutInfoList.add(fanoutInfo);
        }
    }

    protected boolean contains(final VAR var) {
        for (final ColumnInfo<VAR> colInfo : this.columnInfoList) {
            if (colInfo.getVariable().equals(var)) {
                return true;
            }
        }
        return false;
    }

    private boolean fanoutAlreadyAdded(FanoutInfo<VAR> fanoutInfo) {
        for (FanoutInfo<VAR> fi : fanoutInfoList) {
            if (fi.equals(fanoutInfo)) {
                return true;
            }
        }
        return false;
    }

    protected void addColumnInfo(ColumnInfo<VAR> ci) {
        columnInfoList.add(ci);
    }

    protected void addFanoutInfo(FanoutInfo<VAR> fi) {
        fanoutInfoList.add(fi);
    }

    /**
     * Returns the live list, so changes the caller makes are seen by this annotation.
     */
    protected List<FanoutInfo<VAR>> getFanoutsInfo() {
        return this.fanoutInfoList;
    }

    public List<ColumnInfo<VAR>> getColumnsInfo() {
        return this.columnInfoList;
    }

    /**
     * Returns null, not NOT_AVAILABLE, when the variable has no entry.
     */
    protected ColumnInfo<VAR> getColumnInfo(VAR var) {
        for (ColumnInfo<VAR> ci : columnInfoList) {
            if (ci.getVariable().equals(var)) {
                return ci;
            }
        }
        return null;
    }

    public CardType getCardinality() {
        return this.cardinality;
    }

    /**
     * The same -1 sentinel stands for missing long counts and missing double fanouts.
     */
    public static final long NOT_AVAILABLE = -1L;

    public long getNbOfDistinctValues(final VAR var) {
        for (final ColumnInfo<VAR> colInfo : this.columnInfoList) {
            if (var.equals(colInfo.getVariable())) {
                return colInfo.getNbDistinctValues();
            }
        }
        return NOT_AVAILABLE;
    }

    /**
     * A stored fanout for (planVar1, planVar2) is returned as it is, even if it is NOT_AVAILABLE.
     * Only when no direct entry exists is the reverse entry tried.
     */
    public double getFanout(final VAR planVar1, final VAR planVar2) {
        // no duplication if same columns
        if (planVar1.equals(planVar2)) {
            return 1;
        }
        for (final FanoutInfo<VAR> fanInfo : this.fanoutInfoList) {
            if (planVar1.equals(fanInfo.getFirstColumn().getVariable())
                    && planVar2.equals(fanInfo.getSecondColumn().getVariable())) {
                return fanInfo.getFanout();
            }
        }

        // If the reverse is present, the fanout can be derived
        for (final FanoutInfo<VAR> fanInfo : this.fanoutInfoList) {
            if (planVar2.equals(fanInfo.getFirstColumn().getVariable())
                    && planVar1.equals(fanInfo.getSecondColumn().getVariable())) {
                // Derives fanout(1,2) = fanout(2,1) × dv(2) / dv(1). For example, fanout(b,a)=3,
                // dv(b)=10 and dv(a)=5 give 6 for (a,b). An unknown reverse fanout or dv(2) makes
                // the result negative, so it is rejected.
                if (getNbOfDistinctValues(planVar1) > 0) {
                    final double fanout = fanInfo.getFanout() * getNbOfDistinctValues(planVar2) / getNbOfDistinctValues(planVar1);
                    if (fanout > 0.0) {
                        return fanout;
                    }
                }
            }
        }
        return NOT_AVAILABLE;
    }

    /**
     * The reversed entry is appended without a duplicate check. It shares the ColumnInfo objects
     * of the given entry.
     */
    protected void addReverseFanout(final FanoutInfo<VAR> fi) {
        final FanoutInfo<VAR> newFI = new FanoutInfo<VAR>(fi.getSecondColumn(), fi.getFirstColumn());
        newFI.setFanout(computeReverseFanout(fi));
        addFanoutInfo(newFI);
    }

    /**
     * Requires a positive fanout already stored (or derivable) for (var1, var2) and a positive
     * dv(var2). For example, fanout(a,b)=2, dv(a)=100 and dv(b)=50 give 2×100/50 = 4 for (b,a).
     */
    private double computeReverseFanout(final FanoutInfo<VAR> fi) {
        final VAR var1 = fi.getFirstColumn().getVariable();
        final VAR var2 = fi.getSecondColumn().getVariable();
        if (getFanout(var1, var2) > 0 && getNbOfDistinctValues(var2) > 0) {
            final double fanout = fi.getFanout() * getNbOfDistinctValues(var1) / getNbOfDistinctValues(var2);
            if (fanout > 0) {
                return fanout;
            }
        }
        return NOT_AVAILABLE;
    }

    public void setCardinality(final CardType newCardinality) {
        this.cardinality = newCardinality;
    }

    /**
     * Updates the first matching entry; if none matches, a new one is appended.
     */
    public void setNbOfDistinctValues(final VAR var, final long dv) {
        for (final ColumnInfo<VAR> colInfo : this.columnInfoList) {
            if (var.equals(colInfo.getVariable())) {
                colInfo.setNbDistinctValues(dv);
                return;
            }
        }
        final ColumnInfo<VAR> colInfo = new ColumnInfo<VAR>(var);
        colInfo.setNbDistinctValues(dv);
        this.columnInfoList.add(colInfo);
    }

    /**
     * A newly created pair gets fresh ColumnInfo objects, not the entries held in columnInfoList.
     */
    public void setFanout(final VAR firstVar, final VAR secondVar, final double fanout) {
        for (final FanoutInfo<VAR> fanInfo : this.fanoutInfoList) {
            if (firstVar.equals(fanInfo.getFirstColumn().getVariable()) && secondVar.equals(fanInfo.getSecondColumn().getVariable())) {
                fanInfo.setFanout(fanout);
                return;
            }
        }
        final FanoutInfo<VAR> fanoutInfo = new FanoutInfo<VAR>(new ColumnInfo<VAR>(firstVar), new ColumnInfo<VAR>(secondVar));
        fanoutInfo.setFanout(fanout);
        addFanoutInfo(fanoutInfo);
    }

    public boolean isCardinalityAvailable() {
        if (this.cardinality == null) {
            return false;
        }
        return true;
    }

    /**
     * Produces plain text lines: the cardinality line first, then each column's text and each
     * fanout's text in list order.
     */
    public String toXMLString() {
        final StringBuffer sb = new StringBuffer();

        if (isCardinalityAvailable()) {
            sb.append("Output Cardinality: " + this.cardinality);
            sb.append(System.getProperty("line.separator"));
        }
        else {
            sb.append("Output Cardinality: Not Available");
            sb.append(System.getProperty("line.separator"));
        }

        for (ColumnInfo<VAR> ci : columnInfoList) {
            sb.append(ci.toString());
        }

        for (FanoutInfo<VAR> fi : fanoutInfoList) {
            sb.append(fi.toString());
        }
        return sb.toString();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return toXMLString();
    }
}
