package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Link type codes 1 to 3. Any other value is reported as "unknown type".
 */
public class VDGLinkTypes
{
    /**
     *  Prohibitive Link type
     */
    public final static int P = 1;
    
    /** 
     * Neutral Link type 
     */
    public final static int N = 2;
    
    /** 
     * Default Link type
     */
    public final static int D = 3;
    
	/**
	 * @param type to retrieve the string representation
	 * @return the String representation
	 */
	public static String getTypeAsString(int type)
	{
		if(type==P)
		{
			return "P";
		}
		else if (type==N)
		{
			return "N";
		}
		else if (type==D)
		{
			// D prints as "default", not "D".
			return "default";
		}
		else
		{
			return "unknown type";
		}
	}
}
