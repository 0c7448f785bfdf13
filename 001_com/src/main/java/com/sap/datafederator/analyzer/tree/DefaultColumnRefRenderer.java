/*
 * Renders column references as plain text through one shared instance, prefixing the table
 * identifier only for SCOLUMNREF references.
 */
package com.sap.datafederator.analyzer.tree;

import com.sap.datafederator.analyzer.tree.Formula.Kind;
import java.util.Locale;

public class DefaultColumnRefRenderer
    implements ColumnRefRenderer
{

    private static final DefaultColumnRefRenderer INST = new DefaultColumnRefRenderer();

    @Override
    public String render(ColumnRef ref)
    {
        final Kind fKind = ref.getKind();

        String sPart = null;
        // Example: table t, column c gives t.c only as SCOLUMNREF; any other kind, or a null table
        // identifier, gives c.
        if(Kind.SCOLUMNREF.equals(fKind)){
            sPart = ref.getTableIdentifier();
        }

        final String cPart = ref.getColumnIdentifier();

        return sPart == null ? cPart : sPart + '.' + cPart;
    }

    /**
     * The locale is ignored, so output never varies by locale.
     */
    @Override
    public void setLocale(Locale userLocale)
    {
    }

    public static DefaultColumnRefRenderer getInstance()
    {
        return INST;
    }

}
