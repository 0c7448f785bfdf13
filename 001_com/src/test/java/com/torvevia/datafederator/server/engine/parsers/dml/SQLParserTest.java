/*
 * Parses SQL through QueryAnalyserImpl, QueryAnalyserCommandImpl and SQLParser.parseExpression,
 * and checks the node trees the analyser reads. The cases cover operator precedence, procedure
 * arguments, join nesting, aggregates and analytic functions, and set-operation precedence. They
 * also cover subquery and list predicates, and the functions that CASE, COALESCE, CAST and JDBC
 * escapes become. Further tests handle WITH clauses with native queries and hints, and the message
 * arguments of syntax errors. Several tests check that toSQLString output parses back to the same
 * text. Startup parameters are created once, from an empty temporary configuration, when none
 * exist yet.
 */
package com.torvevia.datafederator.server.engine.parsers.dml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.analyser.AnalyserParseException;
import com.torvevia.datafederator.server.engine.analyser.AnalyticFunctionImpl;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.ParsedProcedure;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedSQL;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserCommandImpl;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;

import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL grammar builds the trees that the analyser reads. */
class SQLParserTest {

    /** Exceptions read their default locale from the startup parameters, as in the server. */
    @BeforeAll
    static void startupParameters() throws Exception {
        // getInstance throws LeSelectFatalError when no instance exists; only then is one created
        // here.
        try {
            StartupParameters.getInstance();
        } catch (LeSelectFatalError e) {
            // The configuration file is empty and is deleted when the JVM exits. Its path must be
            // set as a system property before createInstance, which gets an empty Properties.
            File config = File.createTempFile("server", ".properties");
            config.deleteOnExit();
            System.setProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER, config.getPath());
            StartupParameters.createInstance(new Properties());
        }
    }

    private static ParsedQuery parse(String sql) throws Exception {
        // A new analyser for every parse.
        return new QueryAnalyserImpl().parse(sql);
    }

    private static Node expression(String text) throws Exception {
        // parseExpression reads a lone expression, not a statement; the second constructor
        // argument is an empty string.
        return new SQLParser(new StringReader(text), "").parseExpression();
    }

    @Test
    void expressionsFollowOperatorPrecedence() throws Exception {
        // The tree is a + (2 * ((-3) ** 2)): the minus folds into the constant -3, which becomes
        // the base of the power. Power binds tighter than *, and * tighter than +.
        Node n = expression("a + 2 * -3 ** 2");
        assertEquals(Node.PLUS, n.getType());
        assertEquals("a", n.getChild(0).getVariable().getColumnName());
        Node mul = n.getChild(1);
        assertEquals(Node.MULTIPLY, mul.getType());
        assertEquals(Node.POWER, mul.getChild(1).getType());
        assertEquals("-3", mul.getChild(1).getChild(0).getConstant().stringValue());

        // OR binds loosest, then AND, then NOT: x = 1 OR ((NOT (y <> 'it''s')) AND (z >= 1.5)).
        Node or = expression("x = 1 OR NOT y <> 'it''s' AND z >= 1.5");
        assertEquals(Node.OR, or.getType());
        Node and = or.getChild(1);
        assertEquals(Node.AND, and.getType());
        assertEquals(Node.NOT, and.getChild(0).getType());
        // The path is AND to NOT to <> to its right operand. The doubled quote reads as one, and
        // 1.5 is a DECIMAL constant.
        assertEquals("it's", and.getChild(0).getChild(0).getChild(1).getConstant().stringValue());
        assertEquals(WrapperTypes.DECIMAL, and.getChild(1).getChild(1).getConstant().getType());
    }

    @Test
    void callsKeepTheirArgumentsInBothForms() throws Exception {
        QueryAnalyserCommandImpl analyser = new QueryAnalyserCommandImpl();
        // The procedure name comes back upper case. The ? counts both as an argument and as the
        // single parameter, and -3 is an INTEGER constant.
        ParsedProcedure p = (ParsedProcedure) analyser.parseParameterizedProcedure("CALL getTables('c', ?, -3)");
        assertEquals("GETTABLES", p.getName());
        assertEquals(3, p.getArguments().size());
        assertEquals("c", p.getArguments().get(0).stringValue());
        assertEquals(WrapperTypes.INTEGER, p.getArguments().get(2).getType());
        assertEquals(1, p.getNumberOfParameters());

        // The JDBC escape form also takes its arguments without parentheses; an empty pair of
        // parentheses gives no arguments.
        p = (ParsedProcedure) analyser.parseParameterizedProcedure("{call refreshTableCardinality 'a', 'b'}");
        assertEquals(2, p.getArguments().size());
        assertEquals(0, ((ParsedProcedure) analyser.parseParameterizedProcedure("CALL getSchemas()")).getArguments().size());
    }

    @Test
    void joinWithOnNestsBothTablesAndKeepsItsColumns() throws Exception {
        // The join becomes a single FROM entry of the outer term: a nested ParsedQuery whose one
        // term holds both tables, the join type and the ON condition. The outer term counts three
        // variables and the join term two.
        ParsedQuery q = parse("SELECT t1.a, b FROM cat.sch.t1 AS t1 LEFT OUTER JOIN t2 ON t1.id = t2.id WHERE b > 1");
        ParsedSQL outer = q.getUnionTerm(0);
        assertEquals(1, outer.getFromClauseSize());
        assertEquals(3, outer.getVariablesCount());
        ParsedSQL join = ((ParsedQuery) outer.getFromClause(0)).getUnionTerm(0);
        assertEquals(ParsedSQL.OUTERJOIN_LEFT, join.getJoinType());
        // The three-part name keeps catalog, schema and table, and the alias is kept apart from
        // it.
        assertEquals(new QualifiedName("cat", "sch", "t1"), join.getFromClause(0));
        assertEquals("t1", join.getFromClauseAlias(0));
        assertEquals(Node.EQUAL, join.getOnClause().getType());
        assertEquals(2, join.getVariablesCount());
        assertEquals("t1", outer.getVariable(0).getQualifiedTableName().getTable());

        // what toSQLString writes parses back to the same query
        assertEquals(q.toSQLString(), parse(q.toSQLString()).toSQLString());

        // t.* is expanded by SQLCheck before variables are resolved, so it is not one of them
        assertEquals(1, parse("SELECT t1.*, x FROM t1").getUnionTerm(0).getVariablesCount());

        // NATURAL JOIN and the {oj ...} escape with USING nest the same way, and USING keeps its
        // column names.
        ParsedSQL natural = ((ParsedQuery) parse("SELECT * FROM a NATURAL JOIN b").getUnionTerm(0).getFromClause(0)).getUnionTerm(0);
        assertTrue(natural.isNaturalJoin());
        ParsedSQL using = ((ParsedQuery) parse("SELECT * FROM {oj a FULL JOIN b USING (k)}").getUnionTerm(0).getFromClause(0)).getUnionTerm(0);
        assertEquals(ParsedSQL.OUTERJOIN_FULL, using.getJoinType());
        assertEquals("k", using.getUsingClauseName(0));
    }

    @Test
    void groupByHavingAggregatesAndAnalytics() throws Exception {
        // The query has a GROUP BY term, and its HAVING condition is a comparison whose left child
        // is a DISTINCT aggregate.
        ParsedSQL sql = parse("SELECT a, COUNT(*), RANK() OVER (PARTITION BY a ORDER BY b DESC) FROM t GROUP BY a HAVING SUM(DISTINCT b) > 10").getUnionTerm(0);
        assertTrue(sql.hasAggregates());
        Node count = sql.getSelectNode(1);
        assertEquals(Node.AGGREGATE, count.getType());
        // COUNT(*) is an AGGREGATE node whose input is the constant "*".
        assertEquals("*", ((Node) count.getAggregateVariable().getInputNode()).getConstant().stringValue());
        AnalyticFunctionImpl rank = sql.getSelectNode(2).getAnalyticFunction();
        assertEquals(1, rank.getPartitionByAttributesCount());
        // RANK has one partition attribute, and DESC makes its first order term not ascending.
        assertFalse(rank.getAnalyticOrderByAscending(0));
        assertEquals(1, sql.getGroupByClauseSize());
        Node having = sql.getHavingClause();
        assertEquals(Node.GREATER_THAN, having.getType());
        assertTrue(having.getChild(0).getAggregateVariable().isDistinct());

        // The analyser rejects DISTINCT with * as an AnalyserParseException, not a
        // JavaCCException.
        assertThrows(AnalyserParseException.class, () -> parse("SELECT COUNT(DISTINCT *) FROM t"));
    }

    @Test
    void setOperationsOrderByAndPrecedence() throws Exception {
        // ORDER BY 1 refers to a column by index, and DESC makes the order flag false.
        ParsedQuery q = parse("SELECT a FROM t UNION ALL SELECT a FROM u ORDER BY 1 DESC");
        assertEquals(2, q.getUnionTermsCount());
        assertEquals(SetOperationNode.UNION_ALL, q.getOperationType());
        assertTrue(q.getOrderByTermIsIndex(0));
        assertFalse(q.getOrderByTermOrder(0));

        // INTERSECT binds first: t UNION (u INTERSECT v)
        q = parse("SELECT a FROM t UNION SELECT a FROM u INTERSECT SELECT a FROM v");
        assertEquals(SetOperationNode.UNION_DISTINCT, q.getOperationType());
        assertEquals(SetOperationNode.INTERSECT_DISTINCT, ((ParsedQuery) q.getUnionTerm(1).getFromClause(0)).getOperationType());

        // ORDER BY inside a derived table is rejected.
        assertThrows(AnalyserParseException.class, () -> parse("SELECT a FROM (SELECT a FROM t ORDER BY a) x"));
    }

    @Test
    void subqueryAndListPredicates() throws Exception {
        Node where = parse("SELECT a FROM t WHERE a IN (SELECT b FROM u) AND NOT EXISTS (SELECT * FROM v) AND c > ALL (SELECT d FROM w)").getUnionTerm(0).getWhereClause();
        // AND nests to the left: (a IN ... AND NOT EXISTS ...) AND c > ALL ..., so the first two
        // predicates form the left child.
        Node in = where.getChild(0).getChild(0);
        assertEquals(Node.IN_QUERY, in.getType());
        // The IN_QUERY node keeps the subquery as the object of its second child.
        assertEquals(1, ((ParsedQuery) in.getChild(1).getObject()).getUnionTerm(0).getVariablesCount());
        assertEquals(Node.EXISTS, where.getChild(0).getChild(1).getChild(0).getType());
        Node all = where.getChild(1);
        assertEquals(Node.ALL, all.getType());
        // ALL wraps the > comparison.
        assertEquals(Node.GREATER_THAN, all.getChild(0).getType());

        Node n = expression("x NOT LIKE 'a!%' ESCAPE '!' AND y NOT BETWEEN 1 AND 2 AND z IS NOT NULL AND w IN (1, 2)");
        // Three left-nested ANDs put NOT LIKE three levels down. Its second child holds the
        // pattern and, at index 1, the escape character.
        Node like = n.getChild(0).getChild(0).getChild(0);
        assertEquals(Node.NOT_LIKE, like.getType());
        assertEquals("!", like.getChild(1).getChild(1).getConstant().stringValue());
        // NOT BETWEEN keeps 1 AND 2 as an INTERVAL node in its second child.
        assertEquals(Node.INTERVAL, n.getChild(0).getChild(0).getChild(1).getChild(1).getType());
        assertEquals(Node.IS_NOT_NULL, n.getChild(0).getChild(1).getType());
        // The IN list (1, 2) is one node with two children.
        assertEquals(2, n.getChild(1).getChild(1).getNumberOfChildren());
    }

    @Test
    void caseCoalesceCastAndJdbcEscapesBecomeFunctions() throws Exception {
        // A simple CASE becomes nested valueIfElse calls, each holding the rest of the CASE in its
        // fourth child. With no ELSE, the last call's fourth child is a NULL constant.
        Node c = expression("CASE a WHEN 1 THEN 'x' WHEN 2 THEN 'y' END");
        assertEquals("valueIfElse", c.getFunction().getName());
        assertEquals("valueIfElse", c.getChild(3).getFunction().getName());
        assertTrue(c.getChild(3).getChild(3).getConstant().isNull());
        // A searched CASE becomes ifElse instead.
        assertEquals("ifElse", expression("CASE WHEN a = 1 THEN 'x' ELSE 'y' END").getFunction().getName());
        Node nvl = expression("COALESCE(a, b, c)");
        // COALESCE of three values nests nvl calls, with the inner one as the second child.
        assertEquals("nvl", nvl.getChild(1).getFunction().getName());
        Node cast = expression("CAST(a AS INT)");
        // CAST keeps the target type as a constant second child, with INT spelled out as INTEGER.
        assertEquals("INTEGER", cast.getChild(1).getConstant().stringValue());
        Node add = expression("{fn TIMESTAMPADD(SQL_TSI_DAY, 1, {ts '2001-02-03 04:05:06'})}");
        // TIMESTAMPADD keeps its interval keyword as a constant first child.
        assertEquals(Node.CONSTANT, add.getChild(0).getType());
        assertEquals(WrapperTypes.TIMESTAMP, add.getChild(2).getConstant().getType());
        // The {ts} escape becomes a TIMESTAMP constant whose string value is the literal text.
        assertEquals("2001-02-03 04:05:06", add.getChild(2).getConstant().stringValue());
    }

    @Test
    void withViewsNativeQueriesHintsAndParameters() throws Exception {
        // The hint comment before WITH gives the CUID. WITH declares view v and native query n,
        // whose column list yields an INTEGER first column and two parameters. The derived table d
        // renames its column to e. The trailing -- comment is skipped, and the one ? is counted as
        // a query parameter.
        ParsedQuery q = parse("/*+ CUID='abc' */ WITH v AS (SELECT a FROM t), \"n\" AS native (\"src\", 'select 1', \"c\" INTEGER, 'x' VARCHAR, NULL) "
                + "SELECT a FROM v, (SELECT c FROM n) AS d (e) WHERE a = ? -- done");
        assertEquals("abc", q.getHints().getCUID());
        assertEquals("v", q.getTempView(0).getName());
        assertEquals(WrapperTypes.INTEGER, q.getNativeQuery(0).getColumnMetaDataList().get(0).getType());
        assertEquals(2, q.getNativeQuery(0).getParameterList().size());
        ParsedQuery derived = (ParsedQuery) q.getUnionTerm(0).getFromClause(1);
        assertEquals("d", derived.getName());
        assertEquals("e", derived.getUnionTerm(0).getProjectAlias(0));
        // The derived query that reads n lists one native query of its own.
        assertEquals(1, derived.getNativeQueryList().size());
        assertEquals(1, q.getNumberOfParameters());
        assertNull(q.getUnionTerm(0).getBookmark());
        // The written SQL, with views, native query and hint, parses back to the same text.
        assertEquals(q.toSQLString(), parse(q.toSQLString()).toSQLString());
    }

    @Test
    void syntaxErrorReachesTheAnalyserAsJavaCCException() {
        JavaCCException e = assertThrows(JavaCCException.class, () -> parse("SELECT a FROM WHERE b = 1"));
        assertEquals(JavaCCException.SYNTAX_ERROR, e.getMessageKey());
        Object[] args = e.getArguments();
        assertEquals("WHERE", args[0]);
        assertEquals(1, args[1]);
        assertEquals(15, args[2]);
        assertTrue(((String) args[3]).contains("<IDENTIFIER>"));
        assertTrue(e.getMessage().startsWith("Syntax error: \"WHERE\" found at line 1, column 15."), e.getMessage());
        // When input ends where a table is expected, the found token is <EOF>.
        assertEquals("<EOF>", assertThrows(JavaCCException.class, () -> parse("SELECT a FROM")).getArguments()[0]);
    }

    /** ParsedSQL.toSQLString always writes FROM and the optimizer folds constants over a subnode: FROM is required. */
    @Test
    void selectWithoutFromIsASyntaxError() {
        // Without FROM the parser reaches the end of input still expecting more, so <EOF> is
        // reported.
        assertEquals("<EOF>", assertThrows(JavaCCException.class, () -> parse("SELECT 1+2")).getArguments()[0]);
    }
}
