/*
 * Supplies the table type for SAP NetWeaver sources; it differs from the base table only in
 * creating SapNWColumnImpl columns.
 */
package com.torvevia.datafederator.sourcedefiner.definers.sapnw.impl;

import com.torvevia.datafederator.sourcedefiner.Table;
import com.torvevia.datafederator.sourcedefiner.impl.ColumnImpl;
import com.torvevia.datafederator.sourcedefiner.impl.TableImpl;

/** Manages a SAPNW table.
 *
 * @see TableImpl
 */
class SapNWTableImpl extends TableImpl implements Table {
    /**
     * @see TableImpl#createColumn
     */
    protected ColumnImpl createColumn() {
        return new SapNWColumnImpl();
    }
}
