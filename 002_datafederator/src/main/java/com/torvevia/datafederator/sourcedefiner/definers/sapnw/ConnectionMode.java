package com.torvevia.datafederator.sourcedefiner.definers.sapnw;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection mode
 */
public enum ConnectionMode
{
	/** Direct */
	direct,
	/** The load balancing mode */
	loadBalancing ;

    /**
     * Returns the connection mode as an array of strings
     * @return the connection mode as an array of strings
     */
    public static String [] getChoices()
    {
        final List<String> list = new ArrayList<String>() ;
        // Order follows declaration order of values(), so direct comes before loadBalancing; each
        // entry is name(), which Enum.valueOf turns back into the constant.
        for ( ConnectionMode connectionMode : values() )
        {
            list.add(connectionMode.name()) ;
        }
        return list.toArray(new String[0]) ;
    }

}
