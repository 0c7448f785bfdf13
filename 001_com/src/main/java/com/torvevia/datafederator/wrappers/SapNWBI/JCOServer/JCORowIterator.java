/*
 * Rebuilds records from table packages, where one record may span several DATA rows chained by a
 * CONTINUATION flag. Each rebuilt string is exposed through a field reader that uses the handler's
 * field list.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.FieldReader;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIFieldReader;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.conn.jco.JCoTable;

public class JCORowIterator implements RowIterator {

    private JCOPackageIterator iterator;
    private JCoTable currentPackage;
    /**
     * Row index within currentPackage; reset to 0 for each new package.
     */
    private int currentRowNumber = 0;
    private String currentFieldsValue;

    JCORowIterator(JCOPackageIterator iterator) {
        this.iterator = iterator;
    }

    /**
     * Reads the row under the cursor and, while its CONTINUATION is X, appends the following row,
     * which may come from the next package. Before each append the text is padded with spaces to a
     * multiple of the DATA length: with a length of 250 and 240 characters held, 10 spaces are
     * added, so the next chunk starts at 250. An empty DATA value counts as one space.
     */
    public boolean hasNext() throws SapNWBIWrapperException {
        if (!hasNextJCoRow()) {
            return false;
        }
        currentFieldsValue = currentPackage.getString("DATA");
        if (currentFieldsValue.length() == 0) {
            currentFieldsValue = " ";
        }
        while (currentPackage.getChar("CONTINUATION") == 'X') {
            // A continued row with no following row is an error.
            if (!hasNextJCoRow()) {
                throw SapNWBIWrapperExceptionHelper.internalError("CONTINUATION but no more rows");
            }
            while (currentFieldsValue.length() % currentPackage.getMetaData().getLength("DATA") != 0) {
                currentFieldsValue += " ";
            }
            String data = currentPackage.getString("DATA");
            if (data.length() == 0) {
                data = " ";
            }
            currentFieldsValue += data;
        }
        return true;
    }

    private boolean hasNextJCoRow() throws SapNWBIWrapperException {
        // Takes the next package when none is held or the cursor is on the last row; a table
        // package reaching here has at least one row, because the handler ends iteration on an
        // empty one.
        if (currentPackage == null || currentRowNumber + 1 >= currentPackage.getNumRows()) {
            if (iterator.hasNext()) {
                currentPackage = iterator.next().getJCoTable();
                currentRowNumber = 0;
                currentPackage.setRow(0);
                return true;
            } else {
                return false;
            }
        } else {
            currentRowNumber++;
            currentPackage.setRow(currentRowNumber);
            return true;
        }
    }

    public FieldReader next() throws SapNWBIWrapperException {
        return new SapNWBIFieldReader(currentFieldsValue, iterator.getFieldsInfo());
    }

    public void close() {
        iterator.close();
    }

}
