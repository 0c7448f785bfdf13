package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * An BlockID is associated with each AQG blocks, both BEs and LOJs. It holds
 * two information:
 * <ul>
 * <li>the type of the AQG block.
 * <li>the number of elements of this type so far in the graph when the
 * corresponding AQG block was inserted.
 * </ul>
 * An BlockID implements the {@link Comparable} interface so as to be sorted with
 * the rest of identifiers. The sort compares the type first, then the id.
 */
public class BlockID implements Comparable {

    /**
     * Per-type sequence number; it is unique only together with the type.
     */
    private int id;

    private int type;

    public BlockID(final int id, final int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Rendered as "type:id", for example type 2, id 5 gives "2:5".
     */
    public String toString() {
        return new Integer(type).toString() + ":" + new Integer(id).toString();
    }
    
    /**
     * Orders by type first, then by id, for example 1:9 before 2:0. Passing anything other than a
     * BlockID throws ClassCastException.
     */
    public int compareTo(Object o)
    {
        BlockID other = (BlockID)o;
        if (this.type==other.type)
            return new Integer(id).compareTo(new Integer(other.id));
        else
            return new Integer(type).compareTo(new Integer(other.type));
    }
    
}
