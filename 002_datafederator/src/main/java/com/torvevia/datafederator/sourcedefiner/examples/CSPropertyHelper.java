package com.torvevia.datafederator.sourcedefiner.examples;

/**
 * <p>
 * Utility class .
 * <code>CSPropertyHelper</code>, <br>
 * Set CS connectivity system property.
 * </p>
 */
public class CSPropertyHelper
{

    /**
     * The different entries of the Connectivity path.
     */
    private final static String[] CS_PATH_ELEMENTS =
    { "release", "bin", "Connectivity", "dataAccess", "connectionServer" };

    /**
     * Set CS connectivity system property
     *  to "${OUT_DIR}/release/bin/Connectivity/dataAccess/connectionServer",
     *  using "../../outbin" when OUT_DIR is not set.
     */
    public static void setCSProperty(  )
    {
        // Get CS Property 
        String outdir = System.getenv( "OUT_DIR" );
        // When OUT_DIR is unset, a relative default is used, which is resolved against the working
        // directory at launch.
        if ( outdir == null )
        {
            outdir = "../../outbin";
        }
        String separator = System.getProperty( "file.separator" );

        // Initialize the StringBuffer with the OUT_DIR value (or default value)
        StringBuffer path = new StringBuffer( outdir );

        // Adds each element of the connectivity path
        for ( String pathElem : CS_PATH_ELEMENTS )
        {
            // A separator goes in front of each element, for example
            // "../../outbin/release/bin/Connectivity/dataAccess/connectionServer" on a system that
            // uses '/'.
            path.append( separator );
            path.append( pathElem );
        }
        // Set the CS Property 
        System.setProperty( "businessobjects.connectivity.directory", path
            .toString(  ) );
    }
}
