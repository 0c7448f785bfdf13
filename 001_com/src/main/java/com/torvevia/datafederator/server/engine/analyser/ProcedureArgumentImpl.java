package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Implementation of ProcedureArgument interface.
 */
public class ProcedureArgumentImpl implements ProcedureArgument {

    /**
     * Constant holding the argument value.
     */
    private Constant constant;

    /**
     * Data type of the argument.
     */
    private int type;

    /**
     * Creates a new ProcedureArgument object.
     *
     * @param constant value
     */
    public ProcedureArgumentImpl (Constant constant) {
        // The stored type comes from the constant unless the two-argument constructor overrides
        // it.
        this.constant = constant;
        this.type = constant.getType ();
        // An unknown type (-1) falls back to type 4.
        if (type == -1) {
            type = WrapperTypes.STRING;
        }
    }


    /**
     * Creates a new ProcedureArgument object.
     * Uses given wrapper type, regardless what type has param.
     *
     * @param param Parameter use its value
     * @param type  Data type to use
     */
    public ProcedureArgumentImpl (Constant param, int type) {
        // The given type is kept as is, with no fallback for -1.
        this.constant = param;
        this.type=type;
    }


    /**
     * Gets the data type of the argument.
     *
     * @return  Data type.
     */
    public int getType () {
        return type;
    }


    /**
     * Gets string value.
     *
     * @return  value as String
     */
    public String stringValue () {
        return constant.stringValue ();
    }


    /**
     * Gets int value.
     *
     * @return value as int
     *
     * @throws LeSelectConversionException
     *         if unable to align types
     */
    public int intValue () throws LeSelectConversionException {
        return constant.intValue ();
    }


    /**
     * Gets long value.
     *
     * @return  value as long
     *
     * @throws LeSelectConversionException
     *         if unable to align types
     */
    public long longValue () throws LeSelectConversionException {
        // Read through doubleValue and truncated toward zero, e.g. 7.9 gives 7; large values are
        // limited to double precision.
        return (long)constant.doubleValue ();
    }


    /**
     * Gets double value.
     *
     * @return  value as double
     *
     * @throws LeSelectConversionException
     *         if unable to align types
     */
    public double doubleValue () throws LeSelectConversionException {
        return constant.doubleValue ();
    }


    /**
     * Gets boolean value.
     *
     * @return  value as boolean
     *
     * @throws LeSelectConversionException
     *         if unable to align types
     */
    public boolean booleanValue () throws LeSelectConversionException {
        return constant.booleanValue ();
    }


    /**
     * Tells whether this SQLConstant in fact is SQL NULL.
     */
    public boolean isNull () {
        return constant.isNull ();
    }


    /**
     * Returns String, it may be used for logging.
     */
    public String toString () {
        // A NULL argument is shown with its type name because a null constant carries no value to
        // print.
        if (isNull ()) {
            return "NULL:" + WrapperTypes.typeName (type);
        }
        else {
            return constant.toString ();
        }
    }
}
