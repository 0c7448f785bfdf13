/*
 * Builds create, drop and insert statements, writing temporary-table headers itself and leaving
 * all other tables to DefaultUpdateFragment. setOperation must run before getFragmentString, which
 * branches on the stored operation and flag.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

/**
 * <p>
 * PostgreSQL UpdateFragment implementation.
 * <p>
 */
public class PostgreSQLUpdateFragment extends DefaultUpdateFragment
{

    private UpdateFragment.Operation operation;
    private String tableName;
    private boolean temporary;
    private String sql = null;

    @Override
    public void setOperation(UpdateFragment.Operation operation, String tableName, boolean temporary)
    {
        this.operation = operation;
        this.tableName = tableName;
        this.temporary = temporary;

        // For example, a temporary CREATE for table t starts with 'CREATE LOCAL TEMPORARY TABLE
        // t'.
        if (temporary)
        {
            switch (operation)
            {
            case CREATE:
                header.append("CREATE LOCAL TEMPORARY TABLE ");
                break;
            case DROP:
                header.append("DROP TABLE ");
                break;
            case INSERT:
                header.append("INSERT INTO ");
                break;
            }
            header.append(tableName);
        }
        else
        {
            super.setOperation(operation, tableName, temporary);
        }
    }

    @Override
    public String getFragmentString()
    {
        if (!temporary)
        {
            return super.getFragmentString();
        }

        switch (operation)
        {
        case CREATE:
            // The result is cached because appending ')' to body cannot be repeated safely; a
            // second call returns the same text instead of adding another parenthesis.
            if (sql == null)
            {
                if (body.length() > 0)
                {
                    body.append(")");
                }
                sql = header.toString() + body.toString() + " ON COMMIT PRESERVE ROWS";
            }
            return sql;
        case DROP:
        case INSERT:
            return super.getFragmentString();
        }

        // For temporary tables, operations other than CREATE, DROP and INSERT yield null.
        return null;
    }
}
