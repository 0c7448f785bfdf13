package com.torvevia.datafederator.spi.wrapper.service;

import com.torvevia.datafederator.common.i18n.Localizable;

/** The base class for all credential service exceptions. */
public abstract class CredentialServiceException extends Exception implements Localizable
{
}
