/*
 * Replaces the direction keywords of DefaultOrderByFragment with ones that fix null placement:
 * first when ascending, last when descending.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

class OracleOrderByFragment extends DefaultOrderByFragment
{
    @Override
    protected String getAscendingFragment()
    {
        return "ASC NULLS FIRST";
    }

    @Override
    protected String getDescendingFragment()
    {
        return "DESC NULLS LAST";
    }
}
