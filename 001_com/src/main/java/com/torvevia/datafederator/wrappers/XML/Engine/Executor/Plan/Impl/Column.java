/*
 * Holds a column's name, its owning table and its path, all fixed at construction.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

public class Column

{

        private String columnName;
        private String tableName;
        private String path;

        public Column (String pColumnName, String pTableName,String pPath)
        {
                columnName = pColumnName;
                tableName = pTableName;
                path = pPath;
        }

        /**
         * For example, table "orders" and column "id" give "orders.id". A null table gives
         * "null.id" by string concatenation.
         */
        public String getQualifiedName ()
        {
                return tableName+"."+columnName;
        }

        public String getName ()
        {
                return columnName;
        }

        public String getPath ()
        {
                return path;
        }

        public String getTableName ()
        {
                return tableName;
        }


}
