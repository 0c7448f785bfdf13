/*
 * Holds the query analyser's message vocabulary: one Component built from this class's package
 * under the name "analyser", plus String keys whose values repeat their own field names. The
 * key-based constructors of AnalyserParseException, AnalyserSemanticException and
 * AnalyserSimplifierException each pass this COMPONENT to AnalyserException together with a key
 * and an Object[] of message arguments, so a key always reaches the exception paired with this
 * component. Everything here is static final, so there is no state to share and no call order to
 * keep.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.common.Component;

/**
 * Exception Helper for the Query Analyser.
 * <p/>
 * Defines the Component of the analyser exceptions and the constants holding
 * the message keys used by these exceptions.
 * <p/>
 */
public class AnalyserExceptionHelper {
    /**
     * Component used to retrieve the messages of the analyser exceptions.
     */
    public static final Component COMPONENT    = new Component( AnalyserExceptionHelper.class
                                                   .getPackage(), "analyser" );

    /**
     * Each key's value matches its field name character for character. Renaming only the field
     * leaves the key that reaches the exception unchanged, but editing the string changes it. The
     * value is what the constructors pass as aKey, so callers and message lookups see the string,
     * not the field name.
     */
    public static final String COLUMN_INDEX_SPECIFIED_MULTIPLE_TIMES_IN_ORDERBY_LIST = "COLUMN_INDEX_SPECIFIED_MULTIPLE_TIMES_IN_ORDERBY_LIST";

    public static final String COLUMN_NAME_NOT_FOUND_IN_ORDERBY_LIST = "COLUMN_NAME_NOT_FOUND_IN_ORDERBY_LIST";

    /**
     * The underflow and overflow keys are kept apart so that the two out-of-range directions of an
     * ORDER BY index can carry different messages and different arguments.
     */
    public static final String ORDERBY_COLUMN_INDEX_UNDERFLOW = "ORDERBY_COLUMN_INDEX_UNDERFLOW";

    public static final String ORDERBY_COLUMN_INDEX_OVERFLOW = "ORDERBY_COLUMN_INDEX_OVERFLOW";

    /**
     * The spelling AMBIGOUS is part of the key value itself, so it has to be kept exactly as it is
     * wherever this key is matched.
     */
    public static final String AMBIGOUS_COLUMN_NAME_IN_ORDERBY_LIST = "AMBIGOUS_COLUMN_NAME_IN_ORDERBY_LIST";

    public static final String AGGREGATES_PRESENT_IN_GROUPBY_LIST = "AGGREGATES_PRESENT_IN_GROUPBY_LIST";

    public static final String INVALID_COLUMN_INDEX_IN_GROUPBY_LIST = "INVALID_COLUMN_INDEX_IN_GROUPBY_LIST";

    public static final String CONSTANT_PRESENT_IN_GROUPBY_LIST = "CONSTANT_PRESENT_IN_GROUPBY_LIST";

    /**
     * This key and the _DATATYPE variant below are separate keys, and each one is given its own
     * Object[] of arguments when an exception is built with it.
     */
    public static final String FUNCTIONS_INVALID_CONVERSION = "FUNCTIONS_INVALID_CONVERSION";

    public static final String FUNCTIONS_INVALID_CONVERSION_DATATYPE = "FUNCTIONS_INVALID_CONVERSION_DATATYPE";

    public static final String FUNCTIONS_INVALID_CONSTANT = "FUNCTIONS_INVALID_CONSTANT";

    public static final String FUNCTIONS_PARAMETERS_CONSTANT_EXPECTED = "FUNCTIONS_PARAMETERS_CONSTANT_EXPECTED";

    public static final String TABLE_NOT_FOUND_IN_WRAPPER = "TABLE_NOT_FOUND_IN_WRAPPER";

    public static final String TABLE_WITH_NO_COLUMNS = "TABLE_WITH_NO_COLUMNS";

    public static final String ORDERBY_NOT_ALLOWED_IN_VIEWS = "ORDERBY_NOT_ALLOWED_IN_VIEWS";

