package com.torvevia.datafederator.sourcedefiner.definers.xml;

import com.torvevia.datafederator.sourcedefiner.Column;

/**
 * Class Diagram :
 * com.torvevia.datafederator.sourcedefiner.definers.xml.XMLColumn
 * 
 */
public interface XMLColumn extends Column {
    /**
     * Checks if the column is part of a foreign key
     * @return true if it is part of a foreign key, otherwise false
     */
    public boolean belongsToForeignKey();
    
    /**
     * Returns the name of the foreign key this column belongs to
     * @return The name of the foreign key this column belongs to, or an empty string or null if not applicable
     */
    public String getForeignKeyName();
}
