package com.torvevia.datafederator.sourcedefiner.definers.sas;

import com.torvevia.datafederator.sourcedefiner.RDBMSSourceDefiner;

/**
 * This interface is the tool to create and edit SAS sources.
 * <p>
 * An instance of this interface can be created with the SASSourceDefinerFactory
 * </p>
 */
public interface SASSourceDefiner extends RDBMSSourceDefiner {

}