    /**
     * The VARIABLE_ keys cover column and alias resolution. The _IN_TABLE_NAME_OR_ALIAS variants
     * are distinct keys, so callers must choose the one that matches the arguments they pass.
     */
    public static final String VARIABLE_NAME_OR_ALIAS_AMBIGUOUS = "VARIABLE_NAME_OR_ALIAS_AMBIGUOUS";

    public static final String VARIABLE_NAME_OR_ALIAS_NOT_FOUND = "VARIABLE_NAME_OR_ALIAS_NOT_FOUND";

    public static final String VARIABLE_NAME_OR_ALIAS_STAR_NOT_FOUND = "VARIABLE_NAME_OR_ALIAS_STAR_NOT_FOUND";

    public static final String VARIABLE_COLUMN_NAME_NOT_FOUND = "VARIABLE_COLUMN_NAME_NOT_FOUND";

    public static final String VARIABLE_COLUMN_NAME_NOT_FOUND_IN_TABLE_NAME_OR_ALIAS = "VARIABLE_COLUMN_NAME_NOT_FOUND_IN_TABLE_NAME_OR_ALIAS";

    public static final String VARIABLE_COLUMN_NAME_MULTIPLE_TIMES_IN_TABLE_NAME_OR_ALIAS = "VARIABLE_COLUMN_NAME_MULTIPLE_TIMES_IN_TABLE_NAME_OR_ALIAS";

    public static final String VARIABLE_COLUMN_NAME_AMBIGUOUS_IN_TABLE_NAME_OR_ALIAS = "VARIABLE_COLUMN_NAME_AMBIGUOUS_IN_TABLE_NAME_OR_ALIAS";

    public static final String AGGREGATE_EXPRESSION_DO_NOT_ACCEPT_AGGREGATES = "AGGREGATE_EXPRESSION_DO_NOT_ACCEPT_AGGREGATES";

    public static final String VARIABLE_ILLEGAL_IN_EXPRESSION_WITHOUT_GROUP_BY = "VARIABLE_ILLEGAL_IN_EXPRESSION_WITHOUT_GROUP_BY";

    public static final String VARIABLE_ILLEGAL_IN_EXPRESSION_WITH_GROUP_BY = "VARIABLE_ILLEGAL_IN_EXPRESSION_WITH_GROUP_BY";

    public static final String UNKNOWN_FUNCTION_NAME = "UNKNOWN_FUNCTION_NAME";

    public static final String UNKNOWN_FUNCTION_SIGNATURE = "UNKNOWN_FUNCTION_SIGNATURE";

    public static final String UNKNOWN_ANALYTICAL_FUNCTION_NAME = "UNKNOWN_ANALYTICAL_FUNCTION_NAME";

    public static final String COLLECTION_TYPE_NOT_ACCEPTED = "COLLECTION_TYPE_NOT_ACCEPTED";

    public static final String COLLECTION_TYPE_MUST_BE_THE_SAME = "COLLECTION_TYPE_MUST_BE_THE_SAME";

    public static final String TYPES_NOT_COMPATIBLE_WITH_OPERATOR = "TYPES_NOT_COMPATIBLE_WITH_OPERATOR";

    public static final String PREDICATE_WITH_SUBQUERY = "PREDICATE_WITH_SUBQUERY";

    public static final String WHERE_CLAUSE_RESULT_IS_NOT_BOOLEAN = "WHERE_CLAUSE_RESULT_IS_NOT_BOOLEAN";

    public static final String WHERE_CLAUSE_DO_NOT_ACCEPT_ANALYTIC_FUNCTIONS = "WHERE_CLAUSE_DO_NOT_ACCEPT_ANALYTIC_FUNCTIONS";

    public static final String WHERE_CLAUSE_DO_NOT_ACCEPT_AGGREGATE_FUNCTIONS = "WHERE_CLAUSE_DO_NOT_ACCEPT_AGGREGATE_FUNCTIONS";

    /**
     * Whatever limit this key reports is not held here. The arguments passed with the key must
     * supply any number the message needs.
     */
    public static final String MAX_NB_CONJUNCTIONS = "MAX_NB_CONJUNCTIONS";

    public static final String INPUT_PARAMETER_NOT_FOUND_IN_BINDING_FUNCTION = "INPUT_PARAMETER_NOT_FOUND_IN_BINDING_FUNCTION";

