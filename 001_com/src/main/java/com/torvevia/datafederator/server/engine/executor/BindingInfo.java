package com.torvevia.datafederator.server.engine.executor;

/**
 * Describes one join variable: where its value is read from and which query parameter it binds.
 */
public class BindingInfo
{
    private String variable; // name of the variable
    /**
     * 0 means the left side of the join, 1 the right.
     */
    private int table; // left or right side of the join (0: left, 1:right)
    private int column; // column number in executable node of the entity
    private int parameter; // parameter number in query parameters of the entity
    private int columnType; //type of the variable in Wrapper_Type
    private int parameterType; //Wrapper_Type, OTHER or LOB

    BindingInfo(String variable, int table, int column, int columnType, int parameter, int parameterType)
    {
        this.variable = variable;
        this.table = table;
        this.column = column;
        this.columnType = columnType;
        this.parameter = parameter;
        this.parameterType = parameterType;
    }

    public String getVariable()
    {
        return variable;
    }

    public int getTable()
    {
        return table;
    }

    public int getColumn()
    {
        return column;
    }
    
    public int getColumnType()
    {
        return columnType;
    }

    public int getParameter()
    {
        return parameter;
    }
    
    public int getParameterType()
    {
        return parameterType;
    }

}
