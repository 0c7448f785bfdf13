/*
 * Exercises the built-in function catalogue: FunctionRepository checks an argument type list
 * against a function's signatures, reports the result type and builds an expression node that is
 * then wired and evaluated. A built node is used in a fixed order: connectOutputHolders returns
 * the holder the result will be written to, and compute fills it. The last test reads the output
 * scale of arithmetic nodes directly, without computing anything.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.expressions.AbstractExpNode;
import com.torvevia.datafederator.server.engine.executor.expressions.DecimalConstant;
import com.torvevia.datafederator.server.engine.executor.expressions.DivNode;
import com.torvevia.datafederator.server.engine.executor.expressions.DoubleConstant;
import com.torvevia.datafederator.server.engine.executor.expressions.IntegerConstant;
import com.torvevia.datafederator.server.engine.executor.expressions.MinusNode;
import com.torvevia.datafederator.server.engine.executor.expressions.MulNode;
import com.torvevia.datafederator.server.engine.executor.expressions.PlusNode;
import com.torvevia.datafederator.server.engine.executor.expressions.PowNode;
import com.torvevia.datafederator.server.engine.executor.expressions.StringConstant;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.util.collate.CollationFactory;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class FunctionRepositoryTest {

    @Test
    void minOfStringsByItsSignatureAndCollation() throws Exception {
        // MIN over strings takes two arguments; the one-argument form below is refused with
        // SignatureNotSupportedException.
        FunctionRepository.verifySignature("MIN", new int[] { ScalarTypeId.STRING, ScalarTypeId.STRING });
        assertEquals(ScalarTypeId.STRING, FunctionRepository.getResultType("MIN", new int[] { ScalarTypeId.STRING, ScalarTypeId.STRING }));
        assertThrows(SignatureNotSupportedException.class,
                () -> FunctionRepository.verifySignature("MIN", new int[] { ScalarTypeId.STRING }));

        // Under the binary collation apple sorts before pear, so MIN yields apple.
        AbstractExpNode min = (AbstractExpNode) FunctionRepository.generateFunction("MIN", ScalarTypeId.STRING,
                CollationFactory.getCollation("binary"),
                new ExpressionNode[] { new StringConstant("pear"), new StringConstant("apple") }, null);
        ValueHolder result = min.connectOutputHolders(new ValueHolder[0]);
        min.compute();
        assertEquals("apple", result.stringValue());
    }

    @Test
    void truncOfLongDecimalToNegativePlacesKeepsAllDigits() throws Exception {
        // The integer part has 20 digits, more than a long holds, and a double keeps only about 16
        // significant digits, so only decimal arithmetic gives the expected value. Truncating
        // 12345678901234567891.5 to -2 places zeroes the tens and units and drops the fraction,
        // giving 12345678901234567800.
        AbstractExpNode trunc = (AbstractExpNode) FunctionRepository.generateFunction("TRUNC", ScalarTypeId.DECIMAL,
                null, new ExpressionNode[] { new DecimalConstant(new BigDecimal("12345678901234567891.5")),
                        new IntegerConstant(-2) }, null);
        ValueHolder result = trunc.connectOutputHolders(new ValueHolder[0]);
        trunc.compute();
        assertEquals(new BigDecimal("12345678901234567800"), result.decimalValue());
    }

    /** An integer or double result has the scale of its type (0, -1), not the type's column size. */
    @Test
    void integerAndDoubleArithmeticHasTheScaleOfItsType() throws Exception {
        ExpressionNode two = new IntegerConstant(2), half = new DoubleConstant(0.5);
        int[] none = new int[0];
        // Five integer nodes and one double node are joined into one string, so a single
        // assertEquals shows all six scales whenever any one of them differs; the empty arrays
        // supply no input scales.
        assertEquals("0 0 0 0 0 -1", new DivNode(two, two, ScalarTypeId.INTEGER).getOutputScale(none, none) + " "
                + new MulNode(two, two, ScalarTypeId.INTEGER).getOutputScale(none, none) + " "
                + new PlusNode(two, two, ScalarTypeId.INTEGER).getOutputScale(none, none) + " "
                + new MinusNode(two, two, ScalarTypeId.INTEGER).getOutputScale(none, none) + " "
                + new PowNode(two, two, ScalarTypeId.INTEGER).getOutputScale(none, none) + " "
                + new DivNode(half, half, ScalarTypeId.DOUBLE).getOutputScale(none, none));
    }
}