    public static final String INPUT_PARAMETER_NOT_FOUND_IN_VIEW_DEFINITION = "INPUT_PARAMETER_NOT_FOUND_IN_VIEW_DEFINITION";

    public static final String HAVING_CLAUSE_RESULT_IS_NOT_BOOLEAN = "HAVING_CLAUSE_RESULT_IS_NOT_BOOLEAN";

    public static final String HAVING_CLAUSE_DO_NOT_ACCEPT_ANALYTIC_FUNCTIONS = "HAVING_CLAUSE_DO_NOT_ACCEPT_ANALYTIC_FUNCTIONS";

    public static final String VIEWS_TEMPORARY_DEFINITION_FOUND_SEVERAL_TIMES = "VIEWS_TEMPORARY_DEFINITION_FOUND_SEVERAL_TIMES";

    public static final String INVALID_TABLE_OR_VIEW_NAME = "INVALID_TABLE_OR_VIEW_NAME";

    public static final String VIRTUAL_TABLE_NOT_IMPLEMENTED = "VIRTUAL_TABLE_NOT_IMPLEMENTED";

    public static final String VIEWS_CIRCULARITY_DETECTED = "VIEWS_CIRCULARITY_DETECTED";

    public static final String UNSUPPORTED_SET_VIEWS_WITH_PARAMETERS = "UNSUPPORTED_SET_VIEWS_WITH_PARAMETERS";

    public static final String REWRITER_METHOD_NOT_IMPLEMENTED = "REWRITER_METHOD_NOT_IMPLEMENTED";

    public static final String INTERNAL_UNKNOWN_OPERATOR_NAME = "INTERNAL_UNKNOWN_OPERATOR_NAME";

    public static final String NATURAL_JOIN_TERMS = "NATURAL_JOIN_TERMS";

    public static final String NATURAL_JOIN_ALIAS_NOT_FOUND = "NATURAL_JOIN_ALIAS_NOT_FOUND";

    public static final String USING_CLAUSE_TERMS = "USING_CLAUSE_TERMS";

    public static final String USING_CLAUSE_NAME_NOT_FOUND = "USING_CLAUSE_NAME_NOT_FOUND";

    public static final String DERIVED_COLUMN_LIST_NUMBER_DOES_NOT_MATCH = "DERIVED_COLUMN_LIST_NUMBER_DOES_NOT_MATCH";

    /**
     * AnalyserSimplifierException has only the (String, Object[]) key constructor and no variant
     * that takes a cause, so a simplifier key cannot carry a cause through that class.
     */
    public static final String SIMPLIFIER_OUTER_JOIN_CONDITION_NOT_SUPPORTED = "SIMPLIFIER_OUTER_JOIN_CONDITION_NOT_SUPPORTED";

    public static final String INVALID_AUTHORIZATION_EXCEPTION = "INVALID_AUTHORIZATION_EXCEPTION";

    public static final String SELECT_AUTHORIZATION_ON_COLUMN_DENIED = "SELECT_AUTHORIZATION_ON_COLUMN_DENIED";

    public static final String SELECT_AUTHORIZATION_ON_OBJECT_DENIED = "SELECT_AUTHORIZATION_ON_OBJECT_DENIED";

    public static final String UNION_TERMS_NOT_COMPATIBLE_BY_NUMBER = "UNION_TERMS_NOT_COMPATIBLE_BY_NUMBER";

    public static final String UNION_TERMS_NOT_COMPATIBLE_BY_TYPE = "UNION_TERMS_NOT_COMPATIBLE_BY_TYPE";

    /**
     * AnalyserSemanticInternalError does not use this key. It prefixes "Internal error: " to its
     * reason and passes code 10204, or, when built with a LeSelectException, it ends up with the
     * semantic code 10202 through AnalyserSemanticException.
     */
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

    /**
     * REPORTED_EXCEPTION and REPORTED_EXCEPTION_WITH_MESSAGE are separate keys, so the caller
     * decides by choosing the key whether a message argument is part of the text.
     */
    public static final String REPORTED_EXCEPTION = "REPORTED_EXCEPTION";

    public static final String REPORTED_EXCEPTION_WITH_MESSAGE = "REPORTED_EXCEPTION_WITH_MESSAGE";

