/*
 * Renders optimizer objects as small XML-style strings: a disjunction as one term element per term
 * holding its left and right expressions, and an evaluation node as its expression. All values go
 * in through string conversion, so a null expression prints as null.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.Term;

public class AQGTools {

    /**
     * Example: a disjunction with no terms gives "<disjunction>", two newlines, then
     * "</disjunction>", because the closing tag adds its own leading newline.
     */
    public static String serializaDisjunctionToXMLAsString(Disjunction d)
    {
        StringBuffer result = new StringBuffer();
        int termNumber = d.countTerms();
        Term tTerm = null;

        result.append("<disjunction>\n");
        for (int i = 0; i < termNumber; i ++) {
            tTerm = d.getTerm(i);
            result.append("<term>\n");
            Expression leftExpression = tTerm.getLeftExpression();
            result.append("<leftExpression>" + leftExpression + "</leftExpression>\n");
            Expression rightExpression = tTerm.getRightExpression();
            result.append("<rightExpression>" + rightExpression + "</rightExpression>\n");
            result.append("</term>\n");
        }
        result.append("\n</disjunction>");

        return result.toString();
    }

    /**
     * Output is the eval tag, the expression element on the next line, then the closing eval tag
     * on its own line.
     */
    public static String serializaEvalNodeToXMLAsString(EvaluationNode e)
    {
        StringBuffer result = new StringBuffer();
        result.append("<eval>\n");
        result.append("<expression>");
        result.append(e.getExpression());
        result.append("</expression>");
        result.append("\n</eval>");
        return result.toString();
    }

}
