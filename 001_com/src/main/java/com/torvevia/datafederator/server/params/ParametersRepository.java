package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Iterator;

/**
 * Abstract interface to all repositories of the LeSelect parameters. This interface defines the methods that need to be implemented by an object,
 * which aims at storing persistent data about the value of LeSelect parameters.
 * 
 */
public interface ParametersRepository
{

   /**
    * Set permanently the value of a given parameter
    * 
    * @param key
    *           Parameter's key
    * @param value
    *           New value of the parameter or <code>null</code> if you want to set it to its default system value
    * @return Version stamp of the of parameters' set
    * @throws LeSelectException
    *            Generally stems from an error accessing the value (properties file corrupted) or a wrong set of parameter (could not set a read-only
    *            value for example)
    */
   public long setValue(String key, String value) throws LeSelectException;

   /**
    * Drop permanently the value of a given parameter. The value is set to its default system value
    * 
    * @param key
    *           Parameter's key
    * @return Version stamp of the of parameters' set
    * @throws LeSelectException
    *            Generally stems from an error accessing the value (properties file corrupted) or a wrong set of parameter (could not set a read-only
    *            value for example)
    */
   public long dropParameter(String key) throws LeSelectException;

   /**
    * The repository listing method lists the parameters specifically set for the user (the ones whose origin is session).
    * 
    * @return A couple string[2] for each parameter. The first string of the couple is the parameter's key and the second one
    *         is its corresponding value
    * @throws LeSelectException
    * 
    */
   public Iterator<String[]> listParametersValues() throws LeSelectException;

   /**
    * The repository version can change a way or another ({@link #setValue(String, String)}, {@link #dropParameter(String)}, manually by the user,
    * ...). It is sometimes useful to remember it.
    * 
    * @return Version stamp of the of parameters' set
    * @throws LeSelectException
    * 
    */
   public long getVersion() throws LeSelectException;

}
