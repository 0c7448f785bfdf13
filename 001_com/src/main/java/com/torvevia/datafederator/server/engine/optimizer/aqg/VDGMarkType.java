/*
 * Fixed set of five mark kinds, each a shared constant. Since equals is not overridden, two types
 * are equal only if they are the same object. The package-private constructor keeps other packages
 * from making new ones.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Type of a mark.
 */
public class VDGMarkType
{
    //mark type definitions.
    private final static int VISIT_INT = 0;
    private final static int REACHABLE_INT = 1;
    private final static int INTEGER_INT = 2;
    private final static int CONSTANT_INT = 3;
    private final static int OBJECT_INT = 4;

    /**
     * Mark type for visiting marks
     */
    public static final VDGMarkType VISIT           = new VDGMarkType( VISIT_INT );
    
    /**
     * Mark type for reachability marks
     */
    public static final VDGMarkType REACHABLE       = new VDGMarkType( REACHABLE_INT );

    /**
     * Integer mark type
     */
    public static final VDGMarkType INTEGER       = new VDGMarkType( INTEGER_INT );
    
    /**
     * Constant mark type
     */
    public static final VDGMarkType CONSTANT   = new VDGMarkType( CONSTANT_INT );

    /**
     * Object mark type
     */
    public static final VDGMarkType OBJECT = new VDGMarkType( OBJECT_INT );    
    
    private int type = -1;
    
    VDGMarkType( int type )
    {
        this.type = type;
    }


	/**
	 * Maps a constant's code to its name; e.g. CONSTANT holds 3 and gives "CONSTANT". An instance
	 * built in this package with another code gives "UNKNOWN", and null throws
	 * NullPointerException.
	 */
	public static String typeString(VDGMarkType type)
	{
		switch (type.type)
		{
			case VISIT_INT : return "VISIT";
			case REACHABLE_INT : return "REACHABLE";
			case INTEGER_INT : return "INTEGER";
			case CONSTANT_INT : return "CONSTANT";
			case OBJECT_INT : return "OBJECT";
		}
		return "UNKNOWN";

	}
}
