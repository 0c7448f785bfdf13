package com.torvevia.datafederator.server.engine.executor.optree;

/**
 * Token literal values and constants.
 */
public interface OpTreeParserConstants
{

    /** End of File. */
    int EOF = 0;

    /** RegularExpression Id. */
    int SINGLE_LINE_COMMENT = 5;
    /** RegularExpression Id. */
    int NULL_LITERAL = 6;
    /** RegularExpression Id. */
    int VOID = 7;
    /** RegularExpression Id. */
    int INT_LITERAL = 8;
    /** RegularExpression Id. */
    int PERCENTAGE_LITERAL = 9;
    /** RegularExpression Id. */
    int FLOAT_LITERAL = 10;
    /** RegularExpression Id. */
    int SCIENTIFIC_NOTATION_LITERAL = 11;
    /** RegularExpression Id. */
    int DECIMAL_LITERAL = 12;
    /** RegularExpression Id. */
    int DATE_LITERAL = 13;
    /** RegularExpression Id. */
    int TIME_LITERAL = 14;
    /** RegularExpression Id. */
    int TIMESTAMP_LITERAL = 15;
    /** RegularExpression Id. */
    int DQUOTED_STRING_LITERAL = 16;
    /** RegularExpression Id. */
    int QUOTED_STRING_LITERAL = 17;
    /** RegularExpression Id. */
    int CHARACTER = 18;
    /** RegularExpression Id. */
    int COLLATION_LITERAL = 19;
    /** RegularExpression Id. */
    int MULTIACCESS_CACHE = 20;
    /** RegularExpression Id. */
    int MULTIACCESS_CACHE_REF = 21;
    /** RegularExpression Id. */
    int COLUMN_NUMBER = 22;
    /** RegularExpression Id. */
    int COLLATION = 23;
    /** RegularExpression Id. */
    int RELATION_NUMBER = 24;
    /** RegularExpression Id. */
    int PARAMETER_NUMBER = 25;
    /** RegularExpression Id. */
    int KEY_NUMBER = 26;
    /** RegularExpression Id. */
    int BJ_PARAM_NUMBER = 27;
    /** RegularExpression Id. */
    int ORDER = 28;
    /** RegularExpression Id. */
    int PARTITION = 29;
    /** RegularExpression Id. */
    int BY = 30;
    /** RegularExpression Id. */
    int OVER = 31;
    /** RegularExpression Id. */
    int ASC = 32;
    /** RegularExpression Id. */
    int DESC = 33;
    /** RegularExpression Id. */
    int AND = 34;
    /** RegularExpression Id. */
    int OR = 35;
    /** RegularExpression Id. */
    int TRUE = 36;
    /** RegularExpression Id. */
    int FALSE = 37;
    /** RegularExpression Id. */
    int IS = 38;
    /** RegularExpression Id. */
    int NOT = 39;
    /** RegularExpression Id. */
    int WITH = 40;
    /** RegularExpression Id. */
    int IN = 41;
    /** RegularExpression Id. */
    int BETWEEN = 42;
    /** RegularExpression Id. */
    int ESCAPE = 43;
    /** RegularExpression Id. */
    int LIKE = 44;
    /** RegularExpression Id. */
    int OPTREE = 45;
    /** RegularExpression Id. */
    int SUBMITABLEOPTREE = 46;
    /** RegularExpression Id. */
    int SCAN = 47;
    /** RegularExpression Id. */
    int SUBMIT = 48;
    /** RegularExpression Id. */
    int SUBMIT_UPDATE = 49;
    /** RegularExpression Id. */
    int ASYNCSUBMIT = 50;
    /** RegularExpression Id. */
    int UNION_ALL = 51;
    /** RegularExpression Id. */
    int PARALLEL_UNION_ALL = 52;
    /** RegularExpression Id. */
    int UNION_DISTINCT = 53;
    /** RegularExpression Id. */
    int INTERSECT_ALL = 54;
    /** RegularExpression Id. */
    int INTERSECT_DISTINCT = 55;
    /** RegularExpression Id. */
    int EXCEPT_ALL = 56;
    /** RegularExpression Id. */
    int EXCEPT_DISTINCT = 57;
    /** RegularExpression Id. */
    int FILTER = 58;
    /** RegularExpression Id. */
    int PROJECT = 59;
    /** RegularExpression Id. */
    int DISTINCT = 60;
    /** RegularExpression Id. */
    int PARTIAL_DISTINCT = 61;
    /** RegularExpression Id. */
    int ALL = 62;
    /** RegularExpression Id. */
    int ORDERBY = 63;
    /** RegularExpression Id. */
    int EVALUATE = 64;
    /** RegularExpression Id. */
    int EMPTY = 65;
    /** RegularExpression Id. */
    int BINDJOIN = 66;
    /** RegularExpression Id. */
    int BINDACCESS = 67;
    /** RegularExpression Id. */
    int HASHJOIN = 68;
    /** RegularExpression Id. */
    int MERGEJOIN = 69;
    /** RegularExpression Id. */
    int MERGEFULLOUTERJOIN = 70;
    /** RegularExpression Id. */
    int MERGELEFTOUTERJOIN = 71;
    /** RegularExpression Id. */
    int MERGERIGHTOUTERJOIN = 72;
    /** RegularExpression Id. */
    int HASHJOINORDERPRESERVING = 73;
    /** RegularExpression Id. */
    int KEYMERGEJOIN = 74;
    /** RegularExpression Id. */
    int KEYMERGEFULLOUTERJOIN = 75;
    /** RegularExpression Id. */
    int KEYMERGELEFTOUTERJOIN = 76;
    /** RegularExpression Id. */
    int KEYMERGERIGHTOUTERJOIN = 77;
    /** RegularExpression Id. */
    int FUNCTION = 78;
    /** RegularExpression Id. */
    int PROCEDURE = 79;
    /** RegularExpression Id. */
    int NESTEDLOOPJOIN = 80;
    /** RegularExpression Id. */
    int CARTESIANPRODUCT = 81;
    /** RegularExpression Id. */
    int FULLOUTERJOIN = 82;
    /** RegularExpression Id. */
    int LEFTOUTERJOIN = 83;
    /** RegularExpression Id. */
    int RIGHTOUTERJOIN = 84;
    /** RegularExpression Id. */
    int LEFTBINDOUTERJOIN = 85;
    /** RegularExpression Id. */
    int HASHLEFTOUTERJOIN = 86;
    /** RegularExpression Id. */
    int HASHRIGHTOUTERJOIN = 87;
    /** RegularExpression Id. */
    int HASHFULLOUTERJOIN = 88;
    /** RegularExpression Id. */
    int COUNT = 89;
    /** RegularExpression Id. */
    int STORE = 90;
    /** RegularExpression Id. */
    int CACHE = 91;
    /** RegularExpression Id. */
    int VSTORE = 92;
    /** RegularExpression Id. */
    int SYNCSTORE = 93;
    /** RegularExpression Id. */
    int SYNCCACHE = 94;
    /** RegularExpression Id. */
    int PRUNE = 95;
    /** RegularExpression Id. */
    int AGG = 96;
    /** RegularExpression Id. */
    int ORDERED_AGG = 97;
    /** RegularExpression Id. */
    int GROUPBY_AGG = 98;
    /** RegularExpression Id. */
    int ORDERED_GROUPBY_AGG = 99;
    /** RegularExpression Id. */
    int ANALYTIC_PARTITIONBY_AGG = 100;
    /** RegularExpression Id. */
    int NATIVE_UPDATE_QUERY = 101;
    /** RegularExpression Id. */
    int NATIVE_SELECT_QUERY = 102;
    /** RegularExpression Id. */
    int NATIVE_EXPRESSION = 103;
    /** RegularExpression Id. */
    int PARTIAL_SEMIJOIN = 104;
    /** RegularExpression Id. */
    int SCHEDULER = 105;
    /** RegularExpression Id. */
    int IDENTIFIER = 106;
    /** RegularExpression Id. */
    int URLCHAR = 107;
    /** RegularExpression Id. */
    int LETTER = 108;
    /** RegularExpression Id. */
    int DIGIT = 109;

