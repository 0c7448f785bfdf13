/*
 * Runs in library mode through LibraryModeHome. Most tests ask the analyze service for a metadata
 * placeholder holding one entry per column that the expression references, give those columns SQL
 * types, then ask for the return type, the formula tree or a type check.
 */
package com.sap.datafederator.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.datafederator.analyzer.tree.Formula;
import com.sap.datafederator.analyzer.tree.FunctionCall;
import com.sap.datafederator.analyzer.tree.SourceColumnRef;
import com.sap.datafederator.analyzer.tree.Type;
import java.sql.Types;
import java.util.Iterator;
import com.sap.datafederator.LibraryModeHome;
import org.junit.jupiter.api.Test;

class SQLAnalyzeServiceTest extends LibraryModeHome {

    private final SQLAnalyzeService service = SQLAnalyzeInstanceFactory.createInstance();

    @Test
    void givesTheColumnsResultTypeAndFormulaOfAnArithmeticExpression() throws Exception {
        ExpressionMetaData md = service.getMetaDataPlaceHolder("T.A + 1");
        Iterator<ColumnMetaData> columns = md.getColumnMetaDataIterator().iterator();
        ColumnMetaData a = columns.next();
        assertEquals("T", a.getId().getTableAlias());
        assertEquals("A", a.getId().getColumnName());
        // T.A is the only column reference; the constant 1 adds no entry.
        assertTrue(!columns.hasNext());
        // The column type is set before the return type and formula are asked for; INTEGER plus
        // the constant 1 gives INTEGER.
        a.setType(Types.INTEGER);

        assertEquals(Type.INTEGER, service.getReturnType("T.A + 1", md));
        Formula f = service.analyze("T.A + 1", md);
        assertEquals(Formula.Kind.ARITHMETIC, f.getKind());
        // The children keep the operand order: the column reference first, then the constant.
        assertEquals(new SourceColumnRef("T", "A"), f.getChildren().get(0));
        assertEquals(Formula.Kind.CONSTANT, f.getChildren().get(1).getKind());
        assertEquals(Type.INTEGER, f.getConversionType());
    }

    @Test
    void typesAFunctionCallFromItsArgument() throws Exception {
        ExpressionMetaData md = service.getMetaDataPlaceHolder("ABS(T.B)");
        md.getColumnMetaDataIterator().iterator().next().setType(Types.DOUBLE);

        // ABS takes its result type from its argument, the DOUBLE set above.
        assertEquals(Type.DOUBLE, service.getReturnType("ABS(T.B)", md));
        Formula f = service.analyze("ABS(T.B)", md);
        assertEquals(Formula.Kind.FUNCTIONCALL, f.getKind());
        assertTrue("ABS".equalsIgnoreCase(((FunctionCall) f).getName()));
        assertEquals(new SourceColumnRef("T", "B"), f.getChildren().get(0));
    }

    @Test
    void validatesAnExpressionAgainstATargetType() throws Exception {
        ExpressionMetaData md = service.getMetaDataPlaceHolder("T.A + 1");
        md.getColumnMetaDataIterator().iterator().next().setType(Types.INTEGER);

        assertTrue(service.validateExpressionDataType("T.A + 1", md, Types.INTEGER));
    }

    @Test
    void rejectsAMalformedExpressionWithItsMessage() {
        // The stray * after + makes parsing fail before any metadata exists.
        SQLAnalyzeException e = assertThrows(SQLAnalyzeException.class, () -> service.getMetaDataPlaceHolder("T.A + * 1"));
        assertTrue(e.getMessage().startsWith("Syntax error"), e.getMessage());
        assertTrue(e.getMessage().contains("*"), e.getMessage());
    }

    @Test
    void rejectsMetadataOfAnotherExpression() throws Exception {
        ExpressionMetaData md = service.getMetaDataPlaceHolder("T.A + 1");
        SQLAnalyzeException e = assertThrows(SQLAnalyzeException.class, () -> service.getReturnType("T.A + T.B", md));
        // The metadata built from T.A + 1 holds one column while T.A + T.B references two, so the
        // call fails on the count mismatch.
        assertEquals("The expression has 2 column(s) but the metadata has 1.", e.getMessage());
    }
}
