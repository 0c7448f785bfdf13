/*
 * Decides, from integer wrapper type codes, which type an expression or column takes, returning -1
 * when the types cannot be combined. binaryTypeConversion finds the common type for a binary
 * operator's operands, and resultType builds on it to give the expression's own type, turning
 * predicates into BOOLEAN. setOperationTypeConversion merges two column types into one, and
 * isConvertable tells whether one type may be turned into another. All methods are static and keep
 * no state, so they can be called in any order; codes outside a switch's cases lead to
 * LeSelectInternalException where a default throws.
 */
package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Perform type checking of the expression nodes.
 * Types are the wrapper type codes understood by LSJdbcHelper.wrapperTypeName.
 */
public class TypeCheck {

    /**
     * Returns the type both operands are brought to for op, or -1 when they do not fit; throws
     * LeSelectInternalException for an unforeseen op, and in the comparison group for an
     * unforeseen left type.
     */
    public static int binaryTypeConversion(int L_type, ExpressionNode.ExpressionNodeType op, int R_type) throws LeSelectException {

        switch (op) {
        case AND:
        case OR:
            // Both sides must be BOOLEAN; a NULL operand gives -1 here, unlike the arithmetic
            // rules below.
            if (L_type == WrapperTypes.BOOLEAN && R_type == WrapperTypes.BOOLEAN) {
                return WrapperTypes.BOOLEAN;
            } else {
                return -1;
            }

        case IS_NULL:
        case IS_NOT_NULL:
            // The operand types are not looked at, so every pair yields BOOLEAN.
            return WrapperTypes.BOOLEAN;

        case PLUS:
            if (L_type == WrapperTypes.STRING && R_type == WrapperTypes.STRING) {
                return WrapperTypes.STRING;
            }
            // Because && binds tighter than ||, this reads as (STRING and NULL) or (NULL and
            // STRING). Any other PLUS pair falls through to the numeric rules, so INTEGER PLUS
            // STRING gives INTEGER.
            if (L_type == WrapperTypes.STRING && R_type == WrapperTypes.NULL || R_type == WrapperTypes.STRING && L_type == WrapperTypes.NULL) {
                return WrapperTypes.STRING;
            }
            //$FALL-THROUGH$
        case MINUS:
        case MULT:
        case DIV:
        case POWER:
            // Numeric types widen in the order INTEGER, DOUBLE, DECIMAL, and a STRING or NULL
            // operand takes the other side's numeric type; e.g. INTEGER MULT DOUBLE gives DOUBLE,
            // DOUBLE DIV DECIMAL gives DECIMAL.
            if (L_type == WrapperTypes.INTEGER) {
                if (R_type == WrapperTypes.INTEGER || R_type == WrapperTypes.STRING || R_type == WrapperTypes.NULL) {
                    return WrapperTypes.INTEGER;
                }
                if (R_type == WrapperTypes.DOUBLE) {
                    return WrapperTypes.DOUBLE;
                }
                if (R_type == WrapperTypes.DECIMAL) {
                    return WrapperTypes.DECIMAL;
                }
            } else if (L_type == WrapperTypes.DOUBLE) {
                if (R_type == WrapperTypes.INTEGER || R_type == WrapperTypes.DOUBLE || R_type == WrapperTypes.STRING || R_type == WrapperTypes.NULL) {
                    return WrapperTypes.DOUBLE;
                }
                if (R_type == WrapperTypes.DECIMAL) {
                    return WrapperTypes.DECIMAL;
                }
            } else if (L_type == WrapperTypes.DECIMAL) {
                if (R_type == WrapperTypes.INTEGER || R_type == WrapperTypes.DOUBLE || R_type == WrapperTypes.DECIMAL || R_type == WrapperTypes.STRING || R_type == WrapperTypes.NULL) {
                    return WrapperTypes.DECIMAL;
                }
            } else if (L_type == WrapperTypes.STRING) {
                // STRING left adopts the right's numeric type; STRING with STRING reaches here
                // only for non-PLUS ops and ends at -1.
                if (R_type == WrapperTypes.INTEGER) {
                    return WrapperTypes.INTEGER;
                }
                if (R_type == WrapperTypes.DOUBLE) {
                    return WrapperTypes.DOUBLE;
                }
                if (R_type == WrapperTypes.DECIMAL) {
                    return WrapperTypes.DECIMAL;
                }
                if (R_type == WrapperTypes.NULL) {
                    // Reached only for non-PLUS ops, since PLUS with STRING and NULL already
                    // returned STRING; e.g. STRING MINUS NULL gives DOUBLE.
                    return WrapperTypes.DOUBLE;
                }
            } else if (L_type == WrapperTypes.NULL) {
                if (R_type == WrapperTypes.INTEGER) {
                    return WrapperTypes.INTEGER;
                }
                if (R_type == WrapperTypes.DOUBLE) {
                    return WrapperTypes.DOUBLE;
                }
                if (R_type == WrapperTypes.DECIMAL) {
                    return WrapperTypes.DECIMAL;
                }
                if (R_type == WrapperTypes.STRING) {
                    return WrapperTypes.DOUBLE;
                }
                if (R_type == WrapperTypes.NULL) {
                    // Two NULL operands keep NULL, so the result stays untyped.
                    return WrapperTypes.NULL;
                }
            }
            // Every unmatched pair lands here, e.g. a BOOLEAN or DATE operand, or INTEGER with
            // TIMESTAMP.
            return -1;

        case MODULUS:
        case INT_DIV:
            // Checked first so NULL with NULL stays NULL instead of becoming INTEGER below.
            if (L_type == WrapperTypes.NULL && R_type == WrapperTypes.NULL) {
                return WrapperTypes.NULL;
            }
            // Any mix of the numeric types, STRING and NULL gives INTEGER, even DOUBLE MODULUS
            // DECIMAL; anything else gives -1.
            if ((L_type == WrapperTypes.INTEGER || L_type == WrapperTypes.STRING || L_type == WrapperTypes.NULL || L_type == WrapperTypes.DOUBLE || L_type == WrapperTypes.DECIMAL)
                    && (R_type == WrapperTypes.INTEGER || R_type == WrapperTypes.STRING || R_type == WrapperTypes.NULL || R_type == WrapperTypes.DOUBLE || R_type == WrapperTypes.DECIMAL)) {
                return WrapperTypes.INTEGER;
            } else {
                return -1;
            }

        case GREATER_THAN:
        case LESS_THAN:
        case EQUAL:
        case GREATER_EQUAL:
        case LESS_EQUAL:
        case NOT_EQUAL:
        case IN:
        case NOT_IN:
        case INTERVAL:
        case BETWEEN:
        case NOT_BETWEEN:
            // Comparisons switch on the left type, then the right. NULL, BINARY and BLOB have no
            // left case and hit the throwing default, while a NULL or unlisted right type returns
            // -1.
            switch (L_type) {
            case WrapperTypes.INTEGER:
                switch (R_type) {
                case WrapperTypes.INTEGER:
                case WrapperTypes.STRING:
                    // INTEGER with STRING compares as INTEGER, the string side being the one that
                    // adapts.
                    return WrapperTypes.INTEGER;
                case WrapperTypes.DOUBLE:
                    return WrapperTypes.DOUBLE;
                case WrapperTypes.DECIMAL:
                    return WrapperTypes.DECIMAL;
                default:
                    return -1;
                }

            case WrapperTypes.BOOLEAN:
                switch (R_type) {
                case WrapperTypes.BOOLEAN:
                case WrapperTypes.STRING:
                    return WrapperTypes.BOOLEAN;
                default:
                    return -1;
                }

            case WrapperTypes.DOUBLE:
                switch (R_type) {
                case WrapperTypes.INTEGER:
                case WrapperTypes.DOUBLE:
                case WrapperTypes.STRING:
                    return WrapperTypes.DOUBLE;
                case WrapperTypes.DECIMAL:
                    return WrapperTypes.DECIMAL;
                default:
                    return -1;
                }

            // STRING left adopts whatever listed right type it meets, so STRING compared to DATE
            // is compared as DATE.
            case WrapperTypes.STRING:
                switch (R_type) {
                case WrapperTypes.INTEGER:
                    return WrapperTypes.INTEGER;
                case WrapperTypes.BOOLEAN:
                    return WrapperTypes.BOOLEAN;
                case WrapperTypes.DOUBLE:
                    return WrapperTypes.DOUBLE;
                case WrapperTypes.STRING:
                    return WrapperTypes.STRING;
                case WrapperTypes.TIMESTAMP:
                    return WrapperTypes.TIMESTAMP;
                case WrapperTypes.TIME:
                    return WrapperTypes.TIME;
                case WrapperTypes.DATE:
                    return WrapperTypes.DATE;
                case WrapperTypes.DECIMAL:
                    return WrapperTypes.DECIMAL;
                default:
                    return -1;
                }

            case WrapperTypes.TIMESTAMP:
                switch (R_type) {
                case WrapperTypes.STRING:
                case WrapperTypes.TIMESTAMP:
                case WrapperTypes.TIME:
                case WrapperTypes.DATE:
                    // TIMESTAMP absorbs the other date-time types and STRING.
                    return WrapperTypes.TIMESTAMP;
                default:
                    return -1;
                }

            case WrapperTypes.TIME:
                switch (R_type) {
                case WrapperTypes.STRING:
                    return WrapperTypes.TIME;
                case WrapperTypes.TIMESTAMP:
                    return WrapperTypes.TIMESTAMP;
                case WrapperTypes.TIME:
                    return WrapperTypes.TIME;
                case WrapperTypes.DATE:
                    // TIME against DATE widens to TIMESTAMP, as does DATE against TIME below.
                    return WrapperTypes.TIMESTAMP;
                default:
                    return -1;
                }

            case WrapperTypes.DATE:
                switch (R_type) {
                case WrapperTypes.STRING:
                    return WrapperTypes.DATE;
                case WrapperTypes.TIMESTAMP:
                    return WrapperTypes.TIMESTAMP;
                case WrapperTypes.TIME:
                    return WrapperTypes.TIMESTAMP;
                case WrapperTypes.DATE:
                    return WrapperTypes.DATE;
                default:
                    return -1;
                }

            case WrapperTypes.DECIMAL:
                switch (R_type) {
                case WrapperTypes.INTEGER:
                case WrapperTypes.DOUBLE:
                case WrapperTypes.STRING:
                case WrapperTypes.DECIMAL:
                    return WrapperTypes.DECIMAL;
                default:
                    return -1;
                }
            default:
                // Covers left types with no case here, including NULL, BINARY and BLOB.
                throw new LeSelectInternalException("Internal error the left type is " + L_type + " and it had not been foreseen ");
            }

        case LIKE_PARAM:
            // Only the left side is checked; the right type plays no part.
            if (L_type != WrapperTypes.STRING) {
                return -1;
            }
            return WrapperTypes.STRING;

        case LIKE:
        case NOT_LIKE:
            // Same rule as LIKE_PARAM: a STRING left yields STRING whatever the right type is.
            if (L_type != WrapperTypes.STRING) {
                return -1;
            }
            return WrapperTypes.STRING;

        default:
            // Any op not in the groups above ends here rather than returning -1.
            throw new LeSelectInternalException("Internal error op : " + op);
        } //switch op
    }//binaryTypeConversion( ...)

