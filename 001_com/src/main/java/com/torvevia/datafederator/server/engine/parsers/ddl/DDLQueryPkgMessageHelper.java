/*
 * Builds the localized result messages returned for DDL statements on users, roles, grants, system
 * and session parameters, connectors and catalogs. Each public method chooses a fixed message key
 * and packs its arguments into an Object array in a set order. It then passes both to
 * getLocalizedMessage, which hands them to MessageHelper.format together with COMPONENT. COMPONENT
 * is the same value that DDLQueryPkgExceptionHelper uses. The class keeps no mutable state, so the
 * methods have no required call order.
 */
package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

/**
 * Helper class for localized DDL result messages, looked up by message key
 */
public class DDLQueryPkgMessageHelper {
	/***************************************************************************
	 * Component of this helper object
	 **************************************************************************/
	static final Component COMPONENT = DDLQueryPkgExceptionHelper.COMPONENT;

	/***************************************************************************
	 * Utility methods
	 **************************************************************************/
	public static String userCreated(final Locale locale, final String user) {
		// Argument order is part of the contract with the message text. Here index 0 is the user
		// name, and the role, connector and catalog methods below follow the same one-argument
		// shape.
		return getLocalizedMessage(locale, "USER_CREATED",
				new Object[] { user });
	}

	public static String userAltered(final Locale locale, final String user) {
		return getLocalizedMessage(locale, "USER_ALTERED",
				new Object[] { user });
	}

	public static String userDropped(final Locale locale, final String user) {
		return getLocalizedMessage(locale, "USER_DROPPED",
				new Object[] { user });
	}

	public static String roleCreated(final Locale locale, final String role) {
		return getLocalizedMessage(locale, "ROLE_CREATED",
				new Object[] { role });
	}

	public static String roleAltered(final Locale locale, final String role) {
		return getLocalizedMessage(locale, "ROLE_ALTERED",
				new Object[] { role });
	}

	public static String roleDropped(final Locale locale, final String role) {
		return getLocalizedMessage(locale, "ROLE_DROPPED",
				new Object[] { role });
	}

	/**
	 * Roles and grantees arrive as already formatted strings and this method does no joining.
	 * Roles go to index 0 and grantees to index 1 unchanged.
	 */
	public static String rolesGranted(final Locale locale, final String roles,
			final String grantees) {
		return getLocalizedMessage(locale,
				"ROLES_GRANTED", new Object[] { roles,
						grantees });
	}

	public static String rolesRevoked(final Locale locale, final String roles,
			final String grantees) {
		return getLocalizedMessage(locale,
				"ROLES_REVOKED", new Object[] { roles,
						grantees });
	}

	/**
	 * Same two-slot layout as rolesGranted, with privileges at index 0 and grantees at index 1.
	 */
	public static String privilegesGranted(final Locale locale,
			final String privileges, final String grantees) {
		return getLocalizedMessage(locale,
				"PRIVILEGES_GRANTED", new Object[] {
						privileges, grantees });
	}

	public static String privilegesRevoked(final Locale locale,
			final String privileges, final String grantees) {
		return getLocalizedMessage(locale,
				"PRIVILEGES_REVOKED", new Object[] {
						privileges, grantees });
	}

	/**
	 * ParameterNode calls this after an ALTER SYSTEM SET, with the key at index 0 and the new
	 * value at index 1.
	 */
	public static String systemParameterAltered(final Locale locale,
			final String key, final String value) {
		return getLocalizedMessage(locale,
				"SYSTEM_PARAMETER_ALTERED", new Object[] {
						key, value });
	}

	/**
	 * Overload for ALTER SYSTEM RESET ALL: it formats ALL_SYSTEM_PARAMETERS_RESET with an empty
	 * argument array, while the overload below takes the single key being reset.
	 */
	public static String systemParameterReset(final Locale locale) {
		return getLocalizedMessage(locale,
				"ALL_SYSTEM_PARAMETERS_RESET", new Object[] {});
	}

	public static String systemParameterReset(final Locale locale,
			final String key) {
		return getLocalizedMessage(locale,
				"SYSTEM_PARAMETER_RESET",
				new Object[] { key });
	}

