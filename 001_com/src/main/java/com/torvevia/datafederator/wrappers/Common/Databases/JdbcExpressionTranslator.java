/*
 * Extends DatabaseExpressionTranslator so that date, time and timestamp literals come out in JDBC
 * escape syntax, which the JDBC driver rewrites into the database's own form. Each of the three
 * methods returns the bare keyword NULL when isNull is set, and otherwise wraps the value's
 * toString text in a {d}, {ts} or {t} escape.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/*
 * This class creates JDBC escape-syntax date, time and timestamp literals
 */
public class JdbcExpressionTranslator extends DatabaseExpressionTranslator
{

	/**
	 * Creates a JDBC expression translator.
	 * 
	 * @param translationContext
	 *        the translation context
	 */
	public JdbcExpressionTranslator(TranslationContext translationContext)
	{
		super(translationContext);
	}

	/**
	 * The Informix, Netezza, MaxDB and other database subclasses call this form to pass their
	 * datasource name and function translator up.
	 */
	public JdbcExpressionTranslator(TranslationContext context, String datasourceName, Translator translator)
	{
		super(context, datasourceName, translator);
	}

	public String dateToString(Date value, boolean isNull) throws WrapperException
	{
		if (isNull)
		{
			return "NULL";
		} else
		{
			return "{d '" + value.toString() + "'}";
		}
	}

	public String timestampString(Timestamp value, boolean isNull) throws WrapperException
	{
		// The NULL returned here is untyped; subclasses that need a typed null, as the Informix
		// ones do, override this method.
		if (isNull)
		{
			return "NULL";
		} else
		{
			return "{ts '" + value.toString() + "'}";
		}
	}

	public String timeToString(Time value, boolean isNull) throws WrapperException
	{
		if (isNull)
		{
			return "NULL";
		} else
		{
			return "{t '" + value.toString() + "'}";
		}
	}

}