    /**
     * Merges two column types into one common type, accepting NULL on either side; returns -1 when
     * they do not fit and throws for a left type with no case.
     */
    public static int setOperationTypeConversion(int L_type, int R_type) throws LeSelectException {

        switch (L_type) {
        case WrapperTypes.INTEGER:
            switch (R_type) {
            case WrapperTypes.INTEGER:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                // Numeric left with STRING keeps the numeric type, e.g. INTEGER and STRING give
                // INTEGER.
                return WrapperTypes.INTEGER;
            case WrapperTypes.DOUBLE:
                return WrapperTypes.DOUBLE;
            case WrapperTypes.DECIMAL:
                return WrapperTypes.DECIMAL;
            default:
                return -1;
            }

        case WrapperTypes.BOOLEAN:
            switch (R_type) {
            case WrapperTypes.BOOLEAN:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                return WrapperTypes.BOOLEAN;
            default:
                return -1;
            }

        case WrapperTypes.DOUBLE:
            switch (R_type) {
            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                return WrapperTypes.DOUBLE;
            case WrapperTypes.DECIMAL:
                return WrapperTypes.DECIMAL;
            default:
                return -1;
            }

        case WrapperTypes.STRING:
            // Unlike the numeric cases, a STRING left with a numeric right gives -1, so STRING,
            // INTEGER and INTEGER, STRING get different answers and the argument order matters.
            switch (R_type) {
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                return WrapperTypes.STRING;
            case WrapperTypes.TIMESTAMP:
                return WrapperTypes.TIMESTAMP;
            case WrapperTypes.TIME:
                return WrapperTypes.TIME;
            case WrapperTypes.DATE:
                return WrapperTypes.DATE;
            default:
                return -1;
            }

        case WrapperTypes.BINARY:
            // BINARY joins only BINARY or NULL; BINARY with BLOB gives -1.
            switch (R_type) {
            case WrapperTypes.BINARY:
            case WrapperTypes.NULL:
                return WrapperTypes.BINARY;
            default:
                return -1;
            }

        case WrapperTypes.TIMESTAMP:
            switch (R_type) {
            case WrapperTypes.STRING:
            case WrapperTypes.TIMESTAMP:
            case WrapperTypes.TIME:
            case WrapperTypes.DATE:
            case WrapperTypes.NULL:
                return WrapperTypes.TIMESTAMP;
            default:
                return -1;
            }

        case WrapperTypes.TIME:
            // TIME with TIMESTAMP or DATE widens to TIMESTAMP.
            switch (R_type) {
            case WrapperTypes.STRING:
            case WrapperTypes.TIME:
            case WrapperTypes.NULL:
                return WrapperTypes.TIME;
            case WrapperTypes.TIMESTAMP:
            case WrapperTypes.DATE:
                return WrapperTypes.TIMESTAMP;
            default:
                return -1;
            }

        case WrapperTypes.DATE:
            switch (R_type) {
            case WrapperTypes.STRING:
                return WrapperTypes.DATE;
            case WrapperTypes.TIMESTAMP:
                return WrapperTypes.TIMESTAMP;
            case WrapperTypes.TIME:
                return WrapperTypes.TIMESTAMP;
            case WrapperTypes.DATE:
            case WrapperTypes.NULL:
                return WrapperTypes.DATE;
            default:
                return -1;
            }

        case WrapperTypes.NULL:
            // The right type is returned unchanged without any check, so NULL with BLOB gives BLOB
            // and NULL with NULL gives NULL.
            return R_type;

        case WrapperTypes.DECIMAL:
            switch (R_type) {
            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
            case WrapperTypes.DECIMAL:
                return WrapperTypes.DECIMAL;
            default:
                return -1;
            }

        case WrapperTypes.BLOB:
            switch (R_type) {
            case WrapperTypes.NULL:
            case WrapperTypes.BLOB:
                return WrapperTypes.BLOB;
            default:
                return -1;
            }

        default:
            // Reached for a left type with no case above; a right type with no case gives -1
            // instead.
            throw new LeSelectInternalException("Internal error the left type is " + L_type + " and it had not been foreseen ");
        } //switch L_type
    }//setOperationTypeConversion