	public static String sessionParameterAltered(final Locale locale,
			final String key, final String value) {
		return getLocalizedMessage(locale,
				"SESSION_PARAMETER_ALTERED", new Object[] {
						key, value });
	}

	/**
	 * Unlike systemParameterReset, this also passes defaultValue, at index 1 after the key.
	 */
	public static String sessionParameterReset(final Locale locale,
			final String key, final String defaultValue) {
		return getLocalizedMessage(locale,
				"SESSION_PARAMETER_RESET", new Object[] {
						key, defaultValue });
	}

	/**
	 * Takes no arguments, so ALL_SESSION_PARAMETERS_RESET is formatted with an empty array.
	 */
	public static String allSessionParametersReset(final Locale locale) {
		return getLocalizedMessage(locale,
				"ALL_SESSION_PARAMETERS_RESET", new Object[] {});
	}

	public static String connectorCreated(final Locale locale,
			String connectorName) {
		return getLocalizedMessage(locale,
				"CONNECTOR_CREATED",
				new Object[] { connectorName });
	}

	public static String connectorAltered(final Locale locale,
			String connectorName) {
		return getLocalizedMessage(locale,
				"CONNECTOR_ALTERED",
				new Object[] { connectorName });
	}

	/**
	 * Old name goes to index 0 and new name to index 1, so swapping the call arguments swaps them
	 * in the message.
	 */
	public static String connectorRenamed(final Locale locale,
			String oldConnectorName, String newConnectorName) {
		return getLocalizedMessage(locale,
				"CONNECTOR_RENAMED", new Object[] {
						oldConnectorName, newConnectorName });
	}

	public static String connectorRefreshed(final Locale locale,
			String connectorName) {
		return getLocalizedMessage(locale,
				"CONNECTOR_REFRESHED",
				new Object[] { connectorName });
	}

	/**
	 * withCascade only selects the key, and both keys receive the same one-element array. For
	 * example, connectorDropped(locale, "c", true) formats CONNECTOR_DROPPED_WITH_CASCADE with
	 * {"c"}.
	 */
	public static String connectorDropped(final Locale locale,
			String connectorName, boolean withCascade) {
		if (withCascade)
			return getLocalizedMessage(locale,
					"CONNECTOR_DROPPED_WITH_CASCADE",
					new Object[] { connectorName });
		else
			return getLocalizedMessage(locale,
					"CONNECTOR_DROPPED",
					new Object[] { connectorName });
	}

	public static String connectorPropertiesReset(final Locale locale,
			String connectorName) {
		return getLocalizedMessage(locale,
				"CONNECTOR_PROPERTIES_RESET",
				new Object[] { connectorName });
	}

	/**
	 * Despite the name, this returns a message string like the other methods; nothing is thrown
	 * here.
	 */
	public static String invalidConnector(final Locale locale,
			String connectorName) {
		return getLocalizedMessage(locale,
				"INVALID_CONNECTOR",
				new Object[] { connectorName });
	}

	public static String catalogCreated(final Locale locale,
			String catalogName) {
		return getLocalizedMessage(locale,
				"CATALOG_CREATED",
				new Object[] { catalogName });
	}

	public static String catalogRefreshed(final Locale locale,
			String catalogName) {
		return getLocalizedMessage(locale,
				"CATALOG_REFRESHED",
				new Object[] { catalogName });
	}

	/**
	 * Same cascade switch as connectorDropped, choosing between CATALOG_DROPPED_WITH_CASCADE and
	 * CATALOG_DROPPED.
	 */
	public static String catalogDropped(final Locale locale,
			String catalogName, boolean withCascade) {
		if (withCascade)
			return getLocalizedMessage(locale,
					"CATALOG_DROPPED_WITH_CASCADE",
					new Object[] { catalogName });
		else
			return getLocalizedMessage(
					locale,
					"CATALOG_DROPPED",
					new Object[] { catalogName });
	}

	public static String invalidCatalog(final Locale locale, String catalogName) {
		return getLocalizedMessage(locale,
				"INVALID_CATALOG",
				new Object[] { catalogName });
	}

	/**
	 * Every method above goes through this one call, so changing the component or the formatting
	 * here changes all DDL result messages.
	 */
	private static String getLocalizedMessage(final Locale locale,
			String key, Object[] args) {
		return MessageHelper.format(COMPONENT, locale, key, args);
	}
}
