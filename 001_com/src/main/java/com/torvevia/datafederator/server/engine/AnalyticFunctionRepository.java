/*
 * Maps the names of seven analytic functions (PREC, SUM, AVG, COUNT, MAX, MIN, RANK) to short ids
 * and back. From argument types, sizes and scales, it decides whether a call is valid and what
 * type, size and scale its result has. The name-based methods resolve the name through
 * getFunctionId, which gives -1 for an unknown name, and three of them then delegate to an
 * id-based overload. getResultType holds the core rules; getResultSize and getResultScale call it
 * first, return -1 when it rejects the call, and otherwise refine the value through LSJdbcHelper.
 * The only state is a static name table built once at class load.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.executor.functions.FunctionNotFoundException;
import com.torvevia.datafederator.server.engine.executor.functions.SignatureNotSupportedException;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class AnalyticFunctionRepository {
    /**
     * Ids 10 to 16 are distinct; they are the values stored in the name table, returned by
     * getFunctionId and matched in every switch here, while -1 stands for an unknown name.
     */
    public static final short PREC = 10;
    public static final short SUM = 11;
    public static final short AVG = 12;
    public static final short COUNT = 13;
    public static final short MAX = 14;
    public static final short MIN = 15;
    public static final short RANK = 16;

    private static SortedMap analyticFunctionNames = new TreeMap();

    static {
        analyticFunctionNames.put("PREC", new Short(PREC));
        analyticFunctionNames.put("SUM", new Short(SUM));
        analyticFunctionNames.put("AVG", new Short(AVG));
        analyticFunctionNames.put("COUNT", new Short(COUNT));
        analyticFunctionNames.put("MAX", new Short(MAX));
        analyticFunctionNames.put("MIN", new Short(MIN));
        analyticFunctionNames.put("RANK", new Short(RANK));
    }

    /**
     * Checks only arity and, for SUM and AVG, the argument type, with the same rules as
     * getResultType but without computing a type. An unknown name throws FunctionNotFoundException
     * before any argument is inspected. COUNT, PREC, MIN and MAX accept one argument of any type.
     */
    public static void verifySignature(String name, int[] argTypes) throws FunctionNotFoundException, SignatureNotSupportedException {
        short id = getFunctionId(name);
        if (id == -1)
            throw new FunctionNotFoundException();
        switch (id) {
            case PREC:
            case MIN:
            case MAX:
            case COUNT:
                if (argTypes.length != 1)
                    throw new SignatureNotSupportedException();
                break;
            case SUM:
            case AVG:
                if (argTypes.length != 1) {
                    throw new SignatureNotSupportedException();
                }
                // SUM and AVG accept only DOUBLE, INTEGER or DECIMAL inputs; any other type, such
                // as STRING, is rejected.
                if (argTypes[0] != WrapperTypes.DOUBLE && argTypes[0] != WrapperTypes.INTEGER && argTypes[0] != WrapperTypes.DECIMAL) {
                    throw new SignatureNotSupportedException();
                }
                break;

            case RANK:
                // RANK takes no arguments, so an empty array passes and any argument is rejected.
                if (argTypes.length > 0) {
                    throw new SignatureNotSupportedException();
                }
                break;

        }
    }

    /**
     * An unknown name becomes -1, which falls into the default branch of the id-based overload and
     * throws FunctionNotFoundException.
     */
    public static int getResultType(String name, int[] argTypes) throws FunctionNotFoundException, SignatureNotSupportedException {
        short id = getFunctionId(name);
        return getResultType(id, argTypes);
    }

    /**
     * Example: AVG (id 12) with argTypes {INTEGER} passes the one-argument and numeric checks and
     * yields DECIMAL, while MIN with {STRING} yields STRING.
     */
    public static int getResultType(short id, int[] argTypes) throws FunctionNotFoundException, SignatureNotSupportedException {
        int result;
        switch (id) {
            case PREC:
            case MIN:
            case MAX:
                if (argTypes.length != 1)
                    throw new SignatureNotSupportedException();
                // PREC, MIN and MAX report the type of their single argument as the result type.
                result = argTypes[0];
                break;
            case COUNT:
                if (argTypes.length != 1)
                    throw new SignatureNotSupportedException();
                result = WrapperTypes.INTEGER;
                break;
            case SUM:
            case AVG:
                if (argTypes.length != 1) {
                    throw new SignatureNotSupportedException();
                }
                // Every accepted input type, INTEGER included, gives a DECIMAL result.
                if (argTypes[0] == WrapperTypes.DOUBLE || argTypes[0] == WrapperTypes.INTEGER || argTypes[0] == WrapperTypes.DECIMAL) {
                    result = WrapperTypes.DECIMAL;
                } else {
                    throw new SignatureNotSupportedException();
                }
                break;

            case RANK:
                if (argTypes.length > 0) {
                    throw new SignatureNotSupportedException();
                }
                result = WrapperTypes.INTEGER;
                break;

            // Reached by any id outside 10 to 16, including the -1 produced for an unknown name.
            default:
                {
                    throw new FunctionNotFoundException();
                }
        } // switch
        return result;
    }

    /**
     * Returns -1 instead of throwing when the id or signature is rejected. Otherwise, PREC, MIN
     * and MAX with STRING or DECIMAL results pass the argument's size to
     * LSJdbcHelper.wrapperTypeColumnSize, as do SUM and AVG over a DECIMAL argument; every other
     * case passes -1 in its place.
     */
    public static int getResultSize(short id, int[] argTypes, int[] argSizes, int[] argScales) {
        int size;
        int type;
        try {
            // The result type is computed first, and this also checks arity, so the argSizes[0]
            // and argTypes[0] reads below happen only once a single argument is known to exist.
            type = getResultType(id, argTypes);
        } catch (FunctionNotFoundException ex) {
            return -1;
        } catch (SignatureNotSupportedException ex) {
            return -1;
        }

        switch (type) {
            case WrapperTypes.STRING:
                // only functions that keep the argument type have a known size here
                switch (id) {
                    case PREC:
                    case MIN:
                    case MAX:
                        size = argSizes[0];
                        size = LSJdbcHelper.wrapperTypeColumnSize(type, size);
                        break;
                    default:
                        size = -1;
                        break;
                }
                break;

            case WrapperTypes.DECIMAL:
                switch (id) {
                    case PREC:
                    case MIN:
                    case MAX:
                        size = argSizes[0];
                        size = LSJdbcHelper.wrapperTypeColumnSize(type, size);
                        break;
                    case SUM:
                    case AVG:
                        // The argument type picks the size input: INTEGER and DOUBLE pass -1,
                        // while DECIMAL passes its own size. Example: AVG over a DECIMAL argument
                        // of size 12 calls wrapperTypeColumnSize(DECIMAL, 12).
                        switch (argTypes[0]) {
                            case WrapperTypes.INTEGER:
                            case WrapperTypes.DOUBLE:
                                size = LSJdbcHelper.wrapperTypeColumnSize(type, -1);
                                break;
                            case WrapperTypes.DECIMAL:
                                size = LSJdbcHelper.wrapperTypeColumnSize(type, argSizes[0]);
                                break;
                            default:
                                size = LSJdbcHelper.wrapperTypeColumnSize(type, -1);
                                break;
                        }
                        break;
                    default:
                        size = LSJdbcHelper.wrapperTypeColumnSize(type, -1);
                        break;
                }
                break;

            default:
                size = LSJdbcHelper.wrapperTypeColumnSize(type, -1);
                break;
        }
        return size;

    }

    public static int getResultSize(String name, int[] argTypes, int[] argSizes, int[] argScales) {
        short id = getFunctionId(name);
        return getResultSize(id, argTypes, argSizes, argScales);
    }

    /**
     * Works like getResultSize but for scale, and also returns -1 for a rejected call. SUM or AVG
     * over a DECIMAL argument passes that argument's scale to LSJdbcHelper.wrapperTypeScale;
     * INTEGER or DOUBLE inputs and every non-DECIMAL result pass -1.
     */
    public static int getResultScale(short id, int[] argTypes, int[] argSizes, int[] argScales) {
        int scale;
        int type;
        try {
            type = getResultType(id, argTypes);
        } catch (FunctionNotFoundException ex) {
            return -1;
        } catch (SignatureNotSupportedException ex) {
            return -1;
        }

        switch (type) {
            case WrapperTypes.DECIMAL:
                switch (id) {
                    case PREC:
                    case MIN:
                    case MAX:
                        scale = argScales[0];
                        scale = LSJdbcHelper.wrapperTypeColumnSize(type, scale);
                        break;
                    case SUM:
                    case AVG:
                        switch (argTypes[0]) {
                            case WrapperTypes.INTEGER:
                            case WrapperTypes.DOUBLE:
                                scale = LSJdbcHelper.wrapperTypeScale(type, -1);
                                break;
                            case WrapperTypes.DECIMAL:
                                scale = LSJdbcHelper.wrapperTypeScale(type, argScales[0]);
                                break;
                            default:
                                scale = LSJdbcHelper.wrapperTypeScale(type, -1);
                                break;
                        }
                        break;
                    default:
                        scale = LSJdbcHelper.wrapperTypeScale(type, -1);
                        break;
                }
                break;

            default:
                scale = LSJdbcHelper.wrapperTypeScale(type, -1);
                break;
        }
        return scale;
    }

    public static int getResultScale(String name, int[] argTypes, int[] argSizes, int[] argScales) {
        short id = getFunctionId(name);
        return getResultScale(id, argTypes, argSizes, argScales);
    }

    /**
     * Upper-cases with Locale.ENGLISH so the lookup ignores case and does not depend on the
     * default locale, where, for example, Turkish rules change the case of 'i'. A name missing
     * from the table gives -1, and a null name throws NullPointerException.
     */
    public static short getFunctionId(String name) {
        Short id = (Short) analyticFunctionNames.get(name.toUpperCase(Locale.ENGLISH));
        return (id == null) ? -1 : id.shortValue();
    }

    /**
     * Inverse of getFunctionId for the seven ids; any other id, including -1, gives null.
     */
    public static String getFunctionName(short functionId) {
        String name = null;
        switch (functionId) {
            case PREC:
                name = "PREC";
                break;
            case SUM:
                name = "SUM";
                break;
            case AVG:
                name = "AVG";
                break;
            case COUNT:
                name = "COUNT";
                break;
            case MAX:
                name = "MAX";
                break;
            case MIN:
                name = "MIN";
                break;
            case RANK:
                name = "RANK";
                break;
            default:
                break;
        }
        return name;
    }
}
