/*
 * Exception for invalid collation parameters, reported under the collate package's Component.
 */
package com.torvevia.datafederator.server.util.collate;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * An exception encountered in the collate package.
 */
public class LeSelectCollateException extends LeSelectException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so only collate classes such as CollateExceptionHelper create it.
	 */
	LeSelectCollateException(String messageKey, Object[] arguments)
	{
		super(CollateExceptionHelper.COMPONENT, messageKey, arguments);
	}
}
