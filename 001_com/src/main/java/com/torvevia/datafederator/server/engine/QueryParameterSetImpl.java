/*
 * Holds prepared-statement parameters in an array indexed by position, with nbParameters as the
 * logical count, which can be smaller than the array. The no-arg constructor leaves 100 empty
 * slots and a count of -1, and addParameter fills them during parsing. The sized constructor fills
 * every slot with an anonymous holder that records a type and a string value. Per-index accessors
 * delegate to the stored QueryParameter, and the whole-set loops stop at nbParameters.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * See {@link QueryParameterSet}.
 */
public class QueryParameterSetImpl implements QueryParameterSet {

    /**
     * Capacity can exceed nbParameters; slots not yet added stay null.
     */
    private QueryParameter[] parameters;

    // -1 means no parameters, until it is updated
    private int nbParameters = -1;

    public QueryParameterSetImpl() {
        parameters = new QueryParameter[100];
    }

    /**
     * Creates a set holding the given number of parameters.
     */
    public QueryParameterSetImpl(int noParameters) {
        // The count is fixed up front, so every slot from 0 to noParameters-1 is filled before any
        // accessor runs.
        parameters = new QueryParameter[noParameters];
        this.nbParameters = noParameters;
        for (int i = 0; i < noParameters; i++) {
            parameters[i] = new QueryParameter() {
                // -1 marks "not set"; isSet, clear and the type checks below all rely on this.
                private int type = -1;
                private String value = null;

                @Override
                public void setValue(int type, String value) {
                    this.type = type;
                    this.value = value;
                }

                @Override
                public boolean isSet() {
                    return type != -1;
                }

                @Override
                public int getParameterType() {
                    return type;
                }

                @Override
                public String getStringValue() {
                    return value;
                }

                @Override
                public void clear() {
                    type = -1;
                    value = null;
                }

                @Override
                public int getIndex() {
                    // Always -1, not the slot position; the position is known only from where the
                    // holder sits in the array.
                    return -1;
                }

                @Override
                public String getOpTreeStringValue() {
                    // Checked before the switch, so a null value of any type, including STRING, is
                    // rendered unquoted as "NULL:" followed by the type name.
                    if (value == null) {
                        return "NULL:" + WrapperTypes.typeName(type);
                    }
                    switch(type) {
                    case WrapperTypes.INTEGER:
                    case WrapperTypes.BOOLEAN:
                    case WrapperTypes.DOUBLE:
                    case WrapperTypes.BINARY:
                    case WrapperTypes.DECIMAL:
                        return value;
                    case WrapperTypes.STRING:
                        // The value is passed through Util.doEscapeSimpleQuoted and then wrapped
                        // in single quotes, so the OPTree reads it back as a string literal.
                        return "'" + Util.doEscapeSimpleQuoted(value) + "'";
                    case WrapperTypes.TIMESTAMP:
                        // Codes 6, 7 and 8 are written as escape-syntax literals around the
                        // escaped value.
                        return "{ts \'" + Util.doEscapeSimpleQuoted(value) + "\'}";
                    case WrapperTypes.TIME:
                        return "{t \'" + Util.doEscapeSimpleQuoted(value) + "\'}";
                    case WrapperTypes.DATE:
                        return "{d \'" + Util.doEscapeSimpleQuoted(value) + "\'}";
                    case WrapperTypes.NULL:
                        return "null";
                    default:
                        // Any type not listed throws, including -1 when a holder has a non-null
                        // value but no type.
                        throw new LeSelectFatalError("Unknown type !");
                    }
                }
            };
        }
    }

    @Override
    public void setParameter(int index, int type, String value) throws LeSelectException {
        // The index must point at a filled slot; the array is never grown here.
        parameters[index].setValue(type, value);
    }

    @Override
    public String getStringValue(int index) {
        return parameters[index].getStringValue();
    }

    @Override
    public int getType(int index) {
        return parameters[index].getParameterType();
    }

    @Override
    public int getNumberOfParameters() {
        // This is -1 for a no-arg set to which nothing has been added yet.
        return nbParameters;
    }

    @Override
    public boolean areParametersSet() {
        // When the count is -1 or 0 the loop never runs, so an empty set reports true.
        for (int i = 0; i < nbParameters; i++) {
            if (!parameters[i].isSet()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clearParameters() {
        for (int i = 0; i < nbParameters; i++) {
            parameters[i].clear();
        }
    }

    // called during Query Parsing
    @Override
    public void addParameter(QueryParameter queryParameter) {
        // expand array size
        if (queryParameter.getIndex() >= parameters.length) {
            QueryParameter[] oldData = parameters;
            // Grows by half plus one, or straight to the index if that is larger. For example,
            // capacity 100 and index 100 give max(151, 101) = 151, while index 300 gives max(151,
            // 301) = 301.
            int newCapacity = Math.max(parameters.length * 3 / 2 + 1, queryParameter.getIndex() + 1);
            parameters = new QueryParameter[newCapacity];
            System.arraycopy(oldData, 0, parameters, 0, oldData.length);
        }
        // A duplicate index keeps the first parameter registered and ignores the later one.
        if (parameters[queryParameter.getIndex()] == null) {
            parameters[queryParameter.getIndex()] = queryParameter;
        }

        // set new number of parameters
        if (nbParameters < queryParameter.getIndex() + 1) {
            // The count tracks the highest index + 1, so gaps are counted. Adding indexes 0 and 4
            // gives 5, with slots 1 to 3 still null.
            nbParameters = queryParameter.getIndex() + 1;
        }
    }

    @Override
    public QueryParameter getParameter(int index) {
        // Indexes at or past the count return null; while the count is -1, every non-negative
        // index does.
        if (index >= nbParameters) {
            return null;
        }
        return parameters[index];
    }

    @Override
    public String getOpTreeStringValue(int index) {
        // Delegates to the holder's own formatting; the index must point at a filled slot.
        return parameters[index].getOpTreeStringValue();
    }
}
