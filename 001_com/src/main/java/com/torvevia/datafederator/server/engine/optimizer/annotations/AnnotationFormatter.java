package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;

/**
 * This class provides the method getShortString(Object) for use in annotations
 * whose toAnnotationString() would otherwise be too verbose. The method checks
 * if the argument is an instance of one of the known classes with a simpler
 * representation, (e.g. EquivalenceClass) and if not just returns the
 * .toString() of the argument.
 */
public class AnnotationFormatter
{
    /**
     * @param v
     * @return a non verbose string representing the argument v
     */
    public static String getShortString(Object v)
    {
        // An equivalence class is shown by its representant alone, formatted recursively, so a
        // class whose representant is a plan variable prints as SQL.
        if (v instanceof EquivalenceClass) {
            Object element = ((EquivalenceClass) v).getRepresentant();
            String s = AnnotationFormatter.getShortString(element);
            // A trailing "..." marks that the class has more than one element; for example, three
            // elements represented by A give "A...".
            if (((EquivalenceClass) v).getElements().size() > 1)
                return s + "...";
            else
                return s;
        }
        else if (v instanceof PlanVariable) {
            return ((PlanVariable) v).toSQLString();
        }
        else
            return v.toString();
    }
}
