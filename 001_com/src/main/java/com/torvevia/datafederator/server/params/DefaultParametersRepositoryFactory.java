/*
 * Each call returns a fresh, empty DefaultParametersRepository, so separate calls share no values
 * or version counter.
 */
package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class DefaultParametersRepositoryFactory implements ParametersRepositoryFactory {
    public ParametersRepository getParametersRepository() throws LeSelectException {
        return new DefaultParametersRepository();
    }
}
