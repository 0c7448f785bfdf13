package com.torvevia.datafederator.spi.wrapper;

import com.torvevia.datafederator.common.i18n.Localizable;

/**
 * Exception class used to signal an exception while accessing the
 * BootstrapContext service
 *
 */
public abstract class BootstrapContextException extends Exception implements Localizable
{

}