    /** Lexical state. */
    int DEFAULT = 0;

    /** Literal token values. */
    String[] tokenImage =
    {
        "<EOF>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "<SINGLE_LINE_COMMENT>",
        "\"null\"",
        "\"void\"",
        "<INT_LITERAL>",
        "<PERCENTAGE_LITERAL>",
        "<FLOAT_LITERAL>",
        "<SCIENTIFIC_NOTATION_LITERAL>",
        "<DECIMAL_LITERAL>",
        "<DATE_LITERAL>",
        "<TIME_LITERAL>",
        "<TIMESTAMP_LITERAL>",
        "<DQUOTED_STRING_LITERAL>",
        "<QUOTED_STRING_LITERAL>",
        "<CHARACTER>",
        "<COLLATION_LITERAL>",
        "<MULTIACCESS_CACHE>",
        "\"ref\"",
        "<COLUMN_NUMBER>",
        "\"collate\"",
        "<RELATION_NUMBER>",
        "<PARAMETER_NUMBER>",
        "<KEY_NUMBER>",
        "<BJ_PARAM_NUMBER>",
        "\"ORDER\"",
        "\"PARTITION\"",
        "\"BY\"",
        "\"OVER\"",
        "\"asc\"",
        "\"desc\"",
        "\"and\"",
        "\"or\"",
        "\"true\"",
        "\"false\"",
        "\"is\"",
        "\"not\"",
        "\"with\"",
        "\"in\"",
        "\"between\"",
        "\"escape\"",
        "\"like\"",
        "\"optree\"",
        "\"submitableoptree\"",
        "\"scan\"",
        "\"submit\"",
        "\"submit_update\"",
        "\"async_submit\"",
        "\"union_all\"",
        "\"p_union_all\"",
        "\"union_distinct\"",
        "\"intersect_all\"",
        "\"intersect_distinct\"",
        "\"except_all\"",
        "\"except_distinct\"",
        "\"filter\"",
        "\"project\"",
        "\"distinct\"",
        "\"p_distinct\"",
        "\"all\"",
        "\"orderby\"",
        "\"evaluate\"",
        "\"empty\"",
        "\"bindjoin\"",
        "\"bindaccess\"",
        "\"hashjoin\"",
        "\"mergejoin\"",
        "\"merge_fullouterjoin\"",
        "\"merge_leftouterjoin\"",
        "\"merge_rightouterjoin\"",
        "\"hashjoin_orderpreserving\"",
        "\"keymergejoin\"",
        "\"keymerge_fullouterjoin\"",
        "\"keymerge_leftouterjoin\"",
        "\"keymerge_rightouterjoin\"",
        "\"function\"",
        "\"proc\"",
        "\"nestedloopjoin\"",
        "\"cartesianproduct\"",
        "\"fullouterjoin\"",
        "\"leftouterjoin\"",
        "\"rightouterjoin\"",
        "\"leftbindouterjoin\"",
        "\"hashleftouterjoin\"",
        "\"hashrightouterjoin\"",
        "\"hashfullouterjoin\"",
        "\"count\"",
        "\"store\"",
        "\"cache\"",
        "\"vstore\"",
        "\"sync_store\"",
        "\"sync_cache\"",
        "\"prune\"",
        "\"agg\"",
        "\"ordered_agg\"",
        "\"agg_groupby\"",
        "\"ordered_agg_groupby\"",
        "\"analytic_partitionby\"",
        "\"nativeUpdateQuery\"",
        "\"nativeSelectQuery\"",
        "\"nativeExpression\"",
        "\"PartialSemiJoin\"",
        "\"scheduler\"",
        "<IDENTIFIER>",
        "<URLCHAR>",
        "<LETTER>",
        "<DIGIT>",
        "\"(\"",
        "\",\"",
        "\")\"",
        "\";\"",
        "\".\"",
        "\"{\"",
        "\"}\"",
        "\"{}\"",
        "\"[\"",
        "\"]\"",
        "\">\"",
        "\"<\"",
        "\"==\"",
        "\"=\"",
        "\">=\"",
        "\"<=\"",
        "\"!=\"",
        "\"<>\"",
        "\"+\"",
        "\"-\"",
        "\"*\"",
        "\"/\"",
        "\"**\"",
        "\"//\"",
        "\"%\"",
        "\":\"",
    };

}