    public static final String ORDERBY_NOT_ALLOWED_IN_WITH_CLAUSE = "ORDERBY_NOT_ALLOWED_IN_WITH_CLAUSE";

    public static final String ORDERBY_NOT_ALLOWED_IN_NESTED_QUERY = "ORDERBY_NOT_ALLOWED_IN_NESTED_QUERY";

    public static final String SUBQUERY_JOINED_TABLE_EXPECTED = "SUBQUERY_JOINED_TABLE_EXPECTED";

    public static final String QUERY_WITH_ONE_TERM_EXPECTED = "QUERY_WITH_ONE_TERM_EXPECTED";

    public static final String NATURAL_JOIN_SPECIFICATIONS = "NATURAL_JOIN_SPECIFICATIONS";

    public static final String CROSS_JOIN_SPECIFICATIONS = "CROSS_JOIN_SPECIFICATIONS";

    public static final String NATURAL_CROSS_ARE_INCOMPATIBLE = "NATURAL_CROSS_ARE_INCOMPATIBLE";

    public static final String OUTER_JOIN_RIGHT_ARGUMENT_EXPECTED = "OUTER_JOIN_RIGHT_ARGUMENT_EXPECTED";

    public static final String ON_CLAUSE_EXPECTED = "ON_CLAUSE_EXPECTED";

    public static final String ASTERIX_ARGUMENT_NOT_ACCEPTED = "ASTERIX_ARGUMENT_NOT_ACCEPTED";

    /**
     * Distinct from REPORTED_EXCEPTION, so code that handles these exceptions can tell the two
     * apart by key alone.
     */
    public static final String REPORTED_ANALYSER_EXCEPTION = "REPORTED_ANALYSER_EXCEPTION";

    public static final String INVALID_ESCAPE_CHARACTER = "INVALID_ESCAPE_CHARACTER";

    public static final String INVALID_TYPE_NAME = "INVALID_TYPE_NAME";

    public static final String ROUTINE_NOT_FOUND = "ROUTINE_NOT_FOUND";

    public static final String ROUTINE_SIGNATURE_NOT_SUPPORTED = "ROUTINE_SIGNATURE_NOT_SUPPORTED";

    public static final String ILLEGAL_DATA_SOURCE_ID = "ILLEGAL_DATA_SOURCE_ID";

    public static final String PRECISION_NOT_ALLOWED_FOR_DATA_TYPE = "PRECISION_NOT_ALLOWED_FOR_DATA_TYPE";

    public static final String SCALE_NOT_ALLOWED_FOR_DATA_TYPE = "SCALE_NOT_ALLOWED_FOR_DATA_TYPE";

    public static final String UNSUPPORTED_DATA_TYPE = "UNSUPPORTED_DATA_TYPE";

    public static final String UNKNOWN_DATA_TYPE = "UNKNOWN_DATA_TYPE";

    /**
     * The NATIVE_EXPR_ keys are independent strings. Grouping them under a shared prefix has no
     * effect on how a key is passed or matched.
     */
    public static final String NATIVE_EXPR_FOREIGN_BINDING = "NATIVE_EXPR_FOREIGN_BINDING";

    public static final String NATIVE_EXPR_UNSUPPORTED_BINDING = "NATIVE_EXPR_UNSUPPORTED_BINDING";

    public static final String NATIVE_EXPR_BINDING_ARG_NUMBER_MISMATCH = "NATIVE_EXPR_BINDING_ARG_NUMBER_MISMATCH";

    public static final String NATIVE_EXPR_NO_BINDING = "NATIVE_EXPR_NO_BINDING";

    public static final String NATIVE_EXPR_INVALID_SOURCE = "NATIVE_EXPR_INVALID_SOURCE";

    public static final String MISSING_UNIVERSE_ID = "MISSING_UNIVERSE_ID";

    /**
     * To use a key, an exception has to be built through one of the key constructors. The
     * reason-text constructors take a numeric code instead, which defaults to 10201 for parse,
     * 10202 for semantic and 10203 for simplifier errors.
     */
    public static final String DISTINCT_NOT_ACCEPTED = "DISTINCT_NOT_ACCEPTED";

}
