/*
 * Marker SQLException that CascadeCloseAdapter wraps close failures in and chains.
 */
package com.torvevia.datafederator.server.util.cascade;

import java.sql.SQLException;

public class CascadeCloseExceptionKeeper extends SQLException
{
}
