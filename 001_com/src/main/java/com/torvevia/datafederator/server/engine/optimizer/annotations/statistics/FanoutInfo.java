/*
 * Holds the estimated fanout for one ordered pair of columns. The value starts at NOT_AVAILABLE
 * until a caller sets it. GenericStatisticsAnnotation keeps these objects in a list and looks them
 * up by the pair's variables.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

class FanoutInfo<VAR> {
    private ColumnInfo<VAR> column1;
    private ColumnInfo<VAR> column2;
    private double fanout;

    protected FanoutInfo(ColumnInfo<VAR> c1, ColumnInfo<VAR> c2) {
        column1 = c1;
        column2 = c2;
        fanout = GenericStatisticsAnnotation.NOT_AVAILABLE;
    }

    protected double getFanout() {
        return fanout;
    }

    protected void setFanout(double fanout) {
        this.fanout = fanout;
    }

    protected ColumnInfo<VAR> getFirstColumn() {
        return column1;
    }

    protected ColumnInfo<VAR> getSecondColumn() {
        return column2;
    }

    /**
     * This overloads Object.equals rather than overriding it. It compares first with first and
     * second with second, so the pairs (a,b) and (b,a) are not equal.
     */
    protected boolean equals(FanoutInfo<VAR> fanoutInfo) {
        if (getFirstColumn().getVariable().equals(fanoutInfo.getFirstColumn().getVariable())
            && getSecondColumn().getVariable().equals(fanoutInfo.getSecondColumn().getVariable())) {
            return true;
        }

        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Fanout between: " + column1.getColumnName() + " and  " + column2.getColumnName());

        // NOT_AVAILABLE is a long (-1) and is widened to double here, so only a fanout of exactly
        // -1.0 prints as unavailable.
        if (fanout == GenericStatisticsAnnotation.NOT_AVAILABLE) {
            sb.append(": Not Available");
            sb.append(System.getProperty("line.separator"));
        }
        else {
            sb.append(": " + fanout);
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }
}