    /**
     * Tells whether a value of type from may be turned into type to; switches on the target,
     * returns false for an unlisted source and throws LeSelectInternalException only for an
     * unforeseen target.
     */
    public static boolean isConvertable(int from, int to) throws LeSelectException {

        switch (to) {
        // INTEGER accepts no DOUBLE or DECIMAL, so conversion only widens: DOUBLE to INTEGER is
        // false while INTEGER to DOUBLE is true.
        case WrapperTypes.INTEGER:
            switch (from) {
            case WrapperTypes.INTEGER:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        // BOOLEAN can be reached only from BOOLEAN, STRING or NULL.
        case WrapperTypes.BOOLEAN:
            switch (from) {
            case WrapperTypes.BOOLEAN:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        case WrapperTypes.DOUBLE:
            switch (from) {
            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        // STRING accepts only STRING and NULL, so no number or date converts to a string here.
        case WrapperTypes.STRING:
            switch (from) {
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        case WrapperTypes.BINARY:
            switch (from) {
            case WrapperTypes.BINARY:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        // TIMESTAMP accepts TIME and DATE, but the TIME and DATE targets below do not accept
        // TIMESTAMP.
        case WrapperTypes.TIMESTAMP:
            switch (from) {
            case WrapperTypes.STRING:
            case WrapperTypes.TIMESTAMP:
            case WrapperTypes.TIME:
            case WrapperTypes.DATE:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        case WrapperTypes.TIME:
            switch (from) {
            case WrapperTypes.STRING:
            case WrapperTypes.TIME:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        case WrapperTypes.DATE:
            switch (from) {
            case WrapperTypes.STRING:
            case WrapperTypes.DATE:
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        // Only NULL converts to NULL; every other source gives false.
        case WrapperTypes.NULL:
            switch (from) {
            case WrapperTypes.NULL:
                return true;
            default:
                return false;
            }

        // DECIMAL is the widest numeric target and takes every numeric type as well as STRING and
        // NULL.
        case WrapperTypes.DECIMAL:
            switch (from) {
            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
            case WrapperTypes.DECIMAL:
                return true;
            default:
                return false;
            }

        // BLOB and BINARY do not convert into each other.
        case WrapperTypes.BLOB:
            switch (from) {
            case WrapperTypes.NULL:
            case WrapperTypes.BLOB:
                return true;
            default:
                return false;
            }

        default:
            // The message reports from, though the switch chose this branch on to.
            throw new LeSelectInternalException("Internal error the left type is " + from + " and it had not been foreseen ");
        } //switch to
    }//isConvertable

    /**
     * compute result type of "var op const"
     *
     * @param L_type
     *            LEFT TYPE
     * @param op
     *            operator
     * @param R_type
     *            RIGHT TYPE
     * @return resulting type, -1 if not compatible
     */

    public static int resultType(int L_type, ExpressionNode.ExpressionNodeType op, int R_type) throws LeSelectException {
        // Operand compatibility is checked first; -1 is passed straight back so no
        // operator-specific rule runs for incompatible operands.
        int r = binaryTypeConversion(L_type, op, R_type);
        if (r == -1) {
            return -1;
        } else {
            // Maps op to the type of the whole expression, which for predicates differs from the
            // operand type r.
            switch (op) {
            case IN:
            case NOT_IN:
                // IN and NOT_IN refuse a BOOLEAN or NULL left type with a LeSelectException naming
                // the type; other compatible left types give BOOLEAN.
                switch (L_type) {
                case WrapperTypes.BOOLEAN:
                case WrapperTypes.NULL:
                    // The try surrounds the type-name lookup, which may throw
                    // UnknownWrapperTypeException while the message is built; that case is
                    // rewrapped as a LeSelectException.
                    try {
                        throw new LeSelectException("Type not allowed for values of node IN: " + LSJdbcHelper.wrapperTypeName(L_type));
                    } catch (UnknownWrapperTypeException e) {
                        throw new LeSelectException("Unknown type " + e.getMessage(), e);
                    }
                default:
                    return WrapperTypes.BOOLEAN;
                }

            // Predicates yield BOOLEAN whatever r is, e.g. STRING LIKE STRING has r = STRING but
            // gives BOOLEAN.
            case IS_NULL:
            case IS_NOT_NULL:
            case GREATER_THAN:
            case LESS_THAN:
            case EQUAL:
            case GREATER_EQUAL:
            case LESS_EQUAL:
            case NOT_EQUAL:
            case BETWEEN:
            case NOT_BETWEEN:
            case LIKE:
            case NOT_LIKE:
                return WrapperTypes.BOOLEAN;
            default:
                // Arithmetic, AND, OR, INTERVAL and LIKE_PARAM keep the operand type, e.g. INTEGER
                // PLUS DOUBLE gives DOUBLE.
                return r;
            }
        }
    } //resultType

}
