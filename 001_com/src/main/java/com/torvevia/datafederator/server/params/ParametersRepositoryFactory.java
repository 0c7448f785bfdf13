package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A factory for {@link ParametersRepository} objects
 * 
 */
public interface ParametersRepositoryFactory
{

   /**
    * Returns a {@link ParametersRepository} object.
    * 
    * @return A parameter repository
    * @throws LeSelectException
    *            if errors happen accessing LeSelect's properties file.
    */
   public ParametersRepository getParametersRepository() throws LeSelectException;

}
