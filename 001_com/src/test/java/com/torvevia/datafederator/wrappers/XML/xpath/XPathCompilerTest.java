/*
 * Checks Compiler.compilePath on the path forms used in table and column definitions. Each form is
 * compiled and rendered back with toString. One path is then inspected for its axis, its step name
 * and its attribute evaluation part. Four malformed paths must each throw XMLException with a
 * message starting "Cannot parse the path".
 */
package com.torvevia.datafederator.wrappers.XML.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.xpath.eval.Compiler;
import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath;
import com.torvevia.datafederator.wrappers.XML.xpath.model.Step;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** The path forms of the table and column definitions compile to the model the NFA matches. */
class XPathCompilerTest {

    @Test
    void compilesTheDefinitionPathForms() throws Exception {
        String[] forms = { "/orders/order", "/orders/order/@id", "//order/*/text()", "/o/ns:item/id()",
                "/o/i/ref()", "/o/i/parent_id(o)", "/o/i/ancestor_id(o)", "/x/ancestor_simple_element(b,c)" };
        // Only the first form changes: /orders/order has no final part, so it prints with the
        // default /text() appended.
        String[] expected = { "/orders/order/text()", "/orders/order/@id", "//order/*/text()", "/o/ns:item/id()",
                "/o/i/ref()", "/o/i/parent_id(o)", "/o/i/ancestor_id(o)", "/x/ancestor_simple_element(b,c)" };
        for (int i = 0; i < forms.length; i++) {
            assertEquals(expected[i], Compiler.compilePath(forms[i]).toString(), forms[i]);
        }
        LocationPath p = Compiler.compilePath("//a/ns:b/@c");
        assertEquals(Step.DESCENDENT_OR_CHILD_AXIS, ((Step) p.steps.get(0)).axis);
        // parser events carry no namespace: names must match on namespace "" and the local part
        assertEquals(new QName("", "b"), ((Step) p.steps.get(1)).qname);
        assertEquals(LocationPath.EvalPart.ATTR_TYPE, p.getEvalPart().type);
        assertEquals(new QName("", "c"), p.getEvalPart().name);
        // A path with no final part gets the shared EvalPart.text instance itself, so identity
        // holds and not just equality.
        assertSame(LocationPath.EvalPart.text, Compiler.compilePath("/a/b").getEvalPart());
    }

    @Test
    void malformedPathIsAPathError() {
        // The four cases are a predicate, a step after text(), an unknown function and parent_id
        // with no argument.
        for (String bad : new String[] { "/a/[1]", "/a/text()/b", "/a/unknown()", "/a/parent_id()" }) {
            XMLException e = assertThrows(XMLException.class, () -> Compiler.compilePath(bad), bad);
            assertEquals(true, e.getMessage().startsWith("Cannot parse the path"), e.getMessage());
        }
    }
}
